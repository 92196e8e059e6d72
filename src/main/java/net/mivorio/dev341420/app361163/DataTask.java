/*
 * Finds out what a live stream's server reports about it. The background step builds the server's
 * status-page URL from the stream URL, reads the whole page as UTF-8 and parses it with
 * StreamInfo.parse, keeping either the result or an error and its code. onPostExecute then tells
 * the listener, so the listener never sees a partly built result.
 */
package net.mivorio.dev341420.app361163;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (execute(String uri) reads scheme://host:port/7.html of the
 * stream) and tells the listener, on the main thread, what it holds.
 */
public class DataTask extends TrackInfoTask<String> {
    /** Called on the main thread: onError first if the lookup failed, then always onStreamInfo. */
    public interface Listener {
        /** code -1: the fetch failed (message says why); -3: message is a page that is not a status line. */
        void onError(String message, int code);

        /** The stream's info, StreamInfo.empty() after an error. */
        void onStreamInfo(StreamInfo info);
    }

    private final Listener listener;
    private String error;
    /**
     * A code of 0, the default, means success; onPostExecute reports an error only when the code
     * is not 0.
     */
    private int code;
    /**
     * This starts as the empty info, so onStreamInfo always gets a non-null value even after a
     * failure.
     */
    private StreamInfo info = StreamInfo.empty();

    public DataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        String page;
        try {
            URL stream = new URL(uris[0]);
            // The status page is requested from the same scheme, host and port, with the stream's
            // path replaced. A URL with no port gives -1 here, which the URL constructor takes as
            // the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the status page only to browsers, the audio to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The response is read in 4 KB blocks until the end of the stream, then decoded as
                // UTF-8.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, including a bad URL or an HTTP error status, is kept as text with
            // code -1.
            error = String.valueOf(e);
            code = -1;
            return null;
        }
        StreamInfo parsed = StreamInfo.parse(page);
        if (parsed == null) {
            // A page that StreamInfo cannot parse is itself the error message, with code -3.
            error = page;
            code = -3;
        } else {
            info = parsed;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (code != 0) {
            listener.onError(error, code);
        }
        listener.onStreamInfo(info);
    }
}
