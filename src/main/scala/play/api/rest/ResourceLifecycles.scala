/*
 * Declares five parallel controller traits for REST resources nested one to five levels deep. In
 * each trait the last type parameter is the resource being served, and the earlier ones are its
 * loaded ancestors. For list, get, post, put, patch and delete, each trait supplies an eligibility
 * check on raw Long ids, a validate step for writes, before and after hooks, the abstract
 * operation itself, and a method that turns content into a Play Result. Operations report their
 * outcome as an Either whose Left is an Error, and implicit conversions let overrides return a
 * bare value, a (count, items) pair or an Error. Failure hooks funnel into one no-op afterFailure,
 * and eligibility checks funnel into one read and one write check, so a single override changes
 * every operation.
 */
package play.api.rest

import play.api.http.Writeable
import play.api.libs.json.{JsObject, JsValue, Json, Writes}
import play.api.mvc.{Result, Results}

/**
  * The Resource lifecycle is the controller-layer workhorse for the rest toolkit.
  * It provides a set of overridable methods that provide granular control over
  * the processing of a http request.
  *
  * The lifecycle methods will often either return an Error or an instance of the
  * resource. In order to facilitate this easily, values of type A, (Long, Traversable[A])
  * and Error are implicitly converted to Right and Left respectively.
  */
trait ResourceLifecycle1[A] {

  /**
   * Abstract type member that each implementing controller fixes. Every hook takes it implicitly,
   * so one value in implicit scope is threaded through all calls, and serialize hands it to the
   * Writes factory.
   */
  type Context <: play.api.rest.Context

  type ContextOrError = Either[Error, Context]
  /**
   * Result of get, the validate steps, post, put, patch and delete. Left carries the Error and
   * Right carries a single A, which in this trait is the resource itself.
   */
  type ItemOrError    = Either[Error, A]
  /**
   * Result of list. The Long is a count reported alongside the items, and nothing here forces it
   * to equal the number of items, so a paged listing can report a full total; the all helper sets
   * both from one collection.
   */
  type CollectionOrError = Either[Error, (Long, Traversable[A])]

  ///
  /// Implicit Conversions
  ///

  implicit protected def toRight(t: A) = Right(t)
  /**
   * Overloads the A conversion on the line above, so a list override can end with a bare (count,
   * items) tuple and have it lifted to Right. Together with toLeft, this lets one method body
   * return either values or Errors without explicit wrapping.
   */
  implicit protected def toRight(t: (Long, Traversable[A])) = Right(t)
  /**
   * Lifts an Error to Left, so a validate or operation override can return the Error itself
   * wherever an ItemOrError or CollectionOrError is expected.
   */
  implicit protected def toLeft(error: Error) = Left(error)

  /**
   * Enrichment that gives any Traversable of resources an all method, for listings that return
   * everything they found in one response.
   */
  implicit protected class AllResults(collection: Traversable[A]) {
    /**
     * Pairs the collection with its own size. For example, a three-element List gives (3L,
     * thatList), which toRight then wraps as Right. size walks the whole collection, so for a lazy
     * collection such as a Stream it forces every element.
     */
    def all: (Long, Traversable[A]) = collection.size.toLong -> collection
  }

  ///
  /// Read Lifecycle
  ///

  // Read Eligibility Check. Return true if a user should be able to read a resource
  protected def isEligibleForRead()(implicit context: Context): Boolean = true

  // Write Eligibility Check. Return true if a user should be able to write a resource
  protected def isEligibleForWrite()(implicit context: Context): Boolean = true

