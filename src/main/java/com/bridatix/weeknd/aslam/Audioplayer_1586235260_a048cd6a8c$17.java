package com.bridatix.weeknd.aslam;

final class Audioplayer_1586235260_a048cd6a8c$17
    implements TrackInfoListener
{

    final Audioplayer_1586235260_a048cd6a8c activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3 and stops the lookup before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        activity.stopInfoLookup();
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always cleared here; title and description always come from the item, not
        // the lookup.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateInfoFields();
        // Set before showDialog, so the dialog treats the info as already requested.
        activity.infoRequested = true;
        activity.resetInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1586235260_a048cd6a8c$17(Audioplayer_1586235260_a048cd6a8c audioplayer_1586235260_a048cd6a8c, AudioItem audioitem)
    {
        activity = audioplayer_1586235260_a048cd6a8c;
        item = audioitem;
    }
}
