/*
 * Listens for the outcome of resolving one AudioItem. A resolved ShoutcastInfo is handed with the
 * item to Radio27354.access$2900, and error codes -3 and -1 store the message in
 * radio.lastBadHtml.
 */
package com.mivorio.dev137436.app214243;

final class Radio27354$15 implements TrackResolver.TrackResolverListener {
    final Radio27354 radio;
    final AudioItem item;

    Radio27354$15(Radio27354 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ShoutcastInfo info2) {
        Radio27354.access$2900(radio, item, info2);
    }

    @Override
    public final void onError(String message, int info2) {
        // Any other error code is dropped with no effect.
        switch (info2) {
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
                default:
        }
    }
}
