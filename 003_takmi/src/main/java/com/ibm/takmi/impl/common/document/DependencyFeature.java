package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A implementaion class of Feature. DependencyFeature which contains dependency
 * structure data.
 */
public class DependencyFeature implements Feature {

    private final static Logger logger = Logger.getLogger(DependencyFeature.class.getName());

    /**
     * DependencyFeature's type
     */
    public static final String TYPE = "dependency";

    /**
     * Elements keep insertion order, and duplicates are allowed; nothing here deduplicates by
     * equals.
     */
    private List featureElementList = new ArrayList();

    /**
     * for performance.
     */
    private final static DependencyFeatureElement[] EMPTY_ELEMENT_ARRAY = new DependencyFeatureElement[0];

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Feature#getType()
     */
    public String getType() {
        return TYPE;
    }

    /**
     * Add one DependencyFeatureElement object to this feature.
     * 
     * @param element
     */
    public void addFeatureElement(final DependencyFeatureElement element) {
        // A null element is rejected at once, so getFeatureElements never returns an array that
        // holds null.
        if (element == null) {
            throw new NullPointerException("Null element.");
        }
        this.featureElementList.add(element);
    }

    /**
     * Get DependencyFeatureElement objects contained in this feature.
     * 
     * @return DependencyFeatureElement[] .
     */
    public DependencyFeatureElement[] getFeatureElements() {
        // A new array is returned on each call, so callers may modify it without affecting this
        // feature. The shared empty array is returned only when the list is empty.
        return (DependencyFeatureElement[]) this.featureElementList.toArray(EMPTY_ELEMENT_ARRAY);
    }
}
