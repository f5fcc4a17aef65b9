package com.mivorio.dev137436.app214243;

/**
 * An entry of an ItemList.
 */
public class ListItem {
}
