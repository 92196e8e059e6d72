/*
 * Runs DataTask on a stream address whose host is a local HttpServer and checks what its listener
 * receives. Only /7.html is served, so the result depends on that page alone. A good status line
 * is split into six numbers and the song title; a page without one is error -3, with the page text
 * as the message; an unreachable host is error -1. Both errors still deliver StreamInfo.empty() to
 * onStreamInfo, which is what lets lookUp wait on info.
 */
package net.mivorio.dev341420.app361163;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DataTaskTest {
    private HttpServer server;
    private final List<String> errors = new ArrayList<>();
    private StreamInfo info;

    /** A server whose /7.html answers the page; returns the uri of a stream on it. */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream's own path is never served; the ';' in it is part of the address the task
        // receives.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    private void lookUp(String uri) throws Exception {
        new DataTask(new DataTask.Listener() {
            @Override
            public void onError(String message, int code) {
                errors.add(code + " " + message);
            }

            @Override
            public void onStreamInfo(StreamInfo streamInfo) {
                info = streamInfo;
            }
        }).execute(uri);
        // Each test waits on info, which onStreamInfo sets in every case shown here, the errors
        // included.
        SystemServices.waitFor(() -> info != null);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void parsesTheStatusPageAtTheStreamsRoot() throws Exception {
        // The six numbers are, in order, current listeners, online, peak, maximum, unique
        // listeners and bitrate; everything after the sixth comma is the title, its own comma
        // included.
        lookUp(serve("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>"));
        assertEquals(0, errors.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusLineIsAnError() throws Exception {
        lookUp(serve("<html><body>Not a stream</body></html>"));
        assertEquals("[-3 <html><body>Not a stream</body></html>]", errors.toString());
        // assertSame requires the very instance StreamInfo.empty() returns, not just an equal one.
        assertSame(StreamInfo.empty(), info);
    }

    @Test
    public void anUnreachableServerIsAFailedFetch() throws Exception {
        String uri = serve("");
        // The port is known from serve, but nothing listens on it any more; server is set to null
        // so the @After method skips a second stop.
        server.stop(0);
        server = null;
        lookUp(uri);
        assertEquals(1, errors.size());
        // Only the code and its following space are checked, since the rest of the message comes
        // from the failed connection.
        assertEquals("-1 ", errors.get(0).substring(0, 3));
        assertSame(StreamInfo.empty(), info);
    }
}
