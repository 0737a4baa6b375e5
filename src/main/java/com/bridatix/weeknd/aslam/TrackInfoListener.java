/*
 * Declares the callback that receives a TrackInfo once one is available.
 */
package com.bridatix.weeknd.aslam;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
