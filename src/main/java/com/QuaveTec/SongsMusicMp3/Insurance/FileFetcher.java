/*
 * Opens an HTTP(S) connection, checks the status code and content type, then copies the body into
 * the file chunk by chunk. The listener sets the buffer size, learns the total length and is told
 * the running byte count, and it can stop the copy. Every failure surfaces as an IOException, and
 * the connection is always disconnected.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URI into a file with an HTTP(S) GET.
 */
final class FileFetcher {

    interface FetchListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the fetch
         */
        boolean onProgress(long readBytes);
    }

    private FileFetcher() {
    }

    /**
     * Throws IOException, saying why, for a non-2xx answer or an unacceptable content type. A
     * fetch that fails or is stopped leaves no file.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      FetchListener listener) throws IOException {
        // Opening only builds the connection; getResponseCode sends the request, so the Accept
        // header must be set before it.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code outside 200 to 299, such as 304 or 404, fails before the file is opened.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded, so "Text/HTML; charset=utf-8"
                // becomes "text/html" and the set must hold lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // An unknown length, reported as -1, is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                long readBytes = 0;
                boolean stopped = false;
                // The listener is asked after each chunk; returning true ends the loop with that
                // chunk already written.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    readBytes += count;
                    stopped = listener.onProgress(readBytes);
                }
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                // A stopped or failed copy deletes the partial file after both streams are closed.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
