/*
 * Declares one abstract method that wraps a by-name block and returns its result.
 */
package play.api.rest

trait TransactionBuilder {
  /**
   * The block arrives unevaluated; implementations choose when it runs.
   */
  def apply[A](f: => A): A
}
