package host

import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import org.robolectric.shadows.ShadowMediaPlayer.*
import org.robolectric.shadows.util.DataSource

/** Stand-in for the phone's player fetching a clip by URL: Robolectric's MediaPlayer plays only
 *  sources it is told of, so this fetches the WAV and tells its length; an unfetchable one is refused. */
object HttpClips : MediaInfoProvider {
  override fun get(ds: DataSource) = try {
    val b = URL(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String).readBytes()
    MediaInfo(((b.size - 44) * 1000L / ByteBuffer.wrap(b, 28, 4).order(LITTLE_ENDIAN).int).toInt(), 20) // byte rate at 28
  } catch (_: Exception) { null }
}
