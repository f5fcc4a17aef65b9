/*
 * Lists the two play modes: streaming or downloading.
 */
package com.mivorio.dev137436.app214243;

/** How podcast episodes are played by default: the values of preference DEFAULT_PLAY_MODE. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