  // List
  protected def isEligibleForList()(implicit context: Context): Boolean = isEligibleForRead()
  /**
   * The list hooks take no resource values, because at one level there is no parent to load.
   * beforeList and afterSuccessfulList are no-op defaults, and nothing in this trait calls them
   * itself.
   */
  protected def beforeList()(implicit context: Context): Unit = {}
  /**
   * Abstract: fetches the items and returns them as a (count, items) pair, typically via
   * collection.all, or returns an Error that toLeft lifts.
   */
  protected def list()(implicit context: Context): CollectionOrError
  protected def afterSuccessfulList()(implicit context: Context): Unit = {}
  /**
   * Every afterFailed hook defaults to afterFailure. Overriding afterFailure once therefore covers
   * all six operations, while overriding this hook alone changes only list failures.
   */
  protected def afterFailedList(error: Error)(implicit context: Context): Unit = afterFailure(error)
  /**
   * Responds 200 OK with the content rendered by the implicit Writeable, which decides the body
   * and its content type. Content is generic, so the same method accepts a JsValue from serialize
   * or any other writable type.
   */
  protected def toListResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Get
  protected def isEligibleForGet(id1: Long)(implicit context: Context): Boolean = isEligibleForRead()
  /**
   * Unlike the list hooks, the get hooks receive v1, the resource already resolved, rather than a
   * raw id. isEligibleForGet is the only get hook that sees the Long.
   */
  protected def beforeGet(v1: A)(implicit context: Context): Unit = {}
  /**
   * Passes the loaded resource straight through as Right, so a plain get needs no override.
   * Override it to reshape the item or to refuse with an Error.
   */
  protected def get(v1: A)(implicit context: Context): ItemOrError = toRight(v1)
  protected def afterSuccessfulGet(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedGet(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toGetResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  ///
  /// Write Lifecycle
  ///

  // Create
  protected def isEligibleForPost()(implicit context: Context): Boolean = isEligibleForWrite()
  /**
   * Accepts the incoming body d1 unchanged. An override returns either a possibly adjusted A as
   * Right or an Error through toLeft.
   */
  protected def validatePost(d1: A)(implicit context: Context): ItemOrError = toRight(d1)
  /**
   * Takes no values, whereas beforePut and beforePatch receive the stored v1; at this level a
   * create has no parent to pass.
   */
  protected def beforePost()(implicit context: Context): Unit = {}
  /**
   * Abstract: stores d1 and returns the created resource as Right, or returns an Error.
   */
  protected def post(d1: A)(implicit context: Context): ItemOrError
  /**
   * Takes a value named v1 rather than d1, following the convention throughout these traits that v
   * names a stored resource and d names request data.
   */
  protected def afterSuccessfulPost(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedPost(error: Error)(implicit context: Context): Unit = afterFailure(error)
  /**
   * Create answers 201 Created, in contrast to the 200 OK of list, get, put and patch and the 202
   * of delete.
   */
  protected def toPostResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Created(data)

  // Update
  protected def isEligibleForPut(id1: Long)(implicit context: Context): Boolean = isEligibleForWrite()
  /**
   * Receives both the stored v1 and the incoming d1. This default ignores v1 and returns d1 as is,
   * so comparing old against new, such as refusing a change to one field, needs an override.
   */
  protected def validatePut(v1: A, d1: A)(implicit context: Context): ItemOrError = toRight(d1)
  protected def beforePut(v1: A)(implicit context: Context): Unit = {}
  /**
   * Abstract: applies d1 to the stored v1 and returns the resulting resource, or returns an Error.
   */
  protected def put(v1: A, d1: A)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPut(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedPut(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPutResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Patch
  protected def isEligibleForPatch(id1: Long)(implicit context: Context): Boolean = isEligibleForWrite()
  /**
   * Has the same shape and default as validatePut. Put and patch have separate hooks, so each can
   * be validated and applied differently.
   */
  protected def validatePatch(v1: A, d1: A)(implicit context: Context): ItemOrError = toRight(d1)
  protected def beforePatch(v1: A)(implicit context: Context): Unit = {}
  /**
   * Abstract and kept apart from put. The trait draws no line between full replacement and partial
   * update, so that difference lives entirely in the implementation.
   */
  protected def patch(v1: A, d1: A)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPatch(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedPatch(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPatchResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Delete
  protected def isEligibleForDelete(id1: Long)(implicit context: Context): Boolean = isEligibleForWrite()
  /**
   * Delete has no validate step and no incoming data, so its hooks see only the stored resource.
   */
  protected def beforeDelete(v1: A)(implicit context: Context): Unit = {}
  /**
   * Abstract: returns Right with an A or an Error. The A is not needed for the response, because
   * toDeleteResult ignores its data.
   */
  protected def delete(v1: A)(implicit context: Context): ItemOrError
  protected def afterSuccessfulDelete(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedDelete(error: Error)(implicit context: Context): Unit = afterFailure(error)
  // Responds with an empty JSON object, ignoring the given data
  protected def toDeleteResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Accepted(JsObject(Seq.empty))

  ///
  /// General Helpers
  ///

  protected def afterFailure(error: Error)(implicit context: Context): Unit = { }
  /**
   * Abstract, so every controller must decide how an Error maps to an HTTP status and body. The
   * data argument lets it render a body prepared separately, such as the output of
   * serialize(error).
   */
  protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result

  ///
  /// Serializers
  ///

  protected def serialize(v1: A)(implicit context: Context, writes: Context => Writes[A]): JsValue = Json.toJson(v1)(writes(context))
  /**
   * The implicit writes is a function from Context to Writes rather than a Writes itself, so the
   * JSON shape can depend on the current request. This overload builds the element Writes from the
   * context once and lifts it with Writes.traversableWrites into a JSON array; an empty collection
   * gives [].
   */
  protected def serialize(collection: Traversable[A])(implicit context: Context, writes: Context => Writes[A]): JsValue = Json.toJson(collection)(Writes.traversableWrites(writes(context)))
  /**
   * Takes a plain Writes[Error], so unlike the item and collection serializers, the error format
   * cannot vary with the context.
   */
  protected def serialize(error: Error)(implicit context: Context, writes: Writes[Error]): JsValue = Json.toJson(error)
}

/**
 * Same lifecycle for a resource B nested under one parent A. The parent's id, or its loaded value,
 * is passed to every hook, and ItemOrError, the conversions and the serializers all refer to the
 * child type B.
 */
trait ResourceLifecycle2[A,B] {

  type Context <: play.api.rest.Context

  type ContextOrError = Either[Error, Context]
  type ItemOrError    = Either[Error, B]
  type CollectionOrError = Either[Error, (Long, Traversable[B])]

  ///
  /// Implicit Conversions
  ///

  implicit protected def toRight(t: B) = Right(t)
  implicit protected def toRight(t: (Long, Traversable[B])) = Right(t)
  implicit protected def toLeft(error: Error) = Left(error)

  /**
   * Enriches a Traversable of children B; the parent is never counted. For example, two children
   * give (2L, children).
   */
  implicit protected class AllResults(collection: Traversable[B]) {
    def all: (Long, Traversable[B]) = collection.size.toLong -> collection
  }

  ///
  /// Read Lifecycle
  ///

  // Read Eligibility Check. Return true if a parent resource id is allowed to access child resources
  protected def isEligibleForRead(id1: Long)(implicit context: Context): Boolean = true

  // Write Eligibility Check. Return true if a parent resource id is allowed to write child resources
  protected def isEligibleForWrite(id1: Long)(implicit context: Context): Boolean = true

  // List
  protected def isEligibleForList(id1: Long)(implicit context: Context): Boolean = isEligibleForRead(id1)
  /**
   * The list hooks take v1, the loaded parent, because listing a parent's children needs it.
   * isEligibleForList still sees only id1.
   */
  protected def beforeList(v1: A)(implicit context: Context): Unit = {}
  protected def list(v1: A)(implicit context: Context): CollectionOrError
  protected def afterSuccessfulList(v1: A)(implicit context: Context): Unit = {}
  protected def afterFailedList(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toListResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Get
  protected def isEligibleForGet(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForRead(id1)
  /**
   * isEligibleForGet delegates with id1 alone, so the default read check judges only the parent
   * and ignores the child id2. A check on the child itself requires overriding isEligibleForGet.
   */
  protected def beforeGet(v1: A, v2: B)(implicit context: Context): Unit = {}
  /**
   * Returns the child v2 unchanged. v1 is there for overrides that need to check the child against
   * its parent.
   */
  protected def get(v1: A, v2: B)(implicit context: Context): ItemOrError = toRight(v2)
  protected def afterSuccessfulGet(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedGet(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toGetResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  ///
  /// Write Lifecycle
  ///

  // Create
  protected def isEligibleForPost(id1: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1)
  /**
   * Accepts the posted child d2 as is; v1 lets an override validate it against the parent.
   */
  protected def validatePost(v1: A, d2: B)(implicit context: Context): ItemOrError = toRight(d2)
  /**
   * Before a create only the parent is passed, so beforePost gets v1 alone, while
   * afterSuccessfulPost also receives the created child.
   */
  protected def beforePost(v1: A)(implicit context: Context): Unit = {}
  protected def post(v1: A, d2: B)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPost(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedPost(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPostResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Created(data)

  // Update
  protected def isEligibleForPut(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1)
  /**
   * Like the other validate defaults, returns d2 and ignores the stored values. The matching
   * eligibility check uses only id1, so a put on ids (7, 42) is judged by isEligibleForWrite(7).
   */
  protected def validatePut(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError = toRight(d2)
  protected def beforePut(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def put(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPut(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedPut(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPutResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Patch
  protected def isEligibleForPatch(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1)
  protected def validatePatch(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError = toRight(d2)
  protected def beforePatch(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def patch(v1: A, v2: B, d2: B)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPatch(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedPatch(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPatchResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Delete
  protected def isEligibleForDelete(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1)
  protected def beforeDelete(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def delete(v1: A, v2: B)(implicit context: Context): ItemOrError
  protected def afterSuccessfulDelete(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedDelete(error: Error)(implicit context: Context): Unit = afterFailure(error)
  // Responds with an empty JSON object, ignoring the given data
  protected def toDeleteResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Accepted(JsObject(Seq.empty))

  ///
  /// General Helpers
  ///

  protected def afterFailure(error: Error)(implicit context: Context): Unit = { }
  protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result

  ///
  /// Serializers
  ///

  protected def serialize(v2: B)(implicit context: Context, writes: Context => Writes[B]): JsValue = Json.toJson(v2)(writes(context))
  protected def serialize(collection: Traversable[B])(implicit context: Context, writes: Context => Writes[B]): JsValue = Json.toJson(collection)(Writes.traversableWrites(writes(context)))
  /**
   * The serializers cover only the child type B; there is none for the parent A.
   */
  protected def serialize(error: Error)(implicit context: Context, writes: Writes[Error]): JsValue = Json.toJson(error)
}

/**
 * Three-level variant in which A and B are ancestors and C is the served resource. Each hook takes
 * the ancestors' values, and the eligibility checks take two ancestor ids.
 */
trait ResourceLifecycle3[A,B,C] {

  type Context <: play.api.rest.Context

  type ContextOrError = Either[Error, Context]
  type ItemOrError    = Either[Error, C]
  type CollectionOrError = Either[Error, (Long, Traversable[C])]

  ///
  /// Implicit Conversions
  ///

  implicit protected def toRight(t: C) = Right(t)
  implicit protected def toRight(t: (Long, Traversable[C])) = Right(t)
  implicit protected def toLeft(error: Error) = Left(error)

  implicit protected class AllResults(collection: Traversable[C]) {
    def all: (Long, Traversable[C]) = collection.size.toLong -> collection
  }

  ///
  /// Read Lifecycle
  ///

  // Eligibility Check
  protected def isEligibleForRead(id1: Long, id2: Long)(implicit context: Context): Boolean = true
  /**
   * Takes the two ancestor ids, outermost first, and allows everything by default. Every list and
   * get check routes to isEligibleForRead, and every post, put, patch and delete check routes
   * here.
   */
  protected def isEligibleForWrite(id1: Long, id2: Long)(implicit context: Context): Boolean = true

  // List
  protected def isEligibleForList(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2)
  /**
   * The list hooks receive both loaded ancestors, v1 and v2, but no C.
   */
  protected def beforeList(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def list(v1: A, v2: B)(implicit context: Context): CollectionOrError
  protected def afterSuccessfulList(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def afterFailedList(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toListResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Get
  protected def isEligibleForGet(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2)
  /**
   * isEligibleForGet passes (id1, id2) and drops id3. For example, ids (1, 2, 3) are checked as
   * isEligibleForRead(1, 2).
   */
  protected def beforeGet(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def get(v1: A, v2: B, v3: C)(implicit context: Context): ItemOrError = toRight(v3)
  protected def afterSuccessfulGet(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedGet(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toGetResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  ///
  /// Write Lifecycle
  ///

  // Create
  protected def isEligibleForPost(id1: Long, id2: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2)
  /**
   * Gets both ancestors plus the posted d3 and, by default, returns d3 as Right.
   */
  protected def validatePost(v1: A, v2: B, d3: C)(implicit context: Context): ItemOrError = toRight(d3)
  protected def beforePost(v1: A, v2: B)(implicit context: Context): Unit = {}
  protected def post(v1: A, v2: B, d3: C)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPost(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedPost(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPostResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Created(data)

  // Update
  protected def isEligibleForPut(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2)
  /**
   * Put receives all three stored values plus d3. This default returns d3 and disregards the
   * stored v3.
   */
  protected def validatePut(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError = toRight(d3)
  protected def beforePut(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def put(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPut(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedPut(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPutResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Patch
  protected def isEligibleForPatch(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2)
  protected def validatePatch(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError = toRight(d3)
  protected def beforePatch(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def patch(v1: A, v2: B, v3: C, d3: C)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPatch(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedPatch(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPatchResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Delete
  protected def isEligibleForDelete(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2)
  /**
   * Like every delete hook, sees the stored values only. The eligibility check for delete drops
   * id3, the id naming the C being removed.
   */
  protected def beforeDelete(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def delete(v1: A, v2: B, v3: C)(implicit context: Context): ItemOrError
  protected def afterSuccessfulDelete(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedDelete(error: Error)(implicit context: Context): Unit = afterFailure(error)
  // Responds with an empty JSON object, ignoring the given data
  protected def toDeleteResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Accepted(JsObject(Seq.empty))

  ///
  /// General Helpers
  ///

  protected def afterFailure(error: Error)(implicit context: Context): Unit = { }
  protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result

  ///
  /// Serializers
  ///

  protected def serialize(v3: C)(implicit context: Context, writes: Context => Writes[C]): JsValue = Json.toJson(v3)(writes(context))
  protected def serialize(collection: Traversable[C])(implicit context: Context, writes: Context => Writes[C]): JsValue = Json.toJson(collection)(Writes.traversableWrites(writes(context)))
  protected def serialize(error: Error)(implicit context: Context, writes: Writes[Error]): JsValue = Json.toJson(error)
}

/**
 * Four-level variant in which D is served under A, B and C. The hooks follow the same pattern,
 * with one more ancestor at each step.
 */
trait ResourceLifecycle4[A,B,C,D] {

  type Context <: play.api.rest.Context

  type ContextOrError = Either[Error, Context]
  type ItemOrError    = Either[Error, D]
  type CollectionOrError = Either[Error, (Long, Traversable[D])]

  ///
  /// Implicit Conversions
  ///

  implicit protected def toRight(t: D) = Right(t)
  implicit protected def toRight(t: (Long, Traversable[D])) = Right(t)
  implicit protected def toLeft(error: Error) = Left(error)

  implicit protected class AllResults(collection: Traversable[D]) {
    /**
     * Counts only D items. An empty Traversable gives (0L, empty), which still becomes a
     * successful Right rather than an Error.
     */
    def all: (Long, Traversable[D]) = collection.size.toLong -> collection
  }

  ///
  /// Read Lifecycle
  ///

  // Eligibility Check
  protected def isEligibleForRead(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = true
  /**
   * The read and write checks take the three ancestor ids in outer-to-inner order. Overriding
   * these two methods changes every operation's default eligibility.
   */
  protected def isEligibleForWrite(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = true

  // List
  protected def isEligibleForList(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2, id3)
  protected def beforeList(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  /**
   * Abstract list over the ancestors v1, v2 and v3, returning the (count, items) pair for D.
   */
  protected def list(v1: A, v2: B, v3: C)(implicit context: Context): CollectionOrError
  protected def afterSuccessfulList(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  protected def afterFailedList(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toListResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Get
  protected def isEligibleForGet(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2, id3)
  protected def beforeGet(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  /**
   * Returns v4 as Right. To refuse based on an ancestor, an override can return an Error, which
   * toLeft lifts to Left.
   */
  protected def get(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): ItemOrError = toRight(v4)
  protected def afterSuccessfulGet(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedGet(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toGetResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  ///
  /// Write Lifecycle
  ///

  // Create
  protected def isEligibleForPost(id1: Long, id2: Long, id3: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3)
  protected def validatePost(v1: A, v2: B, v3: C, d4: D)(implicit context: Context): ItemOrError = toRight(d4)
  protected def beforePost(v1: A, v2: B, v3: C)(implicit context: Context): Unit = {}
  /**
   * Receives the ancestors and the submitted d4. afterSuccessfulPost adds v4 as a fourth value,
   * while beforePost takes only the three ancestors.
   */
  protected def post(v1: A, v2: B, v3: C, d4: D)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPost(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedPost(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPostResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Created(data)

  // Update
  protected def isEligibleForPut(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3)
  /**
   * validatePut and validatePatch both receive the stored v4 and the incoming d4, and both default
   * to returning d4.
   */
  protected def validatePut(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError = toRight(d4)
  protected def beforePut(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def put(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPut(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedPut(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPutResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Patch
  protected def isEligibleForPatch(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3)
  protected def validatePatch(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError = toRight(d4)
  protected def beforePatch(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def patch(v1: A, v2: B, v3: C, v4: D, d4: D)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPatch(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedPatch(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPatchResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Delete
  protected def isEligibleForDelete(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3)
  /**
   * isEligibleForDelete checks id1 to id3 and ignores id4, the only id naming the D being deleted.
   */
  protected def beforeDelete(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def delete(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): ItemOrError
  protected def afterSuccessfulDelete(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedDelete(error: Error)(implicit context: Context): Unit = afterFailure(error)
  // Responds with an empty JSON object, ignoring the given data
  protected def toDeleteResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Accepted(JsObject(Seq.empty))

  ///
  /// General Helpers
  ///

  protected def afterFailure(error: Error)(implicit context: Context): Unit = { }
  protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result

  ///
  /// Serializers
  ///

  protected def serialize(v4: D)(implicit context: Context, writes: Context => Writes[D]): JsValue = Json.toJson(v4)(writes(context))
  protected def serialize(collection: Traversable[D])(implicit context: Context, writes: Context => Writes[D]): JsValue = Json.toJson(collection)(Writes.traversableWrites(writes(context)))
  /**
   * Error JSON comes from whatever implicit Writes[Error] is in scope at the call site, not from
   * one derived from the context.
   */
  protected def serialize(error: Error)(implicit context: Context, writes: Writes[Error]): JsValue = Json.toJson(error)

}

/**
 * Five-level variant serving E beneath A, B, C and D, the deepest nesting here. Its structure and
 * defaults match the shallower traits.
 */
trait ResourceLifecycle5[A,B,C,D,E] {

  type Context <: play.api.rest.Context

  type ContextOrError = Either[Error, Context]
  type ItemOrError    = Either[Error, E]
  type CollectionOrError = Either[Error, (Long, Traversable[E])]

  ///
  /// Implicit Conversions
  ///

  implicit protected def toRight(t: E) = Right(t)
  implicit protected def toRight(t: (Long, Traversable[E])) = Right(t)
  implicit protected def toLeft(error: Error) = Left(error)

  implicit protected class AllResults(collection: Traversable[E]) {
    def all: (Long, Traversable[E]) = collection.size.toLong -> collection
  }

  ///
  /// Read Lifecycle
  ///

  // Eligibility Check
  protected def isEligibleForRead(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = true
  /**
   * Checks take four ancestor ids. With ids (1, 2, 3, 4, 5), a get is checked as
   * isEligibleForRead(1, 2, 3, 4), and the fifth id reaches only an overridden isEligibleForGet or
   * isEligibleForPut.
   */
  protected def isEligibleForWrite(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = true

  // List
  protected def isEligibleForList(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2, id3, id4)
  /**
   * The list hooks receive all four ancestors; no E exists yet at this point in the signature.
   */
  protected def beforeList(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def list(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): CollectionOrError
  protected def afterSuccessfulList(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def afterFailedList(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toListResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Get
  protected def isEligibleForGet(id1: Long, id2: Long, id3: Long, id4: Long, id5: Long)(implicit context: Context): Boolean = isEligibleForRead(id1, id2, id3, id4)
  protected def beforeGet(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  /**
   * Returns v5 unchanged. The four ancestor values are available to overrides but unused here.
   */
  protected def get(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): ItemOrError = toRight(v5)
  protected def afterSuccessfulGet(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def afterFailedGet(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toGetResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  ///
  /// Write Lifecycle
  ///

  // Create
  protected def isEligibleForPost(id1: Long, id2: Long, id3: Long, id4: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3, id4)
  /**
   * Accepts d5 as submitted; an override can check it against any of the four ancestors.
   */
  protected def validatePost(v1: A, v2: B, v3: C, v4: D, d5: E)(implicit context: Context): ItemOrError = toRight(d5)
  protected def beforePost(v1: A, v2: B, v3: C, v4: D)(implicit context: Context): Unit = {}
  protected def post(v1: A, v2: B, v3: C, v4: D, d5: E)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPost(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def afterFailedPost(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPostResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Created(data)

  // Update
  protected def isEligibleForPut(id1: Long, id2: Long, id3: Long, id4: Long, id5: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3, id4)
  /**
   * Sees the stored v5 beside the incoming d5. This default keeps d5 and discards v5, so merging
   * the two is left to put or to an override.
   */
  protected def validatePut(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError = toRight(d5)
  protected def beforePut(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def put(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPut(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def afterFailedPut(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPutResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Patch
  protected def isEligibleForPatch(id1: Long, id2: Long, id3: Long, id4: Long, id5: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3, id4)
  protected def validatePatch(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError = toRight(d5)
  protected def beforePatch(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def patch(v1: A, v2: B, v3: C, v4: D, v5: E, d5: E)(implicit context: Context): ItemOrError
  protected def afterSuccessfulPatch(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def afterFailedPatch(error: Error)(implicit context: Context): Unit = afterFailure(error)
  protected def toPatchResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Ok(data)

  // Delete
  protected def isEligibleForDelete(id1: Long, id2: Long, id3: Long, id4: Long, id5: Long)(implicit context: Context): Boolean = isEligibleForWrite(id1, id2, id3, id4)
  protected def beforeDelete(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  /**
   * Abstract delete that receives every level. The E returned in Right does not shape the 202
   * response.
   */
  protected def delete(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): ItemOrError
  protected def afterSuccessfulDelete(v1: A, v2: B, v3: C, v4: D, v5: E)(implicit context: Context): Unit = {}
  protected def afterFailedDelete(error: Error)(implicit context: Context): Unit = afterFailure(error)
  // Responds with an empty JSON object, ignoring the given data
  protected def toDeleteResult[Content](data: Content)(implicit context: Context, writable: Writeable[Content]): Result = Results.Accepted(JsObject(Seq.empty))

  ///
  /// General Helpers
  ///

  protected def afterFailure(error: Error)(implicit context: Context): Unit = { }
  /**
   * Must be implemented here as in every arity. Together with the abstract operations, it is all
   * an implementing controller has to supply.
   */
  protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result

  ///
  /// Serializers
  ///

  protected def serialize(v5: E)(implicit context: Context, writes: Context => Writes[E]): JsValue = Json.toJson(v5)(writes(context))
  /**
   * The element Writes is rebuilt from the context on each call, so a different context between
   * calls can change the output JSON.
   */
  protected def serialize(collection: Traversable[E])(implicit context: Context, writes: Context => Writes[E]): JsValue = Json.toJson(collection)(Writes.traversableWrites(writes(context)))
  protected def serialize(error: Error)(implicit context: Context, writes: Writes[Error]): JsValue = Json.toJson(error)
}
