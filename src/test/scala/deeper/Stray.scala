package deeper

/**
 * A package whose name extends "deep": locating "deep" must not take these.
 */
object Stray extends play.api.rest.Bindable {
  var bound = 0
  def bind() = bound += 1
}

object Plain
