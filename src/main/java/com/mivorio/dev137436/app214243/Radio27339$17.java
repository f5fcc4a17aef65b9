/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and trackShoutcast are left empty.
 */
package com.mivorio.dev137436.app214243;

final class Radio27339$17 implements Runnable
{
    final Radio27339 this$0;
    final AudioItem val$a;

    Radio27339$17(Radio27339 radio27339, AudioItem audioitem)
    {
        this$0 = radio27339;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio27339.access$5000(this$0);
        // Here access$5200 runs before the fields are filled and before showingTrackInfo is set.
        Radio27339.access$5200(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        Radio27339.access$4800(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
