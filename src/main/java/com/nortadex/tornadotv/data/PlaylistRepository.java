/*
 * Loads the app's channel list in two network stages: it fetches a JSON config from the admin
 * server, builds an AppConfig from it, then downloads an M3U playlist from the primary URL and, on
 * any failure, once from the backup URL. Relative stream and logo URLs in the playlist are
 * resolved against the directory of the playlist URL that succeeded. All requests run
 * asynchronously on one shared OkHttp client, and every Toast and ResultCallback call is posted to
 * the main thread. Each fetch also sends a device heartbeat at once and makes sure a single
 * background scheduler repeats it every 10 seconds.
 */
package com.nortadex.tornadotv.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.nortadex.tornadotv.model.Channel;
import com.nortadex.tornadotv.util.M3UParser;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistRepository {

    // The admin server's base URL, from the JVM system property tornadotv.server when it is set.
    private static final String SERVER_URL =
            System.getProperty("tornadotv.server", "https://config.example");
    /**
     * Both endpoints are built once at class load, so setting the system property after this class
     * is first used has no effect.
     */
    private static final String ADMIN_CONFIG_URL = SERVER_URL + "/api/config";
    private static final String HEARTBEAT_URL = SERVER_URL + "/api/heartbeat";

    /**
     * One client serves the config, heartbeat and playlist requests, so they share its connection
     * pool and timeouts.
     */
    private static final OkHttpClient client = buildOkHttpClient();
    /**
     * OkHttp runs its callbacks on background threads; Toasts and ResultCallback calls are posted
     * through this handler so they run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Continuous heartbeat executor
    private static ScheduledExecutorService heartbeatScheduler = null;

    // ================= HTTP CLIENT =================
    private static OkHttpClient buildOkHttpClient() {
        // A connect or read that exceeds these limits ends in onFailure, which for playlists moves
        // on to the backup URL.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Both methods are always called on the main thread; onSuccess hands over the config with the
     * channels so the caller also gets the preloader and timeout values.
     */
    public interface ResultCallback {
        void onSuccess(AppConfig config, List<Channel> channels);
        void onError(Exception e);
    }

    // ================= MAIN ENTRY =================
    public static void fetchConfigAndPlaylist(Context context, ResultCallback callback) {

        // The heartbeat scheduler keeps the context it is given for as long as it runs, so it gets
        // the application context; the Toasts below still use the context passed in.
        Context appContext = context.getApplicationContext();

        // Initial ping
        sendLiveHeartbeat(appContext);

        // Start continuous heartbeat (every 10 seconds)
        startContinuousHeartbeat(appContext);

        Request configRequest = new Request.Builder()
                .url(ADMIN_CONFIG_URL)
                .build();

        // enqueue returns at once; everything after this runs in the callbacks on an OkHttp
        // thread.
        client.newCall(configRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    Toast.makeText(context, "সার্ভার কনফিগ লোড করতে ব্যর্থ হয়েছে!", Toast.LENGTH_SHORT).show();
                    callback.onError(e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-2xx status is reported without reading the body; closing the response
                // releases its connection.
                if (!response.isSuccessful()) {
                    response.close();
                    mainHandler.post(() -> {
                        Toast.makeText(context, "কনফিগ এরর: HTTP " + response.code(), Toast.LENGTH_SHORT).show();
                        callback.onError(new IOException("Config fetch failed with HTTP code: " + response.code()));
                    });
                    return;
                }

                // string() reads the whole body and can only be consumed once. A missing body is
                // handled the same as an empty one, and a read that fails as a failed request.
                String body;
                try {
                    body = response.body() != null ? response.body().string() : null;
                } catch (IOException e) {
                    // Reusing onFailure gives a failed body read the same Toast and onError call
                    // as a failed request.
                    onFailure(call, e);
                    return;
                }

                if (body == null || body.isEmpty()) {
                    mainHandler.post(() -> {
                        Toast.makeText(context, "খালি কনফিগ রেসপন্স পাওয়া গেছে!", Toast.LENGTH_SHORT).show();
                        callback.onError(new IOException("Empty config response"));
                    });
                    return;
                }

                try {
                    JSONObject json = new JSONObject(body);

                    // Missing URL keys become null; preloader_duration falls back to 3 and
                    // stream_timeout to 15 when absent or not convertible to a number.
                    String rawM3uUrl = json.optString("m3u_url", null);
                    String rawBackupM3uUrl = json.optString("backup_m3u_url", null);
                    String rawPreloaderUrl = json.optString("preloader_url", null);
                    int preloaderDuration = json.optInt("preloader_duration", 3);
                    int streamTimeout = json.optInt("stream_timeout", 15);

                    AppConfig config = new AppConfig(
                            fixLocalhostUrl(rawM3uUrl),
                            fixLocalhostUrl(rawBackupM3uUrl),
                            fixLocalhostUrl(rawPreloaderUrl),
                            preloaderDuration,
                            streamTimeout
                    );

                    // Still on the OkHttp thread; the playlist stage only enqueues further
                    // requests, so this does not block.
                    fetchPlaylistWithFallback(context, config, callback);

                } catch (JSONException e) {
                    // Malformed JSON is reported without a Toast, unlike the other config
                    // failures.
                    mainHandler.post(() -> callback.onError(e));
                }
            }
        });
    }

    // ================= CONTINUOUS HEARTBEAT =================
    private static void startContinuousHeartbeat(Context context) {

        // Repeated calls to fetchConfigAndPlaylist reuse the running scheduler; a new one is
        // created only when none exists or the last was shut down.
        if (heartbeatScheduler == null || heartbeatScheduler.isShutdown()) {

            heartbeatScheduler = Executors.newSingleThreadScheduledExecutor();

            // The first tick comes 10 seconds after scheduling because the caller has just sent an
            // initial ping; the context captured here is the one from the call that created the
            // scheduler.
            heartbeatScheduler.scheduleAtFixedRate(() -> {
                sendLiveHeartbeat(context);
            }, 10, 10, TimeUnit.SECONDS);
        }
    }

    // ================= HEARTBEAT =================
    private static void sendLiveHeartbeat(Context context) {

        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // The server receives a JSON object whose only field is device_id, the device's
        // ANDROID_ID.
        String jsonBody = "{\"device_id\":\"" + deviceId + "\"}";
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, jsonBody);

        Request request = new Request.Builder()
                .url(HEARTBEAT_URL)
                .post(body)
                .build();

        // The outcome only matters for logging: a failure is not retried beyond the next scheduled
        // tick, and a response is closed unread to free the connection.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("LiveTrack", "Heartbeat failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    // ================= FALLBACK M3U =================
    private static void fetchPlaylistWithFallback(Context context, AppConfig config, ResultCallback callback) {

        String primaryUrl = config.getM3uUrl();

        // An empty or missing primary URL skips straight to the backup after a Toast, without
        // making a request.
        if (primaryUrl == null || primaryUrl.isEmpty()) {
            mainHandler.post(() ->
                    Toast.makeText(context, "প্রাইমারি M3U লিংক খালি রয়েছে!", Toast.LENGTH_SHORT).show());
            tryBackupPlaylist(context, config, callback, new IOException("Primary M3U URL is empty"));
            return;
        }

        fetchPlaylist(context, primaryUrl, config, callback, true);
    }

    /**
     * isPrimary decides what a failure does: true hands over to tryBackupPlaylist, false ends with
     * onError, so at most two playlist requests are made per fetch.
     */
    private static void fetchPlaylist(Context context, String m3uUrl, AppConfig config, ResultCallback callback, boolean isPrimary) {

        Request playlistRequest;
        try {
            playlistRequest = new Request.Builder()
                    .url(m3uUrl)
                    .build();
        } catch (IllegalArgumentException e) {
            // A URL that OkHttp can't read (no http or https scheme) fails like one that can't be
            // reached.
            if (isPrimary) {
                tryBackupPlaylist(context, config, callback, e);
            } else {
                mainHandler.post(() -> {
                    Toast.makeText(context, "লোকাল আইপি বা M3U লিংক লোড করতে সমস্যা হচ্ছে!", Toast.LENGTH_LONG).show();
                    callback.onError(e);
                });
            }
            return;
        }

        client.newCall(playlistRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (isPrimary) {
                    tryBackupPlaylist(context, config, callback, e);
                } else {
                    mainHandler.post(() -> {
                        Toast.makeText(context, "লোকাল আইপি বা M3U লিংক লোড করতে সমস্যা হচ্ছে!", Toast.LENGTH_LONG).show();
                        callback.onError(e);
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // For the primary URL any non-2xx status moves on to the backup; for the backup
                // the HTTP code is shown in the Toast.
                if (!response.isSuccessful()) {
                    response.close();
                    if (isPrimary) {
                        tryBackupPlaylist(context, config, callback, new IOException("Primary fetch failed"));
                    } else {
                        mainHandler.post(() -> {
                            Toast.makeText(context, "চ্যানেল প্লেলিস্ট পাওয়া যায়নি (HTTP " + response.code() + ")", Toast.LENGTH_SHORT).show();
                            callback.onError(new IOException("Backup fetch failed"));
                        });
                    }
                    return;
                }

                // A body that fails part way is handled as a failed request.
                String content;
                try {
                    content = response.body() != null ? response.body().string() : null;
                } catch (IOException e) {
                    // Goes through the same isPrimary branching as a network failure.
                    onFailure(call, e);
                    return;
                }

                if (content == null || content.isEmpty()) {
                    if (isPrimary) {
                        tryBackupPlaylist(context, config, callback, new IOException("Empty primary playlist"));
                    } else {
                        mainHandler.post(() -> {
                            Toast.makeText(context, "চ্যানেল লিস্ট খালি পাওয়া গেছে!", Toast.LENGTH_SHORT).show();
                            callback.onError(new IOException("Empty backup playlist"));
                        });
                    }
                    return;
                }

                List<Channel> channels = M3UParser.parse(content);

                // The base comes from the URL that actually answered, so relative entries in a
                // backup playlist resolve against the backup's directory.
                String baseUrl = getBaseUrl(m3uUrl);

                // A null list from the parser is passed to onSuccess unchanged.
                if (channels != null && baseUrl != null) {

                    for (int i = 0; i < channels.size(); i++) {

                        Channel channel = channels.get(i);

                        String streamUrl = channel.getStreamUrl();
                        String logoUrl = channel.getLogoUrl();

                        // Any URL with a scheme (http, rtmp, rtsp, udp...) is already absolute.
                        if (streamUrl != null && !streamUrl.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) {
                            if (streamUrl.startsWith("/")) streamUrl = streamUrl.substring(1);
                            streamUrl = baseUrl + streamUrl;
                        }

                        // Only http and https count as absolute for logos; an empty logo stays
                        // empty instead of becoming the base URL.
                        if (logoUrl != null && !logoUrl.isEmpty() && !logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
                            if (logoUrl.startsWith("/")) logoUrl = logoUrl.substring(1);
                            logoUrl = baseUrl + logoUrl;
                        }

                        // The channel is rebuilt with the resolved URLs and written back into the
                        // same list, so the parser's list must support set.
                        Channel updatedChannel = new Channel(
                                channel.getNumber(),
                                channel.getName(),
                                logoUrl,
                                streamUrl,
                                channel.getGroupTitle()
                        );

                        channels.set(i, updatedChannel);
                    }
                }

                // An empty channel list still arrives through onSuccess.
                mainHandler.post(() -> callback.onSuccess(config, channels));
            }
        });
    }

    /**
     * When there is no backup URL, the caller sees the exception that ended the primary attempt.
     */
    private static void tryBackupPlaylist(Context context, AppConfig config, ResultCallback callback, Exception primaryException) {

        String backupUrl = config.getBackupM3uUrl();

        if (backupUrl == null || backupUrl.isEmpty()) {
            mainHandler.post(() -> {
                Toast.makeText(context, "কোনো চ্যানেল প্লেলিস্ট লোড করা সম্ভব হয়নি!", Toast.LENGTH_LONG).show();
                callback.onError(primaryException);
            });
            return;
        }

        // Passing false makes any backup failure final.
        fetchPlaylist(context, backupUrl, config, callback, false);
    }

    // ================= HELPERS =================
    private static String getBaseUrl(String urlString) {

        try {
            URI uri = new URI(urlString);
            String path = uri.getPath();

            int lastSlashIndex = path.lastIndexOf('/');

            String basePath = (lastSlashIndex != -1) ? path.substring(0, lastSlashIndex + 1) : "/";

            // Rebuilding with the five-argument constructor keeps only scheme, authority and
            // directory path.
            URI baseUri = new URI(uri.getScheme(), uri.getAuthority(), basePath, null, null);

            return baseUri.toString();

        } catch (Exception e) {

            int lastSlash = urlString.lastIndexOf('/');

            return (lastSlash != -1) ? urlString.substring(0, lastSlash + 1) : urlString + "/";
        }
    }

    // Rewrites loopback hosts to the emulator's address for the host machine
    private static String fixLocalhostUrl(String url) {

        if (url == null) return null;

        return url.replace("127.0.0.1", "10.0.2.2")
                .replace("localhost", "10.0.2.2");
    }
}
