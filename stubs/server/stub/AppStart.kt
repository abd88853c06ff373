// The start: runs the app in its host (Robolectric) as the launcher does, against this stand-in server, and writes
// a picture of the sign-in screen to target/start.png. With -Dstart.email and -Dstart.password it then types that
// sign-in on a device with a passcode and encryption, and writes the study list it reaches to target/study-list.png.
// Run by README's start command (mvn test -Dtest=AppStart).
package stub

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.mibedor.ambra.R
import com.mibedor.ambra.ui.LoginActivity
import com.mibedor.ambra.ui.StudyListActivity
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
        idleUntil { login.findViewById<View>(R.id.patientPortal).visibility == View.VISIBLE }
        picture(login, "target/start.png")
        val email = System.getProperty("start.email")
        if (email != null) {
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            shadowOf(app.getSystemService(DevicePolicyManager::class.java))
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER)
            login.findViewById<EditText>(R.id.emailText).setText(email)
            login.findViewById<EditText>(R.id.passwordText).setText(System.getProperty("start.password", ""))
            login.findViewById<Button>(R.id.login).performClick()
            idleUntil { shadowOf(login).peekNextStartedActivity() != null }
            val list = Robolectric.buildActivity(StudyListActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            idleUntil { (list.findViewById<ListView>(android.R.id.list).adapter?.count ?: 0) > 0 }
            picture(list, "target/study-list.png")
        }
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun picture(activity: Activity, path: String) {
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File(path).parentFile.mkdirs()
        File(path).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
