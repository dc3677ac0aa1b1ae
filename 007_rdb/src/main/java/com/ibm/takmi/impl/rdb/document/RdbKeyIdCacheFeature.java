/*
 * Wraps the StringIntCache passed to the constructor so it can travel with a document as a feature
 * of type "rdbKeyIdCache"; getKeyIdCache returns that same reference.
 */
package com.ibm.takmi.impl.rdb.document;

import com.ibm.takmi.document.Feature;
import com.ibm.takmi.util.StringIntCache;

public class RdbKeyIdCacheFeature implements Feature {
    private static final String TYPE = "rdbKeyIdCache";

    private StringIntCache keyIdCache;

    public RdbKeyIdCacheFeature(StringIntCache keyIdCache) {
        this.keyIdCache = keyIdCache;
    }

    public String getType() {
        return TYPE;
    }

    public StringIntCache getKeyIdCache() {
        return keyIdCache;
    }

}
