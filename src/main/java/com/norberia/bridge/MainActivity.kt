/*
 * Shows and controls a background bridge from one screen. Buttons start, stop or restart it
 * through BridgeService, copy its code or the library path, and ask for battery and notification
 * exemptions. Every view is rebuilt by showState from BridgeRunner's current fields. showState
 * runs on create, on resume and after each button action, and a short poll runs after a start.
 */
package com.norberia.bridge

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.coroutineScope
import com.norberia.bridge.databinding.ActivityMainBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or showState can run, so later uses never see it
     * uninitialized.
     */
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Every click runs through ButtonClickListener, whose number picks the handler below.
        binding.startButton.setOnClickListener(ButtonClickListener(this, 0))
        binding.stopButton.setOnClickListener(ButtonClickListener(this, 1))
        binding.copyCodeButton.setOnClickListener(ButtonClickListener(this, 2))
        binding.newCodeButton.setOnClickListener(ButtonClickListener(this, 3))
        binding.batteryButton.setOnClickListener(ButtonClickListener(this, 4))
        binding.libraryButton.setOnClickListener(ButtonClickListener(this, 5))

        // Asked once at launch. Starting the bridge asks again if it was refused.
        askForNotifications()
        showState()
    }

    /**
     * Re-reads the state after the user returns, for example from the battery settings screen, so
     * the buttons match what changed while away.
     */
    override fun onResume() {
        super.onResume()
        showState()
    }

    private fun askForNotifications() {
        // Android below 13 has no runtime notification permission, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
    }

    private fun requestNotificationsThenStart() {
        // On Android 13+ without notification permission, this only asks and returns, so the
        // service is not started on this click.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
            return
        }
        BridgeService.start(this)
        showState()
        // re-read the state a few times until the bridge runs and has a code
        lifecycle.coroutineScope.launch {
            repeat(20) {
                delay(500)
                showState()
                if (BridgeRunner.isRunning && BridgeRunner.code.isNotBlank()) return@launch
            }
        }
    }

    private fun showState() {
        val running = BridgeRunner.isRunning
        val code = BridgeRunner.code
        // A blank code shows eight dashes instead.
        binding.codeText.text = code.ifBlank { "--------" }
        binding.addressText.text =
            if (running) BridgeRunner.address else getString(R.string.not_running)
        // Running takes precedence over any leftover lastError. The failure message shows only
        // when the bridge is stopped and lastError is non-blank.
        binding.stateText.text = when {
            running -> getString(R.string.bridge_running)
            BridgeRunner.lastError.isNotBlank() ->
                getString(R.string.bridge_failed, BridgeRunner.lastError)
            else -> getString(R.string.bridge_stopped)
        }

        // Start is enabled only while stopped. Stop, copy and new-code are enabled only while
        // running.
        binding.startButton.isEnabled = !running
        binding.stopButton.isEnabled = running
        binding.copyCodeButton.isEnabled = running
        binding.newCodeButton.isEnabled = running

        binding.versionText.text = getString(
            R.string.bridge_version,
            BridgeRunner.version().ifBlank { "-" },
            BridgeRunner.ytDlpVersion().ifBlank { "-" }
        )

        binding.batteryButton.isEnabled = !hasBatteryExemption()
    }

    /**
     * A missing PowerManager or any thrown error counts as not exempt, so the button stays
     * enabled.
     */
    private fun hasBatteryExemption(): Boolean = try {
        getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(packageName) ?: false
    } catch (_: Throwable) {
        false
    }

    /**
     * Asks to be excepted from battery optimization, falling back to the
     * general settings screen when the direct request cannot be opened.
     */
    private fun askForBatteryExemption() {
        if (hasBatteryExemption()) {
            toast(getString(R.string.battery_already_ok))
            return
        }
        try {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        } catch (_: Throwable) {
            try {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Throwable) {
                toast(getString(R.string.battery_could_not_open))
            }
        }
    }

    /** The library folder, in external app storage or else in internal storage. */
    private fun libraryPath(): String =
        BridgeRunner.library(this).absolutePath

    /**
     * Blank text is dropped without a toast. If no clipboard service is found, nothing is copied
     * but the "copied" toast still shows.
     */
    private fun copy(text: String) {
        if (text.isBlank()) return
        val manager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        manager?.setPrimaryClip(ClipData.newPlainText("NorbeRia", text))
        toast(getString(R.string.copied))
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** The buttons' click handlers, which ButtonClickListener calls. */
    companion object {
        @JvmStatic
        fun onStartClick(activity: MainActivity, view: View) =
            with(activity) { requestNotificationsThenStart() }

        @JvmStatic
        fun onStopClick(activity: MainActivity, view: View) = with(activity) {
            BridgeService.stop(this)
            showState()
        }

        @JvmStatic
        fun onCopyCodeClick(activity: MainActivity, view: View) =
            with(activity) { copy(BridgeRunner.code) }

        // Stops and then starts the service again. The toast appears at once, and this handler
        // does not refresh the views.
        @JvmStatic
        fun onNewCodeClick(activity: MainActivity, view: View) = with(activity) {
            BridgeService.stop(this)
            BridgeService.start(this)
            toast(getString(R.string.new_code_made))
        }

        @JvmStatic
        fun onBatteryClick(activity: MainActivity, view: View) =
            with(activity) { askForBatteryExemption() }

        @JvmStatic
        fun onLibraryClick(activity: MainActivity, view: View) = with(activity) {
            copy(getString(R.string.library_where, libraryPath()))
        }
    }
}
