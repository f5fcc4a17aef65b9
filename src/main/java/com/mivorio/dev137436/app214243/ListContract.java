/*
 * Empty interface implemented by ItemList; it declares no methods.
 */
package com.mivorio.dev137436.app214243;

public interface ListContract {
}
