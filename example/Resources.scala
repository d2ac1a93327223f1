/*
 * Exposes users at /users/ and their notes at /users/ID/notes/ over the in-memory Store. The
 * toolkit loads the path's records before each method runs, so methods receive found values and
 * only decide what to store or return. New ids come from Store.nextId; PUT and PATCH keep the id
 * from the path and replace the whole record with the body. A note whose userId does not match the
 * path's user answers 404, as if it did not exist.
 */
package example

import play.api.http.Status.NOT_FOUND
import play.api.rest._
import Api._

/**
 * /users/ and /users/ID
 */
object Users extends Level1[User, RequestContext] {
  def bind() = ApiRouter / "users" / this

  /**
   * Callers set the id before saving, because id.get throws on None.
   */
  private def save(user: User) = {
    Store.users += user.id.get -> user
    user
  }

  /**
   * Map order is arbitrary, so the list is sorted by id to stay stable between calls.
   */
  override protected def list()(implicit context: RequestContext): CollectionOrError = Store.users.values.toSeq.sortBy(_.id).all
  override protected def post(d1: User)(implicit context: RequestContext): ItemOrError = save(d1.copy(id = Some(Store.nextId())))
  /**
   * The body's id is replaced by the path's: PUT /users/5 with id 9 in the body still stores the
   * user under 5.
   */
  override protected def put(v1: User, d1: User)(implicit context: RequestContext): ItemOrError = save(d1.copy(id = v1.id))
  /**
   * The body is parsed as a whole User, so a patch replaces every field just as put does.
   */
  override protected def patch(v1: User, d1: User)(implicit context: RequestContext): ItemOrError = put(v1, d1)
  override protected def delete(v1: User)(implicit context: RequestContext): ItemOrError = {
    Store.users -= v1.id.get
    v1
  }
}

/**
 * /users/ID/notes/ and /users/ID/notes/ID: a note is found only under the user who wrote it.
 */
object Notes extends Level2[User, Note, RequestContext] {
  def bind() = Users / "notes" / this

  private def save(user: User, note: Note) = {
    // The owner always comes from the path's user, whatever userId the body sends.
    val saved = note.copy(userId = user.id)
    Store.notes += saved.id.get -> saved
    saved
  }

  private def owned(v1: User, v2: Note)(f: => ItemOrError): ItemOrError =
    // The same message as a missing note, so another user's note cannot be told apart from one
    // that does not exist.
    if (v2.userId == v1.id) f else ApiError(NOT_FOUND, "note not found")

  override protected def list(v1: User)(implicit context: RequestContext): CollectionOrError =
    Store.notes.values.filter(_.userId == v1.id).toSeq.sortBy(_.id).all
  override protected def get(v1: User, v2: Note)(implicit context: RequestContext): ItemOrError = owned(v1, v2)(v2)
  override protected def post(v1: User, d2: Note)(implicit context: RequestContext): ItemOrError = save(v1, d2.copy(id = Some(Store.nextId())))
  /**
   * Ownership is checked first, so a foreign note is neither overwritten nor re-owned.
   */
  override protected def put(v1: User, v2: Note, d2: Note)(implicit context: RequestContext): ItemOrError = owned(v1, v2)(save(v1, d2.copy(id = v2.id)))
  override protected def patch(v1: User, v2: Note, d2: Note)(implicit context: RequestContext): ItemOrError = put(v1, v2, d2)
  override protected def delete(v1: User, v2: Note)(implicit context: RequestContext): ItemOrError = owned(v1, v2) {
    Store.notes -= v2.id.get
    v2
  }
}
