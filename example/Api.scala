/*
 * Supplies the application's side of the REST toolkit: an error type with a status, a context
 * holding the request's JSON, an in-memory store of users and notes, and the implicits that
 * resources pick up through import Api._. Requests reach the store through the transaction, which
 * runs each block under the Store lock and restores both maps when the block throws. Loaders turn
 * a path id into an Either, so a missing record becomes a 404 error rather than an exception.
 * Formats and loaders ignore their context, so every request sees the same JSON mapping and
 * lookup.
 */
package example

import play.api.http.Status._
import play.api.libs.json._
import play.api.mvc.Request
import play.api.rest._
import com.github.aselab.activerecord.validations.ValidationError

/**
 * The caller's side of the toolkit: what the Level classes take as implicits.
 */
case class ApiError(status: Int, message: String) extends Error

class RequestContext(val json: JsValue) extends Context

/**
 * Builds the context from the request body: the JSON of a write, JsNull for a read.
 */
class RequestContexts extends ContextFactory1[RequestContext] with ContextFactory2[RequestContext] {
  /**
   * A write action parses its body as JSON, so the body is a JsValue; anything else (such as a GET
   * body) gives JsNull.
   */
  protected def of(request: Request[_]) = new RequestContext(request.body match {
    case json: JsValue => json
    case _ => JsNull
  })
  /**
   * Every arity ignores the resources it is given and builds the same context from the request
   * alone.
   */
  def build()(implicit request: Request[_]) = of(request)
  def build[A](res1: Res[A])(implicit request: Request[_]) = of(request)
  def build[A, B](res1: Res[A], res2: Res[B])(implicit request: Request[_]) = of(request)
}

case class User(id: Option[Long], name: String, email: String)
case class Note(id: Option[Long], userId: Option[Long], text: String)

/**
 * The in-memory store. A transaction holds its lock and puts the maps back when the block throws.
 */
object Store {
  /**
   * Both maps are immutable values held in vars, so keeping the old reference is enough of a
   * snapshot for rollback.
   */
  var users = Map.empty[Long, User]
  var notes = Map.empty[Long, Note]
  private var last = 0L

  /**
   * One counter serves users, notes and leaves alike, and a rollback does not restore it, so ids
   * used by a failed write are not handed out again.
   */
  def nextId(): Long = { last += 1; last }

  /**
   * For example, found("user")(None) gives Left(ApiError(404, "user not found")), the message the
   * tests read back.
   */
  def found[A](kind: String)(item: Option[A]): Either[Error, A] =
    item.toRight(ApiError(NOT_FOUND, s"$kind not found"))
}

object Api {
  implicit object errors extends Errors {
    def forbidden = ApiError(FORBIDDEN, "forbidden")
    def methodNotSupported = ApiError(METHOD_NOT_ALLOWED, "method not supported")
    def invalidJson(errors: JsError) = ApiError(UNPROCESSABLE_ENTITY, JsError.toJson(errors).toString)
    /**
     * String.valueOf turns a null exception message into the text "null" rather than failing.
     */
    def internalError(error: Throwable) = ApiError(INTERNAL_SERVER_ERROR, String.valueOf(error.getMessage))
    /**
     * The validation errors are dropped; the client sees only the fixed message.
     */
    def invalidInput(errors: Traversable[ValidationError]) = ApiError(UNPROCESSABLE_ENTITY, "invalid input")
  }

  /**
   * ApiError carries its message into the body; any other Error is written with its status alone.
   */
  implicit val errorWrites: Writes[Error] = Writes {
    case ApiError(status, message) => Json.obj("status" -> status, "message" -> message)
    case error => Json.obj("status" -> error.status)
  }

  implicit object contexts extends RequestContexts

  implicit object transaction extends TransactionBuilder {
    /**
     * Synchronizing on Store makes transactions run one at a time; only users and notes are saved
     * and restored, and the exception is rethrown so the caller still sees the failure.
     */
    def apply[A](f: => A): A = Store.synchronized {
      val (users, notes) = (Store.users, Store.notes)
      try f catch {
        case e: Throwable =>
          Store.users = users
          Store.notes = notes
          throw e
      }
    }
  }

  /**
   * Function.const ignores the request context, so each request gets the same derived Format.
   */
  implicit val userFormats: RequestContext => Format[User] = Function.const(Json.format[User])
  implicit val noteFormats: RequestContext => Format[Note] = Function.const(Json.format[Note])

  implicit val loadUser: Long => Context => Either[Error, User] = id => _ => Store.found("user")(Store.users.get(id))
  implicit val loadNote: Long => Context => Either[Error, Note] = id => _ => Store.found("note")(Store.notes.get(id))
}
