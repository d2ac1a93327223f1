/*
 * Drives the app end to end through Play's router with the example and deep packages bound,
 * checking statuses, headers, bodies and the store after each call. The store and leaf maps live
 * in global objects and carry over between tests, so each test captures its own ids and compares
 * against snapshots or current sizes rather than fixed values.
 */
package play.api.rest

import deep.{Guarded, Leaf, Leaves, Pins}
import example.{ApiError, Store}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, Json}
import play.api.test.Helpers._
import TestApp.call

class ResourcesTest {
  /**
   * Listing both packages binds the example's resources and the deep test resources at start.
   */
  implicit val app = TestApp("rest.bindable" -> Seq("example", "deep"))

  /**
   * Reads the id from a created or fetched item's JSON body.
   */
  private def id(result: scala.concurrent.Future[play.api.mvc.Result]) = (contentAsJson(result) \ "id").as[Long]

  @Test def topLevelResourceAnswersEveryVerb(): Unit = running(app) {
    val created = call(POST, "/users/", Json.obj("name" -> "Ada", "email" -> "ada@example.org"))
    assertEquals(CREATED, status(created))
    val user = id(created)

    val listed = call(GET, "/users/")
    assertEquals(OK, status(listed))
    // Other tests may have added users, so the header is compared with the store's current size
    // rather than a fixed count.
    assertEquals(Store.users.size.toString, header("X-Count", listed).get)
    assertTrue(contentAsJson(listed).as[Seq[JsObject]].exists(u => (u \ "name").as[String] == "Ada"))

    assertEquals("Ada", (contentAsJson(call(GET, s"/users/$user")) \ "name").as[String])
    val put = call(PUT, s"/users/$user", Json.obj("name" -> "Bea", "email" -> "bea@example.org"))
    assertEquals(OK, status(put))
    assertEquals("Bea", Store.users(user).name)
    assertEquals(OK, status(call(PATCH, s"/users/$user", Json.obj("name" -> "Cy", "email" -> "cy@example.org"))))
    assertEquals("Cy", Store.users(user).name)
    // HEAD reuses the GET handler, so it answers as GET does.
    assertEquals(OK, status(call(HEAD, s"/users/$user")))
    assertEquals(METHOD_NOT_ALLOWED, status(call(OPTIONS, s"/users/$user")))

    val deleted = call(DELETE, s"/users/$user")
    assertEquals(ACCEPTED, status(deleted))
    // Users.delete returns the removed user, yet the DELETE response is expected to carry an empty
    // JSON object.
    assertEquals(Json.obj(), contentAsJson(deleted))
    // The user is gone, so the loader's not-found error answers before any method runs.
    assertEquals(NOT_FOUND, status(call(GET, s"/users/$user")))
  }

  @Test def levelTwoResourceWorksUnderItsParent(): Unit = running(app) {
    val user = id(call(POST, "/users/", Json.obj("name" -> "Ada", "email" -> "ada@example.org")))
    val other = id(call(POST, "/users/", Json.obj("name" -> "Bob", "email" -> "bob@example.org")))
    val created = call(POST, s"/users/$user/notes/", Json.obj("text" -> "hello"))
    assertEquals(CREATED, status(created))
    val note = id(created)
    assertEquals(user, Store.notes(note).userId.get)

    val listed = call(GET, s"/users/$user/notes/")
    assertEquals("1", header("X-Count", listed).get)
    assertEquals("hello", (contentAsJson(call(GET, s"/users/$user/notes/$note")) \ "text").as[String])
    // The note exists but belongs to another user, so owned answers 404.
    assertEquals(NOT_FOUND, status(call(GET, s"/users/$other/notes/$note")))
    assertEquals(OK, status(call(PUT, s"/users/$user/notes/$note", Json.obj("text" -> "bye"))))
    assertEquals(OK, status(call(PATCH, s"/users/$user/notes/$note", Json.obj("text" -> "again"))))
    assertEquals("again", Store.notes(note).text)
    assertEquals(ACCEPTED, status(call(DELETE, s"/users/$user/notes/$note")))
    assertFalse(Store.notes.contains(note))
  }

