/*
 * Holds a document's numeric id, string document id, title and input text, plus a map of features
 * keyed by each feature object's runtime class. setFeature stores a feature under getClass() and
 * getFeature looks it up by that exact class, so a second feature of the same class replaces the
 * first, and a subclass instance is not found under its superclass. toString shows the original
 * XML text when an OriginalXmlFeature has been set.
 */
package com.ibm.takmi.impl.common.document;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is a class of Document.
 */
public class DocumentImpl implements Document {

    /**
     * Stays 0 until setID is called, for example by DocumentIdAssignerImpl.assignID.
     */
    private int id;

    private String docID, title, input;

    /**
     * Maps a feature's Class to the Feature instance; at most one feature per class is kept.
     */
    private Map featureMap = new HashMap();

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#getID()
     */
    public int getID() {
        return this.id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#setID(int)
     */
    public void setID(final int id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#getDocumentID()
     */
    public String getDocumentID() {
        return this.docID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#setDocumentID(java.lang.String)
     */
    public void setDocumentID(final String docID) {
        this.docID = docID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#getTitle()
     */
    public String getTitle() {
        return this.title;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#setTitle(java.lang.String)
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#getInput()
     */
    public String getInput() {
        return this.input;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#setInput(java.lang.String)
     */
    public void setInput(final String input) {
        this.input = input;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#getFeature(java.lang.Class)
     */
    public Feature getFeature(final Class featureClass) {
        // A null class yields null; setFeature never stores under a null key, so no entry could
        // match anyway.
        if (featureClass == null) {
            return null;
        }

        return (Feature) this.featureMap.get(featureClass);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.takmi.document.Document#setFeature(com.ibm.takmi.document. Feature)
     */
    public void setFeature(final Feature feature) {
        // A null feature is ignored silently rather than clearing an entry.
        if (feature == null) {
            return;
        }
        // Keyed by the runtime class, so setting a new KeywordFeature replaces any earlier
        // KeywordFeature on this document.
        this.featureMap.put(feature.getClass(), feature);
    }

    public String toString() {
        final OriginalXmlFeature originalXmlFeature = (OriginalXmlFeature) this.getFeature(OriginalXmlFeature.class);
        if (originalXmlFeature != null) {
            return originalXmlFeature.getOriginalXmlString();
        }
        // Falls back to Object.toString when no original XML feature was set.
        return super.toString();
    }
}
