/*
 * Holds the figures of a stream server's status line and parses them from the page text. A single
 * shared empty instance stands for a status that could not be had.
 */
package net.fentedor.mlheroringtones;

/**
 * A SHOUTcast server's status, from its 7.html line:
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class DownloadResult {
    /**
     * Its counts stay 0 and its title empty. The same object is handed out every time, so callers
     * must not change it.
     */
    private static final DownloadResult NONE = new DownloadResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared empty result, for a stream whose status could not be had.
     */
    public static DownloadResult none() {
        return NONE;
    }

    /**
     * Parses a status page; throws NumberFormatException when it isn't one.
     */
    static DownloadResult parse(String html) {
        // Tags are stripped first, then the split is limited to 7 fields so commas inside the song
        // title stay in it. Example: "<body>5,1,9,100,7,128,Artist, Song</body>" gives 5 current
        // listeners, online 1 and the title "Artist, Song".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, such as an error page without commas, is not a status line. A
        // non-numeric field among the first six throws from parseInt instead.
        if (fields.length < 7) {
            throw new NumberFormatException("Not a status line: " + html);
        }
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.online = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
