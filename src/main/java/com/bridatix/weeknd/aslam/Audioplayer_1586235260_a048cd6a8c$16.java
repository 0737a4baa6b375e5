package com.bridatix.weeknd.aslam;

final class Audioplayer_1586235260_a048cd6a8c$16
    implements TrackLookup.Listener
{

    final Audioplayer_1586235260_a048cd6a8c activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackLookupResult result)
    {
        activity.showTrackResult(item, result);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // only the messages for codes -3 and -1 are kept
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            // Overwrites any earlier message, so only the latest -3 or -1 message is kept.
            activity.errorMessage = s;
            break;
        }
    }

    Audioplayer_1586235260_a048cd6a8c$16(Audioplayer_1586235260_a048cd6a8c audioplayer_1586235260_a048cd6a8c, AudioItem audioitem)
    {
        activity = audioplayer_1586235260_a048cd6a8c;
        item = audioitem;
    }
}
