package play.api.rest

import play.api.mvc._

/** A root router that will do the dispatching to the resources.
  */
trait RootRouter extends play.api.routing.Router with URLMatchers {

  /** This router prefix.
    */
  protected var _prefix: String = ""

  /** The resources attached to this router.
    */
  private var resources = Map[String, ResourceRouter[_, Handler]]()

  /** Set the prefix.
    */
  override def withPrefix(prefix: String): RootRouter = {
    // Mutates and returns this same instance, so every holder of this router sees the new prefix.
    _prefix = prefix
    this
  }

  /** Get the prefix.
    */
  override def prefix: String = _prefix

  override def documentation: Seq[(String, String, String)] = Seq()

  /** Our Play routes.
    */
  val routes: PartialFunction[RequestHeader, Handler] = {
    // Namespace only matches when isResource succeeded, so the lookup cannot miss; the dispatcher
    // receives the path after the namespace.
    case Namespace(resource, request) => resources(resource).dispatcher(request)
  }

  /** Check if the given resource exist.
    */
  override protected def isResource(resource: String, request: RequestHeader): Boolean = resources.get(resource).exists(_.dispatcher.isDefinedAt(request))

  /** Attach the given resource to this router.
    */
  def attach(resource: String, router: ResourceRouter[_, Handler]) {
    // Attaching an existing name replaces its router.
    resources += (resource -> router)
  }

}
