/*
 * Immutable value holder for one channel: display number, name, logo URL, stream URL and group
 * title, all fixed at construction.
 */
package com.nortadex.tornadotv.model;

public class Channel {
    /**
     * The adapter compares this number with its current channel number to mark a row as selected.
     */
    private final int number;
    private final String name;
    private final String logoUrl;
    private final String streamUrl;
   private final String groupTitle;

    public Channel(int number, String name, String logoUrl, String streamUrl, String groupTitle) {
        this.number = number;
        this.name = name;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.groupTitle = groupTitle;
    }

    public int getNumber() { return number; }
    public String getName() { return name; }
    public String getLogoUrl() { return logoUrl; }
    public String getStreamUrl() { return streamUrl; }
    public String getGroupTitle() { return groupTitle; }
}
