/*
 * Subtype of Cancelable that adds no members of its own.
 */
package com.mivorio.dev137436.app214243;

public interface CancelableJob extends Cancelable {
}
