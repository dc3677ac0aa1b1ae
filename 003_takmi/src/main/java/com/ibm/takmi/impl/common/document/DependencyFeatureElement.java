package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.FeatureElement;

/**
 * Feature element of a dependency between two keywords. Each element holds a
 * category, a source and a destination.
 */
public class DependencyFeatureElement implements FeatureElement {

    private final String category;

    private final KeywordFeatureElement source;

    private final KeywordFeatureElement destination;

    /**
     * @param category
     * @param source
     * @param destination
     * @throws InternalMilneException
     */
    public DependencyFeatureElement(final String category,
            final KeywordFeatureElement source,
            final KeywordFeatureElement destination)
            throws InternalMilneException {
        // All three parts must be non-null, because toString, hashCode and equals dereference them
        // without checks.
        if (category == null) {
            throw new InternalMilneException("Null category.");
        }
        if (source == null) {
            throw new InternalMilneException("Null source.");
        }
        if (destination == null) {
            throw new InternalMilneException("Null destination.");
        }
        this.category = category;
        this.source = source;
        this.destination = destination;
    }

    /**
     * The getter method to get category
     * 
     * @return category
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * The getter method to get source
     */
    public KeywordFeatureElement getSource() {
        return this.source;
    }

    /**
     * The getter method to get destination
     */
    public KeywordFeatureElement getDestination() {
        return this.destination;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Only the occurrence ids of the keywords are printed, so two different keywords that
        // share an id render identically.
        return "<entry cat=\"" + this.category + "\" src=\""
                + this.source.getOccurrenceID() + "\" dst=\""
                + this.destination.getOccurrenceID() + "\"/>";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // hashCode uses the same fields as equals (category and both occurrence ids), which keeps
        // the two consistent. For example, ids 3 and 5 give the same hash as ids 5 and 3.
        return this.category.hashCode() + this.source.getOccurrenceID()
                + this.destination.getOccurrenceID();
    }

    /*
     * (non-Javdoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object o) {
        if (!(o instanceof DependencyFeatureElement)) {
            return false;
        }
        final DependencyFeatureElement another = (DependencyFeatureElement) o;
        // Keywords are compared only by occurrence id, not by their category or value.
        return this.category.equals(another.category)
                && this.source.getOccurrenceID() == another.source.getOccurrenceID()
                && this.destination.getOccurrenceID() == another.destination.getOccurrenceID();
    }
}
