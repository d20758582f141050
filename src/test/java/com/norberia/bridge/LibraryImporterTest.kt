package com.norberia.bridge

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class LibraryImporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val library = BridgeRunner.library(app).apply { mkdirs() }

    private fun song(name: String, size: Int = 3) = File(library, name).apply { writeBytes(ByteArray(size)) }

    @Test
    fun sweepMovesEachNonEmptyFileWithTheTypeOfItsExtension() {
        val types = mapOf("a.mp3" to "audio/mpeg", "b.m4a" to "audio/mp4", "c.aac" to "audio/aac",
            "d.opus" to "audio/ogg", "e.ogg" to "audio/ogg", "f.flac" to "audio/flac", "g.txt" to "application/octet-stream")
        types.keys.forEach { song(it) }
        song("empty.mp3", 0)
        File(library, "folder.mp3").mkdir()
        assertEquals(7, LibraryImporter.INSTANCE.waiting(app))

        assertEquals(7, LibraryImporter.INSTANCE.sweep(app))
        assertEquals(listOf("empty.mp3", "folder.mp3"), library.list()!!.sorted())
        assertEquals(0, LibraryImporter.INSTANCE.waiting(app))
        val entries = shadowOf(app.contentResolver).insertStatements.map { it.contentValues }
        assertEquals(types, entries.associate { it.getAsString("_display_name") to it.getAsString("mime_type") })
        assertEquals(setOf("Music/NorbeRia"), entries.map { it.getAsString("relative_path") }.toSet())
    }

    @Test
    fun aSongWhoseMoveFailsStaysForTheNextSweep() {
        song("a.mp3")
        val resolver = shadowOf(app.contentResolver)
        resolver.registerOutputStream(Uri.parse("content://media/external/file/1"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("the disk is full")
        })
        assertEquals(0, LibraryImporter.INSTANCE.sweep(app))
        assertEquals(1, LibraryImporter.INSTANCE.waiting(app))
        assertEquals(1, LibraryImporter.INSTANCE.sweep(app))
    }
}
