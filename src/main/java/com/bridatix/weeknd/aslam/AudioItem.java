package com.bridatix.weeknd.aslam;

/**
 * A track of a playlist. An empty file means the track has no file to read.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String file;
    public final String trackType;

    public AudioItem(String title, String description, String file, String trackType) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.trackType = trackType;
    }
}
