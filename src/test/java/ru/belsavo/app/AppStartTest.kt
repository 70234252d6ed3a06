/*
 * Boots the app under Robolectric with the requested permissions granted and a local listener that
 * accepts every probe. It then runs the services the screen asked for, waits for the screen to
 * settle and prints the visible text. It tries to draw the decor view into a PNG, where a failure
 * only prints. Finally it checks that the monitor service runs and that key resources and the fix
 * button's label are in place.
 */
package ru.belsavo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.belsavo.app.service.NetworkMonitorService

/**
 * The start: runs the app in its host, Robolectric, as a person would open it, prints what the
 * screen shows and writes target/screen.png where native graphics render.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Host.end closes what the test built and fails if any of its coroutines is still running.
     */
    @After
    fun tearDown() = Host.end()

    @Test
    fun start() {
        // Permissions are granted before the screen is built, so its start sees them held.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*Host.permissions)
        // use closes the listener at the end, which points probes back at the refusing address.
        Host.farSide().use {
            val activity = Host.screen().get()
            // Running the requested services is what makes NetworkMonitorService.isRunning true
            // for the check below.
            val started = Host.runStartedServices(app)
            Host.settle(activity)
            val root = activity.window.decorView
            println("== BelsaVo: services started: $started\n" + Host.screenText(root))
            // Any Throwable from drawing or writing the file is only printed, so the assertions
            // below still run.
            try {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: Throwable) {
                println("No screenshot: $e")
            }
            assertTrue(NetworkMonitorService.isRunning)
            assertEquals("BelsaVo", activity.getString(R.string.app_name))
            assertEquals("wifiContainer", activity.resources.getResourceEntryName(R.id.wifiContainer))
            assertEquals("Theme.BelsaVo", activity.resources.getResourceEntryName(R.style.Theme_BelsaVo))
            assertEquals(activity.getString(R.string.btn_fix_internet), activity.binding.btnOptimizeNow.text.toString())
        }
    }
}
