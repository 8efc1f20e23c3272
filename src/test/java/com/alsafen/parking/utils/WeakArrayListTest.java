/*
 * Checks WeakArrayList ordering and removal. addFirst puts each item in front, so adding c, b and
 * a gives a, b, c. remove(Object) drops a given item, and Iterator.remove drops the item that
 * next() just returned, so iteration goes on with the item after it.
 */
package com.alsafen.parking.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class WeakArrayListTest {

    @Test
    public void removeTakesTheItemJustReturned() {
        String a = "a", b = "b", c = "c";
        WeakArrayList<String> list = new WeakArrayList<>();
        list.addFirst(c);
        list.addFirst(b);
        list.addFirst(a);
        list.remove(b);
        assertEquals(Arrays.asList(a, c), new ArrayList<>(list));
        Iterator<String> it = list.iterator();
        it.next();
        it.remove();
        assertEquals(c, it.next());
        assertEquals(Arrays.asList(c), new ArrayList<>(list));
    }
}
