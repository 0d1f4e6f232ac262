/*
 * Runs a full-screen live TV player. It loads a config and channel list through
 * PlaylistRepository, shows an image or video preloader for the configured number of seconds, then
 * plays the first channel in an ExoPlayer. Every channel change goes through playChannelAt, which
 * records currentIndex, restarts a per-channel timeout countdown, loads the stream, shows a banner
 * and updates the list highlight. Remote keys, digit entry and the channel list all feed into
 * playChannelAt, and a countdown that runs out calls playNext. Lifecycle callbacks pause, resume
 * and release the two players and the pending handler callbacks.
 */
package com.nortadex.tornadotv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nortadex.tornadotv.data.AppConfig;
import com.nortadex.tornadotv.data.PlaylistRepository;
import com.nortadex.tornadotv.model.Channel;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Main stream player, built lazily by initPlayerIfNeeded on the first channel play and
     * released in onDestroy; it is null until then, which is why onStart and onStop check it.
     */
    private ExoPlayer player;
    private PlayerView playerView;

    // Preloader Views
    private FrameLayout preloaderContainer;
    private ImageView preloaderImage;
    private PlayerView preloaderVideoView;
    /**
     * Separate player used only for a video preloader; stopPreloaderVideo releases it and sets it
     * back to null, so it exists only while the preloader video runs.
     */
    private ExoPlayer preloaderPlayer;
    private TextView preloaderStatus;

    // Channel List Views
    private FrameLayout channelListContainer;
    private RecyclerView channelListRecycler;

    // Banner & Indicators
    private LinearLayout channelInfoBanner;
    private TextView bannerNumber;
    private TextView bannerName;
    private TextView tvCountdown; // BUFFER TIME COUNTDOWN INDICATOR

    /**
     * Set once from the repository result and possibly null or empty; every navigation method
     * checks both cases before indexing into it.
     */
    private List<Channel> channels;
    /**
     * Index into channels of the channel last passed to playChannelAt; playNext, playPrevious and
     * showChannelList all work from it.
     */
    private int currentIndex = 0;
    /**
     * Main-thread handler for the delayed app start and the banner hide; onDestroy removes both
     * runnables from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable startAppRunnable;
    private Runnable hideBannerRunnable;

    /**
     * Digits typed so far; numberInputRunnable parses and then clears it, so digits accumulate
     * only while keys come less than 1500 ms apart.
     */
    private String typedChannelNumber = "";
    private final Handler numberInputHandler = new Handler(Looper.getMainLooper());
    private Runnable numberInputRunnable;

    /**
     * True when the device reports leanback or television; taps on the player view toggle the
     * channel list only when it is false.
     */
    private boolean isTvDevice = false;
    /**
     * Config from the successful load; while it is null the stream timeout falls back to 15
     * seconds.
     */
    private AppConfig currentConfig;
    /**
     * Timeout countdown for the channel being tuned; null when none runs, except that onStop
     * cancels it without clearing it so onStart can start it again.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 1. Check device type (TV vs Phone)
        checkDeviceType();

        // 2. Keep screen always turned ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 3. Bind UI views
        bindViews();

        // 4. Setup touch listeners for mobile devices
        setupTouchAndClickListeners();

        // 5. Start downloading configuration and M3U playlist
        loadAppData();
    }

    private void checkDeviceType() {
        boolean isLeanback = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean isTelevision = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        isTvDevice = isLeanback || isTelevision;
    }

    private void bindViews() {
        playerView = findViewById(R.id.playerView);
        preloaderContainer = findViewById(R.id.preloaderContainer);
        preloaderImage = findViewById(R.id.preloaderImage);
        preloaderVideoView = findViewById(R.id.preloaderVideoView);
        preloaderStatus = findViewById(R.id.preloaderStatus);

        channelListContainer = findViewById(R.id.channelListContainer);
        channelListRecycler = findViewById(R.id.channelListRecycler);

        channelInfoBanner = findViewById(R.id.channelInfoBanner);
        bannerNumber = findViewById(R.id.bannerNumber);
        bannerName = findViewById(R.id.bannerName);
        tvCountdown = findViewById(R.id.tvCountdown); // Buffer Time Countdown Indicator Bind
    }

    /**
     * On non-TV devices a tap on the video toggles the channel list; on TV the listener is set but
     * does nothing.
     */
    private void setupTouchAndClickListeners() {
        playerView.setOnClickListener(v -> {
            if (!isTvDevice) {
                if (channelListContainer.getVisibility() == View.VISIBLE) {
                    hideChannelList();
                } else {
                    showChannelList();
                }
            }
        });
    }

    /**
     * Shows the preloader, then asks the repository for config and channels; both callbacks move
     * their UI work onto the main thread with runOnUiThread.
     */
    private void loadAppData() {
        preloaderContainer.setVisibility(View.VISIBLE);

        PlaylistRepository.fetchConfigAndPlaylist(this, new PlaylistRepository.ResultCallback() {
            @Override
            public void onSuccess(AppConfig config, List<Channel> fetchedChannels) {
                // Stored before the hop to the main thread, so playChannelAt can read the stream
                // timeout from it once playback starts.
                currentConfig = config;

                runOnUiThread(() -> {
                    // A load that ends after the activity is destroyed starts nothing.
                    if (isDestroyed()) return;

                    // A missing config falls back to a 3 second preloader; a config value of 5
                    // gives 5 * 1000L = 5000 ms, computed in long arithmetic.
                    int durationInSeconds = (config != null) ? config.getPreloaderDuration() : 3;
                    long preloaderDelayMs = durationInSeconds * 1000L;

                    if (config != null && config.getPreloaderUrl() != null && !config.getPreloaderUrl().trim().isEmpty()) {
                        String url = config.getPreloaderUrl().toLowerCase();
                        // The URL is lowercased only for this check: anything ending in .mp4 or
                        // .m3u8 or containing "video" plays as video, so "Intro.MP4" plays as
                        // video while "logo.png" goes to Glide as an image. A blank or missing URL
                        // shows neither.
                        boolean isVideoPreloader = url.endsWith(".mp4") || url.endsWith(".m3u8") || url.contains("video");

                        if (isVideoPreloader) {
                            playPreloaderVideo(config.getPreloaderUrl());
                        } else {
                            preloaderImage.setVisibility(View.VISIBLE);
                            Glide.with(MainActivity.this)
                                    .load(config.getPreloaderUrl())
                                    .centerCrop()
                                    .listener(new RequestListener<Drawable>() {
                                        // Both listener methods return false, so Glide still
                                        // applies its own failure and success handling to the
                                        // image view.
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(preloaderImage);
                        }
                    }

                    // Save channels and schedule app start after the preloader
                    channels = fetchedChannels;

                    Toast.makeText(MainActivity.this, "Downloaded", Toast.LENGTH_SHORT).show();

                    // Both branches stop the preloader video. With no channels the preloader stays
                    // visible and shows the status text, so onKeyDown keeps passing keys to the
                    // default handling. In the background it waits for onStart to post it again.
                    startAppRunnable = () -> {
                        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                        if (channels != null && !channels.isEmpty()) {
                            stopPreloaderVideo();
                            setupChannelList();
                            preloaderContainer.setVisibility(View.GONE);
                            playChannelAt(0); // Play first channel after preloader
                        } else {
                            stopPreloaderVideo();
                            preloaderStatus.setText("\u0995\u09cb\u09a8\u09cb \u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf\u0964 M3U URL \u099a\u09c7\u0995 \u0995\u09b0\u09c1\u09a8\u0964");
                            preloaderStatus.setVisibility(View.VISIBLE);
                        }
                    };
                    // The delay is measured from when this callback reaches the main thread, not
                    // from when loading began.
                    mainHandler.postDelayed(startAppRunnable, preloaderDelayMs);
                });
            }

            @Override
            public void onError(Exception e) {
                // On failure the preloader stays visible with the error text, so onKeyDown keeps
                // sending keys to default handling and no channel is played.
                runOnUiThread(() -> {
                    stopPreloaderVideo();
                    preloaderStatus.setVisibility(View.VISIBLE);
                    preloaderStatus.setText("\u09b2\u09cb\u09a1 \u0995\u09b0\u09a4\u09c7 \u09b8\u09ae\u09b8\u09cd\u09af\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
                });
            }
        });
    }

    /**
     * Plays the preloader URL in its own ExoPlayer and view; an exception during setup is only
     * logged, and stopPreloaderVideo later stops and releases whatever player was built.
     */
    private void playPreloaderVideo(String videoUrl) {
        try {
            preloaderVideoView.setVisibility(View.VISIBLE);
            preloaderPlayer = new ExoPlayer.Builder(this).build();
            preloaderVideoView.setPlayer(preloaderPlayer);

            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(videoUrl));
            preloaderPlayer.setMediaItem(mediaItem);
            preloaderPlayer.prepare();
            preloaderPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e("MainActivity", "Preloader video error: " + e.getMessage());
        }
    }

    /**
     * Can be called more than once: after the first call the player is null and only the view is
     * hidden again. Both start branches, the error path and onDestroy call it.
     */
    private void stopPreloaderVideo() {
        if (preloaderPlayer != null) {
            preloaderPlayer.stop();
            preloaderPlayer.release();
            preloaderPlayer = null;
        }
        preloaderVideoView.setVisibility(View.GONE);
    }

    // Reusable ChannelListAdapter Reference
    private com.nortadex.tornadotv.ui.ChannelListAdapter channelAdapter;

    /**
     * A selection is mapped back to its list index with indexOf, so Channel.equals decides the
     * match, and a channel not found in the list is ignored.
     */
    private void setupChannelList() {
        channelAdapter = new com.nortadex.tornadotv.ui.ChannelListAdapter(channels, selected -> {
            int index = channels.indexOf(selected);
            if (index != -1) {
                playChannelAt(index);
                hideChannelList();
            }
        });
        channelListRecycler.setLayoutManager(new LinearLayoutManager(this));
        channelListRecycler.setAdapter(channelAdapter);
    }

    /**
     * Builds the player only on the first call. The timeout passed then becomes the HTTP connect
     * and read timeout (15 seconds gives 15000 ms); later calls keep that player and ignore their
     * argument.
     */
    private void initPlayerIfNeeded(int timeoutSeconds) {
        if (player == null) {
            int timeoutMs = timeoutSeconds * 1000; // Seconds to Milliseconds

            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                    .setConnectTimeoutMs(timeoutMs)
                    .setReadTimeoutMs(timeoutMs);

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpDataSourceFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory);

            // Audio sink with AudioTrack playback params enabled
            AudioSink audioSink = new DefaultAudioSink.Builder(this)
                    .setEnableAudioTrackPlaybackParams(true)
                    .build();

            // The renderers factory hands back the prebuilt sink and ignores the float-output and
            // playback-params flags ExoPlayer passes in.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                    return audioSink;
                }
            };

            // Custom buffer durations with a short initial buffer
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                            15000,  // minBufferMs
                            50000,  // maxBufferMs
                            1500,   // bufferForPlaybackMs
                            5000    // bufferForPlaybackAfterRebufferMs
                    )
                    .build();

            player = new ExoPlayer.Builder(this)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .build();

            // isPlaying turning true is what cancels the countdown; errors are only logged, so a
            // failed stream is left for the countdown to skip.
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (isPlaying) {
                        // Playback started, stop the timeout countdown
                        stopStreamTimeoutCountdown();
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Log.e("MainActivity", "Playback Error: " + error.getMessage());
                }
            });

            playerView.setPlayer(player);
        }
    }

    /**
     * An index outside the list, or a null list, is ignored; otherwise currentIndex is updated
     * before anything else, so next, previous and list scrolling follow this channel even if its
     * stream fails.
     */
    private void playChannelAt(int index) {
        if (channels == null || index < 0 || index >= channels.size()) return;

        currentIndex = index;
        Channel channel = channels.get(index);

        // 1. Fetch timeout seconds or use default 15s
        int timeout = (currentConfig != null) ? currentConfig.getStreamTimeout() : 15;

        // 2. Initialize player setup
        initPlayerIfNeeded(timeout);

        // 3. Start Buffer Time/Timeout Countdown timer indicator
        startStreamTimeoutCountdown(timeout);

        // 4. Load media stream
        String url = channel.getStreamUrl();
        // A blank or missing stream URL stops the player instead of loading; the countdown already
        // running still expires and moves on to the next channel.
        if (url != null && !url.trim().isEmpty()) {
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        } else {
            player.stop();
        }

        showChannelBanner(channel);

        // The list highlight is keyed by channel number, not by index.
        if (channelAdapter != null) {
            channelAdapter.setCurrentChannelNumber(channel.getNumber());
        }
    }

    /**
     * Any earlier countdown is cancelled first, so only one runs at a time; a timeout of zero or
     * less leaves the channel without one, so it is never skipped automatically.
     */
    private void startStreamTimeoutCountdown(int timeoutSeconds) {
        stopStreamTimeoutCountdown();
        if (timeoutSeconds <= 0) return;

        long totalMs = timeoutSeconds * 1000L;

        countDownTimer = new CountDownTimer(totalMs, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are floored: 14,999 ms left shows 14.
                long secondsLeft = millisUntilFinished / 1000L;
                if (tvCountdown != null) {
                    tvCountdown.setVisibility(View.VISIBLE);
                    tvCountdown.setText("\u0995\u09be\u09a8\u09c7\u0995\u09cd\u099f \u09b9\u099a\u09cd\u099b\u09c7... (" + secondsLeft + "s)");
                }
            }

            @Override
            public void onFinish() {
                if (tvCountdown != null) {
                    tvCountdown.setVisibility(View.GONE);
                }
                // Reached only if the timer was not cancelled, which happens once the player
                // reports playing; playNext then starts a fresh countdown for the next channel.
                playNext(); // Skip dead channel!
            }
        }.start();
    }

    private void stopStreamTimeoutCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (tvCountdown != null) {
            tvCountdown.setVisibility(View.GONE);
        }
    }

    /**
     * Each call cancels the previous pending hide, so the banner stays for 3000 ms after the last
     * channel change.
     */
    private void showChannelBanner(Channel channel) {
        bannerNumber.setText(String.valueOf(channel.getNumber()));
        bannerName.setText(channel.getName());
        channelInfoBanner.setVisibility(View.VISIBLE);

        if (hideBannerRunnable != null) mainHandler.removeCallbacks(hideBannerRunnable);
        hideBannerRunnable = () -> channelInfoBanner.setVisibility(View.GONE);
        mainHandler.postDelayed(hideBannerRunnable, 3000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the preloader shows or there are no channels, every key gets default handling.
        if (preloaderContainer.getVisibility() == View.VISIBLE || channels == null || channels.isEmpty()) {
            return super.onKeyDown(keyCode, event);
        }

        // With the list open, only LEFT and BACK are taken, to close it; all other keys get
        // default handling.
        if (channelListContainer.getVisibility() == View.VISIBLE) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                hideChannelList();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // -1 marks a key that is not a digit; top-row and numpad digits map to the same values.
        int number = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_NUMPAD_0: number = 0; break;
            case KeyEvent.KEYCODE_1: case KeyEvent.KEYCODE_NUMPAD_1: number = 1; break;
            case KeyEvent.KEYCODE_2: case KeyEvent.KEYCODE_NUMPAD_2: number = 2; break;
            case KeyEvent.KEYCODE_3: case KeyEvent.KEYCODE_NUMPAD_3: number = 3; break;
            case KeyEvent.KEYCODE_4: case KeyEvent.KEYCODE_NUMPAD_4: number = 4; break;
            case KeyEvent.KEYCODE_5: case KeyEvent.KEYCODE_NUMPAD_5: number = 5; break;
            case KeyEvent.KEYCODE_6: case KeyEvent.KEYCODE_NUMPAD_6: number = 6; break;
            case KeyEvent.KEYCODE_7: case KeyEvent.KEYCODE_NUMPAD_7: number = 7; break;
            case KeyEvent.KEYCODE_8: case KeyEvent.KEYCODE_NUMPAD_8: number = 8; break;
            case KeyEvent.KEYCODE_9: case KeyEvent.KEYCODE_NUMPAD_9: number = 9; break;
        }

        if (number != -1) {
            handleNumberInput(number);
            return true;
        }

        // UP moves forward in list order and DOWN moves backward, both wrapping at the ends.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                playNext();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                playPrevious();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showChannelList();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Appends the digit and shows the digits typed so far in the banner; each new digit cancels
     * the pending lookup, so it runs 1500 ms after the last key.
     */
    private void handleNumberInput(int number) {
        typedChannelNumber += String.valueOf(number);
        bannerNumber.setText(typedChannelNumber);
        bannerName.setText("\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 \u0996\u09c1\u0981\u099c\u099b\u09c7...");
        channelInfoBanner.setVisibility(View.VISIBLE);

        if (numberInputRunnable != null) numberInputHandler.removeCallbacks(numberInputRunnable);

        numberInputRunnable = () -> {
            // Hides the typed digits; a channel that is found shows its own banner.
            channelInfoBanner.setVisibility(View.GONE);
            try {
                int targetChannelNum = Integer.parseInt(typedChannelNumber);
                boolean found = false;
                for (int i = 0; i < channels.size(); i++) {
                    Channel ch = channels.get(i);
                    // A typed value matches either a channel's number or its 1-based position,
                    // whichever comes first in list order: with channels numbered 10, 20, 30,
                    // typing 2 plays the second, typing 20 also plays the second, and typing 40
                    // shows the not-found toast.
                    if (ch.getNumber() == targetChannelNum || (i + 1) == targetChannelNum) {
                        playChannelAt(i);
                        found = true;
                        break;
                    }
                }
                if (!found) Toast.makeText(this, "\u099a\u09cd\u09af\u09be\u09a8\u09c7\u09b2 " + targetChannelNum + " \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf!", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e("MainActivity", "Number input error: " + e.getMessage());
            }
            typedChannelNumber = "";
        };
        numberInputHandler.postDelayed(numberInputRunnable, 1500);
    }

    private void playNext() {
        if (channels == null || channels.isEmpty()) return;
        // Wraps to the start: with 5 channels, index 4 gives (4 + 1) % 5 = 0.
        int nextIndex = (currentIndex + 1) % channels.size();
        playChannelAt(nextIndex);
    }

    private void playPrevious() {
        if (channels == null || channels.isEmpty()) return;
        // Wraps to the end: with 5 channels, index 0 gives 4.
        int previousIndex = (currentIndex - 1 < 0) ? channels.size() - 1 : currentIndex - 1;
        playChannelAt(previousIndex);
    }

    /**
     * Scrolls to the current channel, then waits one post so the row can be laid out before it
     * takes focus; if its view holder still does not exist, focus stays where it was.
     */
    private void showChannelList() {
        channelListContainer.setVisibility(View.VISIBLE);
        channelListRecycler.scrollToPosition(currentIndex);
        channelListRecycler.post(() -> {
            RecyclerView.ViewHolder vh = channelListRecycler.findViewHolderForAdapterPosition(currentIndex);
            if (vh != null) vh.itemView.requestFocus();
        });
    }

    private void hideChannelList() {
        // Focus goes back to the player view so later keys no longer land on a list row.
        channelListContainer.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only once the preloader is gone, since before that no channel has started.
        if (player != null && preloaderContainer.getVisibility() == View.GONE) {
            player.play();
            // Restarts the countdown that onStop cancelled, from the full timeout.
            if (countDownTimer != null) countDownTimer.start();
        }
        // A start that came due in the background runs now, once.
        if (startAppRunnable != null && preloaderContainer.getVisibility() == View.VISIBLE) {
            mainHandler.removeCallbacks(startAppRunnable);
            mainHandler.post(startAppRunnable);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both players are only paused here; the main player is released only in onDestroy.
        if (player != null) player.pause();
        if (preloaderPlayer != null) preloaderPlayer.pause();
        // Kept, not dropped, so onStart can restart it: a countdown that ran out in the
        // background would play the next channel.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending start, banner-hide and digit-lookup callbacks are removed so none runs against a
        // destroyed activity; the countdown and both players are then stopped and released.
        if (startAppRunnable != null) mainHandler.removeCallbacks(startAppRunnable);
        if (hideBannerRunnable != null) mainHandler.removeCallbacks(hideBannerRunnable);
        if (numberInputRunnable != null) numberInputHandler.removeCallbacks(numberInputRunnable);

        stopStreamTimeoutCountdown();
        stopPreloaderVideo();

        if (player != null) {
            player.release();
            player = null;
        }
    }
}
