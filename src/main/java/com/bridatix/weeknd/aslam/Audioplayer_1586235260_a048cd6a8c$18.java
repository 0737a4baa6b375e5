package com.bridatix.weeknd.aslam;

final class Audioplayer_1586235260_a048cd6a8c$18
    implements Runnable
{

    final Audioplayer_1586235260_a048cd6a8c activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows the same dialog as a lookup with no result: title and description from the item,
        // every other field blank.
        activity.removeDialog(3);
        activity.stopInfoLookup();
        // Reset here before the fields are set, whereas the track-info listener resets after
        // updateInfoFields.
        activity.resetInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateInfoFields();
        activity.infoRequested = true;
        activity.showDialog(2);
    }

    Audioplayer_1586235260_a048cd6a8c$18(Audioplayer_1586235260_a048cd6a8c audioplayer_1586235260_a048cd6a8c, AudioItem audioitem)
    {
        activity = audioplayer_1586235260_a048cd6a8c;
        item = audioitem;
    }
}
