/*
 * Holds one stream's listener counts, bitrate, status and song title in final fields that are set
 * once in the constructor and never change afterwards.
 */
package com.pelvitix.monlaferte;

/**
 * A live stream's details from its Shoutcast server's status page. empty() is one shared instance
 * that stands for "no details".
 */
public class ShoutcastInfo {

    /**
     * Every number is 0, so its status reads as offline. empty() returns this same object on every
     * call, so callers can test for it by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The constructor takes currentListeners before status, which is not the field order. Both are
     * int, so swapping the first two arguments still compiles.
     */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
