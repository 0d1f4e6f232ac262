/*
 * Tests MainActivity end to end against the local server. It covers startup and the preloader,
 * playlist fallback and error messages, relative URL resolution, the heartbeat, zapping with up
 * and down, typed channel numbers, the channel list on phone and TV, the auto-skip countdown, and
 * lifecycle handling. Each test serves a config and a playlist, starts the activity, then moves
 * the virtual clock with advance and checks views, toasts, recorded requests and the player's
 * current URL. Unrouted stream paths answer 404, so most channels never really play and the
 * countdown can move past them.
 */
package com.nortadex.tornadotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class MainActivityTest extends AppTestBase {

    /**
     * Channels numbered 101, 102 and 103 sit at positions 1, 2 and 3.
     */
    private static final String THREE_CHANNELS = "#EXTM3U\n" + entry(101, "A", "{base}/a.wav")
            + entry(102, "B", "{base}/b.wav") + entry(103, "C", "{base}/c.wav");

    private void startThreeChannels() {
        // A preloader of 0 s lets the first channel start as soon as the tasks that are due have
        // run.
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0}");
        serve("/list.m3u", THREE_CHANNELS);
        startAndLoad();
        // Runs the tasks due now, which include the end of the zero-length preloader.
        advance(0);
    }

    private int visibility(int id) {
        return view(id).getVisibility();
    }

    @Test
    public void startupLoadsConfigAndPlaylistThenPlaysTheFirstChannelAfterThePreloader() {
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':2,'stream_timeout':7}");
        serve("/list.m3u", "#EXTM3U\n" + entry(5, "Five", "{base}/five.wav") + entry(6, "Six", "{base}/six.wav"));
        startAndLoad();

        // The preloader lasts 2 s: it is still up at 1.9 s and gone once 2.1 s have passed, after
        // which the first listed channel plays.
        advance(1.9);
        assertEquals(View.VISIBLE, visibility(R.id.preloaderContainer));
        advance(0.2);
        assertEquals(View.GONE, visibility(R.id.preloaderContainer));
        assertEquals(BASE + "/five.wav", playingUrl());
        assertEquals(View.VISIBLE, visibility(R.id.channelInfoBanner));
        assertEquals("5", text(R.id.bannerNumber));
        assertEquals("Five", text(R.id.bannerName));
        assertEquals(2, ((RecyclerView) view(R.id.channelListRecycler)).getAdapter().getItemCount());
        // The countdown text ends with the config's stream_timeout, which is 7 s here.
        assertTrue(text(R.id.tvCountdown).endsWith("(7s)"));
    }

    @Test
    public void preloaderShowsAnImageOrPlaysAVideoUntilTheAppStarts() {
        serve("/list.m3u", "#EXTM3U\n" + entry(1, "One", "{base}/one.wav"));
        config("{'m3u_url':'{base}/list.m3u','preloader_url':'{base}/logo.png','preloader_duration':1}");
        startAndLoad();
        // A .png preloader_url shows the image view and hides the video view; the second run gives
        // an .mp4 to the video player instead.
        assertEquals(View.VISIBLE, visibility(R.id.preloaderImage));
        assertEquals(View.GONE, visibility(R.id.preloaderVideoView));
        awaitMain(() -> requested("/logo.png"));
        destroy();

        config("{'m3u_url':'{base}/list.m3u','preloader_url':'{base}/intro.mp4','preloader_duration':1}");
        startAndLoad();
        PlayerView video = (PlayerView) view(R.id.preloaderVideoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, visibility(R.id.preloaderImage));
        assertEquals(BASE + "/intro.mp4", video.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        advance(1);
        // Once the 1 s preloader ends, the video view hides and its player is released.
        assertEquals(View.GONE, video.getVisibility());
        assertTrue(((ExoPlayer) video.getPlayer()).isReleased());
    }

    @Test
    public void aFailingPrimaryPlaylistFallsBackToTheBackup() {
        config("{'m3u_url':'{base}/main.m3u','backup_m3u_url':'{base}/backup.m3u','preloader_duration':0}");
        // The primary playlist answers 500, so the app loads the backup list instead.
        routes.put("/main.m3u", new MockResponse().setResponseCode(500));
        serve("/backup.m3u", "#EXTM3U\n" + entry(9, "Backup", "{base}/backup.wav"));
        startAndLoad();
        advance(0);

        assertEquals("Backup", text(R.id.bannerName));
        assertEquals(BASE + "/backup.wav", playingUrl());
    }

    @Test
    public void loadFailuresShowAToastAndStatusText() {
        // A 503 reply to the config request shows a toast naming HTTP 503 and a status line under
        // the preloader; that status text is kept for the next check.
        routes.put("/api/config", new MockResponse().setResponseCode(503));
        start();
        awaitMain(() -> visibility(R.id.preloaderStatus) == View.VISIBLE);
        assertEquals("কনফিগ এরর: HTTP 503", ShadowToast.getTextOfLatestToast());
        String errorText = text(R.id.preloaderStatus);
        destroy();

        // Neither playlist path is routed, so both answer 404 and the toast names HTTP 404, while
        // the status line reads the same as for the config failure.
        config("{'m3u_url':'{base}/main.m3u','backup_m3u_url':'{base}/backup.m3u'}");
        start();
        awaitMain(() -> visibility(R.id.preloaderStatus) == View.VISIBLE);
        assertEquals("চ্যানেল প্লেলিস্ট পাওয়া যায়নি (HTTP 404)", ShadowToast.getTextOfLatestToast());
        assertEquals(errorText, text(R.id.preloaderStatus));
        destroy();

        // An empty playlist still counts as loaded, with no status shown. Only when the 1 s
        // preloader ends does the preloader stay up, with a different status that mentions M3U.
        config("{'m3u_url':'{base}/empty.m3u','preloader_duration':1}");
        serve("/empty.m3u", "#EXTM3U\n");
        startAndLoad();
        assertEquals(View.GONE, visibility(R.id.preloaderStatus));
        advance(1);
        assertEquals(View.VISIBLE, visibility(R.id.preloaderContainer));
        assertEquals(View.VISIBLE, visibility(R.id.preloaderStatus));
        assertNotEquals(errorText, text(R.id.preloaderStatus));
        assertTrue(text(R.id.preloaderStatus).contains("M3U"));
    }

    @Test
    public void relativePathsResolveAgainstThePlaylistFolder() {
        // The query string plays no part in resolution: live/one.wav resolves against /lists/, and
        // so does the logo path even though it starts with a slash.
        config("{'m3u_url':'{base}/lists/main.m3u?token=1','preloader_duration':0}");
        serve("/lists/main.m3u?token=1", "#EXTM3U\n#EXTINF:-1 tvg-logo=\"/logos/one.png\",One\nlive/one.wav\n");
        startAndLoad();
        advance(0);

        assertEquals(BASE + "/lists/live/one.wav", playingUrl());
        // Without the leanback feature a tap opens the channel list, and the list's row loads the
        // logo.
        view(R.id.playerView).performClick();
        awaitMain(() -> requested("/lists/logos/one.png"));
    }

    @Test
    public void heartbeatPostsTheDeviceIdAtStartAndEveryTenSecondsFromOneScheduler() throws Exception {
        config("{'m3u_url':'{base}/list.m3u'}");
        serve("/list.m3u", THREE_CHANNELS);
        startAndLoad();
        // One heartbeat goes out as the app loads; it is a POST whose body carries the ANDROID_ID
        // set in the base class.
        awaitMain(() -> heartbeats().size() >= 1);
        RecordedRequest first = heartbeats().get(0);
        assertEquals("POST", first.getMethod());
        assertEquals("{\"device_id\":\"" + DEVICE_ID + "\"}", first.getBody().readUtf8());

        // The scheduler may have been started by an earlier test: wait for its next tick.
        int beforeTick = heartbeats().size();
        awaitMain(() -> heartbeats().size() > beforeTick);
        int afterTick = heartbeats().size();

        // A second load sends its own ping and adds no second scheduler, so the next 10 s bring
        // that ping and one tick.
        destroy();
        startAndLoad();
        // This waits in real time, because ticks arrive without the looper's clock moving. Just
        // over 10 s after a tick holds the new load's ping plus exactly one tick.
        Thread.sleep(10_500);
        assertEquals(afterTick + 2, heartbeats().size());
    }

    private List<RecordedRequest> heartbeats() {
        return requests.stream().filter(request -> "/api/heartbeat".equals(request.getPath()))
                .collect(Collectors.toList());
    }

    @Test
    public void upAndDownZapWrapAroundAndTheBannerHidesThreeSecondsAfterTheLastChange() {
        startThreeChannels();

        // UP moves to the next channel, from 101 to 102. Two more UPs wrap from 103 back to 101,
        // and DOWN from 101 wraps to 103.
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("102", text(R.id.bannerNumber));
        assertEquals("B", text(R.id.bannerName));
        press(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(BASE + "/a.wav", playingUrl());
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(BASE + "/c.wav", playingUrl());
        assertEquals("103", text(R.id.bannerNumber));

        // The banner's 3 s count restarts with each change. After 2 s, a DOWN and 2 s more the
        // banner is still up, and 3.1 s after that DOWN it is gone.
        advance(2);
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        advance(2);
        assertEquals(View.VISIBLE, visibility(R.id.channelInfoBanner));
        advance(1.1);
        assertEquals(View.GONE, visibility(R.id.channelInfoBanner));
    }

    @Test
    public void typedDigitsPlayTheMatchingChannelAfterAPause() {
        startThreeChannels();

        // Top-row and numpad digits both count. The banner shows 103 at once, but the channel
        // changes only after 1.5 s without a key, so a.wav still plays at 1.4 s.
        press(activity, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_0, KeyEvent.KEYCODE_3);
        assertEquals("103", text(R.id.bannerNumber));
        advance(1.4);
        assertEquals(BASE + "/a.wav", playingUrl());
        advance(0.2);
        assertEquals(BASE + "/c.wav", playingUrl());
        assertEquals("C", text(R.id.bannerName));

        // No channel has number or position 99, so a toast containing the number appears and the
        // current channel stays on.
        press(activity, KeyEvent.KEYCODE_NUMPAD_9, KeyEvent.KEYCODE_9);
        advance(1.5);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" 99 "));
        assertEquals(BASE + "/c.wav", playingUrl());
    }

    @Test
    public void aTypedNumberMatchesTheFirstChannelByNumberOrPosition() {
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0}");
        // Numbers 7, 3 and 20 sit at positions 1, 2 and 3. Typing 3 finds Three by its number
        // before Twenty at position 3 is reached, 1 finds Seven at position 1, and 020 is read as
        // 20.
        serve("/list.m3u", "#EXTM3U\n" + entry(7, "Seven", "{base}/7.wav") + entry(3, "Three", "{base}/3.wav")
                + entry(20, "Twenty", "{base}/20.wav"));
        startAndLoad();
        advance(0);

        press(activity, KeyEvent.KEYCODE_3);
        advance(1.5);
        assertEquals("Three", text(R.id.bannerName));
        press(activity, KeyEvent.KEYCODE_1);
        advance(1.5);
        assertEquals("Seven", text(R.id.bannerName));
        press(activity, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0);
        advance(1.5);
        assertEquals("Twenty", text(R.id.bannerName));
    }

    @Test
    public void channelListOpensOnTheCurrentRowAndPlaysThePickedRow() {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n");
        // There is no tvg-chno, so each channel's number is its position, 1 to 30, and every logo
        // points at an unrouted path.
        for (int i = 1; i <= 30; i++) {
            playlist.append("#EXTINF:-1 tvg-logo=\"{base}/missing.png\",Ch ").append(i).append("\n{base}/")
                    .append(i).append(".wav\n");
        }
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0}");
        serve("/list.m3u", playlist.toString());
        startAndLoad();
        advance(0);
        // A phone toggles the list with a tap on the player.
        view(R.id.playerView).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.channelListContainer));
        view(R.id.playerView).performClick();
        assertEquals(View.GONE, visibility(R.id.channelListContainer));
        destroy();

        // This is set after the phone run's destroy, so the next activity starts as a TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        startAndLoad();
        advance(0);
        // Typing 25 plays Ch 25, and LEFT then opens the list with focus and the selected state on
        // that channel's row, adapter position 24.
        press(activity, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5);
        advance(1.5);
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        advance(0.1);
        RecyclerView list = (RecyclerView) view(R.id.channelListRecycler);
        View row = list.findViewHolderForAdapterPosition(24).itemView;
        assertTrue(row.isFocused());
        assertTrue(row.isSelected());
        assertEquals("25", ((TextView) row.findViewById(R.id.channelNumber)).getText().toString());
        assertEquals("Ch 25", ((TextView) row.findViewById(R.id.channelName)).getText().toString());
        // The logo path answers 404, yet the row's ImageView still ends up holding a drawable.
        awaitMain(() -> requested("/missing.png"));
        advance(0.1);
        assertNotNull(((ImageView) row.findViewById(R.id.channelLogo)).getDrawable());

        // DOWN moves focus to Ch 26, and CENTER plays it and closes the list.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, visibility(R.id.channelListContainer));
        assertEquals(BASE + "/26.wav", playingUrl());

        // On a TV a tap doesn't toggle the list; LEFT and BACK close it.
        view(R.id.playerView).performClick();
        assertEquals(View.GONE, visibility(R.id.channelListContainer));
        // The first LEFT opens the list and the second closes it. LEFT followed by BACK also
        // closes it, without finishing the activity.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.GONE, visibility(R.id.channelListContainer));
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, visibility(R.id.channelListContainer));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCountdownSkipsDeadStreamsAndStopsWhenAStreamPlays() throws Exception {
        // A real WAV file is served so that one channel can actually play; dead.m3u8 is unrouted
        // and answers 404.
        byte[] wav = Files.readAllBytes(Path.of("stubs/data/streams/tone.wav"));
        routes.put("/tone.wav", new MockResponse().setBody(new Buffer().write(wav)));
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0,'stream_timeout':30}");
        serve("/list.m3u", "#EXTM3U\n" + entry(1, "Dead", "{base}/dead.m3u8") + entry(2, "Tone", "{base}/tone.wav"));
        startAndLoad();
        advance(0);
        assertEquals(View.VISIBLE, visibility(R.id.tvCountdown));
        assertTrue(text(R.id.tvCountdown).endsWith("(30s)"));

        // After the full 30 s countdown, the app moves on to the next channel.
        advance(30);
        assertEquals(BASE + "/tone.wav", playingUrl());
        // The stream's start, not the countdown's end, hides the countdown: 30 s can't pass here.
        long end = System.currentTimeMillis() + 20_000;
        // Small clock steps with real sleeps give the player's own threads time to load the tone,
        // and the countdown must hide before 30 s of clock have passed.
        while (visibility(R.id.tvCountdown) == View.VISIBLE && System.currentTimeMillis() < end) {
            advance(0.01);
            Thread.sleep(5);
        }
        assertEquals(View.GONE, visibility(R.id.tvCountdown));
        // With the stream playing, a further 60 s brings no skip.
        advance(60);
        assertEquals(BASE + "/tone.wav", playingUrl());
    }

    @Test
    public void aStreamTimeoutOfZeroTurnsAutoSkipOff() {
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0,'stream_timeout':0}");
        serve("/list.m3u", THREE_CHANNELS);
        startAndLoad();
        advance(0);
        // A stream_timeout of 0 hides the countdown and keeps a.wav on even after 120 s, although
        // that path answers 404.
        advance(120);

        assertEquals(View.GONE, visibility(R.id.tvCountdown));
        assertEquals(BASE + "/a.wav", playingUrl());
    }

    @Test
    public void stopPausesStartResumesAndDestroyReleasesAndDropsCallbacks() throws Exception {
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0,'stream_timeout':5}");
        serve("/list.m3u", THREE_CHANNELS);
        startAndLoad();
        advance(0);
        assertTrue(player().getPlayWhenReady());
        // While the activity is stopped, playWhenReady turns off and 10 s pass without the 5 s
        // timeout skipping. After resume the countdown runs again, and 5 s later b.wav plays.
        controller.pause().stop();
        advance(10);
        assertFalse(player().getPlayWhenReady());
        assertEquals(BASE + "/a.wav", playingUrl());
        controller.restart().resume();
        assertTrue(player().getPlayWhenReady());
        advance(5);
        assertEquals(BASE + "/b.wav", playingUrl());

        ExoPlayer player = (ExoPlayer) player();
        // After destroy, the player is released, and the view still holds the same instance 10 s
        // later, so nothing has replaced it.
        destroy();
        advance(10);
        assertTrue(player.isReleased());
        assertSame(player, player());

        // A preloader that ends in the background starts the app on return.
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':1}");
        startAndLoad();
        // The 1 s preloader ends while the activity is stopped, so no player exists until the
        // activity resumes, at which point a.wav starts.
        controller.pause().stop();
        advance(2);
        assertNull(player());
        controller.restart().resume();
        advance(0);
        assertEquals(BASE + "/a.wav", playingUrl());
        destroy();

        config("{'m3u_url':'{base}/list.m3u','preloader_duration':5}");
        startAndLoad();
        // Destroying the activity during a 5 s preloader means the preloader's end never takes
        // effect: 6 s later there is no player and the preloader is still shown.
        destroy();
        advance(6);
        assertNull(player());
        assertEquals(View.VISIBLE, visibility(R.id.preloaderContainer));

        // A load that ends after destroy starts no player.
        config("{'m3u_url':'{base}/list.m3u','preloader_duration':0}");
        // The playlist reply is delayed 300 ms, so it arrives after destroy. The real sleep lets
        // the reply arrive, and the advance then runs anything it posted.
        routes.put("/list.m3u", new MockResponse().setBody(THREE_CHANNELS.replace("{base}", BASE))
                .setBodyDelay(300, TimeUnit.MILLISECONDS));
        start();
        destroy();
        awaitMain(() -> requested("/list.m3u"));
        Thread.sleep(1000);
        advance(1);
        assertNull(player());
    }
}
