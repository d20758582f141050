/*
 * Does Android's part for the tests and StartApp, which Robolectric leaves undone: starts and stops
 * BridgeService as the app asked, and lets the main looper run.
 */
package com.norberia.bridge

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

object AndroidHost {
    private var service: ServiceController<BridgeService>? = null

    /** Stops, then starts, what the app asked for, and waits until the bridge has started. */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        val intent = shadowOf(app).nextStartedService ?: return
        service = Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 10_000
        while (notificationText() == app.getString(R.string.bridge_starting_detail) &&
            System.currentTimeMillis() < deadline
        ) Thread.sleep(20)
    }

    /** Lets the screen's poll run for that long. */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun notificationText(): String? =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
