/*
 * Declares a handler per HTTP verb: list and post produce a Result directly, while item verbs take
 * a Res for the addressed id.
 */
package play.api.rest

trait ResourceHandler[Resource, Result] {
  def handleList: Result
  def handleGet: Res[Resource] => Result
  def handlePost: Result
  def handlePut: Res[Resource] => Result
  def handlePatch: Res[Resource] => Result
  def handleDelete: Res[Resource] => Result
  def handleHead: Res[Resource] => Result
  def handleOptions: Res[Resource] => Result

  def load(id: Long)(implicit context: Context): Either[Error, Resource]
}
