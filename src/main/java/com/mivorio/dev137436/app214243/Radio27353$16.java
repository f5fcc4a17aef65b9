/*
 * Track-info callback that removes dialog 3 and stops the refresh animation. It then fills the
 * radio's trackInfo fields from the item and the returned info, marks the info as showing,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev137436.app214243;

final class Radio27353$16 implements TrackInfoCallback
{
    final Radio27353 radio;
    final AudioItem  item;
    
    @Override
    final public void onTrackInfo(final TrackInfo info)
    {
        this.radio.removeDialog(3);
        this.radio.stopRefreshAnimation();
        this.radio.trackInfoTitle = this.item.title;
        // A null info sets artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if(info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoDisplay();
        this.radio.showingTrackInfo = true;
        this.radio.updateTitleViews();
        this.radio.showDialog(2);
    }
    
    Radio27353$16(final Radio27353 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
