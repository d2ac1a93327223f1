/*
 * Declares a trait whose implementations supply one Play JSON value.
 */
package play.api.rest

import play.api.libs.json.JsValue

trait Context {
  def json: JsValue
}