  @Test def levelFiveResourceReceivesEveryParentInOrder(): Unit = running(app) {
    val user = id(call(POST, "/users/", Json.obj("name" -> "Ada", "email" -> "ada@example.org")))
    val note = id(call(POST, s"/users/$user/notes/", Json.obj("text" -> "hello")))
    // Leaves are stored directly under fixed keys so the path's loaders find them without going
    // through POST.
    Seq(901L -> "tag", 902L -> "mark", 903L -> "pin").foreach { case (key, name) => Leaves.save(Leaf(Some(key), name)) }
    val pins = s"/users/$user/notes/$note/tags/901/marks/902/pins/"

    assertEquals("Ada/hello/tag/mark/pin", (contentAsJson(call(GET, pins + "903")) \ "name").as[String])
    val listed = call(GET, pins)
    assertEquals("1", header("X-Count", listed).get)
    assertEquals("Ada/hello/tag/mark", (contentAsJson(listed) \ 0 \ "name").as[String])

    val created = call(POST, pins, Json.obj("name" -> "new"))
    assertEquals(CREATED, status(created))
    assertEquals("new", Leaves.all(id(created)).name)
    assertEquals(OK, status(call(PUT, pins + "903", Json.obj("name" -> "moved"))))
    // PUT keeps the path id 903 and takes only the name from the body.
    assertEquals(Some(Leaf(Some(903), "moved")), Leaves.all.get(903))
    assertEquals(Some(Leaf(Some(903), "moved")), Pins.putDone)
  }

  @Test def requestErrorsGiveTheirErrorsStatus(): Unit = running(app) {
    // The immutable map taken here lets the test check below that failed writes left users
    // unchanged.
    val users = Store.users
    // The missing email fails parsing, so the request answers 422 before eligibility, loading or
    // the transaction.
    assertEquals(422, status(call(POST, "/users/", Json.obj("name" -> "Ada"))))
    // Parsing comes first, so the answer is 422 whether or not user 1 exists.
    assertEquals(422, status(call(PUT, "/users/1", Json.obj("email" -> 3))))
    assertEquals(users, Store.users)

    val unknown = call(GET, "/users/99999/notes/")
    assertEquals(NOT_FOUND, status(unknown))
    assertEquals("user not found", (contentAsJson(unknown) \ "message").as[String])
    // The body parses, but the parent user fails to load, so the post answers 404 without reaching
    // the transaction.
    assertEquals(NOT_FOUND, status(call(POST, "/users/99999/notes/", Json.obj("text" -> "lost"))))
  }

  @Test def lifecycleChecksHooksAndFailures(): Unit = running(app) {
    val leaves = Leaves.all
    Leaves.save(Leaf(Some(904), "kept"))
    // The stored leaf exists, but eligibility refuses the delete first.
    assertEquals(FORBIDDEN, status(call(DELETE, "/guarded/904")))

    val rejected = call(POST, "/guarded/", Json.obj("name" -> ""))
    assertEquals(BAD_REQUEST, status(rejected))
    assertEquals(ApiError(400, "name is empty"), Guarded.failedPosts.head)
    // The rejected post added nothing: the only change is the leaf this test saved itself.
    assertEquals(leaves + (904L -> Leaf(Some(904), "kept")), Leaves.all)

    // The exception becomes a 500; the next post shows the resource still works afterwards.
    assertEquals(INTERNAL_SERVER_ERROR, status(call(POST, "/guarded/", Json.obj("name" -> "boom"))))
    assertEquals(CREATED, status(call(POST, "/guarded/", Json.obj("name" -> "fine"))))

    assertEquals(METHOD_NOT_ALLOWED, status(call(GET, "/guarded/")))
    assertEquals(METHOD_NOT_ALLOWED, status(call(GET, "/guarded/904")))
    assertEquals(METHOD_NOT_ALLOWED, status(call(PATCH, "/guarded/904", Json.obj("name" -> "x"))))
  }
}
