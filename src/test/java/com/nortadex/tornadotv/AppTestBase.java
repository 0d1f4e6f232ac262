/*
 * Shared base for the app's Robolectric tests. Each test gets a MockWebServer bound to a fixed
 * loopback address and port, which answers from the routes map and records every request. Tests
 * fill routes through config, serve or routes.put, start the activity with start or startAndLoad,
 * and drive it with press, advance and awaitMain. advance moves the main looper's virtual clock,
 * while awaitMain only drains the looper as real network threads answer. Teardown destroys any
 * live activity before shutting the server down.
 */
package com.nortadex.tornadotv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Runs the app under Robolectric against a local server. Surefire points the app's setting
 * tornadotv.server at BASE: 127.0.0.2, which the app does not rewrite to the emulator's address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The port is fixed because the build's tornadotv.server setting names this exact address and
     * port, and the server must bind both.
     */
    static final int PORT = 18089;
    static final String BASE = "http://127.0.0.2:" + PORT;
    static final String DEVICE_ID = "test-device";

    /**
     * JUnit creates a new instance for each test, so each test has its own server, routes and
     * recorded requests.
     */
    final MockWebServer server = new MockWebServer();
    /** Responses by request path; any other path answers 404. */
    final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * The dispatcher records requests on the server's threads while tests read them on theirs, so
     * the list must be thread-safe.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests are recorded before routing, so paths that get a 404 still show up in
                // requested().
                requests.add(request);
                MockResponse response = routes.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.2"), PORT);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void stopAppAndServer() throws Exception {
        // The activity is destroyed first, so it is not still using the server while the server
        // shuts down.
        if (controller != null) destroy();
        server.shutdown();
    }

    /** Serves the config, with {base} standing for the server's URL and ' for ". */
    void config(String json) {
        serve("/api/config", json.replace('\'', '"'));
    }

    void serve(String path, String body) {
        routes.put(path, new MockResponse().setBody(body.replace("{base}", BASE)));
    }

    static String entry(int number, String name, String streamUrl) {
        // entry(101, "A", "{base}/a.wav") gives an #EXTINF line with tvg-chno="101" and title A,
        // followed by the URL line; {base} is left for serve to fill in.
        return "#EXTINF:-1 tvg-chno=\"" + number + "\"," + name + "\n" + streamUrl + "\n";
    }

    /** Starts MainActivity with keys in non-touch mode, as on a TV remote. */
    void start() {
        // Clearing toasts keeps startAndLoad from matching the Downloaded toast left by an earlier
        // start in the same test.
        ShadowToast.reset();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** Starts MainActivity and waits until the config and playlist have loaded. */
    void startAndLoad() {
        start();
        // The Downloaded toast is the sign that both the config and the playlist have loaded.
        awaitMain(() -> "Downloaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    void destroy() {
        controller.pause().stop().destroy();
        controller = null;
    }

    boolean requested(String path) {
        return requests.stream().anyMatch(request -> path.equals(request.getPath()));
    }

    /** Runs the main looper, without moving its clock, while the network answers. */
    static void awaitMain(BooleanSupplier condition) {
        // The timeout is twenty seconds of real time. The looper's clock stays where it is, so no
        // app timer that falls due later fires during the wait.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void advance(double seconds) {
        // Runs every task due within the span, converted to whole milliseconds: advance(1.9) moves
        // the clock 1900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Sends a key down and up through the activity's window, as a remote does. */
    static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Down and up share one timestamp, so the pair reads as a single short press.
            long time = SystemClock.uptimeMillis();
            View decor = activity.getWindow().getDecorView();
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0));
            decor.getViewRootImpl().dispatchInputEvent(new KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0));
            // Idling after each key lets the handlers it posts run before the next key, so a
            // sequence such as 1, 0, 3 is handled in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Player player() {
        return ((PlayerView) view(R.id.playerView)).getPlayer();
    }

    String playingUrl() {
        MediaItem item = player().getCurrentMediaItem();
        // Expects a player with a current item, which exists once playback of a channel has begun.
        return item.localConfiguration.uri.toString();
    }
}
