package play.api.rest

import play.api.http.HttpVerbs
import play.api.mvc._

/** A set extractors that match certains urls.
  */
trait URLMatchers {

  /** Return the prefix.
    */
  def prefix: String

  /** Match the prefix.
    */
  object Prefix {
    def unapply(request: RequestHeader): Option[String] = {
      // As in Play's routers a trailing slash is not part of the prefix, so "/" routes as the root.
      // With the root prefix every path matches and is returned whole.
      val root = prefix.stripSuffix("/")
      if (request.path.startsWith(root)) Some(request.path.drop(root.length))
      else None
    }
  }

  /** Check if the given resource exist.
    */
  protected def isResource(resource: String, request: RequestHeader): Boolean

  /** Match only if a resource exist for the given path segment and forward to this resource router.
    */
  object Namespace {
    /**
     * The name is at least two characters and may contain inner slashes; the greedy match takes
     * the longest name, e.g. "/a/b/c" gives "a/b" and "/c". The remaining path keeps its leading
     * slash, at least "/".
     */
    private val Namespace = "/([a-zA-Z-.][a-zA-Z-/.]*[a-zA-Z-.])(/|/.+)".r
    def unapply(request: RequestHeader): Option[(String, RequestHeader)] = request match {
      // Only that one split is checked against the attached resources; shorter names are not
      // tried.
      case Prefix(Namespace(resource, rest)) if isResource(resource, request.copy(path = rest)) => Some((resource, request.copy(path = rest)))
      case _ => None
    }
  }

  /** Extract a path parameter for the id.
    */
  object Id {
    /**
     * The slash is optional. Trailing text must be a slash plus at least one character, so "/42/"
     * fails. Digits beyond Long range do not match.
     */
    private val Identifier = "/?([0-9]+)(|/.+)".r
    def unapply(request: RequestHeader): Option[(Long, RequestHeader)] = request.path match {
      case Identifier(id, rest) => scala.util.Try(id.toLong).toOption.map(long => (long, request.copy(path = rest)))
      case _ => None
    }
  }

  /** Match only if a sub resource exist.
    */
  object NestedResource {
    def unapply(request: RequestHeader): Option[(Long, String, RequestHeader)] = request match {
      // "/42/comments/" gives 42, "comments" and path "/".
      case Id(id, Namespace(namespace, chainedRequest)) => Some((id, namespace, chainedRequest))
      case _ => None
    }
  }

  /** Match only when nothing is left of the path.
    */
  object PathEnd {
    def unapply(request: RequestHeader): Boolean = request.path == ""
  }

  /** Match only if the resource identifier is the last part of the path.
    */
  object Resource {
    def unapply(request: RequestHeader): Option[Long] = request match {
      case Id(id, PathEnd()) => Some(id)
      case _ => None
    }
  }

  /** Extract the path.
    */
  object Path {
    def unapply(request: RequestHeader): Option[String] = Some(request.path)
  }

  /** Extract the request verb.
    */
  object on {
    def unapply(request: RequestHeader): Option[(String, RequestHeader)] = Some((request.method, request))
  }

  /** Match only the given method on a single resource.
    */
  class Endpoint(Method: String) {
    def unapply(request: RequestHeader): Option[Long] = request match {
      // Method is capitalised, so it is compared by equality rather than bound.
      case on(Method, Resource(id)) => Some(id)
      case _ => None
    }
  }

  /** Match on GET.
    */
  object GET extends Endpoint(HttpVerbs.GET)

  /** Match on PUT.
    */
  object PUT extends Endpoint(HttpVerbs.PUT)

  /** Match on PATCH.
    */
  object PATCH extends Endpoint(HttpVerbs.PATCH)

  /** Match on DELETE.
    */
  object DELETE extends Endpoint(HttpVerbs.DELETE)

  /** Match on HEAD.
    */
  object HEAD extends Endpoint(HttpVerbs.HEAD)

  /** Match on OPTIONS.
    */
  object OPTIONS extends Endpoint(HttpVerbs.OPTIONS)

  /** Match only on list.
    */
  object LIST {
    def unapply(request: RequestHeader): Boolean = request match {
      // Matches only a path of exactly "/", as left after the namespace.
      case on(HttpVerbs.GET, Path("/")) => true
      case _ => false
    }
  }

  /** Match only on POST.
    */
  object POST {
    def unapply(request: RequestHeader): Boolean = request match {
      case on(HttpVerbs.POST, Path("/")) => true
      case _ => false
    }
  }

}
