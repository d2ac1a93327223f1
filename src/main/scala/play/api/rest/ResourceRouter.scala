/*
 * Routes a request header to the matching verb method of a ResourceHandler, converting each
 * matched id into a Res through the implicit id2Res. Child routers attached under a path segment
 * return functions of the parent Res, which the nested case applies to the parent id.
 */
package play.api.rest

import play.api.mvc._

trait ResourceRouter[Resource, Result] extends URLMatchers {

  var nested: Map[String, ResourceRouter[_, Res[Resource] => Result]] = Map.empty

  private implicit def id2Res(id: Long): Res[Resource] = new Res[Resource](id, endpoint)

  def attach(resource: String, router: ResourceRouter[_, Res[Resource] => Result]) = {
    nested += (resource -> router)
  }

  /**
   * True only when a child is attached under that segment and its dispatcher accepts the request,
   * so unknown or unhandled segments don't match.
   */
  override protected def isResource(resource: String, request: RequestHeader) = {
    nested.get(resource).exists(r => r.dispatcher.isDefinedAt(request))
  }

  override def prefix: String = ""

  def endpoint: ResourceHandler[Resource, Result]

  def dispatcher: PartialFunction[RequestHeader, Result] = {
    case LIST() => endpoint.handleList
    case GET(id) => endpoint.handleGet(id)
    case POST() => endpoint.handlePost
    case PUT(id) => endpoint.handlePut(id)
    case PATCH(id) => endpoint.handlePatch(id)
    case HEAD(id) => endpoint.handleHead(id)
    case DELETE(id) => endpoint.handleDelete(id)
    case OPTIONS(id) => endpoint.handleOptions(id)
    // the nested router yields a handler that takes the parent resource
    case NestedResource(id, resource, request) => nested(resource).dispatcher(request)(id)
  }
}

class Router[T, R](_endpoint: ResourceHandler[T, R]) extends ResourceRouter[T, R] {
  override def endpoint = _endpoint
}
