/*
 * Extends HashMap so that each key holds an ArrayList of values, and put adds to that list instead
 * of replacing it. The inherited map stores the lists themselves, so inherited calls such as get,
 * values and size see collections and count keys, not individual values. getCollection is the
 * typed accessor the other methods build on. remove_2 removes single values and drops a key once
 * its list is empty.
 */
package com.ibm.takmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiValueHashMap extends HashMap
{
    public MultiValueHashMap(int initialCapacity, float loadFactor)
    {
        super(initialCapacity, loadFactor);
    }
    
    public MultiValueHashMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    public MultiValueHashMap()
    {
        super();
    }

    /**
     * When the source is a MultiValueHashMap, each value list is merged into a fresh list here;
     * values from any other map each become a one-element list.
     */
    public MultiValueHashMap(Map t)
    {
        super();
        for (Iterator entryIterator = t.entrySet().iterator(); entryIterator.hasNext();) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            if (t instanceof MultiValueHashMap) {
                put(entry.getKey(), (Collection)entry.getValue());
            } else {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
    
    /**
     * True when any key's list contains the value, not when a list equals it.
     */
    public boolean containsValue(Object value)
    {
        for(Iterator valueIterator = super.values().iterator(); valueIterator.hasNext();) {
            Collection col = (Collection)valueIterator.next();
            if (col.contains(value)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsValue(Object key, Object value)
    {
        Collection col = getCollection(key);
        if (col == null) {
            return false;
        } else {
            return col.contains(value);
        }
    }

    /**
     * Appends to the key's list, creating the list on first use, and returns the value passed in
     * rather than any previous value.
     */
    public Object put(Object key, Object value)
    {
        Collection col = getCollection(key);
        if (col == null) {
            col = new ArrayList();
            super.put(key, col);
        }
        col.add(value);

        return value;
    }
    
    /**
     * An empty collection still adds the key, with an empty list.
     */
    public void put(Object key, Collection values)
    {
        Collection col = getCollection(key);
        if (col == null) {
            col = new ArrayList();
            super.put(key, col);
        }
        col.addAll(values);
    }
    
    public Collection getCollection(Object key)
    {
        return (Collection)super.get(key);
    }

    /**
     * Removes one occurrence of the value, as Collection.remove does, and deletes the key once its
     * list is empty; it returns the given value even if that value was not in the list, or null
     * when the key is absent.
     */
    public Object remove_2(Object key, Object value)
    {
        Collection col = getCollection(key);
        if (col == null) {
            return null;
        }

        col.remove(value);
        if (col.size() < 1) {
            super.remove(key);
        }

        return value;
    }
}
