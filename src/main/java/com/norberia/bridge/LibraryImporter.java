/*
 * Moves every non-empty regular file in the bridge's library folder, taken from
 * BridgeRunner.INSTANCE.library, into the shared Music/NorbeRia folder. sweep takes a snapshot of
 * that folder and hands each file to copy, which on API 29 and later inserts a pending MediaStore
 * entry and writes into it, and on older devices writes a plain file under the public Music
 * directory. A source file is deleted only after copy reports success, so failed songs wait for
 * the next sweep. waiting counts with the same filter without moving anything, and the only
 * instance is the shared INSTANCE.
 */
package com.norberia.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FileAlreadyExistsException;
import kotlin.io.FileSystemException;
import kotlin.io.NoSuchFileException;

/**
 * Moves the songs that the bridge has set down in its own library folder to Music/NorbeRia,
 * where media apps look for them.
 */
public final class LibraryImporter {
    // The songs go to this folder.
    private static final String FOLDER = "Music/NorbeRia";

    /**
     * Tag for the warning that copy logs when a move fails.
     */
    private static final String TAG = "LibraryImporter";

    public static final LibraryImporter INSTANCE = new LibraryImporter();

    private LibraryImporter() {
    }

    /**
     * @return How many songs were moved into Music/NorbeRia.
     */
    public final int sweep(Context context) {
        File libraryDir = BridgeRunner.INSTANCE.library(context);
        int moved = 0;
        // listFiles returns null when the path is not a readable directory, and then sweep moves
        // nothing and returns 0.
        File[] listFiles = libraryDir.listFiles();
        if (listFiles != null) {
            // Only regular files that are not empty are moved.
            ArrayList<File> waiting = new ArrayList<>();
            // The listing is a snapshot, so files that arrive while the sweep runs are left for
            // the next sweep.
            for (File file : listFiles) {
                if (file.isFile() && file.length() > 0) {
                    waiting.add(file);
                }
            }
            for (File file : waiting) {
                if (copy(context, file)) {
                    // If the copy into the library does not go through, the song is left in place
                    // here, and a following sweep tries again, instead of the song being lost.
                    file.delete();
                    moved++;
                }
            }
        }
        return moved;
    }

    /**
     * @return How many songs are waiting to be moved into Music/NorbeRia.
     */
    public final int waiting(Context context) {
        // The filter matches sweep's, so this count is what the next sweep would try; a zero-byte
        // file counts in neither.
        File[] listFiles = BridgeRunner.INSTANCE.library(context).listFiles();
        int count = 0;
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.isFile() && file.length() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // -----------------------------------------------------------------------

    // Put the song into the library. Before API 29 there is no MediaStore relative path for
    // that, so it is copied to the folder with regular files instead.
    private final boolean copy(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return copyModern(context, file);
            }
            return copyOlder(context, file);
        } catch (Throwable th) {
            Log.w(TAG, "the song could not be moved into the library", th);
            return false;
        }
    }

    private final boolean copyModern(Context context, File file) throws IOException {
        ContentValues contentValues = new ContentValues();
        // These keys are MediaStore's display name, MIME type, relative path and pending columns.
        contentValues.put("_display_name", file.getName());
        contentValues.put("mime_type", mimeOf(file.getName()));
        contentValues.put("relative_path", FOLDER);
        // The pending flag is set in the insert itself, so the row exists only as pending until
        // the update below clears it.
        contentValues.put("is_pending", 1);
        ContentResolver contentResolver = context.getContentResolver();
        // A null Uri means the resolver made no entry; returning false keeps the source file for a
        // later sweep.
        Uri insert = contentResolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
        if (insert == null) {
            return false;
        }
        OutputStream openOutputStream = contentResolver.openOutputStream(insert);
        if (openOutputStream != null) {
            // Both streams are closed by try-with-resources before the pending flag is cleared.
            try (OutputStream output = openOutputStream) {
                try (FileInputStream input = new FileInputStream(file)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
        } else {
            return false;
        }
        // The entry stays hidden from other apps until it is marked as no longer pending.
        contentValues.clear();
        contentValues.put("is_pending", 0);
        contentResolver.update(insert, contentValues, null, null);
        return true;
    }

    private final boolean copyOlder(Context context, File file) throws IOException {
        // This is the same Music/NorbeRia place that FOLDER names for MediaStore.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "NorbeRia");
        // If the folder is missing and cannot be made, nothing is written and the source stays
        // put.
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        File destination = new File(folder, file.getName());
        if (!file.exists()) {
            throw new NoSuchFileException(file, null, "The source file doesn't exist.");
        }
        // A file already at the destination with the same name is deleted first; if that delete
        // fails, the throw makes copy return false.
        if (destination.exists() && !destination.delete()) {
            throw new FileAlreadyExistsException(file, destination, "Tried to overwrite the destination, but failed to delete it.");
        }
        if (!file.isDirectory()) {
            File parentFile = destination.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            try (FileInputStream input = new FileInputStream(file)) {
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
            // Success needs equal lengths: a 4 MB source whose copy stops at 3 MB returns false,
            // so the source is kept.
            return destination.exists() && destination.length() == file.length();
        }
        if (!destination.mkdirs()) {
            throw new FileSystemException(file, destination, "Failed to create target directory.");
        }
        return destination.exists() && destination.length() == file.length();
    }

    // Picks the MIME type from the file's extension; anything else is stored as
    // application/octet-stream.
    private final String mimeOf(String name) {
        // The checks run in order and the first match wins; ".opus" and ".ogg" both skip the inner
        // block and reach the final "audio/ogg".
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".m4a")) {
            return "audio/mp4";
        }
        if (name.endsWith(".aac")) {
            return "audio/aac";
        }
        if (!name.endsWith(".opus")) {
            if (!name.endsWith(".ogg")) {
                if (name.endsWith(".flac")) {
                    return "audio/flac";
                }
                if (name.endsWith(".mp4")) {
                    return "video/mp4";
                }
                if (name.endsWith(".webm")) {
                    return "video/webm";
                }
                return "application/octet-stream";
            }
        }
        return "audio/ogg";
    }
}
