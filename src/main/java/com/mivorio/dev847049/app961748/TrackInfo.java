/*
 * Parses a stream server's one-line status text into listener counts, bitrate, an online flag and
 * the song title, and returns null for any other text. empty() supplies one shared instance that
 * means no info is known.
 */
package com.mivorio.dev847049.app961748;

/**
 * A stream server's status: listeners, bitrate, whether the source is online, and the song it
 * plays, as its one-line status page (/7.html) gives them.
 */
final class TrackInfo {
    /**
     * A single shared instance, so callers can test for no info with ==; its counts stay 0 and its
     * title "".
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int currentListeners;
    /** 1 when the stream's source is online, 0 when not. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** No info; compared by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song the stream plays now, "" when not known. */
    String getDescription() {
        return songTitle;
    }

    /**
     * Reads the page's line "current,status,peak,max,unique,bitrate,song"; null when the page is
     * not such a line.
     */
    static TrackInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas inside the title. For example,
        // "<body>3,1,5,100,2,128,Artist - A, B</body>" gives 3 current listeners and the title
        // "Artist - A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
