/*
 * Test helpers that drive the app through Robolectric the way a user would. open builds the
 * launcher and clicks the row whose class name matches the screen. It then starts the screen with
 * the intent that click recorded, after registering the audio services so the screen's binds reach
 * their real binders. menuItem, contextItem and tapRow lay out the screen's RecyclerView before
 * touching a row. Each action ends with SystemServices.run, so started services and queued
 * main-looper work finish before the test checks anything. server answers fixed bodies on a local
 * port.
 */
package net.mivorio.dev341420.app361163;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does (launcher, then a screen) and acts on a screen as a user does. */
final class Screens {
    /**
     * The app's package name with a trailing dot, put in front of action names such as the audio
     * START action.
     */
    static final String PREFIX = "net.mivorio.dev341420.app361163.";

    private Screens() {
    }

    /** Launcher, tap on the screen's row, the screen started with the intent the tap sent (plus extras). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) throws Exception {
        // setup() runs create, start and resume, so the launcher's list exists and has its adapter
        // before a row is clicked.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = launcher.findViewById(android.R.id.list);
        // The screen must appear in activity_000_classes; otherwise no row is clicked and no
        // started intent is recorded.
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(screen.getName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Robolectric records the activity the click started instead of starting it; that intent,
        // carrying whatever the launcher put in it, is reused here.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Registered before the screen is built, since the screen may bind during setup; each
        // exact intent, action included, is what SystemServices.run then recognises as a bind and
        // does not deliver as a start.
        SystemServices.bindable(new Intent(PREFIX + "audio.action.START", null, launcher, AudioService.class));
        SystemServices.bindable(new Intent(launcher, AudioCacheService.class));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SystemServices.run();
        return controller;
    }

    /** The row's context-menu item of that group, as a long press builds the menu; null if none. */
    static MenuItem menuItem(Activity screen, int row, int group) {
        android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED specs, and the fixed layout bounds make the layout
        // manager create views for the rows that fit; the row asked for must be among them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Filling the menu from the row view runs the context-menu listeners that a long press on
        // that row would run.
        recycler.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        // The first item carrying the group id wins; later items of the same group are never
        // returned.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row and picks the context-menu item of that group, as the window does. */
    static boolean contextItem(Activity screen, int row, int group) throws Exception {
        MenuItem item = menuItem(screen, row, group);
        if (item == null) {
            return false;
        }
        // Returns what the screen's handler returns, false when it does not consume the item.
        boolean handled = screen.onContextItemSelected(item);
        SystemServices.run();
        return handled;
    }

    /** Taps a row of the screen's list. */
    static void tapRow(Activity screen, int row) throws Exception {
        android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        recycler.getLayoutManager().findViewByPosition(row).performClick();
        SystemServices.run();
    }

    /** A web server on 127.0.0.1:8000, where the screens' arrays point, serving the given paths. */
    static HttpServer server(Map<String, String[]> pages) throws Exception {
        // The port is fixed, so a test must stop the server before another one can bind it;
        // backlog 0 leaves the queue size to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // Pages are keyed by the exact path, without the query; page[0] is the content type
            // and page[1] the body.
            String[] page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                // A length of -1 sends a 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = page[1].getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", page[0]);
                // The length is the body's UTF-8 byte count, not its character count.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Ends every exchange, including a 404 where no body stream was opened.
            exchange.close();
        });
        server.start();
        return server;
    }
}
