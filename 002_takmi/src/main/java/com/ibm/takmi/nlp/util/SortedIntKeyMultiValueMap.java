/*
 * Works like SortedIntKeyMap, with parallel sorted arrays and a binary search whose negative
 * result encodes the insertion point, but each key owns an ArrayList of values. put appends to
 * that list when the key already exists; otherwise it inserts the key in sorted position with a
 * new one-element list. get hands back a key's list directly, and intervalGet joins the lists of
 * every key in a half-open range.
 */
package com.ibm.takmi.nlp.util;

import com.ibm.takmi.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A map with int key.
 * This is implemented with memory saving.
 * The keys are sorted ascending order.
 * This can have two or more values. 
 */
public class SortedIntKeyMultiValueMap {

    private static final int DEFAULT_SIZE = 8;

    private static final double RESIZE_RATE = 1.2;

    private int[] keys;

    /**
     * Parallel to keys; each used slot holds a non-empty list, because a list is only ever created
     * together with its first value.
     */
    private List[] values;

    private int size = 0;

    public SortedIntKeyMultiValueMap() {
        this(DEFAULT_SIZE);
    }

    public SortedIntKeyMultiValueMap(int initialCapacity) {
        this.keys = new int[initialCapacity];
        this.values = new List[initialCapacity];
        this.size = 0;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change the map; null means
     * the key is absent.
     */
    public Collection get(int key) {
        int target;
        target = ArrayUtils.binarySearchFirst(this.keys, key, 0, this.size);
        if (target > -1) {
            return this.values[target];
        } else {
            return null;
        }
    }

    /**
     * Lists are joined in key order, so keys 1 -> [a, b] and 4 -> [c] give [a, b, c] for
     * intervalGet(0, 5); null is returned when no key falls in the range.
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
                results.addAll(this.values[i]);
            }
            return results;
        }
    }

    public SortedIntKeyMultiValueMap put(int key, Object value) {
        int target;
        target = ArrayUtils.binarySearchFirst(this.keys, key, 0, this.size);
        // A repeated key keeps its position and size stays the same; values are appended with
        // duplicates kept, so put(7, x) twice leaves [x, x].
        if (target > -1) {
            // Exist
            this.values[target].add(value);
            return this;
        }
        int insert = (-target) - 1;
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
        // Only list references move here; the lists themselves are not copied.
        for (i=this.size;i>insert;i--) {
            this.keys[i] = this.keys[i-1];
            this.values[i] = this.values[i-1];
        }
        this.keys[insert] = key;
        // A fresh list is required because this slot may still refer to the list just shifted to
        // the next index, and reusing it would merge two keys' values.
        this.values[insert] = new ArrayList();
        this.values[insert].add(value);
    }

    private void expandCapacityAndInsert(int insert, int key, Object value, int suggestedCapacity) {
        // Same growth rule as the single-value map: 8 slots become 10, and a capacity of 0 becomes
        // 1.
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
        List[] newValues = new List[newCapacity];
        System.arraycopy(this.keys, 0, newKeys, 0, insert);
        System.arraycopy(this.values, 0, newValues, 0, insert);
        if (insert < this.size) {
            System.arraycopy(this.keys, insert, newKeys, insert + 1, this.keys.length - insert);
            System.arraycopy(this.values, insert, newValues, insert + 1, this.values.length - insert);
        }
        newKeys[insert] = key;
        newValues[insert] = new ArrayList();
        newValues[insert].add(value);
        this.keys = newKeys;
        this.values = newValues;
    }

    /**
     * Counts distinct keys, not the number of stored values.
     */
    public int getSize() {
        return this.size;
    }
}
