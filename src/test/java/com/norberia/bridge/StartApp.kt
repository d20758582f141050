/*
 * The app's start here, kept out of the default test run: launches MainActivity under Robolectric
 * as a phone would, answers the notification question with Allow, clicks the buttons that
 * -Dclicks names in order (start, stop, copy, newcode, battery, library), and prints the screen
 * after each step. With -Dserve=SECONDS a started bridge keeps serving that long.
 *   mvn -q test -Dtest=StartApp -Dclicks=start,copy -Dserve=60
 */
package com.norberia.bridge

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.ClipboardManager
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val buttons = mapOf(
        "start" to R.id.startButton, "stop" to R.id.stopButton, "copy" to R.id.copyCodeButton,
        "newcode" to R.id.newCodeButton, "battery" to R.id.batteryButton, "library" to R.id.libraryButton
    )
    private var lastStarted = "-"

    private fun text(id: Int) = activity.requireViewById<TextView>(id).text

    private fun show(step: String) {
        shadowOf(activity).peekNextStartedActivity()?.let { lastStarted = "${it.action} ${it.data ?: ""}" }
        shadowOf(activity).clearNextStartedActivities()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text
        println(
            """
            |== $step
            |state:    ${text(R.id.stateText)}
            |code:     ${text(R.id.codeText)}
            |address:  ${text(R.id.addressText)}
            |version:  ${text(R.id.versionText)}
            |enabled:  ${buttons.filter { activity.requireViewById<Button>(it.value).isEnabled }.keys}
            |toast:    ${ShadowToast.getTextOfLatestToast() ?: "-"}
            |clipboard: ${clip ?: "-"}
            |last activity started: $lastStarted
            """.trimMargin()
        )
    }

    @Test
    fun run() {
        show("launch")
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        for (name in System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }) {
            val button = activity.requireViewById<Button>(buttons.getValue(name))
            if (!button.isEnabled) {
                show("$name is disabled: not clicked")
                continue
            }
            button.performClick()
            AndroidHost.runServices()
            AndroidHost.idle(10_000)
            show("click $name")
        }
        val serve = System.getProperty("serve")?.toLongOrNull() ?: 0
        if (serve > 0 && BridgeRunner.isRunning) {
            println("serving on 127.0.0.1:${BridgeRunner.PORT} with the code ${BridgeRunner.code} for $serve s")
            Thread.sleep(serve * 1000)
        }
        BridgeRunner.stop()
    }
}
