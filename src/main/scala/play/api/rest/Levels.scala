/*
 * Five abstract bases wire a REST resource-and-endpoint pair from implicit collaborators, one per
 * depth of one to five type parameters plus a context type Ctx. Each class takes its errors, JSON
 * formats, error writer, context factory, transaction builder, loader and one ClassTag per type
 * parameter as implicit constructor arguments. It then exposes them through the abstract members
 * of the matching ResourceN and EndpointN traits. Only the last type parameter gets a Format and a
 * loader; earlier ones contribute only their ClassTag. All five classes turn errors into results
 * and load entities by id in the same way.
 */
package play.api.rest

import play.api.http.Writeable
import play.api.libs.json.{Writes, Format}
import play.api.mvc.Result

import reflect.ClassTag

/*
 * Helper to define your ADT Resources/Endpoints with more or less ancestors.
 */

abstract class Level1[A, Ctx <: Context]
  (implicit
   _errors: Errors,
   _formats: Ctx => Format[A],
   _errorWrites: Writes[Error],
   _contextFactory: ContextFactory1[Ctx],
   _transaction: TransactionBuilder,
   _loader: Long => play.api.rest.Context => Either[Error, A],
   // Force pass ClassTag, as we need it but it's erased at compile time
   protected val tagA: ClassTag[A]
   ) extends Resource1[A] with Endpoint1[A] {
  /**
   * Binding the Context type member to Ctx means formats and the implicit context in toErrorResult
   * use the subclass's own context type, not the base Context.
   */
  override type Context = Ctx
  override protected def errors = _errors
  override protected def contextFactory = _contextFactory
  /**
   * This is a new member rather than an override, and it is implicit so subclass code can find the
   * builder in implicit scope.
   */
  protected implicit def transaction = _transaction
  /**
   * The format is chosen per request: the given Ctx is applied to get the Format[A].
   */
  override protected implicit def formats: Ctx => Format[A] = _formats
  override protected implicit def errorWrites = _errorWrites
  /**
   * The status comes only from error.status, and data becomes the body through the given
   * Writeable; the context is not used. For example, an error whose status is 404 with string data
   * gives a 404 Result whose body is that string as the Writeable renders it.
   */
  override protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result = {
    new play.api.mvc.Results.Status(error.status).apply(data)
  }
  /**
   * The curried loader is applied to id and then to the context inside the transaction builder's
   * block, and its Either comes back unchanged. A Left from the loader is returned as is, not
   * thrown.
   */
  override def load(id: Long)(implicit context: play.api.rest.Context): Either[Error, A] = transaction { _loader(id)(context) }
}

/**
 * The wiring matches Level1, but the Format and the loader are for B, the innermost type; A only
 * needs its ClassTag.
 */
abstract class Level2[A, B, Ctx <: Context]
  (implicit
   _errors: Errors,
   _formats: Ctx => Format[B],
   _errorWrites: Writes[Error],
   _contextFactory: ContextFactory2[Ctx],
   _transaction: TransactionBuilder,
   _loader: Long => play.api.rest.Context => Either[Error, B],
   // Force pass ClassTag, as we need it but it's erased at compile time
   protected val tagA: ClassTag[A],
   protected val tagB: ClassTag[B]
   ) extends Resource2[A, B] with Endpoint2[A, B]  {
  override type Context = Ctx
  override protected def errors = _errors
  override protected def contextFactory = _contextFactory
  protected implicit def transaction = _transaction
  /**
   * Because formats is typed on B, only B values are read and written through this format.
   */
  override protected implicit def formats: Ctx => Format[B] = _formats
  override protected implicit def errorWrites = _errorWrites
  override protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result = {
    new play.api.mvc.Results.Status(error.status).apply(data)
  }
  /**
   * This loads a B by id. Resolving A is left to the Resource2 and Endpoint2 traits.
   */
  override def load(id: Long)(implicit context: play.api.rest.Context): Either[Error, B] = transaction { _loader(id)(context) }
}

