package host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Stand-in for the phone's process start: Android creates the manifest's content providers
 * (WorkManager's startup initializer, the FileProvider) before Application.onCreate. Robolectric
 * can do so but leaves it off; this runner turns it on, then starts the app as usual.
 */
class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
  override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
    val env = (sandbox as AndroidSandbox).testEnvironment
    env.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(env, true)
    super.beforeTest(sandbox, method, bootstrappedMethod)
  }
}
