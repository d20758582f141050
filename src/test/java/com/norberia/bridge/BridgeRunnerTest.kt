/*
 * Drives the bridge end to end over real sockets. One test starts it through BridgeService and
 * AndroidHost, then asks it as a paired client would with HttpURLConnection, checking each refusal
 * and one successful fetch from a local HTTP server. The other test holds the port so that the
 * start fails. BridgeRunner is an object whose state outlives each test, so the After method stops
 * it every time and frees the port for the next start.
 */
package com.norberia.bridge

import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BridgeRunnerTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopBridge() = BridgeRunner.stop()

    /**
     * BridgeService.start only queues the service; runServices creates it and waits until the
     * notification leaves its starting text, which happens once BridgeRunner.start has returned on
     * the service's thread.
     */
    private fun startBridge() {
        BridgeService.start(app)
        AndroidHost.runServices()
    }

    /** Asks the bridge on 127.0.0.1, as a paired client would, and gives the status and the answer. */
    private fun ask(query: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${BridgeRunner.PORT}/fetch?$query").openConnection() as HttpURLConnection
        // HttpURLConnection throws from inputStream on a status of 400 or more, so refusals are
        // read from errorStream instead.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        // Trimmed because the bridge ends every answer with a newline.
        return connection.responseCode to stream.bufferedReader().readText().trim()
    }

    @Test
    fun fetchesASongWithTheRightCodeOnly() {
        // Port 0 lets the system pick a free port, read back below through songs.address.port.
        val songs = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        songs.createContext("/song.mp3") {
            it.responseHeaders.add("Content-Type", "audio/mpeg")
            it.sendResponseHeaders(200, 4096)
            it.responseBody.use { body -> body.write(ByteArray(4096) { i -> i.toByte() }) }
        }
        songs.start()
        try {
            startBridge()
            val url = "http://127.0.0.1:${songs.address.port}/song.mp3"
            // A wrong code is refused with 403 before the url is looked at.
            assertEquals(403 to "wrong code", ask("code=WRONGONE&url=$url"))
            assertEquals(400, ask("code=${BridgeRunner.code}&url=").first)
            // The local server has no context for /none.mp3, so the fetch fails and the bridge
            // answers 502.
            assertEquals(502, ask("code=${BridgeRunner.code}&url=${url.replace("song", "none")}").first)
            // None of the refusals may have written anything to the media store.
            assertEquals(0, shadowOf(app.contentResolver).insertStatements.size)

            // The answer's body is the count that the sweep returned, here the one song moved.
            assertEquals(200 to "1", ask("code=${BridgeRunner.code}&url=$url"))
            assertEquals(0, BridgeRunner.library(app).list()!!.size)
            val entry = shadowOf(app.contentResolver).insertStatements.single().contentValues
            assertEquals("song.mp3", entry.getAsString("_display_name"))
        } finally {
            songs.stop(0)
        }
    }

    @Test
    fun aStartOnATakenPortFailsAndTheScreenSaysSo() {
        // While this socket holds PORT, the ServerSocket in start throws, so start records
        // lastError and leaves isRunning false.
        ServerSocket(BridgeRunner.PORT).use {
            startBridge()
            assertFalse(BridgeRunner.isRunning)
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals(app.getString(R.string.bridge_failed, BridgeRunner.lastError),
                screen.requireViewById<TextView>(R.id.stateText).text.toString())
            assertFalse(BridgeRunner.lastError.isBlank())
        }
        // Once use has closed the socket the port is free, and a direct start clears the earlier
        // error.
        BridgeRunner.start(app)
        assertEquals(true to "", BridgeRunner.isRunning to BridgeRunner.lastError)
    }
}
