/*
 * Holds the settings the admin server's config response supplies: a primary and a backup playlist
 * URL, a preloader URL and two integers, all fixed at construction and only read back through
 * getters.
 */
package com.nortadex.tornadotv.data;

public class AppConfig {

    private final String m3uUrl;
    private final String backupM3uUrl;
    private final String preloaderUrl;
    private final int preloaderDuration;
    private final int streamTimeout;

    /**
     * Any URL may be null when its key is missing from the config JSON; PlaylistRepository passes
     * each through fixLocalhostUrl before this constructor.
     */
    public AppConfig(
            String m3uUrl,
            String backupM3uUrl,
            String preloaderUrl,
            int preloaderDuration,
            int streamTimeout
    ) {
        this.m3uUrl = m3uUrl;
        this.backupM3uUrl = backupM3uUrl;
        this.preloaderUrl = preloaderUrl;
        this.preloaderDuration = preloaderDuration;
        this.streamTimeout = streamTimeout;
    }

    public String getM3uUrl() { return m3uUrl; }
    public String getBackupM3uUrl() { return backupM3uUrl; }
    public String getPreloaderUrl() { return preloaderUrl; }
    public int getPreloaderDuration() { return preloaderDuration; }
    public int getStreamTimeout() { return streamTimeout; }
}
