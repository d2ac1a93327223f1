/*
 * Checks what happens at application start: the locator module finds the Bindable objects of the
 * configured packages and binds them, and ApiRouter serves requests under Play's context prefix.
 * Stray's counter shows whether binding ran, and direct BindableLocator calls check which objects
 * a package name takes.
 */
package play.api.rest

import com.google.inject.Guice
import deeper.Stray
import org.junit.Assert._
import org.junit.Test
import play.api.{Configuration, Environment}
import play.api.test.Helpers._
import TestApp.call

/**
 * What Play does at start: the module locates and binds the Bindable objects, and ApiRouter,
 * given Play's prefix, becomes the router.
 */
class StartTest {

  @Test def listedPackagesAreBoundAtStart(): Unit = {
    val before = Stray.bound
    implicit val app = TestApp("rest.bindable" -> Seq("example", "deeper"))
    running(app) {
      // Binding runs once at start, so the counter rises by exactly one.
      assertEquals(before + 1, Stray.bound)
      assertEquals(OK, status(call(GET, "/users/")))
    }
  }

  @Test def locateTakesOnlyTheNamedPackagesBindableObjects(): Unit = {
    val loader = getClass.getClassLoader
    val located = BindableLocator.locateIn("deep")(loader)
    // deeper.Stray is not taken although its package name starts with "deep".
    assertEquals(Set(deep.Tags, deep.Marks, deep.Pins, deep.Guarded), located.toSet)
    assertEquals(List(Stray), BindableLocator.locateIn("deeper")(loader))
  }

  @Test(expected = classOf[ExceptionInInitializerError])
  def anObjectFailingToLoadFailsTheLookup(): Unit =
    // Failing's initialiser throws, and the lookup lets the resulting ExceptionInInitializerError
    // escape.
    BindableLocator.locateIn("broken")(getClass.getClassLoader)

  @Test def noBindableSettingLocatesNothing(): Unit = {
    val before = Stray.bound
    val injector = Guice.createInjector(new BindableLocatorModule(Environment.simple(), Configuration.empty))
    // Without the bindable setting the module still binds the router type to the ApiRouter object
    // itself.
    assertSame(ApiRouter, injector.getInstance(classOf[ApiRouter]))
    running(TestApp.from(TestApp.example.withoutPath("rest.bindable"))) {
      assertEquals(before, Stray.bound)
    }
  }

  @Test def routerServesUnderPlaysPrefix(): Unit = {
    Seq("/api" -> "/api/users/", "/" -> "/users/").foreach { case (context, path) =>
      implicit val app = TestApp("play.http.context" -> context)
      running(app) {
        assertEquals(OK, status(call(GET, path)))
        // Any other prefix is not routed to the resources and answers 404.
        assertEquals(NOT_FOUND, status(call(GET, "/x" + path)))
      }
    }
  }
}
