/*
 * Track-info listener for one AudioItem. It removes dialog 3 and fills the activity's track fields
 * from the item's title and description and the received artist, album and year. It then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27339$16 implements TrackInfoListener
{
    final Radio27339 this$0;
    final AudioItem val$a;

    Radio27339$16(Radio27339 radio27339, AudioItem audioitem)
    {
        this$0 = radio27339;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio27339.access$5000(this$0);
        this$0.trackTitle = val$a.title;
        // A null result blanks artist, album and year rather than failing.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Radio27339.access$4800(this$0);
        // showingTrackInfo is set before access$5200 runs.
        this$0.showingTrackInfo = true;
        Radio27339.access$5200(this$0);
        this$0.showDialog(2);
    }
}
