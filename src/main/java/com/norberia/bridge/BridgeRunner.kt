/*
 * The bridge itself. start listens on PORT on every interface with a new eight-character code, and
 * a paired client asks it for a song with GET /fetch?code=CODE&url=URL: yt-dlp fetches the song
 * into the library folder and LibraryImporter moves it to Music/NorbeRia. stop closes it. The
 * fields are what MainActivity shows; BridgeService starts and stops the bridge.
 */
package com.norberia.bridge

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import kotlin.concurrent.thread

object BridgeRunner {
    /** The port that clients reach the bridge on. */
    const val PORT = 8765

    // Letters and digits that are hard to mistake for one another when read off the screen.
    private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    @Volatile
    var isRunning = false
        private set

    /** Blank while the bridge is stopped. */
    @Volatile
    var code = ""
        private set

    /** http://IP:PORT with this device's first non-loopback IPv4 address; blank while stopped. */
    @Volatile
    var address = ""
        private set

    /** Why the last start failed, or blank when it did not. */
    @Volatile
    var lastError = ""
        private set

    // Read at each start, since showState asks for them often and on the main thread.
    private var versionName = ""
    private var ytDlp = ""

    private var server: ServerSocket? = null

    fun version(): String = versionName

    fun ytDlpVersion(): String = ytDlp

    /** Where yt-dlp sets the songs down, in external app storage or else in internal storage. */
    fun library(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "library")

    @Synchronized
    fun start(context: Context) {
        stop()
        val app = context.applicationContext
        versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        ytDlp = try {
            ProcessBuilder("yt-dlp", "--version").start().inputStream.bufferedReader().readText().trim()
        } catch (_: IOException) {
            ""
        }
        library(app).mkdirs()
        try {
            val socket = ServerSocket(PORT)
            server = socket
            code = (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
            address = "http://${ipAddress()}:$PORT"
            lastError = ""
            isRunning = true
            thread(name = "bridge") {
                while (true) {
                    val client = try { socket.accept() } catch (_: IOException) { break }
                    thread { answer(app, client) }
                }
            }
        } catch (e: IOException) {
            lastError = e.message ?: e.toString()
        }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
        isRunning = false
        code = ""
        address = ""
    }

    private fun ipAddress(): String =
        NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"

    /** Reads one request from a client and answers it, then closes the connection. */
    private fun answer(context: Context, client: Socket) = client.use {
        val target = it.getInputStream().bufferedReader().readLine()?.split(" ")?.getOrNull(1).orEmpty()
        // Read under a scheme and host, so that a colon in the query is not taken for the scheme's.
        val request = Uri.parse("http://bridge$target")
        val url = request.getQueryParameter("url").orEmpty()
        val (status, text) = when {
            request.path != "/fetch" -> "404 Not Found" to "not found"
            request.getQueryParameter("code") != code -> "403 Forbidden" to "wrong code"
            url.isBlank() -> "400 Bad Request" to "no url"
            else -> fetch(context, url)
        }
        val body = (text + "\n").toByteArray()
        it.getOutputStream().write(
            ("HTTP/1.1 $status\r\nContent-Type: text/plain; charset=utf-8\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body
        )
    }

    /** Fetches the song with yt-dlp into the library, then moves what arrived to Music/NorbeRia. */
    private fun fetch(context: Context, url: String): Pair<String, String> {
        val process = try {
            ProcessBuilder("yt-dlp", "-o", File(library(context), "%(title)s.%(ext)s").path, url)
                .redirectErrorStream(true).start()
        } catch (e: IOException) {
            return "502 Bad Gateway" to (e.message ?: e.toString())
        }
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) return "502 Bad Gateway" to output.trim()
        return "200 OK" to LibraryImporter.INSTANCE.sweep(context).toString()
    }
}
