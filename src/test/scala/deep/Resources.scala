/*
 * Test resources that stack Leaf levels under the example's notes and add a top-level resource for
 * failure paths. Leaves keeps its own map outside Store, so the example's transaction neither
 * snapshots nor restores it. Its context factory adds the three-, four- and five-arity builds the
 * deeper levels need, each built from the request body alone. Tags and Marks only carry the path
 * down to Pins, which joins the names of every value it receives; Guarded overrides the
 * eligibility, validation, post and failure hooks to drive the toolkit's refusal, rejection and
 * error paths.
 */
package deep

import example._
import example.Api.{errors, errorWrites, transaction}
import play.api.libs.json.{Format, Json}
import play.api.mvc.Request
import play.api.rest._

/**
 * Test resources three to five levels deep under the example's /users/ID/notes/ID, and a
 * top-level one that refuses, rejects and fails.
 */
case class Leaf(id: Option[Long], name: String)

object Leaves {
  var all = Map.empty[Long, Leaf]

  implicit val formats: RequestContext => Format[Leaf] = Function.const(Json.format[Leaf])
  /**
   * A missing key gives a 404 with "leaf not found", like the example's loaders.
   */
  implicit val load: Long => Context => Either[Error, Leaf] = id => _ => Store.found("leaf")(all.get(id))

  /**
   * Like the base factory, every added arity ignores the resources and takes the context from the
   * request alone.
   */
  implicit object contexts extends RequestContexts
    with ContextFactory3[RequestContext] with ContextFactory4[RequestContext] with ContextFactory5[RequestContext] {
    def build[A, B, C](res1: Res[A], res2: Res[B], res3: Res[C])(implicit request: Request[_]) = of(request)
    def build[A, B, C, D](res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D])(implicit request: Request[_]) = of(request)
    def build[A, B, C, D, E](res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E])(implicit request: Request[_]) = of(request)
  }

  /**
   * The caller sets the id first, because id.get throws on None.
   */
  def save(leaf: Leaf) = {
    all += leaf.id.get -> leaf
    leaf
  }
}
import Leaves._

object Tags extends Level3[User, Note, Leaf, RequestContext] with NoSupportedMethod3[User, Note, Leaf] {
  def bind() = Notes / "tags" / this
}

object Marks extends Level4[User, Note, Leaf, Leaf, RequestContext] with NoSupportedMethod4[User, Note, Leaf, Leaf] {
  def bind() = Tags / "marks" / this
}

/**
 * Answers with the names of the values it receives, outermost first.
 */
object Pins extends Level5[User, Note, Leaf, Leaf, Leaf, RequestContext] with NoSupportedMethod5[User, Note, Leaf, Leaf, Leaf] {
  def bind() = Marks / "pins" / this

  /**
   * Set only by afterSuccessfulPut, which receives the stored item, so after a PUT this holds the
   * new name.
   */
  var putDone: Option[Leaf] = None

  override protected def list(v1: User, v2: Note, v3: Leaf, v4: Leaf)(implicit context: RequestContext): CollectionOrError =
    // With Ada, hello, tag and mark in the path, the single item's name is "Ada/hello/tag/mark"
    // and X-Count is 1.
    Seq(Leaf(None, Seq(v1.name, v2.text, v3.name, v4.name).mkString("/"))).all
  override protected def get(v1: User, v2: Note, v3: Leaf, v4: Leaf, v5: Leaf)(implicit context: RequestContext): ItemOrError =
    Leaf(v5.id, Seq(v1.name, v2.text, v3.name, v4.name, v5.name).mkString("/"))
  override protected def post(v1: User, v2: Note, v3: Leaf, v4: Leaf, d5: Leaf)(implicit context: RequestContext): ItemOrError =
    // The id comes from the shared Store counter but the leaf goes to Leaves.all.
    save(d5.copy(id = Some(Store.nextId())))
  override protected def put(v1: User, v2: Note, v3: Leaf, v4: Leaf, v5: Leaf, d5: Leaf)(implicit context: RequestContext): ItemOrError =
    save(d5.copy(id = v5.id))
  override protected def afterSuccessfulPut(v1: User, v2: Note, v3: Leaf, v4: Leaf, v5: Leaf)(implicit context: RequestContext) =
    putDone = Some(v5)
}

/**
 * /guarded/: deletes are refused, an empty name is rejected, the name "boom" throws, and all but
 * post answers methodNotSupported.
 */
object Guarded extends Level1[Leaf, RequestContext] with NoSupportedMethod1[Leaf] {
  def bind() = ApiRouter / "guarded" / this

  var failedPosts = List.empty[Error]

  /**
   * Returning false turns into errors.forbidden, so DELETE answers 403 before the leaf is even
   * loaded.
   */
  override protected def isEligibleForDelete(id1: Long)(implicit context: RequestContext) = false
  override protected def validatePost(d1: Leaf)(implicit context: RequestContext): ItemOrError =
    // The Left makes the toolkit throw inside the transaction, so nothing is saved, and
    // afterFailedPost then records this error.
    if (d1.name.isEmpty) ApiError(400, "name is empty") else d1
  override protected def post(d1: Leaf)(implicit context: RequestContext): ItemOrError =
    // The exception escapes post and becomes internalError, a 500.
    if (d1.name == "boom") throw new IllegalStateException("boom") else save(d1.copy(id = Some(Store.nextId())))
  override protected def afterFailedPost(error: Error)(implicit context: RequestContext) =
    // Prepending keeps the newest failure at the head, which the test reads.
    failedPosts ::= error
}
