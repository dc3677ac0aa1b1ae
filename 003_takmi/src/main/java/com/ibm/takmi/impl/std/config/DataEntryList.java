/*
 * Keeps document-id ranges as DataEntry objects in a TreeMap keyed by each entry's min id, so
 * iteration runs in ascending id order. addEntryToLast only accepts an entry that starts right
 * after the current last range, which keeps the ranges contiguous and non-overlapping, and
 * removeEntryFromFirst trims from the low end. Every public method is synchronized on the
 * instance.
 */
package com.ibm.takmi.impl.std.config;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DataEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DataEntryList {

    /**
     * Keys are Integer min ids and values are DataEntry objects; the map is raw, so the casts in
     * every method rely on this pairing.
     */
    private TreeMap minIdToEntryMap;

    public DataEntryList() {
        minIdToEntryMap = new TreeMap();
    }

    public synchronized int size() {
        return minIdToEntryMap.size();
    }

    public synchronized int getMinId() {
        // An empty list gives -1 instead of letting firstKey throw.
        if (size() == 0) return -1;
        Object key = minIdToEntryMap.firstKey();
        return ((DataEntry) minIdToEntryMap.get(key)).getMinDocId();
    }

    public synchronized int getMaxId() {
        if (size() == 0) return -1;
        Object key = minIdToEntryMap.lastKey();
        return ((DataEntry) minIdToEntryMap.get(key)).getMaxDocId();
    }

    public synchronized DataEntryList deepCopy() {
        DataEntryList copy = new DataEntryList();
        Set keys;
        if (size() > 0) {
            keys = minIdToEntryMap.keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                Integer i = (Integer) iter.next();
                DataEntry entry = (DataEntry) minIdToEntryMap.get(i);

                String pathType = entry.getPathType();
                String path = entry.getPath();
                // The copy's type is derived again from the path's extension, so "x.atml" gives
                // "atml" whatever the source entry held.
                String type = DatabaseConfigurationUtil.getDataType(path);
                int minId = entry.getMinDocId();
                int maxId = entry.getMaxDocId();

                // New keys and new entries are put into the copy's own map, so later adds or
                // removals on this list leave the copy unchanged.
                Integer key = new Integer(i.intValue());
                DataEntry value = new DataEntry(pathType, path, type, minId, maxId);

                copy.minIdToEntryMap.put(key, value);
            }
        }
        return copy;
    }

    public synchronized void addEntryToLast(DataEntry entry) throws MilneException {
        if (entry == null) throw new MilneException("Null DataEntry.");

        int minId = entry.getMinDocId();
        if (minId < 0) throw new MilneException("Negative min id : " + minId);
        // The first entry may start at any non-negative id.
        if (minIdToEntryMap.size() == 0) minIdToEntryMap.put(new Integer(minId), entry);
        else {
            Object key = minIdToEntryMap.lastKey();
            int maxId = ((DataEntry) minIdToEntryMap.get(key)).getMaxDocId();

            // Ranges must be contiguous: if the last entry ends at 199, only a min id of 200 is
            // accepted, and both gaps and overlaps throw.
            if (minId != maxId + 1)
                throw new MilneException("Invalid entry : minId = " + minId
                        + ", current max id = " + maxId);
            minIdToEntryMap.put(new Integer(minId), entry);
        }
    }

    public synchronized DataEntry[] getEntries() {
        if (size() == 0) return new DataEntry[0];
        Set keys = minIdToEntryMap.keySet();
        Iterator iter = keys.iterator();
        List dataList = new ArrayList();
        while (iter.hasNext()) {
            Object key = iter.next();
            dataList.add(minIdToEntryMap.get(key));
        }
        return (DataEntry[]) dataList.toArray(new DataEntry[0]);
    }

    public synchronized DataEntry removeEntryFromFirst() {
        // An empty list gives null; otherwise the lowest-range entry is removed and returned.
        if (minIdToEntryMap.size() == 0) return null;
        Object key = minIdToEntryMap.firstKey();
        return (DataEntry) minIdToEntryMap.remove(key);
    }

}
