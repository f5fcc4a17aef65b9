/*
 * Unlike the library's ObservableInt, the value is fixed, with no set() and no change
 * notifications.
 */
package android.databinding;

/**
 * Stand-in for the data-binding runtime's ObservableInt (com.android.databinding:library is not
 * served): holds an int value; only get() is called.
 */
public class ObservableInt {
    private final int value;

    public ObservableInt(final int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
