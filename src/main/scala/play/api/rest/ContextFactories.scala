/*
 * Traits that build a per-request Context from the implicit Play Request and already-resolved Res
 * handles. Each ContextFactoryN has two build overloads, one taking N-1 handles and one taking N.
 * This matches the NoSupportedMethod traits, where list receives one value fewer than the item
 * operations.
 */
package play.api.rest

import play.api.mvc.Request

/**
 * At the first level there is no enclosing resource, so the smaller overload takes no handles at
 * all.
 */
trait ContextFactory1[Context] {
  def build()(implicit request: Request[_]): Context
  def build[A](res1: Res[A])(implicit request: Request[_]): Context
}

trait ContextFactory2[Context] {
  def build[A](res1: Res[A])(implicit request: Request[_]): Context
  def build[A, B](res1: Res[A], res2: Res[B])(implicit request: Request[_]): Context
}

trait ContextFactory3[Context] {
  def build[A, B](res1: Res[A], res2: Res[B])(implicit request: Request[_]): Context
  def build[A, B, C](res1: Res[A], res2: Res[B], res3: Res[C])(implicit request: Request[_]): Context
}

trait ContextFactory4[Context] {
  def build[A, B, C](res1: Res[A], res2: Res[B], res3: Res[C])(implicit request: Request[_]): Context
  def build[A, B, C, D](res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D])(implicit request: Request[_]): Context
}

trait ContextFactory5[Context] {
  def build[A, B, C, D](res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D])(implicit request: Request[_]): Context
  def build[A, B, C, D, E](res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E])(implicit request: Request[_]): Context
}
