/*
 * Wraps the TrackInfo that a TrackLookup hands to its listener.
 */
package com.bridatix.weeknd.aslam;

/**
 * What a TrackLookup read.
 */
public class TrackLookupResult {
    public final TrackInfo trackInfo;

    public TrackLookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
