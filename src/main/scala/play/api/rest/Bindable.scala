package play.api.rest

/**
 * Bindable trait should be implemented by the singleton object.
 * Those implementation will be automatically picked and should
 * call ApiRouter in order to specify the routing path.
 *
 */
trait Bindable {
  /**
   * Invoked by BindableLocatorModule.configure for each located object while Guice configures
   * modules.
   */
  def bind()
}
