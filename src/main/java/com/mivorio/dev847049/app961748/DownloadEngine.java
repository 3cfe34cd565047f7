/*
 * Copies an HTTP response body to disk, with optional progress reports and cancellation through
 * DownloadCallback. download first checks the status and the content type. It then copies the body
 * to the part file in 8 KB chunks and calls onProgress whenever at least threshold bytes have
 * arrived since the last report. At the end it renames the part file onto the target. An
 * IOException or a stop from the callback deletes the part file, and the connection is
 * disconnected on every path.
 */
package com.mivorio.dev847049.app961748;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file. The body goes to a ".part" file beside the target, which
 * replaces the target only once complete, so a target that exists is a finished download.
 */
final class DownloadEngine {

    interface DownloadCallback {
        /** The body's length, or 0 when the server does not tell it. */
        void setTotal(long total);

        /** Bytes between two progress reports. */
        int getThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Throws on a failed request, a status other than 2xx or an unacceptable content type. A stop
     * asked for by the callback returns normally and leaves no file behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. For example, 204 / 100 = 2 passes,
            // while 301 / 100 = 3 or 404 / 100 = 4 throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "Text/HTML; charset=utf-8" is
                // matched as "Text/HTML", ignoring case.
                type = type.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) throw new IOException("Unacceptable content type " + type);
                }
            }

            int threshold = 0;
            if (callback != null) {
                // getContentLength returns -1 when the length is unknown, and that is clamped to
                // the 0 the callback expects.
                callback.setTotal(Math.max(connection.getContentLength(), 0));
                threshold = callback.getThreshold();
            }
            File dir = partFile.getParentFile();
            if (dir != null) dir.mkdirs();

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0, reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A threshold of 0 reports after every read. With a threshold of 65536 and
                    // full 8192-byte reads, a report comes every 8 reads.
                    if (callback != null && done - reported >= threshold) {
                        reported = done;
                        stopped = callback.onProgress(done);
                    }
                }
                // The final count is reported unless it just was, which is also the last chance to
                // stop.
                if (!stopped && callback != null && (reported < done || done == 0)) stopped = callback.onProgress(done);
            } finally {
                // The output is closed before the rename or delete below, so the file is complete
                // when it is moved.
                out.close();
                in.close();
            }

            // A stop is not an error: the part file is removed and toFile is left as it was.
            if (stopped) {
                partFile.delete();
                return;
            }
            // renameTo reports failure by returning false, not by throwing, so the failure is
            // turned into an IOException, which the catch below cleans up after.
            if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
        } catch (IOException e) {
            // This handles a failed request, rejected status or type, a copy error or a failed
            // rename in the same way: the part file is deleted and the same exception is rethrown.
            partFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
