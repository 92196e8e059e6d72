/*
 * Downloads a URL into a file in a single pass. Each time the buffer is full, and once at the end,
 * it reports the running byte count. The callback sets the buffer size, can cancel after any
 * chunk, and learns the expected size first. The output file is deleted unless the stream was read
 * to the end without cancelling.
 */
package net.mivorio.dev341420.app361163;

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
 * Fetches a URL into a file with an HTTP GET, reporting the size and the bytes read after each
 * chunk of the callback's buffer size.
 */
final class Downloader {
    interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** @return true to cancel: the partial file is deleted. */
        boolean onProgress(long bytesRead);
    }

    private Downloader() {
    }

    /**
     * Returns normally when done or cancelled; a response of one of the bad MIME types, or any
     * failure, throws and leaves no file.
     */
    static void download(String url, File to, String accept, Collection<String> badMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // Parameters are dropped and case is folded before the check. For example, "Text/HTML;
            // charset=UTF-8" becomes "text/html".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (badMimeTypes != null && badMimeTypes.contains(mimeType)) {
                throw new IOException(url + ": unacceptable content type " + mimeType);
            }
            // HttpURLConnection reports -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            boolean done = false;
            OutputStream out = new FileOutputStream(to);
            try {
                long bytesRead = 0;
                int count = 0;
                boolean cancelled = false;
                // The outer loop runs until end of stream or cancellation. The inner loop fills
                // the whole buffer unless the stream ends first. For example, with an 8192-byte
                // buffer and a 20000-byte body, progress is reported at 8192, 16384 and 20000. A
                // body that is an exact multiple of the buffer ends with a zero-byte write and a
                // repeated report of the same total.
                while (count >= 0 && !cancelled) {
                    int filled = 0;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    bytesRead += filled;
                    cancelled = callback.onProgress(bytesRead);
                }
                // done is set only on a normal end. An exception or a cancel leaves it false, so
                // the finally block deletes the partial file.
                done = !cancelled;
            }
            finally {
                out.close();
                if (!done) {
                    to.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
