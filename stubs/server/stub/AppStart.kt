// The start: runs the app in its host (Robolectric) as the launcher does, against this stand-in server, and writes
// a picture of the sign-in screen to target/start.png. Run by README's start command (mvn test -Dtest=AppStart).
package stub

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import com.mibedor.ambra.R
import com.mibedor.ambra.ui.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StubServer().apply { start() }
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("setting_host", "access.ambra.test:${server.port}").commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: Intent(app, LoginActivity::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val end = System.currentTimeMillis() + 15000
        while (login.findViewById<View>(R.id.patientPortal).visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val root = login.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
