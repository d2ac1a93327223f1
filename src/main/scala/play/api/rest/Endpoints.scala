/*
 * Adds routing to a resource handler: EndpointN wraps itself in a Router keyed on its own last
 * type. The router's results are curried functions that still need a Res for each enclosing
 * resource before they give a Play Handler. Nesting is written as endpoint / "name" / childRouter,
 * and the child's results must take one extra leading Res for this endpoint's resource. The
 * implicit unpack lets an endpoint stand wherever its router is expected.
 */
package play.api.rest

import play.api.mvc.Handler

trait Endpoint1[A] extends Bindable { this: ResourceHandler1[A] =>
  /**
   * The router is built around this same handler, and at the top level its results are Handlers
   * directly because no parent Res is awaited.
   */
  protected val handler = new Router[A, Handler](this)
  implicit def unpack(endpoint: Endpoint1[A]): ResourceRouter[A, Handler] = handler
  def /(name: String) = new NestedEndpoint(name)

  class NestedEndpoint(name: String) {
    /**
     * The child's results must accept Res[A] first, so this level passes its own loaded resource
     * down to the nested router.
     */
    def /(router: ResourceRouter[_, Res[A] => Handler]) = handler.attach(name, router)
  }
}

trait Endpoint2[A, B] extends Bindable { this: ResourceHandler2[A, B] =>
  /**
   * Routes on B, but each routed result is a function that must still be given the parent's Res[A]
   * before it becomes a Handler.
   */
  protected val handler = new Router[B, Res[A] => Handler](this)
  implicit def unpack(endpoint: Endpoint2[A, B]): ResourceRouter[B, Res[A] => Handler] = handler
  def /(name: String) = new NestedEndpoint(name)

  class NestedEndpoint(name: String) {
    /**
     * The child's results prepend Res[B], so handles are applied nearest parent first: Res[B],
     * then Res[A].
     */
    def /(router: ResourceRouter[_, Res[B] => Res[A] => Handler]) = handler.attach(name, router)
  }
}

trait Endpoint3[A, B, C] extends Bindable { this: ResourceHandler3[A, B, C] =>
  protected val handler = new Router[C, Res[B] => Res[A] => Handler](this)
  implicit def unpack(endpoint: Endpoint3[A, B, C]): ResourceRouter[C, Res[B] => Res[A] => Handler] = handler
  def /(name: String) = new NestedEndpoint(name)

  class NestedEndpoint(name: String) {
    def /(router: ResourceRouter[_, Res[C] => Res[B] => Res[A] => Handler]) = handler.attach(name, router)
  }
}

trait Endpoint4[A, B, C, D] extends Bindable { this: ResourceHandler4[A, B, C, D] =>
  protected val handler = new Router[D, Res[C] => Res[B] => Res[A] => Handler](this)
  implicit def unpack(endpoint: Endpoint4[A, B, C, D]): ResourceRouter[D, Res[C] => Res[B] => Res[A] => Handler] = handler
  def /(name: String) = new NestedEndpoint(name)

  class NestedEndpoint(name: String) {
    def /(router: ResourceRouter[_, Res[D] => Res[C] => Res[B] => Res[A] => Handler]) = handler.attach(name, router)
  }
}

trait Endpoint5[A, B, C, D, E] extends Bindable { this: ResourceHandler5[A, B, C, D, E] =>
  protected val handler = new Router[E, Res[D] => Res[C] => Res[B] => Res[A] => Handler](this)
  implicit def unpack(endpoint: Endpoint5[A, B, C, D, E]): ResourceRouter[E, Res[D] => Res[C] => Res[B] => Res[A] => Handler] = handler
  def /(name: String) = new NestedEndpoint(name)

  class NestedEndpoint(name: String) {
    def /(router: ResourceRouter[_, Res[E] => Res[D] => Res[C] => Res[B] => Res[A] => Handler]) = handler.attach(name, router)
  }
}
