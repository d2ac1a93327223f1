/*
 * Loads one resource by id through its handler on the first call to value, and caches the Right or
 * Left result for later calls.
 */
package play.api.rest

class Res[T](val id: Long, handler: ResourceHandler[T, _]) {
  private var _value: Option[Either[Error, T]] = None

  /**
   * A Left is cached the same way as a Right, so a failed load is never retried on this Res.
   */
  def value(implicit context: Context): Either[Error, T] = {
    _value match {
      case Some(value) => value
      case None => {
        val loaded = handler.load(id)
        _value = Some(loaded)
        loaded
      }
    }
  }

  /**
   * Returns the cached result without loading, and Option.get throws NoSuchElementException if
   * value has not been called yet.
   */
  def get = _value.get
}
