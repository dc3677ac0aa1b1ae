/*
 * Stores int keys and their values in two parallel arrays kept in ascending key order, with only
 * the first size slots in use. Lookups run ArrayUtils.binarySearchFirst over that prefix and read
 * a negative result as -(insertion point) - 1. get, intervalGet and put all rely on this encoding.
 * put either overwrites the value of an existing key or shifts later entries right to open a slot,
 * growing both arrays together when they are full. No method removes entries.
 */
package com.ibm.takmi.nlp.util;

import com.ibm.takmi.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * A map with int key.
 * This is implemented with memory saving.
 * The keys are sorted ascending order.
 */
public class SortedIntKeyMap {

    private static final Logger logger = Logger.getLogger(SortedIntKeyMap.class.getName(), "com.ibm.takmi.docat.resource.Messages");

    private static final int DEFAULT_SIZE = 8;

    private static final double RESIZE_RATE = 1.2;

    /**
     * Sorted ascending within the first size slots; slots from size onward are spare capacity.
     */
    private int[] keys;

    private Object[] values;

    private int size = 0;

    public SortedIntKeyMap() {
        this(DEFAULT_SIZE);
    }

    /**
     * A capacity of zero is allowed, since the first put then grows the arrays to one slot; a
     * negative capacity makes the array allocation throw.
     */
    public SortedIntKeyMap(int initialCapacity) {
        this.keys = new int[initialCapacity];
        this.values = new Object[initialCapacity];
        this.size = 0;
    }

    /**
     * Null is returned both for a missing key and for a key stored with a null value.
     */
    public Object get(int key) {
        int target;
        target = ArrayUtils.binarySearchFirst(this.keys, key, 0, this.size);
        if (target > -1) {
            return this.values[target];
        } else {
            return null;
        }
    }

    /**
     * The range is half-open, [keyBegin, keyEnd). With keys {2, 5, 9}, intervalGet(3, 9) gets
     * insertion point 1 for 3 and index 2 for 9, so only the value of key 5 is returned. A range
     * that holds no keys yields null, not an empty list.
     */
    public Collection intervalGet(int keyBegin, int keyEnd) {
        if (keyBegin >= keyEnd) {
            throw new IllegalArgumentException("keyBegin must be smaller than keyEnd, but " + keyBegin + "(keyBegin) >= " + keyEnd + "(keyEnd)");
        }
        int keyBeginIndex;
        int keyEndIndex;
        keyBeginIndex = ArrayUtils.binarySearchFirst(this.keys, keyBegin, 0, this.size);
        keyEndIndex = ArrayUtils.binarySearchFirst(this.keys, keyEnd, 0, this.size);
        if (keyBeginIndex < 0) {
            keyBeginIndex = (-keyBeginIndex) - 1;
        }
        if (keyEndIndex < 0) {
            keyEndIndex = (-keyEndIndex) - 1;
        }
        if (keyBeginIndex >= keyEndIndex) {
            return null;
        } else {
            List results = new ArrayList();
            for (int i=keyBeginIndex;i<keyEndIndex;i++) {
                results.add(this.values[i]);
            }
            return results;
        }
    }

    public SortedIntKeyMap put(int key, Object value) {
        int target;
        target = ArrayUtils.binarySearchFirst(this.keys, key, 0, this.size);
        if (target > -1) {
            // Exist
            this.values[target] = value;
            return this;
        }
        // Decodes the insertion point; for example, a search result of -3 means the key belongs at
        // index 2.
        int insert = (-target) - 1;
        // The arrays are full only when every slot is used; size is incremented after either
        // branch, so both helpers see the old size.
        if (this.keys.length == this.size) {
            // Need to resize
            expandCapacityAndInsert(insert, key, value,(int) this.keys.length + 1);
        } else {
            insert(insert, key, value);
        }
        this.size++;
        return this;
    }

    // inner method
    
    private void insert(int insert, int key, Object value) {
        int i;
        // Walks down from the end so that each entry moves right before its old slot is
        // overwritten.
        for (i=this.size;i>insert;i--) {
            this.keys[i] = this.keys[i-1];
            this.values[i] = this.values[i-1];
        }
        this.keys[insert] = key;
        this.values[insert] = value;
    }

    private void expandCapacityAndInsert(int insert, int key, Object value, int suggestedCapacity) {
        // Grows by about 20% plus one, so 8 slots become (int)(8 * 1.2 + 1) = 10; the suggested
        // length + 1 is used only when it is larger, which is how 0 slots become 1.
        int newCapacity = (int)(this.keys.length * RESIZE_RATE + 1);
        if (newCapacity < 0) {
            // Overflow
            newCapacity = Integer.MAX_VALUE;
        } else {
            if (suggestedCapacity > newCapacity) {
                newCapacity = suggestedCapacity;
            }
        }
        int[] newKeys = new int[newCapacity];
        Object[] newValues = new Object[newCapacity];
        System.arraycopy(this.keys, 0, newKeys, 0, insert);
        System.arraycopy(this.values, 0, newValues, 0, insert);
        // This is called only when the arrays are full, so keys.length equals size and the tail
        // copy moves exactly the live entries one slot right; inserting at the end skips it.
        if (insert < this.size) {
            System.arraycopy(this.keys, insert, newKeys, insert + 1, this.keys.length - insert);
            System.arraycopy(this.values, insert, newValues, insert + 1, this.values.length - insert);
        }
        newKeys[insert] = key;
        newValues[insert] = value;
        this.keys = newKeys;
        this.values = newValues;
    }

    public int getSize() {
        return this.size;
    }
}
