/*
 * Base class for the Robolectric tests and PlayerLauncher. Each test gets a fresh HttpServer and a
 * listening socket on system-chosen loopback ports, and both are closed after the test. request
 * and parse turn property lines into a PlayerRequest whose paths point at those two. open hands
 * the request over as a calling activity would. pump, until and press then run the main looper by
 * hand, sleeping in real time so the network threads can answer.
 */
package com.ixnono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.PlayerRequest;
import unnamed.PlayerRequests;

/**
 * The caller's and the host's part, for the tests and PlayerLauncher: stubs/ is served on
 * 127.0.0.1 (503 for everything while down is set), a URI path under /silent/ goes to a socket
 * that never answers, the request is handed over through PlayerRequests.open, and the main looper
 * is run by hand.
 */
public abstract class PlayerHarness {

    protected HttpServer server;
    protected ServerSocket silent;
    /**
     * volatile, because the server's pool threads read it while the test thread writes it.
     */
    protected volatile boolean down;
    /**
     * Counts every request the server receives, including 503 and 404 answers; tests compare it to
     * count polls and retries.
     */
    protected final AtomicInteger hits = new AtomicInteger();
    /**
     * Belongs to the activity built by the latest open, and is kept so tests can pause, stop or
     * destroy it.
     */
    protected ActivityController<Player4KActivity> controller;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose. The socket accepts connections but is never read, so a
        // request sent to it gets no answer.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets responses overlap instead of waiting behind one another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // The request path maps to a file under stubs/, for example /streams/news.ts to
            // stubs/streams/news.ts.
            Path file = Path.of("stubs", exchange.getRequestURI().getPath());
            byte[] body = !down && Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // The server answers 503 while down, 200 with the body for a non-empty file, and 404
            // otherwise, including for an empty file; −1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(down ? 503 : body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServing() throws IOException {
        server.stop(0);
        silent.close();
    }

    /** A request from properties named like PlayerRequest's fields; lists are comma-separated. */
    protected PlayerRequest parse(Properties p) {
        PlayerRequest r = new PlayerRequest();
        r.uris = uris(list(p, "uris"));
        r.names = list(p, "names");
        // An empty playable gives a zero-length array, and parseBoolean turns any word other than
        // true into false.
        ArrayList playable = list(p, "playable");
        r.playable = new boolean[playable.size()];
        for (int i = 0; i < r.playable.length; i++) r.playable[i] = Boolean.parseBoolean((String) playable.get(i));
        r.descriptions = list(p, "descriptions");
        // index defaults to 0; text that is not a number throws NumberFormatException.
        r.index = Integer.parseInt(p.getProperty("index", "0"));
        r.dubChannels = list(p, "dubChannels");
        r.dubTypes = list(p, "dubTypes");
        r.dubUris = uris(list(p, "dubUris"));
        r.groupKeys = list(p, "groupKeys");
        r.groupLabels = list(p, "groupLabels");
        r.title = p.getProperty("title", "");
        r.subtitle = p.getProperty("subtitle", "");
        // A missing key gives null, which parseBoolean turns into false.
        r.pauseAtEnd = Boolean.parseBoolean(p.getProperty("pauseAtEnd"));
        r.openMenu = Boolean.parseBoolean(p.getProperty("openMenu"));
        return r;
    }

    protected PlayerRequest request(String... lines) throws IOException {
        Properties p = new Properties();
        // The arguments are joined with newlines and read as a properties file, so each one is one
        // key=value line.
        p.load(new StringReader(String.join("\n", lines)));
        return parse(p);
    }

    private static ArrayList list(Properties p, String key) {
        ArrayList out = new ArrayList();
        // Splits on commas, trims, and drops blanks, and a missing key gives an empty list; so no
        // item can contain a comma.
        for (String item : p.getProperty(key, "").split(",")) if (!item.trim().isEmpty()) out.add(item.trim());
        return out;
    }

    private ArrayList uris(ArrayList paths) {
        ArrayList out = new ArrayList();
        for (Object path : paths) {
            // Only paths under /silent/ go to the socket that never answers; all others go to the
            // HTTP server, both on 127.0.0.1.
            int port = ((String) path).startsWith("/silent/") ? silent.getLocalPort() : server.getAddress().getPort();
            out.add("http://127.0.0.1:" + port + path);
        }
        return out;
    }

    /** Hands the request over as a caller does and starts the player from the intent it sent. */
    protected Player4KActivity open(PlayerRequest request) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is built from the intent this call started, so it receives the request the
        // way a real caller hands it over.
        PlayerRequests.open(caller, request, 1);
        // setup runs create, start and resume, and each open replaces controller.
        controller = Robolectric.buildActivity(Player4KActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Runs the main looper for ms of its clock, giving the stream threads time to answer. */
    protected static void pump(long ms) {
        // Runs in 50 ms slices, so pump(1050) runs 21 of them; each slice sleeps 4 ms of real time
        // so network threads can answer and post back.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(4);
        }
    }

    /** Runs the main looper, 10 ms of its clock at a time, until done or 500 rounds pass. */
    protected static void until(BooleanSupplier done) {
        // Runs at most 500 rounds, about 5 s of looper clock, and returns quietly if done never
        // holds, so callers assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }

    /** A remote key; an arrow that nothing takes moves the focus, as the window would. */
    protected static void press(Activity activity, int keyCode) {
        // Focus is read before dispatch, since the key may move it or consume it.
        View focused = activity.getWindow().getDecorView().findFocus();
        if (!activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) && focused != null
            && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            // DPAD_UP through DPAD_RIGHT are consecutive key codes, so subtracting DPAD_UP indexes
            // the matching focus direction.
            View next = focused.focusSearch(new int[]{View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT}[keyCode - KeyEvent.KEYCODE_DPAD_UP]);
            if (next != null) next.requestFocus();
        }
        // The matching key-up is always sent, and then queued main-thread work runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextViews shown below view, in order. */
    protected static List<TextView> shown(View view, List<TextView> out) {
        // A hidden view and its whole subtree are skipped, the walk is depth-first, and empty
        // TextViews are left out.
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    protected static void click(View root, String text) {
        // Clicks the first shown TextView whose text matches exactly, and fails if none does.
        for (TextView view : shown(root, new ArrayList<>())) {
            if (text(view).equals(text)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    protected static String text(TextView view) {
        return view.getText().toString();
    }

    /** The result extras as "action index error catId". */
    protected static String result(Activity activity) {
        Intent data = shadowOf(activity).getResultIntent();
        // Null means the activity has set no result intent yet.
        if (data == null) return null;
        // Missing string extras print as null, and a missing index prints as −1.
        return data.getStringExtra("action") + " " + data.getIntExtra("index", -1) + " "
            + data.getStringExtra("error") + " " + data.getStringExtra("catId");
    }
}
