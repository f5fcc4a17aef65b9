/*
 * Plain int constants, numbered 0 to 3, name the interstitial states instead of an enum.
 */
package com.mivorio.dev137436.app214243;

/**
 * The states an interstitial reports through InterstitialHelperBase.getState().
 */
public final class InterstitialState {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int FAILED = 3;

    private InterstitialState() {
    }
}