/**
 * Three levels: Format and loader for C, with ClassTags for A, B and C.
 */
abstract class Level3[A, B, C, Ctx <: Context]
  (implicit
   _errors: Errors,
   _formats: Ctx => Format[C],
   _errorWrites: Writes[Error],
   _contextFactory: ContextFactory3[Ctx],
   _transaction: TransactionBuilder,
   _loader: Long => play.api.rest.Context => Either[Error, C],
   // Force pass ClassTag, as we need it but it's erased at compile time
   protected val tagA: ClassTag[A],
   protected val tagB: ClassTag[B],
   protected val tagC: ClassTag[C]
   ) extends Resource3[A, B, C] with Endpoint3[A, B, C]  {
  override type Context = Ctx
  override protected def errors = _errors
  override protected def contextFactory = _contextFactory
  protected implicit def transaction = _transaction
  override protected implicit def formats: Ctx => Format[C] = _formats
  override protected implicit def errorWrites = _errorWrites
  override protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result = {
    new play.api.mvc.Results.Status(error.status).apply(data)
  }
  override def load(id: Long)(implicit context: play.api.rest.Context): Either[Error, C] = transaction { _loader(id)(context) }
}

/**
 * Four levels: Format and loader for D, with ClassTags for all four types.
 */
abstract class Level4[A, B, C, D, Ctx <: Context]
  (implicit
   _errors: Errors,
   _formats: Ctx => Format[D],
   _errorWrites: Writes[Error],
   _contextFactory: ContextFactory4[Ctx],
   _transaction: TransactionBuilder,
   _loader: Long => play.api.rest.Context => Either[Error, D],
   // Force pass ClassTag, as we need it but it's erased at compile time
   protected val tagA: ClassTag[A],
   protected val tagB: ClassTag[B],
   protected val tagC: ClassTag[C],
   protected val tagD: ClassTag[D]
   ) extends Resource4[A, B, C, D] with Endpoint4[A, B, C, D]  {
  override type Context = Ctx
  override protected def errors = _errors
  override protected def contextFactory = _contextFactory
  protected implicit def transaction = _transaction
  override protected implicit def formats: Ctx => Format[D] = _formats
  override protected implicit def errorWrites = _errorWrites
  override protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result = {
    new play.api.mvc.Results.Status(error.status).apply(data)
  }
  override def load(id: Long)(implicit context: play.api.rest.Context): Either[Error, D] = transaction { _loader(id)(context) }
}

/**
 * Five levels, the deepest: Format and loader for E, and a ClassTag for each of A to E.
 */
abstract class Level5[A, B, C, D, E, Ctx <: Context]
  (implicit
   _errors: Errors,
   _formats: Ctx => Format[E],
   _errorWrites: Writes[Error],
   _contextFactory: ContextFactory5[Ctx],
   _transaction: TransactionBuilder,
   _loader: Long => play.api.rest.Context => Either[Error, E],
   // Force pass ClassTag, as we need it but it's erased at compile time
   protected val tagA: ClassTag[A],
   protected val tagB: ClassTag[B],
   protected val tagC: ClassTag[C],
   protected val tagD: ClassTag[D],
   protected val tagE: ClassTag[E]
   ) extends Resource5[A, B, C, D, E] with Endpoint5[A, B, C, D, E]  {
  override type Context = Ctx
  override protected def errors = _errors
  override protected def contextFactory = _contextFactory
  protected implicit def transaction = _transaction
  override protected implicit def formats: Ctx => Format[E] = _formats
  override protected implicit def errorWrites = _errorWrites
  override protected def toErrorResult[Content](error: Error, data: Content)(implicit context: Context, writable: Writeable[Content]): Result = {
    new play.api.mvc.Results.Status(error.status).apply(data)
  }
  /**
   * As at every level, only the last type E is loaded, by running the loader inside the
   * transaction builder.
   */
  override def load(id: Long)(implicit context: play.api.rest.Context): Either[Error, E] = transaction { _loader(id)(context) }
}
