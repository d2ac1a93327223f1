/*
 * Declares the Error values that resource operations fail with, each with a numeric status, and
 * the Errors factory for the standard failure cases.
 */
package play.api.rest

import play.api.libs.json.JsError
import com.github.aselab.activerecord.validations.ValidationError

trait Error {
  def status: Int
}

trait Errors {
  def forbidden: Error
  def methodNotSupported: Error
  def invalidJson(errors: JsError): Error
  def internalError(error: Throwable): Error
  def invalidInput(errors: Traversable[ValidationError]): Error
}
