package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Feature;

/**
 * To serialize/acquire feature data to read feature objects
 *
 * @see Feature
 */
public interface FeatureSerializer {

    /**
     * @return feature type
     */
    public String getType();

    /**
     * @return a Java class type for features to be sent
     */
    public Class getFeatureClass();

    /**
     * Add feature objects to be sent.
     * 
     * @param feature
     *            Feature object
     * @throws InternalMilneException
     */
    public void serialize(Feature feature) throws InternalMilneException;

}
