/*
 * Runnable that closes dialog 3 and shows dialog 2 for an audio item using only its own title and
 * description, clearing the artist, album, year and SHOUTcast fields; unlike the track-info
 * callback, it makes both access calls before setting any field.
 */
package com.mivorio.dev137436.app214243;

// Shows the track info dialog box with only the item's own title and description
final class Radio27342$17 implements Runnable {

    final Radio27342 radio;

    final AudioItem item;

    Radio27342$17(final Radio27342 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio27342.access$5000(this.radio);
		Radio27342.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio27342.access$4800(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
	}
}
