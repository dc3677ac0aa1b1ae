package com.ibm.takmi.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>Metadata</code> is an class for metadata management.<br>
 * <br>
 */

public class Metadata {

    /**
     * The log messages carry message IDs such as IUSS0673W.
     */
    private static final Logger logger = 
                                Logger.getLogger(Metadata.class.getName());

    // This is to keep name value pair
    private Map pairMap;

    /**
     * Constructor with no parameters.
     */
    public Metadata() {
        clear();
    }

    /**
     * Set metadata.
     *
     * @param  key    metadata name.
     * @param  value  metadata value.
     */
    public void setMetadata(String key, String value ) {
        // A null key or value is rejected with a warning rather than an exception, which also
        // matches Hashtable, since Hashtable does not accept nulls.
        if (key == null) {
            logger.log(Level.WARNING, "IUSS0673W Null key is given."
                        + " value=[" + value + "]");
            return;
        }
        if (value == null) {
            logger.log(Level.WARNING, "IUSS0674W Null value is given."
                        + " key=[" + key + "]");
            return;
        }
        // Setting an existing key overwrites its earlier value.
        pairMap.put(key, value);
    }
    
    /**
     * Set metadata.
     *
     * @param  pair  NameValuePair of metadata.
     */
    public void setMetadata(NameValuePair pair) {
        if (pair == null) {
            logger.log(Level.WARNING, "IUSS0675W Null pair is given.");
            return;
        }
        setMetadata(pair.getName(), pair.getValue());
    }

    /**
     * Get metadata.
     *
     * @param  key    metadata name.
     * @return        metadata value.
     */
    public String getMetadata(String key) {
        if (key == null) {
            return null;
        }
        return (String) pairMap.get(key);
    }
    
    /**
     * Get metadata key iterator.
     *
     * @return        metadata key iterator.
     */
    public Iterator getKeyIterator() {
        // The iterator is over the live key set, so a clear() replaces the map and the iterator
        // then keeps walking the old one.
        return pairMap.keySet().iterator();
    }

    /**
     * Clear all metadata
     */
    public void clear() {
        // A new map is installed instead of emptying the current one, so iterators obtained
        // earlier are not disturbed.
        pairMap = new Hashtable();
    }

    /**
     * Program entry point.
     */
    public static void main(String[] args) {
        System.out.println("Start.");
        Metadata metadata = new Metadata();

        metadata.setMetadata("AAA", "BBB");
        metadata.setMetadata("111", "BBB");
        metadata.setMetadata("222", "XXX");
        metadata.setMetadata("AAA", "YYY");
        metadata.setMetadata(null,  "ZZZ");
        metadata.setMetadata("CCC", null);

        Iterator iter = metadata.getKeyIterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = metadata.getMetadata(key);
            System.out.println("key=[" + key +"],value=[" + value + "]");
        }
        System.out.println("Done.");
    }

}
