/*
 * Reads and writes app-private files whole, as UTF-8 text; read throws when the file is absent,
 * and write replaces any earlier content.
 */
package com.bridatix.weeknd.aslam;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the app's private files as UTF-8 text.
 */
final class AppFiles {
    private AppFiles() {
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static String read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            // All bytes are gathered before decoding, so a multi-byte character split across two
            // 8192-byte reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void write(Context context, String filename, String text) throws IOException {
        // MODE_PRIVATE without the append flag replaces what the file held before.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
