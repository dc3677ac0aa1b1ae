/*
 * Builds a KeywordFeature from SAX events for a feature element of type keyword. Its kw children
 * carry cat and val, and their occ children carry id, begin and end. startElement opens the
 * feature and records the current keyword. Each occ then makes a fresh element copying that
 * keyword, and endElement adds it to the feature when the occ closes. getFeature hands the result
 * back and clears it, so one instance can parse feature after feature, but only if getFeature is
 * called between them.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;

public class KeywordFeatureHandler extends FeatureXMLHandler {
    
    /**
     * Local names of elements and attributes; all are matched only when the element has no
     * namespace URI, and attributes are looked up with an empty namespace.
     */
    private static final String FEATURE      = "feature";
    private static final String KW           = "kw";
    private static final String CAT          = "cat";
    private static final String VAL          = "val";
    private static final String OCC          = "occ";
    private static final String OCC_ID       = "id";
    private static final String BEGIN        = "begin";
    private static final String END          = "end";
    
    private KeywordFeature currentFeature;
    private KeywordFeatureElement currentElement;
    
    static Class keywordFeatureClass;
    /**
     * Loads the KeywordFeature class on the first call and keeps it in a static field shared by
     * every instance.
     */
    public Class getFeatureClass(){        return keywordFeatureClass == null ? (keywordFeatureClass = loadClass("com.ibm.takmi.impl.common.document.KeywordFeature")) : keywordFeatureClass;    }
    public KeywordFeatureHandler()
    {
    }
    
    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
        
        // elements with a namespace URI are ignored
        if(uri != null && uri.length() != 0){
            return;
        }
        
        if(FEATURE.equals(localName)){
            
            // A second feature start before getFeature has cleared the last one is rejected, so
            // one handler holds at most one feature at a time.
            if(this.currentFeature != null)    throw new org.xml.sax.SAXException("Please call getFeature before next call-back process.");
            String type = atts.getValue("", "type");
            if(type == null || !type.equals("keyword") )    throw new org.xml.sax.SAXException("Invalid currentFeature for this FeatureHandler! type="+type);
            
            this.currentFeature = new KeywordFeature();
        }
        else if(KW.equals(localName)){
            
            String cat = atts.getValue("", CAT);
            String val = atts.getValue("", VAL);
            
            if(cat == null || val == null){	throw new org.xml.sax.SAXException("Invalid keyword : (cat,val)=("+cat+","+val+")"); }
            
            this.currentElement = new KeywordFeatureElement(cat, val);
        }
        else if(OCC.equals(localName)){
            
            if(this.currentElement == null){    throw new org.xml.sax.SAXException("Invalid occurrence of occ."); }
            
            // A new element per occ keeps each added occurrence a separate object; only the
            // category and value carry over from the kw. Example: kw cat A val x with occ 1/0/3
            // and occ 2/5/8 gives elements (A,x,1,0,3) and (A,x,2,5,8).
            this.currentElement= new KeywordFeatureElement(this.currentElement.getCategory(), this.currentElement.getValue());
            
            String id  = atts.getValue("", OCC_ID);
            String un  = atts.getValue("", BEGIN);
            String v2n = atts.getValue("", END);
            
            // Only presence is checked here; a present but non-numeric value makes
            // Integer.parseInt throw NumberFormatException rather than SAXException.
            if(id == null || un == null || v2n == null){	throw new org.xml.sax.SAXException("Invalid occ : (id,begin,end)=("+id+","+un+","+v2n+")"); }
            
            
            this.currentElement.setOccurrenceID(Integer.parseInt(id));
            this.currentElement.setBegin(Integer.parseInt(un));
            this.currentElement.setEnd(Integer.parseInt(v2n));
        }
    }
    
    /**
     * Text content is ignored, because all data lives in attributes.
     */
    public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException{
    }
    public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException{
        
        // elements with a namespace URI are ignored
        if(uri != null && uri.length() != 0){
            return;
        }
        
        if(OCC.equals(localName)){
            
            // Any failure from addElement is rethrown as SAXException so the parser reports it.
            try{	this.currentFeature.addElement(this.currentElement);
            }catch(Exception e){	throw new org.xml.sax.SAXException (e);	}
            
        }else if(KW.equals(localName)){
            if(this.currentElement == null){	throw new org.xml.sax.SAXException ("Invalid keyword."); }
            // a keyword without any occ element is rejected
            if(this.currentElement.getOccurrenceID()==-1){	throw new org.xml.sax.SAXException("Invalid keyword : (cat,val)=("+this.currentElement.getCategory()+","+this.currentElement.getValue()+")"); }
        }
    }
    
    public com.ibm.takmi.document.Feature getFeature() throws com.ibm.takmi.InternalMilneException{
        
        // With no feature parsed, an empty KeywordFeature is returned instead of null.
        if(this.currentFeature == null){
            return new KeywordFeature();
        }
        else{
            KeywordFeature f = this.currentFeature;
            // Clearing the field lets the next feature start pass the check in startElement.
            this.currentFeature = null;
            return f;
        }
    }
    public String getFeatureType(){    return "keyword";    }
        /**
         * Keyword parsing depends on no other feature, so setPrerequisiteFeature below ignores its
         * argument.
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
            // A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as
            // its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
