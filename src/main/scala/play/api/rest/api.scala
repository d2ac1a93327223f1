/*
 * Lets routes be written as `ApiRouter / "name" / router`, which passes that name and router to
 * attach.
 */
package play.api.rest

import play.api.mvc.Handler

trait ApiRouter extends RootRouter {

  private[api] class NestedEndpoint(name: String) {
    def /(router: ResourceRouter[_, Handler]) = attach(name, router)
  }

  def / (name: String) = new NestedEndpoint(name)
}

object ApiRouter extends ApiRouter
