package start

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.selmelia.MainActivity
import com.selmelia.links.Links
import host.PhoneRunner
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The app's start on this machine: boots MainApplication as a phone does, then launches
 * MainActivity from the launcher, from an avertyn:// link, or from a SEND of a file
 * (-Dstart=avertyn://... or -Dstart=path/to/file.pdf), and prints what the app then holds.
 */
@RunWith(PhoneRunner::class)
class Start {
  @Test fun start() {
    val app = RuntimeEnvironment.getApplication()
    val arg = System.getProperty("start", "")
    val intent = when {
      arg.isEmpty() -> app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      arg.startsWith("avertyn://") -> Intent(Intent.ACTION_VIEW, Uri.parse(arg))
      else -> File(arg).absoluteFile.let { f ->
        Intent(Intent.ACTION_SEND).setType(if (f.extension == "pdf") "application/pdf" else "image/${f.extension}")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
      }
    }.setClassName(app, MainActivity::class.java.name)
    val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    ShadowLooper.idleMainLooper()
    val secure = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    println("started: ${app.javaClass.name} -> ${a.javaClass.name} (resumed: ${!a.isFinishing})")
    println("intent: ${a.intent.action} ${a.intent.data}")
    println("held link: ${Links.take()}")
    println("FLAG_SECURE: $secure")
  }
}
