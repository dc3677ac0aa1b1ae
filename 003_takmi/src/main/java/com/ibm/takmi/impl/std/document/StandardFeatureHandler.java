/*
 * Builds a StandardFeature from SAX events for a feature element of type standard. It uses the
 * keyword layout: kw elements hold cat and val, and their occ children hold id, begin and end.
 * Each occ becomes its own element, added when it closes. A kw that closes without any occ is
 * added once as a bare category and value element. The isOccFoundInKw flag, set by occ and reset
 * at kw start and end, chooses between the two. getFeature returns and clears the feature and must
 * be called before the next feature starts.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;

public class StandardFeatureHandler extends FeatureXMLHandler {
    
    private static final String FEATURE      = "feature";
    private static final String KW           = "kw";
    private static final String CAT          = "cat";
    private static final String VAL          = "val";
    private static final String OCC          = "occ";
    private static final String OCC_ID       = "id";
    private static final String BEGIN        = "begin";
    private static final String END          = "end";
    
    private StandardFeature currentFeature;
    private KeywordFeatureElement currentElement;
    
    static Class standardFeatureClass;
    public Class getFeatureClass(){        return standardFeatureClass == null ? (standardFeatureClass = loadClass("com.ibm.takmi.impl.common.document.StandardFeature")) : standardFeatureClass;    }
    public StandardFeatureHandler()
    {
    }
    
    
    // whether the current kw element has at least one occ child
    private boolean isOccFoundInKw = false;
    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
        
        // elements with a namespace URI are ignored
        if(uri != null && uri.length() != 0){
            return;
        }
        
        if(FEATURE.equals(localName)){
            
            // Only one feature is held at a time; getFeature must clear it before another feature
            // element is accepted.
            if(this.currentFeature != null){
                throw new org.xml.sax.SAXException("Please call getFeature before next call-back process.");
            }
            String type = atts.getValue("", "type");
            if(type == null || !type.equals("standard") ){
                throw new org.xml.sax.SAXException("Invalid currentFeature for this FeatureHandler! type="+type);
            }
            this.currentFeature = new StandardFeature();
        }
        else if(KW.equals(localName)){
            
            String cat = atts.getValue("", CAT);
            String val = atts.getValue("", VAL);
            
            if(cat == null || val == null){
                throw new org.xml.sax.SAXException("Invalid standard : (cat,val)=("+cat+","+val+")" );
            }
            this.currentElement = new KeywordFeatureElement(cat, val);
            
            // Cleared for each new kw, so an occurrence seen under an earlier kw does not suppress
            // this kw's bare element.
            this.isOccFoundInKw = false;
        }
        else if(OCC.equals(localName)){
            
            if(this.currentElement == null){
                throw new org.xml.sax.SAXException("Invalid occurrence of occ.");
            }
            // A new element per occ copies the kw's category and value, so occurrences under one
            // kw stay separate objects.
            this.currentElement = new KeywordFeatureElement(this.currentElement.getCategory(), this.currentElement.getValue());
            
            String id  = atts.getValue("", OCC_ID);
            String un  = atts.getValue("", BEGIN);
            String v2n = atts.getValue("", END);
            
            // Only presence is checked here; a non-numeric value then makes Integer.parseInt throw
            // NumberFormatException, not SAXException.
            if(id == null || un == null || v2n == null){
                throw new org.xml.sax.SAXException("Invalid occ : (id,begin,end)=("+id+","+un+","+v2n+")");
            }
            
            
            this.currentElement.setOccurrenceID(Integer.parseInt(id));
            this.currentElement.setBegin(Integer.parseInt(un));
            this.currentElement.setEnd(Integer.parseInt(v2n));
            
            this.isOccFoundInKw = true;
        }
    }
    
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException{
    }
    public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException{
        
        // elements with a namespace URI are ignored
        if(uri != null && uri.length() != 0){
            return;
        }
        
        if(OCC.equals(localName)){
            try{
                // This SAXException is caught just below and wrapped in another one, as is any
                // failure from addElement.
                if(this.currentFeature == null) throw new org.xml.sax.SAXException("CURRENTFEATURE IS NULL!");
                this.currentFeature.addElement(this.currentElement);
            }catch(Exception e){
                throw new org.xml.sax.SAXException (e);
            }
        }else if(KW.equals(localName)){
            // Example: kw cat A val x with no occ adds one element (A,x). With occ 1/0/3 and 2/5/8
            // it adds two elements carrying those ranges and no bare one.
            if(this.currentElement == null){
                throw new org.xml.sax.SAXException ("Invalid standard.");
            }
            // a kw without occ children is added as a single element
            if(!this.isOccFoundInKw){
                this.currentFeature.addElement(this.currentElement);
            }
            
            this.isOccFoundInKw = false;
        }
    }
    
    public com.ibm.takmi.document.Feature getFeature() throws com.ibm.takmi.InternalMilneException{
        
        if(this.currentFeature == null){
            // With no feature parsed, an empty StandardFeature is returned instead of null.
            return new StandardFeature();
        }
        else{
            StandardFeature f = this.currentFeature;
            this.currentFeature = null;
            return f;
        }
    }
    public String getFeatureType(){		return "standard";
    }
        /**
         * No prerequisite feature is needed, so setPrerequisiteFeature below ignores its argument.
         */
        public String getPrerequisiteFeatureType() {
                return null;
        }
        
        public void setPrerequisiteFeature(Feature f){
    }
    
    static Class loadClass(String name){
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException e){
            // A missing class is reported as NoClassDefFoundError whose cause is the
            // ClassNotFoundException.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
