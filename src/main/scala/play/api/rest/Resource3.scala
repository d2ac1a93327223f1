/*
 * Turns requests for a resource nested under two parents into Play actions that check eligibility,
 * unwrap the route values, run the lifecycle hooks around the operation and serialize the result.
 * Each action first builds an implicit context from the route values, which serialization and
 * error rendering use. List, get and delete run their whole chain inside the transaction builder.
 * Post, put and patch parse the JSON body outside it and run only validation, hooks and the
 * operation inside. Any Left reaches the matching afterFailed hook and becomes an error result.
 */
package play.api.rest

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import play.api.libs.json.Format
import play.api.libs.json.JsError
import play.api.libs.json.JsSuccess
import play.api.libs.json.Json
import play.api.libs.json.Writes
import play.api.mvc.Action
import play.api.mvc.BodyParsers.parse
import play.api.mvc.Handler
import play.api.mvc.Results

/**
 * A REST resource containing 3 nested resources.
 * For example, this class could be used to handle: /users/:user_id/phone_numbers/:phone_number_id/calls/:id.
 *
 * @tparam A The type of the first parent resource.
 * @tparam B The type of the second parent resource.
 * @tparam C The type of this REST resource.
 */
trait Resource3[A, B, C]
  extends ResourceHandler3[A, B, C]
  with ResourceLifecycle3[A, B, C] {

  /**
   * Builds this resource's errors.
   */
  protected def errors: Errors

  /**
   * This resource's context factory.
   */
  protected def contextFactory: ContextFactory3[Context]

  /**
   * This resource's Json formats.
   */
  protected implicit def formats: Context => Format[C]

  /**
   * This resource's Error formats.
   */
  protected implicit def errorWrites: Writes[Error]

  /**
   * Executes all the statements inside this block of code in a transaction.
   * <p>If the block of code throws a [[RollbackException]], the transaction fails to commit and an error is returned.
   */
  protected implicit def transaction: TransactionBuilder

  /**
   * Lets a Boolean eligibility answer join the Either chain: false becomes Left(errors.forbidden),
   * which stops the for-comprehension before any route value is unwrapped.
   */
  private implicit class SecurityEither(isEligible: Boolean) {
    def toEither: Either[Error, Boolean] = if (isEligible) Right(true) else Left(errors.forbidden)
  }

  /**
   * Curried so each process method can pass its own afterFailed hook. The hook runs first for its
   * side effects, then the error is serialized with the implicit context and turned into the error
   * result.
   */
  private def handleError(f: Error => Unit)(error: Error)(implicit context: Context) = {
    f(error)
    toErrorResult(error, serialize(error))
  }

  /**
   * Routes and authorizes a list request.
   */
  override protected def processList(res1: Res[A], res2: Res[B]): Handler = Action { implicit request =>
    // Built before the transaction and marked implicit so that serialize and handleError can use
    // it; only the two parent route values are involved.
    implicit val context = contextFactory.build(res1, res2)
    val output = transaction {
      for {
        // Eligibility is decided from ids alone and comes first, so a forbidden caller gets the
        // forbidden error even when a parent value is itself a Left.
        _ <- isEligibleForList(res1.id, res2.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        // Hooks return Unit, so wrapping them in Right(()) lets them sit in the chain;
        // afterSuccessfulList runs only when list returned a Right.
        _ <- { beforeList(v1, v2); Right(()) }.right
        // The response is a pair: its first element goes into the X-Count header and its second is
        // serialized as the body, so (42, items) gives X-Count: 42.
        response <- list(v1, v2).right
        _ <- { afterSuccessfulList(v1, v2); Right(()) }.right
      } yield toListResult(serialize(response._2)).withHeaders("X-Count" -> response._1.toString)
    }
    // A Right already holds the finished Result, so identity passes it through; a Left goes
    // through afterFailedList and becomes an error result.
    output.fold(handleError(afterFailedList), identity)
  }

  /**
   * Routes and authorizes a get request.
   */
  override protected def processGet(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)
    val output = transaction {
      for {
        // Same order as list, but all three route values must be Right before beforeGet runs.
        _ <- isEligibleForGet(res1.id, res2.id, res3.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        _ <- { beforeGet(v1, v2, v3); Right(()) }.right
        response <- get(v1, v2, v3).right
        _ <- { afterSuccessfulGet(v1, v2, v3); Right(()) }.right
      } yield toGetResult(serialize(response))
    }
    output.fold(handleError(afterFailedGet), identity)
  }

  /**
   * Routes and authorizes a delete request.
   */
  override protected def processDelete(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)
    val output = transaction {
      for {
        // What delete returns is serialized, not the unwrapped value v3.
        _ <- isEligibleForDelete(res1.id, res2.id, res3.id).toEither.right
        v1 <- res1.value.right
        v2 <- res2.value.right
        v3 <- res3.value.right
        _ <- { beforeDelete(v1, v2, v3); Right(()) }.right
        response <- delete(v1, v2, v3).right
        _ <- { afterSuccessfulDelete(v1, v2, v3); Right(()) }.right
      } yield toDeleteResult(serialize(response))
    }
    output.fold(handleError(afterFailedDelete), identity)
  }

  /**
   * Routes and authorizes a create request.
   */
  override protected def processPost(res1: Res[A], res2: Res[B]): Handler = Action(parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2)
    val output = for {
      // The body is decoded before the eligibility check and outside the transaction, so a
      // malformed body yields errors.invalidJson even for a caller who would be forbidden. The
      // Format comes from formats(context) and is passed explicitly.
      data <- (Json.fromJson[C](context.json)(formats(context)) match {
        case e: JsError =>
          toLeft(errors.invalidJson(e))
        case JsSuccess(r, _) =>
          toRight(r)
      }).right
      _ <- isEligibleForPost(res1.id, res2.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      // A Left from validation or post is thrown as a RollbackException so the transaction fails
      // to commit; Try then catches what the transaction throws.
      ret <- (Try(transaction {
        (for {
          valid <- validatePost(v1, v2, data).right
          _ <- { beforePost(v1, v2); Right(()) }.right
          ret <- post(v1, v2, valid).right
          _ <- { afterSuccessfulPost(v1, v2, ret); Right(()) }.right
        } yield ret).fold(error => throw new RollbackException(error), identity)
      }) match {
        case Success(s) => Right(s)
        // A RollbackException carries the original Error back out as a Left. Any other throwable
        // becomes errors.internalError, so exceptions from hooks or post turn into an error result
        // instead of escaping the action.
        case Failure(RollbackException(error)) => Left(error)
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPostResult(serialize(ret))
    output.fold(handleError(afterFailedPost), identity)
  }

  /**
   * Routes and authorizes an update request.
   */
  override protected def processPut(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action(parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)
    val output = for {
      // Same flow as post, with the third id checked and the third route value unwrapped before
      // the transaction.
      data <- (Json.fromJson[C](context.json)(formats(context)) match {
        case e: JsError =>
          toLeft(errors.invalidJson(e))
        case JsSuccess(r, _) =>
          toRight(r)
      }).right
      _ <- isEligibleForPut(res1.id, res2.id, res3.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      ret <- (Try(transaction {
        (for {
          valid <- validatePut(v1, v2, v3, data).right
          _ <- { beforePut(v1, v2, v3); Right(()) }.right
          ret <- put(v1, v2, v3, valid).right
          // The hook receives the two parents and the value returned by put.
          _ <- { afterSuccessfulPut(v1, v2, ret); Right(()) }.right
        } yield ret).fold(error => throw new RollbackException(error), identity)
      }) match {
        case Success(s) => Right(s)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPutResult(serialize(ret))
    output.fold(handleError(afterFailedPut), identity)
  }

  /**
   * Routes and authorizes a patch request.
   */
  override protected def processPatch(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action(parse.json) { implicit request =>
    implicit val context = contextFactory.build(res1, res2, res3)
    val output = for {
      data <- (Json.fromJson[C](context.json)(formats(context)) match {
        case e: JsError =>
          toLeft(errors.invalidJson(e))
        case JsSuccess(r, _) =>
          toRight(r)
      }).right
      _ <- isEligibleForPatch(res1.id, res2.id, res3.id).toEither.right
      v1 <- res1.value.right
      v2 <- res2.value.right
      v3 <- res3.value.right
      // Validation, beforePatch, patch and afterSuccessfulPatch run inside the transaction, and a
      // Left rolls it back as in post.
      ret <- (Try(transaction {
        (for {
          valid <- validatePatch(v1, v2, v3, data).right
          _ <- { beforePatch(v1, v2, v3); Right(()) }.right
          ret <- patch(v1, v2, v3, valid).right
          _ <- { afterSuccessfulPatch(v1, v2, ret); Right(()) }.right
        } yield ret).fold(error => throw new RollbackException(error), identity)
      }) match {
        case Success(s) => Right(s)
        case Failure(RollbackException(error)) => Left(error)
        case Failure(e) => Left(errors.internalError(e))
      }).right
    } yield toPatchResult(serialize(ret))
    output.fold(handleError(afterFailedPatch), identity)
  }

  /**
   * Routes an options request.
   */
  override protected def processOptions(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = Action {
    // Returns 405 with an empty body whatever the route values are, without building a context,
    // checking eligibility or opening a transaction.
    Results.MethodNotAllowed(new Results.EmptyContent())
  }

  /**
   * Routes and authorizes a head request.
   */
  override protected def processHead(res1: Res[A], res2: Res[B], res3: Res[C]): Handler = processGet(res1, res2, res3)

}
