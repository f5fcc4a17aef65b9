/*
 * Checks ItemList's equals, hashCode and toString on lists whose size and items fields are written
 * directly by reflection, so null slots and slots past size can be set up without calling any add
 * method. These tests expect equals and hashCode to compare the whole items array, including slots
 * past size. They expect toString to print only the slots below size.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import org.junit.Test;

public class ItemListTest {

    /**
     * getDeclaredField and setAccessible let the test write both fields whatever their access. The
     * varargs array becomes the backing array itself, so size can be below, equal to or above its
     * length, as in list(2, a).
     */
    private static ItemList list(int size, ListItem... items) throws Exception {
        ItemList list = new ItemList();
        Field sizeField = ItemList.class.getDeclaredField("size");
        Field itemsField = ItemList.class.getDeclaredField("items");
        sizeField.setAccessible(true);
        itemsField.setAccessible(true);
        sizeField.setInt(list, size);
        itemsField.set(list, items);
        return list;
    }

    @Test
    public void equalsAndHashCodeCoverSlotsPastSizeAndNulls() throws Exception {
        ListItem a = new ListItem();
        ListItem b = new ListItem();
        assertEquals(new ItemList(), new ItemList(5));
        assertEquals(new ItemList().hashCode(), new ItemList(5).hashCode());
        assertEquals(list(1, a, null), list(1, a, null));
        assertEquals(list(1, a, null).hashCode(), list(1, a, null).hashCode());
        // Both lists have size 1 and differ only in slot 1, yet they must be unequal, so the slot
        // past size counts.
        assertNotEquals(list(1, a, null), list(1, a, b));
        assertNotEquals(list(1, a), list(2, a));
        // A size of 0 over the array [a] must still differ from a default list.
        assertNotEquals(list(0, a), new ItemList());
        assertFalse(new ItemList().equals(null));
    }

    @Test
    public void toStringShowsOnlySlotsUpToSize() throws Exception {
        ListItem a = new ListItem();
        // With size 2 over three slots, the output stops after index 1, and a null slot prints as
        // "null".
        assertEquals(ItemList.class.getName() + "{0:" + a + ", 1:null}",
            list(2, a, null, new ListItem()).toString());
        assertEquals(ItemList.class.getName() + "{}", new ItemList().toString());
    }
}
