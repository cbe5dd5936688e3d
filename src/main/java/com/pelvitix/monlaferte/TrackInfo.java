/*
 * A mutable holder for artist, album and year, each null until set.
 */
package com.pelvitix.monlaferte;

/**
 * A file's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
