/*
 * An immutable value read from a Shoutcast 7.html body. parse builds one from the page text and
 * throws on anything else. empty gives one shared all-zero instance, which callers use when no
 * info could be read.
 */
package com.alnoro.agastudio;

/**
 * Status of a Shoutcast stream as its server's 7.html page gives it.
 */
public class ShoutcastInfo {
    /**
     * Every count is 0 and the song is ""; since it is a single instance, it can be compared by
     * reference with empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String currentSong;

    ShoutcastInfo(final int currentListeners,
                  final int status,
                  final int peakListeners,
                  final int maxListeners,
                  final int uniqueListeners,
                  final int bitrate,
                  final String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one object that stands for "no stream info".
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE inside the page's tags. The song title may hold commas.
     * Throws IllegalArgumentException for any other body.
     */
    public static ShoutcastInfo parse(final String html) {
        // Tags are stripped and the text is split at most 7 times. "<body>3,1,10,100,5,128,Artist
        // - Song, Live</body>" gives six numbers and the song "Artist - Song, Live", because the
        // limit leaves later commas in the last field.
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // A body with fewer than seven comma-separated fields, an empty one for example, ends up
        // here.
        if (fields.length != 7) {
            throw new IllegalArgumentException("Not a 7.html body: " + html);
        }

        try {
            // Each field is trimmed, so spaces around the numbers are accepted.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric count is rethrown as IllegalArgumentException, so callers catch one
            // exception type for every bad body.
            throw new IllegalArgumentException("Not a 7.html body: " + html, e);
        }
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getStatus() {
        return status;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
