/*
 * Drives MainActivity under Robolectric and checks what it shows and does: the stopped screen at
 * launch, the notification permission asked before the first start, restarts through new code and
 * stop, copying the code and the library's place, the battery exemption request, and the binding's
 * error for a missing view. The bridge starts through real clicks; AndroidHost carries out the
 * service starts and stops the activity asks for and idles the main looper so the screen's poll
 * refreshes the views. Each test stops BridgeRunner afterwards, since that object's state outlives
 * the activity.
 */
package com.norberia.bridge

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ClipboardManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.norberia.bridge.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is created at a test's first use of it; the controller is kept so that
     * a test can pause and resume it.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = screen.get()
    /**
     * The order of the expected enabled flags in the tests below.
     */
    private val startStopCopyNew = listOf(R.id.startButton, R.id.stopButton, R.id.copyCodeButton, R.id.newCodeButton)

    @After
    fun stopBridge() = BridgeRunner.stop()

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun enabled(id: Int) = activity.requireViewById<Button>(id).isEnabled
    private fun click(id: Int) = activity.requireViewById<Button>(id).performClick()
    /**
     * Null while nothing has been copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text

    private fun startBridge() {
        // Granted first, so that the click goes on to start the service rather than only asking.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        click(R.id.startButton)
        AndroidHost.runServices()
        // runServices waits for the bridge itself; the 500 ms idle then lets the poll put its
        // state on screen.
        AndroidHost.idle(500)
    }

    @Test
    fun launchShowsTheStoppedStateAndAsksForNotifications() {
        // Eight dashes stand where the code would be while the bridge is stopped.
        assertEquals("--------", text(R.id.codeText))
        assertEquals(app.getString(R.string.not_running), text(R.id.addressText))
        assertEquals(app.getString(R.string.bridge_stopped), text(R.id.stateText))
        assertEquals(listOf(true, false, false, false),
            startStopCopyNew.map(::enabled))
        assertEquals(listOf(POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun startAsksForNotificationsFirstThenRunsTheBridge() {
        click(R.id.startButton)
        // Without the permission, the click starts no service.
        assertNull(shadowOf(app).peekNextStartedService())

        startBridge()
        assertEquals(app.getString(R.string.bridge_running), text(R.id.stateText))
        assertEquals(8, BridgeRunner.code.length)
        assertEquals(BridgeRunner.code, text(R.id.codeText))
        // The address uses a dotted IPv4 address and the bridge's port.
        assertTrue(text(R.id.addressText).matches(Regex("http://[0-9.]+:${BridgeRunner.PORT}")))
        assertEquals(app.getString(R.string.bridge_code_in_notification, BridgeRunner.code),
            AndroidHost.notificationText())
        // Runs yt-dlp as BridgeRunner.start does, so the expected text matches whatever version is
        // installed, or blank when none is.
        val ytDlp = ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        assertEquals(app.getString(R.string.bridge_version, "1.0", ytDlp), text(R.id.versionText))
        assertEquals(listOf(false, true, true, true),
            startStopCopyNew.map(::enabled))
    }

    @Test
    fun stopAndNewCodeRestartTheBridge() {
        startBridge()
        val first = BridgeRunner.code
        // A new code is made by a restart, so runServices must carry out the stop and start that
        // the click queued.
        click(R.id.newCodeButton)
        assertEquals(app.getString(R.string.new_code_made), ShadowToast.getTextOfLatestToast())
        AndroidHost.runServices()
        assertTrue(BridgeRunner.isRunning)
        // Codes are random: with 32 letters and 8 places, two draws match once in 32^8.
        assertNotEquals(first, BridgeRunner.code)

        click(R.id.stopButton)
        AndroidHost.runServices()
        // stop clears the address; the screen shows dashes for the blank code.
        assertEquals("", BridgeRunner.address)
        assertEquals("--------", text(R.id.codeText))
        assertEquals(app.getString(R.string.bridge_stopped), text(R.id.stateText))
    }

    @Test
    fun copiesTheCodeButNeverABlankOne() {
        click(R.id.copyCodeButton)
        // Before any start the code is blank, and the click copies nothing.
        assertNull(clip())
        startBridge()
        click(R.id.copyCodeButton)
        assertEquals(BridgeRunner.code, clip())
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copiesTheLibrarysPlace() {
        click(R.id.libraryButton)
        val path = BridgeRunner.library(app).absolutePath
        // The clip is the library_where text filled with the folder's absolute path.
        assertEquals(app.getString(R.string.library_where, path), clip())
    }

    @Test
    fun asksForTheBatteryExemptionUntilItIsGiven() {
        // Clears activities started during setup, so that the next one seen comes from the click.
        shadowOf(activity).clearNextStartedActivities()
        click(R.id.batteryButton)
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names this app by a package: URI.
        assertEquals(Uri.parse("package:com.norberia.bridge"), asked.data)

        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        click(R.id.batteryButton)
        assertEquals(app.getString(R.string.battery_already_ok), ShadowToast.getTextOfLatestToast())
        // Once exempt, the click only shows a toast and opens no settings screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        screen.pause().resume()
        // The activity checks the exemption again on resume and disables the button.
        assertFalse(enabled(R.id.batteryButton))
    }

    @Test
    fun saysSoWhenNoBatterySettingsOpen() {
        val battery = activity.requireViewById<Button>(R.id.batteryButton)
        // With checkActivities on, starting an intent that no activity handles throws, so the
        // click must fall back to its toast.
        shadowOf(app).checkActivities(true)
        battery.performClick()
        assertEquals(app.getString(R.string.battery_could_not_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bindingNamesTheFirstMissingView() {
        val root = LayoutInflater.from(activity).inflate(R.layout.activity_main, null)
        val stateText = root.requireViewById<TextView>(R.id.stateText)
        (stateText.parent as ViewGroup).removeView(stateText)
        // The view was removed from the inflated tree, so bind throws and names the missing view's
        // ID.
        val error = runCatching { ActivityMainBinding.bind(root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.norberia.bridge:id/stateText", error?.message)
    }
}
