/*
 * Exposes a POS string, whose getter may throw UnsupportedOperationException, and a feature list
 * that strings can be added to.
 */
package com.ibm.takmi.dic.model;

import java.util.List;

public interface POSFeatures {
 
    public String getPosString() throws UnsupportedOperationException;
    public List getFeatures();
    public boolean addFeature(String feat);

}
