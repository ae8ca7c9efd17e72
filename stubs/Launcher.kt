// Host launcher for local runs: this machine has no Android device, so Robolectric plays the host.
// It starts the backend replacement (FieldServer) on 127.0.0.1, points the app at it through
// field.api.url, starts the real FieldApp and MainActivity, and writes what the screen shows to
// target/screen.png. Run: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.jalroro.doa.geoglyphs.field.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    companion object {
        @BeforeClass @JvmStatic fun backend() {
            val server = FieldServer.start()
            System.setProperty("field.api.url", server.url)
            println("Field API replacement at ${server.url}")
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }
}
