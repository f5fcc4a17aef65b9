package com.mivorio.dev137436.app214243;

/**
 * Holds the activity and item, so the result can be shown against the item that was resolved.
 */
final class Radio27351$15 implements ShoutcastInfoTask.Listener {
    final AudioItem item;
    final Radio27351 radio;

    Radio27351$15(Radio27351 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        radio.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the returned html in lastBadHtml; every reason then shows
        // the item's own info.
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;

            default:
                break;
        }
        radio.showTrackInfoDialog(item, ShoutcastInfo.empty());
    }
}
