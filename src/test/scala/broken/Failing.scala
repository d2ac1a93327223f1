package broken

/**
 * A package of its own whose one object throws in its initialiser: locating it must fail.
 */
object Failing extends play.api.rest.Bindable {
  throw new IllegalStateException("initialiser fails")
  def bind() = ()
}
