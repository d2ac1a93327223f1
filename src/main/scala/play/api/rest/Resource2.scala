/*
 * Serves REST verbs for a resource of type B that sits under a parent resource of type A, and
 * turns each request into a Play Action. Each handler builds a Context from the request and the
 * resolved resources. It then chains the steps in an Either: eligibility check, value lookup,
 * before hook, operation, after-success hook. The first Left stops the chain and is passed to the
 * verb's afterFailed hook, then serialized as an error result. List, get and delete run the whole
 * chain inside `transaction`. Post, put and patch first parse the JSON body outside it and run
 * only validate, hook, operation and hook inside.
 */
package play.api.rest

import play.api.libs.json.{Format, JsError, JsSuccess, Json, Writes}
import play.api.mvc._
import play.api.mvc.BodyParsers.parse
import play.api.mvc.Results.{EmptyContent, MethodNotAllowed}

import scala.util.{Failure, Success, Try}

trait Resource2[A, B] extends ResourceHandler2[A, B]
    with ResourceLifecycle2[A, B] {

  /**
   * Supplies the error values used here: forbidden, invalidJson and internalError.
   */
  protected def errors: Errors

  /**
   * Builds the implicit Context from the resolved resources and the request; serialization and
   * error results need that Context.
   */
  protected def contextFactory: ContextFactory2[Context]

  /** Json formats for the resource */
  implicit protected def formats: Context => Format[B]

  /** Json writes for errors */
  implicit protected def errorWrites: Writes[Error]

  /** Runs blocks of code inside a transaction */
  implicit protected def transaction: TransactionBuilder

  /**
   * Turns an eligibility check into an Either; a failed check gives the forbidden error.
   */
  private implicit class SecurityEither(isEligible: Boolean) {
    /**
     * A false check becomes Left(errors.forbidden), so the for-comprehension stops before any
     * resource value is read or any hook runs.
     */
    def toEither: Either[Error, Boolean] = {
      isEligible match {
        case true => Right(true)
        case _ => Left(errors.forbidden)
      }
    }
  }

  /**
   * Run the failure hook `f`, then serialize the error.
   */
  private def handleError(f: Error => Unit)(error: Error)(implicit context: Context): Result = {
    // The failure hook sees the error before it is serialized, so the hook runs even though the
    // response is always an error result.
    f(error)
    toErrorResult(error, serialize(error))
  }

  /**
   * Returns a list of resources, with the total count in the X-Count header.
   */
  override protected def processList(res1: Res[A]): Handler = Action { request =>

    // Marked implicit because serialize, toErrorResult and handleError all take the Context
    // implicitly.
    implicit val context = contextFactory.build(res1)(request)

    val output = transaction {
      for {
        // The id is checked before `res1.value` is unwrapped, so a caller without rights gets
        // forbidden even when the parent lookup itself would fail.
        _ <- isEligibleForList(res1.id).toEither.right
        v1 <- res1.value.right
        // The hook's return value is wrapped in Right, so the hook cannot turn the chain into a
        // Left.
        _ <- Right(beforeList(v1)).right
        response <- list(v1).right
        _ <- Right(afterSuccessfulList(v1)).right
      } yield {
        // `list` yields a pair of total count and items; for example (42, items) gives a body of
        // the items and the header X-Count: 42.
        toListResult(serialize(response._2)).withHeaders("X-Count" -> response._1.toString)
      }
    }

    // A Left goes through afterFailedList into an error result; a Right is already the final
    // Result.
    output.fold(handleError(afterFailedList), identity)
  }

  /**
   * Returns a resource by id.
   */
  override protected def processGet(res1: Res[A], res2: Res[B]): Handler = Action { request =>
    implicit val context = contextFactory.build(res1, res2)(request)

    val output = transaction {
      for {
        // Both the parent id and the resource id are checked before either value is unwrapped.
        _ <- isEligibleForGet(res1.id, res2.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        _ <- Right(beforeGet(v1, v2)).right
        response <- get(v1, v2).right
        _ <- Right(afterSuccessfulGet(v1, v2)).right
      } yield {
        toGetResult(serialize(response))
      }
    }

    output.fold(handleError(afterFailedGet), identity)
  }

  /**
   * Deletes an existing resource.
   */
  override protected def processDelete(res1: Res[A], res2: Res[B]): Handler = Action { request =>
    implicit val context = contextFactory.build(res1, res2)(request)

    val output = transaction {
      for {
        // Eligibility comes first here as well, so a forbidden caller never reaches `delete`.
        _ <- isEligibleForDelete(res1.id, res2.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        _ <- Right(beforeDelete(v1, v2)).right
        response <- delete(v1, v2).right
        _ <- Right(afterSuccessfulDelete(v1, v2)).right
      } yield {
        toDeleteResult(serialize(response))
      }
    }

    output.fold(handleError(afterFailedDelete), identity)
  }

  /**
   * Creates a new resource.
   */
  override protected def processPost(res1: Res[A]): Handler = Action(parse.json) { request =>
    implicit val context = contextFactory.build(res1)(request)

    // `formats` is a function of the Context, so the JSON format chosen can depend on the request.
    // The body is parsed before the eligibility check, so a malformed body gives invalidJson even
    // to a caller who would be forbidden.
    val parsed = Json.fromJson[B](context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case s: JsSuccess[B] => toRight(s.value)
    }

    val output = for {
      data <- parsed.right
      _ <- isEligibleForPost(res1.id).toEither.right
      v1 <- res1.value.right
      // Only the validate, hook, operation and hook steps run inside `transaction`. Eligibility
      // and value lookup happen outside it.
      result <- (Try(transaction {
                        (for {
                          valid <- validatePost(v1, data).right
                          _ <- Right(beforePost(v1)).right
                          ret <- post(v1, valid).right
                          _ <- Right(afterSuccessfulPost(v1, ret)).right
                        } yield {
                          ret
                        }).fold(error => throw RollbackException(error), identity)
                      }) match {
                        case Success(result) => Right(result)
                        // The RollbackException is unwrapped back into the original error once
                        // outside `transaction`.
                        case Failure(RollbackException(error)) => Left(error)
                        // Any other exception thrown during the transaction becomes
                        // errors.internalError instead of escaping the Action.
                        case Failure(ex) => Left(errors.internalError(ex))
                      }).right
    } yield {
      toPostResult(serialize(result))
    }

    output.fold(handleError(afterFailedPost), identity)
  }

  /**
   * Updates an existing resource.
   */
  override protected def processPut(res1: Res[A], res2: Res[B]): Handler = Action(parse.json) { request =>
    implicit val context = contextFactory.build(res1, res2)(request)

    val parsed = Json.fromJson[B](context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case s: JsSuccess[B] => toRight(s.value)
    }

    val output = for {
      data <- parsed.right
      _ <- isEligibleForPut(res1.id, res2.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      result <- (Try(transaction {
                        (for {
                          // Validation receives both resolved values and the parsed body; the
                          // validated value, not the raw body, is what reaches `put`.
                          valid <- validatePut(v1, v2, data).right
                          _ <- Right(beforePut(v1, v2)).right
                          ret <- put(v1, v2, valid).right
                          // The after-success hook gets the parent value and the returned result,
                          // not the previous `v2`.
                          _ <- Right(afterSuccessfulPut(v1, ret)).right
                        } yield {
                          ret
                        }).fold(error => throw RollbackException(error), identity)
                      }) match {
                        case Success(result) => Right(result)
                        case Failure(RollbackException(error)) => Left(error)
                        case Failure(ex) => Left(errors.internalError(ex))
                      }).right
    } yield {
      toPutResult(serialize(result))
    }

    output.fold(handleError(afterFailedPut), identity)
  }

  /**
   * Partially updates an existing resource.
   */
  override protected def processPatch(res1: Res[A], res2: Res[B]): Handler = Action(parse.json) { request =>
    implicit val context = contextFactory.build(res1, res2)(request)

    val parsed = Json.fromJson[B](context.json)(formats(context)) match {
      case e: JsError => toLeft(errors.invalidJson(e))
      case s: JsSuccess[B] => toRight(s.value)
    }

    val output = for {
      data <- parsed.right
      _ <- isEligibleForPatch(res1.id, res2.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      result <- (Try(transaction {
                        (for {
                          // Follows the same rollback pattern as post and put, with patch-specific
                          // validation and hooks.
                          valid <- validatePatch(v1, v2, data).right
                          _ <- Right(beforePatch(v1, v2)).right
                          ret <- patch(v1, v2, valid).right
                          _ <- Right(afterSuccessfulPatch(v1, ret)).right
                        } yield {
                          ret
                        }).fold(error => throw RollbackException(error), identity)
                      }) match {
                        case Success(result) => Right(result)
                        case Failure(RollbackException(error)) => Left(error)
                        case Failure(ex) => Left(errors.internalError(ex))
                      }).right
    } yield {
      toPatchResult(serialize(result))
    }

    output.fold(handleError(afterFailedPatch), identity)
  }

  /**
   * OPTIONS is not supported; always answers with 405 Method Not Allowed.
   */
  override protected def processOptions(res1: Res[A], res2: Res[B]): Handler = Action {
    // Both resources are ignored; the response has no body.
    MethodNotAllowed(EmptyContent())
  }

  /**
   * Handled the same way as GET.
   */
  override protected def processHead(res1: Res[A], res2: Res[B]): Handler = processGet(res1, res2)
}
