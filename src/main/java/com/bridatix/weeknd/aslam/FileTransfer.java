/*
 * Opens one HTTP connection per call, checks the status and content type, and then streams the
 * body to the file. setTotalBytes is called once before copying, and onProgress runs about once
 * per chunk and once more at the end, where it can stop the transfer. The connection is always
 * disconnected at the end.
 */
package com.bridatix.weeknd.aslam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class FileTransfer {
    public interface ProgressCallback {
        void setTotalBytes(long bytes);

        int getChunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytes);
    }

    private FileTransfer() {
    }

    /**
     * Throws when the answer is not 2xx or its type is unacceptable. A transfer that the callback
     * stops leaves no file behind.
     */
    public static void downloadToFile(String fromUri, File toFile, String acceptHeader,
                                      Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // call.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off. Example: "audio/mpeg; charset=x" is checked as
                // "audio/mpeg".
                type = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as it is.
            callback.setTotalBytes(connection.getContentLength());
            if (!copy(connection.getInputStream(), toFile, callback)) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns false when the callback stopped the copy.
     */
    private static boolean copy(InputStream in, File toFile, ProgressCallback callback) throws IOException {
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // Example: with chunk size 65536 and full 8192-byte reads, reports come at 65536, then
            // 131072, and so on, plus once at the end.
            long nextReport = callback.getChunkSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes >= nextReport) {
                    // The next threshold counts from the bytes reached, so a report that
                    // overshoots does not bring the next one sooner.
                    nextReport = bytes + callback.getChunkSize();
                    if (callback.onProgress(bytes)) {
                        return false;
                    }
                }
            }
            // The final report always runs, even right after a chunk report for the same count,
            // and a true answer here also makes the caller delete the file.
            return !callback.onProgress(bytes);
        } finally {
            out.close();
            in.close();
        }
    }
}
