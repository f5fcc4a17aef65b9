/*
 * Holds a capacity, an item count and an item array, and defines equality, hashing and a text form
 * over the count and the array. Capacity plays no part in equality or hashing, so two lists built
 * with different capacities can still be equal.
 */
package com.mivorio.dev137436.app214243;

import java.util.Arrays;

public final class ItemList implements ListContract {
    private int capacity;
    private int size;
    private ListItem[] items;

    public ItemList() {
        // With no argument, the capacity defaults to 10.
        this(10);
    }

    @Override
    public final boolean equals(final Object obj) {
        boolean result = true;
        if (obj != this) {
            if (obj == null) {
                result = false;
            } else if (!getClass().equals(obj.getClass())) {
                result = false;
            } else {
                final ItemList other = (ItemList) obj;
                // Arrays.equals compares every slot of both arrays, not just the first size slots,
                // and counts two null arrays as equal.
                if (!(IntUtils.areEqual(this.size, other.size) && Arrays.equals(this.items, other.items))) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return HashUtils.hash(this.size + 851, this.items);
    }

    @Override
    public final String toString() {
        String result = getClass().getName() + "{";
        int i = 0;
        // Only the first size slots are printed, each as index:value, so two items print as the
        // full class name followed by {0:a, 1:null}.
        while (i < this.size) {
            if (i > 0) {
                result += ", ";
            }
            if (this.items[i] == null) {
                result += i + ":null";
            } else {
                result += i + ":" + this.items[i].toString();
            }
            i++;
        }
        return result + "}";
    }

    public ItemList(final int capacity) {
        this.capacity = capacity;
    }
}
