/*
 * Passes a resolved ShoutcastInfo and its AudioItem on to the radio; on failure it keeps only some
 * error pages.
 */
package com.mivorio.dev137436.app214243;

final class RadioTrackResolver implements TrackResolver.Listener {

    final Radio27343 radio;
    final AudioItem item;

    RadioTrackResolver(Radio27343 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ShoutcastInfo info) {
        Radio27343.access$2900(radio, this.item, info);
    }

    @Override
    public final void onResolveError(String html, int code) {
        // Codes -3 and -1 share one branch by falling through; any other code leaves lastBadHtml
        // unchanged.
        switch(code) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
        }
    }
}
