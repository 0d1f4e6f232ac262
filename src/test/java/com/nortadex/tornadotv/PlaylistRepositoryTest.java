/*
 * Tests PlaylistRepository.fetchConfigAndPlaylist directly against the local server, without an
 * activity. load() resets the recorded state, starts a fetch whose callback stores either the
 * channels or the error, and drains the main looper until one of them arrives. The tests check
 * which playlist paths were requested and in what order, the toast shown, the error message, and
 * how stream and logo URLs come out.
 */
package com.nortadex.tornadotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortadex.tornadotv.data.AppConfig;
import com.nortadex.tornadotv.data.PlaylistRepository;
import com.nortadex.tornadotv.model.Channel;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

public class PlaylistRepositoryTest extends AppTestBase {

    private List<Channel> loaded;
    private Exception error;
    /**
     * Either callback sets this flag, so load() stops waiting on success and on error alike.
     */
    private boolean done;

    private void load() {
        // Cleared first so that playlistRequests() and the order checks see only this load's
        // requests.
        requests.clear();
        loaded = null;
        error = null;
        done = false;
        PlaylistRepository.fetchConfigAndPlaylist(RuntimeEnvironment.getApplication(),
                new PlaylistRepository.ResultCallback() {
                    @Override
                    public void onSuccess(AppConfig config, List<Channel> channels) {
                        loaded = channels;
                        done = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        error = e;
                        done = true;
                    }
                });
        awaitMain(() -> done);
    }

    private List<String> playlistRequests() {
        // Drops /api/ paths such as the config and heartbeat, leaving only playlist fetches.
        return requests.stream().map(request -> request.getPath())
                .filter(path -> !path.startsWith("/api/")).collect(Collectors.toList());
    }

    @Test
    public void playlistsFallBackFromPrimaryToBackupInOrder() {
        serve("/backup.m3u", "#EXTM3U\n" + entry(2, "Backup", "{base}/b.wav"));

        // With no m3u_url, a toast is shown and only the backup is requested.
        config("{'backup_m3u_url':'{base}/backup.m3u'}");
        load();
        assertTrue(ShadowToast.showedToast("প্রাইমারি M3U লিংক খালি রয়েছে!"));
        assertEquals(List.of("/backup.m3u"), playlistRequests());
        assertEquals("Backup", loaded.get(0).getName());

        config("{'m3u_url':'{base}/main.m3u','backup_m3u_url':'{base}/backup.m3u'}");
        // An empty primary body, a body cut off mid-transfer, a refused port and a URL with no
        // scheme each fall back to the backup.
        serve("/main.m3u", "");
        load();
        assertEquals(List.of("/main.m3u", "/backup.m3u"), playlistRequests());
        assertEquals("Backup", loaded.get(0).getName());

        routes.put("/main.m3u", new MockResponse().setBody("#EXTM3U\n" + entry(1, "Cut", "{base}/c.wav"))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        load();
        assertEquals(List.of("/main.m3u", "/backup.m3u"), playlistRequests());
        assertEquals("Backup", loaded.get(0).getName());

        config("{'m3u_url':'http://127.0.0.2:1/main.m3u','backup_m3u_url':'{base}/backup.m3u'}");
        load();
        assertEquals("Backup", loaded.get(0).getName());

        config("{'m3u_url':'tv.example/main.m3u','backup_m3u_url':'{base}/backup.m3u'}");
        load();
        assertEquals("Backup", loaded.get(0).getName());

        // Without a backup, a failed primary ends in onError with the message Primary fetch
        // failed, and a toast is shown.
        config("{'m3u_url':'{base}/missing.m3u'}");
        load();
        assertEquals("Primary fetch failed", error.getMessage());
        assertEquals("কোনো চ্যানেল প্লেলিস্ট লোড করা সম্ভব হয়নি!", ShadowToast.getTextOfLatestToast());

        serve("/empty.m3u", "");
        // When the primary fails and the backup is empty, both are tried in order and the error is
        // Empty backup playlist.
        config("{'m3u_url':'{base}/missing.m3u','backup_m3u_url':'{base}/empty.m3u'}");
        load();
        assertEquals(List.of("/missing.m3u", "/empty.m3u"), playlistRequests());
        assertEquals("Empty backup playlist", error.getMessage());
        assertEquals("চ্যানেল লিস্ট খালি পাওয়া গেছে!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configFailuresReachOnErrorWithoutAPlaylistRequest() throws Exception {
        // An empty config body fails with Empty config response, and invalid JSON fails with a
        // JSONException before any playlist request. A stopped server delivers no channels and
        // shows a toast.
        serve("/api/config", "");
        load();
        assertEquals("Empty config response", error.getMessage());
        assertEquals("খালি কনফিগ রেসপন্স পাওয়া গেছে!", ShadowToast.getTextOfLatestToast());

        serve("/api/config", "not json");
        load();
        assertTrue(error instanceof JSONException);
        assertEquals(List.of(), playlistRequests());

        server.shutdown();
        load();
        assertNull(loaded);
        assertEquals("সার্ভার কনফিগ লোড করতে ব্যর্থ হয়েছে!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relativeUrlsResolveAgainstTheFolderThatServedTheList() {
        // The primary is unrouted, so the backup's folder /backup/dir/ is the base for its
        // relative stream and logo.
        config("{'m3u_url':'{base}/missing.m3u','backup_m3u_url':'{base}/backup/dir/list.m3u'}");
        serve("/backup/dir/list.m3u", "#EXTM3U\n#EXTINF:-1 tvg-logo=\"logo.png\",Relative\nstream.wav\n"
                + "#EXTINF:-1 tvg-logo=\"\",Absolute\nhttps://cdn.example/live.m3u8\n");
        load();

        assertEquals(BASE + "/backup/dir/stream.wav", loaded.get(0).getStreamUrl());
        assertEquals(BASE + "/backup/dir/logo.png", loaded.get(0).getLogoUrl());
        assertEquals("https://cdn.example/live.m3u8", loaded.get(1).getStreamUrl());
        // An absolute URL is kept as it is, and an empty tvg-logo stays empty rather than
        // resolving to the folder.
        assertEquals("", loaded.get(1).getLogoUrl());
    }
}
