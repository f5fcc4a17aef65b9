/*
 * Declares one cancel operation, with a flag saying whether interrupting is allowed.
 */
package com.mivorio.dev137436.app214243;

public interface Cancelable {
    boolean cancel(boolean mayInterrupt);
}
