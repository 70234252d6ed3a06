package ru.belsavo.app

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ComponentController
import org.robolectric.android.controller.ServiceController
import ru.belsavo.app.service.DnsVpnService
import ru.belsavo.app.service.NetworkMonitorService
import ru.belsavo.app.service.PrivacyGuardService
import ru.belsavo.app.settings.AppSettings

/** The host's side for the start and the tests: what Android would do around the app. */
@OptIn(ExperimentalCoroutinesApi::class)
object Host {
    val permissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE
    )

    /** Takes the app's service start requests off the host's queue. */
    fun startedServices(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()

    /** The last request to DnsVpnService, if any. */
    fun lastVpnRequest(): Intent? = startedServices().lastOrNull { it.component?.className == DnsVpnService::class.java.name }

    /** The services' running flags live as long as the test JVM; each test starts with them down. */
    fun reset() {
        DnsVpnService.isRunning = false
        NetworkMonitorService.isRunning = false
        PrivacyGuardService.isRunning = false
        System.setProperty("belsavo.target", OFFLINE)
    }

    /** Refuses every probe: nothing listens on 127.0.0.1's own ports 443 and 53, and no test binds them. */
    private const val OFFLINE = "127.0.0.1"

    /**
     * [pkg] records from the microphone in the background while com.other.app is in the foreground;
     * with [notify], the host reports the change to recording callbacks.
     */
    fun recordInBackground(pkg: String, notify: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        val audio = app.getSystemService(AudioManager::class.java)
        val recording = shadowOf(audio).createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, pkg)
        shadowOf(audio).setActiveRecordingConfigurations(listOf(recording), notify)
        shadowOf(app.packageManager).setPackagesForUid(recording.clientUid, pkg)
        val foreground = ActivityManager.RunningAppProcessInfo("com.other.app", 7, arrayOf("com.other.app")).apply {
            importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(foreground))
    }

    /** Runs each service that the app asked to start, as the system would, and returns their classes. */
    fun runStartedServices(app: Application): List<String> {
        val started = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return started
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            service(cls, intent)
            started += cls.simpleName
        }
    }

    /** The screens and services that the running test built; [end] ends them. */
    private val built = mutableListOf<ComponentController<*, *>>()

    /** The app's screen, created, started and resumed as the host opens it. */
    fun screen(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).also { built += it }.setup()

    /** A service created and started with [intent], as the host runs a started service. */
    fun <T : Service> service(cls: Class<T>, intent: Intent): ServiceController<T> =
        Robolectric.buildService(cls, intent).also { built += it }.create().startCommand(0, 1)

    /**
     * Ends what the test built, as Android does when a screen closes or a service stops, and waits
     * until none of their coroutines still runs, so that no work of one test reaches into the next.
     */
    fun end() {
        val controllers = built.reversed()
        built.clear()
        val owners = controllers.mapNotNull { controller ->
            val component = controller.get()
            if ((component as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.DESTROYED) {
                if (controller is ActivityController<*>) controller.close() else controller.destroy()
            }
            component as? LifecycleOwner
        }
        check(waitUntil { owners.all { it.lifecycleScope.coroutineContext.job.isCompleted } }) { "work still running" }
    }

    /**
     * Lets the main looper and the app's background work run until [done]. The 5 minutes only end a
     * hung test: some paths wait 20 s of real time (the mobile fallback request), longer on a busy machine.
     */
    fun waitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 300_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** Runs [block] on the main thread as the app's own scopes do, with the main looper's clock moved on. */
    fun <T> await(block: suspend () -> T): T {
        val job = MainScope().async { block() }
        check(waitUntil { job.isCompleted }) { "still running" }
        return job.getCompleted()
    }

    /** Waits until the screen's start (its diagnostics) is done: only its two flow collectors still run. */
    fun settle(activity: MainActivity) =
        check(waitUntil { activity.lifecycleScope.coroutineContext.job.children.count() == 2 }) { "screen still busy" }

    /**
     * A TCP listener on 127.0.0.1 that plays every probed host; probes are pointed at it until it is
     * closed, then back at [OFFLINE], since another process may get its port next.
     */
    fun farSide(): ServerSocket {
        val server = object : ServerSocket(0) {
            override fun close() {
                super.close()
                System.setProperty("belsavo.target", OFFLINE)
            }
        }
        System.setProperty("belsavo.target", "127.0.0.1:${server.localPort}")
        thread(isDaemon = true) {
            while (!server.isClosed) try { server.accept().close() } catch (_: Exception) {}
        }
        return server
    }

    /** The visible texts of a view tree, one a line, with each switch's state. */
    fun screenText(view: View): String = buildString {
        if (view.visibility != View.VISIBLE) return@buildString
        when (view) {
            is CompoundButton -> appendLine("[${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> if (view.text.isNotBlank()) appendLine(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) append(screenText(view.getChildAt(i)))
        }
    }
}

/** The app's screen with its permissions granted, its start done and the start's service requests taken off the queue. */
fun openScreen(before: (AppSettings) -> Unit = {}): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*Host.permissions)
    before(AppSettings(app))
    val activity = Host.screen().get()
    Host.settle(activity)
    Host.startedServices()
    return activity
}
