/*
 * Turns each HTTP verb on a five-level resource into a Play Action that builds a context, checks
 * eligibility, loads the path's values, runs the before hook, the operation and the after hook,
 * and then serializes the result. Each step yields an Either, and the first Left stops the chain
 * and goes to handleError, which runs the failed-request hook before writing the error. Reads run
 * the whole chain inside the transaction and return errors as values, so a Left does not roll
 * anything back. Writes parse and check the body first, outside the transaction, then throw
 * RollbackException inside it so a Left restores the store, and turn that exception back into the
 * original error.
 */
package play.api.rest

import play.api.libs.json._
import play.api.mvc._

import scala.util.{Failure, Success, Try}

trait Resource5[A, B, C, D, E]
  extends ResourceHandler5[A, B, C, D, E]
  with ResourceLifecycle5[A, B, C, D, E] {

  protected def errors: Errors
  protected def contextFactory: ContextFactory5[Context]

  /**
   * Taking the context as input lets a format depend on the request; the writes below apply it to
   * the context they have just built.
   */
  implicit protected def formats: Context => Format[E]
  implicit protected def errorWrites: Writes[Error]
  implicit protected def transaction: TransactionBuilder

  /**
   * Lets a Boolean eligibility check join the Either chains: true continues, false becomes
   * errors.forbidden.
   */
  private implicit class SecurityEither(isEligible: Boolean) {
    /**
     * The Right value is never used; only whether the chain continues matters.
     */
    def toEither: Either[Error, Boolean] = if (isEligible) Right(true) else Left(errors.forbidden)
  }

  /**
   * Runs the failure hook first, then builds the error response.
   */
  private def handleError(f: Error => Unit)(error: Error)(implicit context: Context) = {
    // The hook runs before the response is built, so it sees every error, including ones from
    // parsing and eligibility.
    f(error)
    toErrorResult(error, serialize(error))
  }

  override protected def processList(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action { implicit request =>
    // The context is built before anything else, so the eligibility check and every hook receive
    // it.
    implicit val context = contextFactory.build(res1, res2, res3, res4)
    val output = transaction {
      for {
        // Eligibility is checked on the bare ids before any value is read, so a refused request
        // fails before it loads anything.
        _    <- isEligibleForList(res1.id, res2.id, res3.id, res4.id).toEither.right
        v1   <- res1.value.right
        v2   <- res2.value.right
        v3   <- res3.value.right
        v4   <- res4.value.right
        // Wrapping the Unit hook in Right makes it a step of the chain, so it runs only after
        // every value has loaded.
        _    <- Right(beforeList(v1, v2, v3, v4)).right
        resp <- list(v1, v2, v3, v4).right
        _    <- Right(afterSuccessfulList(v1, v2, v3, v4)).right
      } yield toListResult(serialize(resp._2)).withHeaders("X-Count" -> resp._1.toString)
    }

    // A Left becomes an error response via the failed-list hook; a Right is already the response.
    output.fold(handleError(afterFailedList), identity)
  }

  override protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4, res5)
    val output = transaction {
      for {
        _ <- isEligibleForGet(res1.id, res2.id, res3.id, res4.id, res5.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        v4 <- res4.value.right
        v5 <- res5.value.right
        _ <- Right(beforeGet(v1, v2, v3, v4, v5)).right
        resp <- get(v1, v2, v3, v4, v5).right
        _ <- Right(afterSuccessfulGet(v1, v2, v3, v4, v5)).right
      } yield toGetResult(serialize(resp))
    }

    output.fold(handleError(afterFailedGet), identity)
  }

  override protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4, res5)
    val output = transaction {
      for {
        _ <- isEligibleForDelete(res1.id, res2.id, res3.id, res4.id, res5.id).toEither.right
        // Values load outermost first, so a missing parent reports its own not-found error before
        // a child is looked up.
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        v4 <- res4.value.right
        v5 <- res5.value.right
        _ <- Right(beforeDelete(v1, v2, v3, v4, v5)).right
        resp <- delete(v1, v2, v3, v4, v5).right
        _ <- Right(afterSuccessfulDelete(v1, v2, v3, v4, v5)).right
      } yield toDeleteResult(serialize(resp))
    }

    output.fold(handleError(afterFailedDelete), identity)
  }

  /**
   * Parsing the body as JSON makes the request body a JsValue, which the context factory keeps as
   * context.json.
   */
  override protected def processPost(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4)

    val output = for {
      // The body is parsed before eligibility is checked, so a malformed body answers 422 even on
      // a path that would be refused or not found.
      data <- (Json.fromJson[E](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPost(res1.id, res2.id, res3.id, res4.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      v4 <- res4.value.right
      // Try catches both the rollback signal and any exception thrown by a hook or by post itself.
      result <- (Try(transaction {
        val inTransaction = for {
          // Validation may replace the parsed item; post receives the validated value, not the raw
          // body.
          valid <- validatePost(v1, v2, v3, v4, data).right
          _ <- Right(beforePost(v1, v2, v3, v4)).right
          ret <- post(v1, v2, v3, v4, valid).right
          _ <- Right(afterSuccessfulPost(v1, v2, v3, v4, ret)).right
        } yield ret
        // throwing makes the transaction roll back; the error is recovered below
        inTransaction.fold({ error => throw RollbackException(error) }, identity)
      }) match {
        case Success(s) => Right(s)
        case Failure(RollbackException(error)) => Left(error)
        // Any other throwable becomes internalError: Guarded's "boom" post throws
        // IllegalStateException and answers 500, and the transaction has already restored the
        // store.
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPostResult(serialize(result))

    output.fold(handleError(afterFailedPost), identity)
  }

  override protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4, res5)

    val output = for {
      data <- (Json.fromJson[E](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPut(res1.id, res2.id, res3.id, res4.id, res5.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      v4 <- res4.value.right
      v5 <- res5.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePut(v1, v2, v3, v4, v5, data).right
          _ <- Right(beforePut(v1, v2, v3, v4, v5)).right
          ret <- put(v1, v2, v3, v4, v5, valid).right
          // The after hook receives the stored item ret in the fifth position, not the loaded v5,
          // which is why Pins.putDone holds the new name after a PUT.
          _ <- Right(afterSuccessfulPut(v1, v2, v3, v4, ret)).right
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

  override protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3, res4, res5)

    val output = for {
      data <- (Json.fromJson[E](context.json)(formats(context)) match {
        case e: JsError => toLeft(errors.invalidJson(e))
        case JsSuccess(s, _) => toRight(s)
      }).right
      _ <- isEligibleForPatch(res1.id, res2.id, res3.id, res4.id, res5.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      v4 <- res4.value.right
      v5 <- res5.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePatch(v1, v2, v3, v4, v5, data).right
          _ <- Right(beforePatch(v1, v2, v3, v4, v5)).right
          ret <- patch(v1, v2, v3, v4, v5, valid).right
          _ <- Right(afterSuccessfulPatch(v1, v2, v3, v4, ret)).right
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
   * Always answers 405 with an empty body. No context is built and no hook runs.
   */
  override protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]): Handler = Action {
    // No transaction, eligibility check or value loading takes place, whatever the path.
    Results.MethodNotAllowed(Results.EmptyContent())
  }

  /**
   * HEAD reuses the whole GET pipeline.
   */
  override protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C], res4: Res[D], res5: Res[E]) = processGet(res1, res2, res3, res4, res5)

}
