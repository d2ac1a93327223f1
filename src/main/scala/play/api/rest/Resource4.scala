/*
 * Turns REST requests on a resource nested under three parent resources into Play actions. Each
 * handler builds an implicit Context from its Res arguments and runs an Either chain: eligibility
 * check, unwrapping each Res value, before hook, the operation, then the after-success hook. A
 * Left stops the chain, runs the matching afterFailed hook and renders the error. List, get and
 * delete run the whole chain inside the implicit transaction. Post, put and patch parse and check
 * first, and run only validation, hooks and the write inside it, throwing RollbackException on a
 * Left and turning it back into an Either.
 */
package play.api.rest

import play.api.libs.json._
import play.api.mvc._

import scala.util.{Failure, Success, Try}

trait Resource4[A, B, C, D]
  extends ResourceHandler4[A, B, C, D]
  with ResourceLifecycle4[A, B, C, D] {

  protected def errors: Errors
  protected def contextFactory: ContextFactory4[Context]

  /**
   * A function of the Context rather than a fixed Format, so how the body is read for D can vary
   * per request.
   */
  implicit protected def formats: Context => Format[D]
  implicit protected def errorWrites: Writes[Error]
  implicit protected def transaction: TransactionBuilder

  /**
   * Lets a Boolean eligibility check join the Either chains: false becomes Left(errors.forbidden),
   * which stops every later step.
   */
  private implicit class SecurityEither(isEligible: Boolean) {
    def toEither: Either[Error, Boolean] = if (isEligible) Right(true) else Left(errors.forbidden)
  }

  /**
   * Curried so that handleError(afterFailedX) can serve as the left branch of fold. The hook runs
   * only for its side effect, before the error is serialized into the response.
   */
  private def handleError(f: Error => Unit)(error: Error)(implicit context: Context) = {
    f(error)
    toErrorResult(error, serialize(error))
  }

  /**
   * list returns a pair. For a Right((42, items)), items becomes the body and the header is
   * X-Count: 42.
   */
  override protected def processList(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)
    val output = transaction {
      for {
        // Eligibility is checked on ids before any value is unwrapped, so a forbidden request
        // reports forbidden even when a parent Res holds a Left.
        _    <- isEligibleForList(res1.id, res2.id, res3.id).toEither.right
        v1   <- res1.value.right
        v2   <- res2.value.right
        v3   <- res3.value.right
        // The hook's result is wrapped in Right and discarded, so before and after hooks can never
        // turn the chain into a Left.
        _    <- Right(beforeList(v1, v2, v3)).right
        resp <- list(v1, v2, v3).right
        _    <- Right(afterSuccessfulList(v1, v2, v3)).right
      } yield toListResult(serialize(resp._2)).withHeaders("X-Count" -> resp._1.toString)
    }

    // A Left goes through the failure hook and becomes an error result. A Right is already the
    // finished Result.
    output.fold(handleError(afterFailedList), identity)
  }

  override protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4)
    val output = transaction {
      for {
        _ <- isEligibleForGet(res1.id, res2.id, res3.id, res4.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        v4 <- res4.value.right
        _ <- Right(beforeGet(v1, v2, v3, v4)).right
        resp <- get(v1, v2, v3, v4).right
        _ <- Right(afterSuccessfulGet(v1, v2, v3, v4)).right
      } yield toGetResult(serialize(resp))
    }

    output.fold(handleError(afterFailedGet), identity)
  }

  override protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4)
    val output = transaction {
      for {
        _ <- isEligibleForDelete(res1.id, res2.id, res3.id, res4.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        v4 <- res4.value.right
        _ <- Right(beforeDelete(v1, v2, v3, v4)).right
        resp <- delete(v1, v2, v3, v4).right
        _ <- Right(afterSuccessfulDelete(v1, v2, v3, v4)).right
      } yield toDeleteResult(serialize(resp))
    }

    output.fold(handleError(afterFailedDelete), identity)
  }

  /**
   * The JSON body parser runs before this block. The body is converted into D before the
   * eligibility check, so malformed data is reported as errors.invalidJson even on a request that
   * would be forbidden.
   */
  override protected def processPost(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)

    val output = for {
      data <- (Json.fromJson[D](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPost(res1.id, res2.id, res3.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      // Try wraps the transaction so that the exception thrown for a Left, and any other
      // exception, come back as a value instead of escaping the action.
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePost(v1, v2, v3, data).right
          _ <- Right(beforePost(v1, v2, v3)).right
          ret <- post(v1, v2, v3, valid).right
          _ <- Right(afterSuccessfulPost(v1, v2, v3, ret)).right
        } yield ret
        // throwing makes the transaction roll back; the error is recovered below
        inTransaction.fold({ error => throw RollbackException(error) }, identity)
      }) match {
        case Success(s) => Right(s)
        // A RollbackException carries the original Error, which is restored unchanged.
        case Failure(RollbackException(error)) => Left(error)
        // Any other exception, from the hooks, the write or the transaction itself, becomes
        // errors.internalError.
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPostResult(serialize(result))

    output.fold(handleError(afterFailedPost), identity)
  }

  /**
   * Same flow as processPost, with the fourth resource's value passed to validatePut and put.
   */
  override protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4)

    val output = for {
      data <- (Json.fromJson[D](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPut(res1.id, res2.id, res3.id, res4.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      v4 <- res4.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePut(v1, v2, v3, v4, data).right
          _ <- Right(beforePut(v1, v2, v3, v4)).right
          ret <- put(v1, v2, v3, v4, valid).right
          _ <- Right(afterSuccessfulPut(v1, v2, v3, ret)).right
        } yield ret
        // throwing makes the transaction roll back; the error is recovered below
        inTransaction.fold({ error => throw RollbackException(error) }, identity)
      }) match {
        case Success(s) => Right(s)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPutResult(serialize(result))

    output.fold(handleError(afterFailedPut), identity)
  }

  /**
   * Same flow as processPut, with validatePatch and patch.
   */
  override protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4)

    val output = for {
      data <- (Json.fromJson[D](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPatch(res1.id, res2.id, res3.id, res4.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      v4 <- res4.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePatch(v1, v2, v3, v4, data).right
          _ <- Right(beforePatch(v1, v2, v3, v4)).right
          ret <- patch(v1, v2, v3, v4, valid).right
          _ <- Right(afterSuccessfulPatch(v1, v2, v3, ret)).right
        } yield ret
        // throwing makes the transaction roll back; the error is recovered below
        inTransaction.fold({ error => throw RollbackException(error) }, identity)
      }) match {
        case Success(s) => Right(s)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPatchResult(serialize(result))

    output.fold(handleError(afterFailedPatch), identity)
  }

  /**
   * Ignores its resources and the request, and always answers 405 with an empty body.
   */
  override protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action {
    Results.MethodNotAllowed(Results.EmptyContent())
  }

  /**
   * HEAD runs the full GET handler, with the same eligibility check, hooks and transaction.
   */
  override protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]) = processGet(res1, res2, res3, res4)

}
