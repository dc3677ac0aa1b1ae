/*
 * Builds a ReputationFeature from SAX events for a feature element of type reputation. Its entry
 * children each give a category in cat plus further attributes. The constructor fixes which extra
 * attribute names are allowed. startElement checks every entry against that set and adds it to the
 * feature at once, so endElement has nothing to do. getFeature returns and clears the feature, and
 * a new feature start is refused until it has been called.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.impl.common.document.ReputationFeature;
import com.ibm.takmi.impl.common.document.ReputationFeatureElement;

import java.util.HashSet;
import java.util.Set;

public class ReputationFeatureHandler extends FeatureXMLHandler{
    
    private static final String FEATURE        = "feature";
    private static final String ENTRY          = "entry";
    private static final String CAT  = "cat";
    
    static Class reputationFeatureClass;
    public Class getFeatureClass()    {
        return reputationFeatureClass == null ? (reputationFeatureClass = loadClass("com.ibm.takmi.impl.common.document.ReputationFeature")) : reputationFeatureClass;
    }
    
    /**
     * Names an entry may carry besides cat; filled once by the constructor and only read
     * afterwards.
     */
    private final Set validAttrNamesSet;
    
    private ReputationFeature currentFeature;
    
    public ReputationFeatureHandler(String[] attrNames) {
        if(attrNames == null){
            throw new NullPointerException("Null attrNames.");
        }
        // An empty list is refused, and duplicates in attrNames collapse into one set entry.
        if(attrNames.length == 0){
            throw new IllegalArgumentException("At least one name must be specified.");
        }
        
        this.validAttrNamesSet = new HashSet();
        for(int i=0; i<attrNames.length; i++){
            this.validAttrNamesSet.add(attrNames[i]);
        }
    }
    
    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
        
        // elements with a namespace URI are ignored
        if(uri != null && uri.length() != 0){
            return;
        }
        
        if(FEATURE.equals(localName)){
            
            if(this.currentFeature != null)    throw new org.xml.sax.SAXException("Please call getFeature before next call-back process.");
            String type = atts.getValue("", "type");
            if(type == null || !type.equals("reputation"))    throw new org.xml.sax.SAXException("Invalid currentFeature for this FeatureHandler! type="+type);
            
            this.currentFeature = new ReputationFeature();
        }
        else if(ENTRY.equals(localName)){
            
            String cat = atts.getValue("", CAT);
            // The cat attribute is required; every other attribute is checked in the loop below.
            if(cat == null)    throw new org.xml.sax.SAXException("Invalid reputation entry. No cat is specified.");
            atts.getLength();
            ReputationFeatureElement element = new ReputationFeatureElement(cat);
            
            // the first cat attribute is the category; every other attribute must be a known name
            boolean catFlg = false;
            // Example: with allowed names {polarity}, entry cat=food polarity=pos gives element
            // food with polarity set to pos. Entry cat=food score=1 fails with "Invalid attribute
            // name : score".
            int len = atts.getLength();
            for(int i=0; i<len; i++){
                // Names are compared by qualified name, so a prefixed attribute must appear in the
                // set with its prefix.
                String name = atts.getQName(i);
                if(!catFlg && CAT.equals(name)){
                    catFlg = true;
                }
                else{
                    if(!this.validAttrNamesSet.contains(name))    throw new org.xml.sax.SAXException("Invalid attribute name : "+name);
                    element.setAttribute(name, atts.getValue(i));
                }
            }
            this.currentFeature.addFeatureElement(element);
        }
    }
    
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException{
    }
    public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException{
    }
    
    public com.ibm.takmi.document.Feature getFeature()    {
        // With no feature parsed, an empty ReputationFeature is returned rather than null.
        if(this.currentFeature == null){
            return new ReputationFeature();
        }
        else{
            ReputationFeature f = this.currentFeature;
            this.currentFeature = null;
            return f;
        }
    }
    
    public String getFeatureType(){
        return "reputation";
    }
    public String getPrerequisiteFeatureType()
    {
        return null;
    }
    
    public void setPrerequisiteFeature(com.ibm.takmi.document.Feature f) {
    }
    
    static Class loadClass(String name){
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException e){
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
}
