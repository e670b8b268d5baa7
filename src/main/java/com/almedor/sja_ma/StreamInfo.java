package com.almedor.sja_ma;

/**
 * What the track-info dialog shows beyond the item itself: the now-playing text and, for a live
 * stream, the server's status and listener counts. StreamInfo.empty() stands for "nothing read".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    private final String nowPlaying;
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public StreamInfo(String nowPlaying) {
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
