/*
 * Builds applications from example/application.conf with test settings applied on top and sends
 * them fake requests through Play's routing.
 */
package play.api.rest

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}
import play.api.{Application, Configuration}
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsNull, JsValue}
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._

import scala.concurrent.Future

/**
 * Builds the application as Play does from example/application.conf, with settings on top, and
 * sends it requests through Play's router.
 */
object TestApp {
  val example = ConfigFactory.parseFile(new File("example/application.conf"))

  def apply(settings: (String, Any)*): Application = from(example, settings: _*)

  /**
   * configure runs after the file is loaded, so a setting given here overrides the file's value
   * for the same key.
   */
  def from(config: Config, settings: (String, Any)*): Application = new GuiceApplicationBuilder()
    .loadConfig(Configuration(ConfigFactory.load(config)))
    .configure(settings: _*)
    .build()

  /**
   * The JsNull default sends the request without a body, so reads build their context with JsNull
   * as the JSON.
   */
  def call(method: String, path: String, body: JsValue = JsNull)(implicit app: Application): Future[Result] = {
    val request = FakeRequest(method, path)
    (if (body == JsNull) route(app, request) else route(app, request.withJsonBody(body))).get
  }
}
