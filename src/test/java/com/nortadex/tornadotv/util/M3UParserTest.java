/*
 * Checks M3UParser.parse on one playlist mixing CRLF and LF line endings, then on a playlist
 * holding only its header.
 */
package com.nortadex.tornadotv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortadex.tornadotv.model.Channel;

import org.junit.Test;

import java.util.List;

public class M3UParserTest {

    @Test
    public void eachExtinfAndItsUrlMakeOneChannel() {
        // The URL before any #EXTINF, the #EXTVLCOPT line, the blank line and the last #EXTINF
        // without a URL add no channel, so three remain.
        List<Channel> channels = M3UParser.parse("#EXTM3U\r\n"
                + "http://x/orphan.ts\r\n"
                + "#EXTINF:-1 tvg-chno=\"7\" tvg-logo=\"http://x/a,b.png\" group-title=\"News, Local\",Name, with comma\r\n"
                + "#EXTVLCOPT:http-user-agent=x\r\n"
                + "\r\n"
                + "http://x/one.m3u8\r\n"
                + "#EXTINF:-1 tvg-chno=\"abc\",Second\n"
                + "streams/two.ts\n"
                + "#EXTINF:-1,Third\n"
                + "/three.ts\n"
                + "#EXTINF:-1,No URL\n");

        assertEquals(3, channels.size());
        Channel first = channels.get(0);
        assertEquals(7, first.getNumber());
        // Commas inside quoted attribute values don't end the attributes, so the name keeps its
        // own comma.
        assertEquals("Name, with comma", first.getName());
        assertEquals("http://x/a,b.png", first.getLogoUrl());
        assertEquals("http://x/one.m3u8", first.getStreamUrl());
        assertEquals("News, Local", first.getGroupTitle());
        // The non-numeric tvg-chno "abc" still yields 2, the channel's position in the list.
        assertEquals(2, channels.get(1).getNumber());
        assertEquals("streams/two.ts", channels.get(1).getStreamUrl());
        Channel third = channels.get(2);
        assertEquals(3, third.getNumber());
        assertEquals("Third", third.getName());
        assertNull(third.getLogoUrl());
        assertNull(third.getGroupTitle());

        // set throws on an unmodifiable list, so this passes only if the result can be changed.
        channels.set(0, third);
        assertTrue(M3UParser.parse("#EXTM3U\n").isEmpty());
    }
}
