/*
 * Checks the sweep and waiting of LibraryImporter.INSTANCE against files placed in BridgeRunner's
 * library folder, with Robolectric's content resolver recording what goes to the media store. The
 * tests expect sweep to return how many files it moved, and waiting to count the files still there
 * to move. A move that fails must leave its file where it is, counted by waiting, for a later
 * sweep.
 */
package com.norberia.bridge

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class LibraryImporterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Made here, since BridgeRunner.start, which normally creates the folder, is not run in these
     * tests.
     */
    private val library = BridgeRunner.library(app).apply { mkdirs() }

    /**
     * Three bytes by default keeps a file non-empty; a size of 0 makes one the sweep must pass
     * over.
     */
    private fun song(name: String, size: Int = 3) = File(library, name).apply { writeBytes(ByteArray(size)) }

    @Test
    fun sweepMovesEachNonEmptyFileWithTheTypeOfItsExtension() {
        // Extension to the MIME type each move is expected to carry; .txt shows the fallback for
        // an extension outside the list.
        val types = mapOf("a.mp3" to "audio/mpeg", "b.m4a" to "audio/mp4", "c.aac" to "audio/aac",
            "d.opus" to "audio/ogg", "e.ogg" to "audio/ogg", "f.flac" to "audio/flac", "g.txt" to "application/octet-stream")
        types.keys.forEach { song(it) }
        song("empty.mp3", 0)
        File(library, "folder.mp3").mkdir()
        // Nine entries are made, but the empty file and the folder are not counted, leaving seven.
        assertEquals(7, LibraryImporter.INSTANCE.waiting(app))

        assertEquals(7, LibraryImporter.INSTANCE.sweep(app))
        // Only the two skipped entries are left behind.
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
        // Writes to this URI throw, so copying a.mp3 there fails partway.
        resolver.registerOutputStream(Uri.parse("content://media/external/file/1"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("the disk is full")
        })
        // The failed move counts 0 and the file stays, so waiting still sees it and the next sweep
        // moves it.
        assertEquals(0, LibraryImporter.INSTANCE.sweep(app))
        assertEquals(1, LibraryImporter.INSTANCE.waiting(app))
        assertEquals(1, LibraryImporter.INSTANCE.sweep(app))
    }

    @Test
    fun aSongStaysWhenTheMediaStoreGivesNoStreamToWriteIt() {
        song("a.mp3")
        // A media provider whose insert succeeds but whose openFile gives null, so the sweep has
        // no stream to write the song into.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?) = uri
            override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
            override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 1
            override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
            override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
        }.apply { attachInfo(app, ProviderInfo().apply { authority = "media" }) })
        assertEquals(0, LibraryImporter.INSTANCE.sweep(app))
        assertEquals(1, LibraryImporter.INSTANCE.waiting(app))
    }
}
