package play.api.rest

import com.google.inject.AbstractModule
import javassist.bytecode.ClassFile
import org.reflections.Reflections
import org.reflections.scanners.AbstractScanner
import org.reflections.util.{ClasspathHelper, ConfigurationBuilder}
import play.api.{Configuration, Environment, Logger}
import scala.collection.JavaConversions._
import scala.reflect.ClassTag

/**
 * Implementation of the google guice module for binding discovered bindable endpoints
 *
 */
class BindableLocatorModule(environment: Environment, configuration: Configuration)
  extends AbstractModule
  {

  override def configure(): Unit = {

    // Binds the ApiRouter singleton object itself, the same instance code reaches by naming
    // ApiRouter directly.
    bind(classOf[ApiRouter]).toInstance(ApiRouter)

    // A missing rest.bindable key scans no packages; listed packages are scanned in list order.
    configuration.getStringList("rest.bindable")
      .map(asScalaBuffer(_).toList).getOrElse(List.empty)
      .flatMap(BindableLocator.locateIn(_)(environment.classLoader))
      .foreach(_.bind())
  }
}

trait BindableLocator {

  private def log = Logger("play.api.rest.EndpointLocator")

  implicit class RichClassNames(classes: List[String]) {

    def bindable(implicit tag: ClassTag[Bindable], classloader: ClassLoader): List[Bindable] =
      classes
        .map(name =>
          try {
            // Initialising the class runs its static initializer so MODULE$ holds the instance;
            // the argument to get is ignored for a static field.
            Class.forName(name, true, classloader)
              .getField("MODULE$")
              .get(tag.runtimeClass)
          } catch {
            // One failing class aborts the whole lookup after its name is logged.
            case t: Throwable =>
              log.error(s"Failed class loading of the '$name'.")
              throw t
          }
        )
        .flatMap {
          case bindable: Bindable =>
            log.debug(s"Detected ${bindable.getClass.getCanonicalName} as Bindable")
            Some(bindable)
          // Objects that are not Bindable are dropped without logging.
          case _ => None
        }
  }

  /**
   * Locates all Bindable endpoints in a given package.
   *
   * @param packageName name of package to scan
   * @param classloader classloader used to load the found singleton objects
   * @return List of instantiated endpoints (via scala module pattern)
   */
  def locateIn(packageName: String)(implicit classloader: ClassLoader) = {

    val reflections = new Reflections(
      new ConfigurationBuilder()
        .setScanners(new SingletonScanner(packageName))
        .setUrls(
          ClasspathHelper.forPackage(
            packageName,
            ClasspathHelper.contextClassLoader(),
            ClasspathHelper.staticClassLoader()
          )
      )
    )
    // Values are the names SingletonScanner stored; with no matches the result is an empty list.
    reflections.getStore.getOrCreate("SingletonScanner").values().toList.bindable
  }

}

object BindableLocator extends BindableLocator

// Scans and retrieves all singleton objects of the given package
class SingletonScanner(pkg: String) extends AbstractScanner {
  override def scan(cls: Any): Unit = {
    cls match {
      case file: ClassFile =>
        // The trailing "." keeps pkg "a.b" from matching "a.bc.X$".
        if (file.getName.endsWith("$") && file.getName.startsWith(s"$pkg."))
          getStore.put(file.getName, file.getName)
      case _ =>
    }
  }
}
