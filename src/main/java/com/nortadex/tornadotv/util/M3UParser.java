package com.nortadex.tornadotv.util;

import com.nortadex.tornadotv.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3UParser {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * Each #EXTINF line and the next line that is neither blank nor a # tag make one channel. URLs
     * are returned as written. The list supports set(), because PlaylistRepository writes rebuilt
     * channels back by index.
     */
    public static List<Channel> parse(String content) {
        List<Channel> channels = new ArrayList<>();
        String extInf = null;

        for (String rawLine : content.split("\r?\n")) {
            String line = rawLine.trim();

            if (line.startsWith("#EXTINF")) {
                extInf = line;
            } else if (!line.isEmpty() && !line.startsWith("#") && extInf != null) {
                channels.add(toChannel(extInf, line, channels.size() + 1));
                extInf = null;
            }
        }
        return channels;
    }

    private static Channel toChannel(String extInf, String streamUrl, int position) {
        // The title follows the first comma outside quotes: attribute values and the title may
        // both hold commas.
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < extInf.length() && comma == -1; i++) {
            char c = extInf.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) comma = i;
        }
        String attributes = (comma != -1) ? extInf.substring(0, comma) : extInf;
        String name = (comma != -1) ? extInf.substring(comma + 1).trim() : "";

        String logoUrl = null;
        String groupTitle = null;
        String channelNumber = null;
        Matcher matcher = ATTRIBUTE.matcher(attributes);
        while (matcher.find()) {
            switch (matcher.group(1)) {
                case "tvg-logo": logoUrl = matcher.group(2); break;
                case "group-title": groupTitle = matcher.group(2); break;
                case "tvg-chno": channelNumber = matcher.group(2).trim(); break;
            }
        }

        // tvg-chno counts only as a whole number that fits in int; otherwise the position stands.
        int number = (channelNumber != null && channelNumber.matches("\\d{1,9}"))
                ? Integer.parseInt(channelNumber)
                : position;

        return new Channel(number, name, logoUrl, streamUrl, groupTitle);
    }
}
