/*
 * Passes TrackResolver results for one AudioItem on to radio: a resolved ShoutcastInfo goes to
 * showTrackInfo, and for error codes -3 and -1 the html is stored in lastBadHtml, while other
 * codes are ignored.
 */
package com.mivorio.dev137436.app214243;

final class ShoutcastInfoListener implements TrackResolver.TrackResolverListener {
    final Radio27347 radio;
    final AudioItem item;

    ShoutcastInfoListener(Radio27347 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch(errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
