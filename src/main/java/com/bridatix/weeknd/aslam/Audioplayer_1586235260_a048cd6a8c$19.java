package com.bridatix.weeknd.aslam;

import android.widget.Toast;

final class Audioplayer_1586235260_a048cd6a8c$19
    implements Runnable
{

    final Audioplayer_1586235260_a048cd6a8c activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 without opening dialog 2. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1586235260_a048cd6a8c$19(Audioplayer_1586235260_a048cd6a8c audioplayer_1586235260_a048cd6a8c)
    {
        activity = audioplayer_1586235260_a048cd6a8c;
    }
}
