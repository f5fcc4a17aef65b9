/*
 * Declares resetting playback and switching its active state on or off.
 */
package com.mivorio.dev137436.app214243;

public interface PlaybackControl {
    void reset();
    void setActive(boolean active);
}
