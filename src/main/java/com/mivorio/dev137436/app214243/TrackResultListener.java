package com.mivorio.dev137436.app214243;

/**
 * Ties a fetch to its AudioItem. Results go to onAudioResult with that item, while error text is
 * kept in lastBadHtml only for error types -3 and -1.
 */
final class TrackResultListener implements AudioResultFetcher.ResultListener {
    final Radio27348 radio;
    final AudioItem item;

    TrackResultListener(Radio27348 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        radio.onAudioResult(this.item, result);
    }

    @Override
    public final void onError(String error, int type) {
        switch (type) {
            case -3:
            case -1:
                radio.lastBadHtml = error;
                break;
            // Other error types are dropped without any call to the activity.
            default:
                break;
        }
    }
}
