/*
 * Builds the Play actions for each HTTP verb on a resource addressed by one path parameter. Each
 * action chains an eligibility check, lifecycle hooks and the verb's handler as Either values, so
 * the first Left skips the remaining steps. List, get and delete run that whole chain inside the
 * transaction builder. Post, put and patch parse the JSON body first and run only validation,
 * hooks and the write inside the transaction, where a Left is thrown as a RollbackException and
 * turned back into a Left afterwards. In every verb except OPTIONS, a Left ends in handleError,
 * which runs that verb's after-failed hook and then renders the error.
 */
package play.api.rest

import scala.util.{Failure, Success, Try}

import play.api.libs.json.{Format, JsError, JsSuccess, Json, Writes}
import play.api.mvc._

/**
 * Default implementation for resources with one path parameter.
 *
 * @tparam A the resource type
 */
trait Resource1[A] extends ResourceHandler1[A] with ResourceLifecycle1[A] {

  protected def errors: Errors

  protected def contextFactory: ContextFactory1[Context]

  implicit protected def formats: Context => Format[A]

  implicit protected def errorWrites: Writes[Error]

  implicit protected def transaction: TransactionBuilder

  // Turns an eligibility check into a forbidden error when it fails
  private implicit class SecurityEither(isEligible: Boolean) {
    /**
     * Eligibility failures always become the forbidden error, and the true in a Right carries no
     * information.
     */
    def toEither: Either[Error, Boolean] = if (isEligible) Right(true) else Left(errors.forbidden)
  }

  /**
   * The failure hook runs before the response is built, so it sees the error before it is
   * serialized.
   */
  private def handleError(f: Error => Unit)(error: Error)(implicit context: Context): Result = {
    f(error)
    toErrorResult(error, serialize(error))
  }

  override protected def processList(): Handler = Action { implicit request =>
    implicit val context = contextFactory.build()
    val output = transaction {
      for {
        _ <- isEligibleForList().toEither.right
        _ <- Right(beforeList()).right
        response <- list().right
        _ <- Right(afterSuccessfulList()).right
      } yield {
        // The list response is a pair: the first element goes into the X-Count header and the
        // second is the body. For example, (42, items) sends items with the header X-Count: 42.
        toListResult(serialize(response._2)).withHeaders("X-Count" -> response._1.toString)
      }
    }
    // A Left goes through the list failure hook, and a Right is already a Result, so it is
    // returned unchanged.
    output.fold(handleError(afterFailedList), identity)
  }

  override protected def processGet(res1: Res[A]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1)
    val output = transaction {
      for {
        _ <- isEligibleForGet(res1.id).toEither.right
        // Eligibility is checked on the raw id before the value is resolved. A Left from
        // res1.value stops the chain before beforeGet runs.
        v1 <- res1.value.right
        _ <- Right(beforeGet(v1)).right
        response <- get(v1).right
        _ <- Right(afterSuccessfulGet(v1)).right
      } yield {
        toGetResult(serialize(response))
      }
    }
    output.fold(handleError(afterFailedGet), identity)
  }

  override protected def processDelete(res1: Res[A]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1)
    val output = transaction {
      for {
        _ <- isEligibleForDelete(res1.id).toEither.right
        v1 <- res1.value.right
        _ <- Right(beforeDelete(v1)).right
        response <- delete(v1).right
        _ <- Right(afterSuccessfulDelete(v1)).right
      } yield {
        toDeleteResult(serialize(response))
      }
    }
    output.fold(handleError(afterFailedDelete), identity)
  }

  override protected def processPost(): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build()
    // The body is parsed before the eligibility check, so malformed JSON returns invalidJson
    // without running the check or opening a transaction. The Format is built from the per-request
    // context.
    val parsed = Json.fromJson(context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case JsSuccess(data, _) => toRight(data)
    }
    val output = for {
      data <- parsed.right
      _ <- isEligibleForPost().toEither.right
      // The RollbackException case unwraps the original Error, and any other exception becomes
      // internalError.
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePost(data).right
          _ <- Right(beforePost()).right
          ret <- post(valid).right
          _ <- Right(afterSuccessfulPost(ret)).right
        } yield ret
        // A Left is thrown here so that the failure leaves the transaction block as an exception
        // rather than as a returned value.
        inTransaction.fold(error => throw RollbackException(error), identity)
      }) match {
        case Success(result) => Right(result)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(ex) => Left(errors.internalError(ex))
      }).right
    } yield toPostResult(serialize(result))
    output.fold(handleError(afterFailedPost), identity)
  }

  override protected def processPut(res1: Res[A]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1)
    val parsed = Json.fromJson(context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case JsSuccess(data, _) => toRight(data)
    }
    val output = for {
      data <- parsed.right
      // The value is resolved only after both body parsing and the eligibility check succeed.
      _ <- isEligibleForPut(res1.id).toEither.right
      v1 <- res1.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          valid <- validatePut(v1, data).right
          _ <- Right(beforePut(v1)).right
          ret <- put(v1, valid).right
          // afterSuccessfulPut receives the value returned by put. By contrast, beforePut receives
          // the value that existed before the update.
          _ <- Right(afterSuccessfulPut(ret)).right
        } yield ret
        inTransaction.fold(error => throw RollbackException(error), identity)
      }) match {
        case Success(result) => Right(result)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(ex) => Left(errors.internalError(ex))
      }).right
    } yield toPutResult(serialize(result))
    output.fold(handleError(afterFailedPut), identity)
  }

  override protected def processPatch(res1: Res[A]): Handler = Action(BodyParsers.parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1)
    val parsed = Json.fromJson(context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case JsSuccess(data, _) => toRight(data)
    }
    val output = for {
      data <- parsed.right
      _ <- isEligibleForPatch(res1.id).toEither.right
      v1 <- res1.value.right
      result <- (Try(transaction {
        val inTransaction = for {
          // validatePatch sees both the current value and the parsed body, so a partial update can
          // be checked against existing data.
          valid <- validatePatch(v1, data).right
          _ <- Right(beforePatch(v1)).right
          ret <- patch(v1, valid).right
          _ <- Right(afterSuccessfulPatch(ret)).right
        } yield ret
        inTransaction.fold(error => throw RollbackException(error), identity)
      }) match {
        case Success(result) => Right(result)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(ex) => Left(errors.internalError(ex))
      }).right
    } yield toPatchResult(serialize(result))
    output.fold(handleError(afterFailedPatch), identity)
  }

  override protected def processOptions(res1: Res[A]): Handler = Action {
    // No context is built and no hooks run; the response is always 405 with an empty body,
    // whatever res1 holds.
    Results.MethodNotAllowed(Results.EmptyContent())
  }

  /**
   * HEAD runs the full GET pipeline, including its hooks and transaction.
   */
  override protected def processHead(res1: Res[A]): Handler = processGet(res1)
}
