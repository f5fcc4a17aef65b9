/*
 * Declares a run operation and a query for whether the object is active.
 */
package com.mivorio.dev137436.app214243;

public interface Toggleable {
    void run();

    boolean isActive();
}
