/*
 * Carries an Error value inside an unchecked RuntimeException.
 */
package play.api.rest

case class RollbackException(error: Error) extends RuntimeException
