/*
 * Drives MainActivity through a script of steps read from system properties. After each step it
 * prints what the screen shows, and at the end it saves a PNG of the window. run() sets the screen
 * profile, TV flag and device ID before the activity is built. It then carries out each step by
 * sending keys through AppTestBase.press or clicking the player, drains the main looper and calls
 * print. waitSeconds moves the looper's clock in step with real time, so background network
 * replies and app timers advance together instead of the clock jumping ahead of the replies.
 */
package com.nortadex.tornadotv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host, as a device would, and plays a script of user
 * input. Its name keeps it out of `mvn test`; the README gives the command that runs it.
 *
 * <p>-Dsteps: a number waits that many seconds; UP, DOWN, LEFT, RIGHT, CENTER, BACK press that key;
 * KEY followed by digits types them (KEY102); TAP taps the player. -Dphone=true starts a phone
 * instead of a TV. The screenshot goes to -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Indexed by Player.getPlaybackState(), whose values run from 1 (idle) to 4 (ended); slot 0 is
     * never used.
     */
    private static final String[] STATES = {"", "idle", "buffering", "ready", "ended"};

    private MainActivity activity;

    @Test
    public void run() throws Exception {
        boolean phone = Boolean.getBoolean("phone");
        // Qualifiers must be set before the activity is built. At mdpi one dp is one pixel, so a
        // phone run draws 360x640 portrait and a TV run 960x540 landscape, which is also the
        // screenshot's size.
        RuntimeEnvironment.setQualifiers(phone ? "w360dp-h640dp-port-mdpi" : "w960dp-h540dp-land-mdpi");
        // The leanback feature is what marks the device as a TV; a phone run clears it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, !phone);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, phone ? "launcher-phone" : "launcher-tv");

        // Touch mode is set before setup(), because the activity's first layout and focus follow
        // it: keys on a TV, taps on a phone.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(phone);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        print("start");

        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            // A number such as 2.5 waits two and a half seconds of real time through waitSeconds.
            if (step.matches("[\\d.]+")) {
                waitSeconds(Double.parseDouble(step));
            } else if (step.equals("TAP")) {
                activity.findViewById(R.id.playerView).performClick();
            } else if (step.startsWith("KEY")) {
                for (char digit : step.substring(3).toCharArray()) {
                    // KEYCODE_0 to KEYCODE_9 are consecutive codes, so KEY102 sends the codes for
                    // 1, 0 and 2 in turn.
                    AppTestBase.press(activity, KeyEvent.KEYCODE_0 + digit - '0');
                }
            } else {
                // BACK maps to KEYCODE_BACK and every other word to a D-pad code, so UP becomes
                // KEYCODE_DPAD_UP and CENTER becomes KEYCODE_DPAD_CENTER.
                String key = (step.equals("BACK") ? "KEYCODE_" : "KEYCODE_DPAD_") + step;
                AppTestBase.press(activity, KeyEvent.keyCodeFromString(key));
            }
            // Runs whatever the step posted to the main thread, without moving the clock, so print
            // sees the step's effect.
            shadowOf(Looper.getMainLooper()).idle();
            print(step);
        }

        View decor = activity.getWindow().getDecorView();
        // The decor view has its laid-out size here; drawing it into a bitmap relies on the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
        // Tearing the activity down stops and releases what it started before the runner exits.
        controller.pause().stop().destroy();
    }

    /** Lets the app's clock follow real time, so network replies and timers interleave as on a device. */
    private static void waitSeconds(double seconds) throws InterruptedException {
        // Each pass sleeps about 20 ms and then advances the looper by the real time that actually
        // elapsed. A 1.5 s step therefore takes about 75 passes, and the clock moves at least 1.5
        // s in total.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        long last = System.nanoTime();
        while (last < end) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /**
     * Builds one report covering the preloader, the banner, the countdown, the channel list's rows
     * with [current] for the selected row and [focused] for the focused one, the player's URL and
     * state, and the latest toast.
     */
    private void print(String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        TextView status = activity.findViewById(R.id.preloaderStatus);
        out.append("  preloader: ").append(shown(R.id.preloaderContainer) ? "shown" : "hidden");
        if (status.getVisibility() == View.VISIBLE) out.append(", status \"").append(status.getText()).append('"');
        if (shown(R.id.channelInfoBanner)) {
            out.append("\n  banner: ").append(text(R.id.bannerNumber)).append(' ').append(text(R.id.bannerName));
        }
        if (shown(R.id.tvCountdown)) out.append("\n  countdown: ").append(text(R.id.tvCountdown));
        if (shown(R.id.channelListContainer)) {
            out.append("\n  list open:");
            // Only rows the RecyclerView has laid out are its children, so a long list prints just
            // its visible rows.
            ViewGroup rows = activity.findViewById(R.id.channelListRecycler);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                out.append("\n    ").append(((TextView) row.findViewById(R.id.channelNumber)).getText())
                        .append(' ').append(((TextView) row.findViewById(R.id.channelName)).getText())
                        .append(row.isSelected() ? " [current]" : "").append(row.isFocused() ? " [focused]" : "");
            }
        }
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        MediaItem item = player != null ? player.getCurrentMediaItem() : null;
        // The player is null until one exists, and it may have no current item; in either case the
        // player line is left out.
        if (item != null) {
            out.append("\n  player: ").append(item.localConfiguration.uri).append(player.isPlaying() ? " (playing)"
                    : " (" + STATES[player.getPlaybackState()] + (player.getPlayerError() != null ? ", error)" : ")"));
        }
        out.append("\n  latest toast: ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(out);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private CharSequence text(int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
