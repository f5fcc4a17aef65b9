/*
 * Runnable that removes dialog 3, stops the refresh animation and shows dialog 2 with only the
 * item's title and description, leaving the other trackInfo fields blank. Here updateTitleViews
 * runs before showingTrackInfo is set to true.
 */
package com.mivorio.dev137436.app214243;

final class Radio27353$17 implements Runnable
{
    final Radio27353 radio;
    final AudioItem  item;
    
    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAnimation();
        this.radio.updateTitleViews();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoDisplay();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
    
    Radio27353$17(final Radio27353 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
