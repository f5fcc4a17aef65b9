package com.mivorio.dev137436.app214243;

// Listener for when the SHOUTcast info for the callback's item is loaded or an error occurred
final class Radio27342$15 implements TrackResolver.TrackResolverListener {

    final Radio27342 radio;

    final AudioItem item;

    Radio27342$15(final Radio27342 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	// Called when the SHOUTcast info is loaded
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio27342.access$2900(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only reasons -3 and -1 keep the error text, in lastBadHtml; any other reason is dropped
        // without effect.
        switch (reason) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = error;
                break;
            }
            default:
                break;
        }
    }
}
