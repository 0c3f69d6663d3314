package host

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for SoLoader's native library loading, which a phone does from the APK's lib/ folder
 * and the JVM cannot (Robolectric gives no nativeLibraryDir). init puts SoLoader in its test mode.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(ctx: Context, exoPackage: Boolean) = SoLoader.setInTestMode()
    @JvmStatic @Implementation fun init(ctx: Context, flags: Int) = SoLoader.setInTestMode()
  }
}
