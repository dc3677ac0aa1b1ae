/*
 * Writes a ReputationFeature as XML through an XMLSerializer. The output is a feature element of
 * type reputation holding one empty entry per element, in the order getFeatureElements returns
 * them. Each entry carries cat first and then every attribute key with its value.
 * ReputationFeatureHandler reads this back only if those keys are among its allowed names.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.impl.common.document.ReputationFeature;
import com.ibm.takmi.impl.common.document.ReputationFeatureElement;

public class ReputationFeatureSerializer implements com.ibm.takmi.impl.common.document.FeatureSerializer{
    
    private static final int INDEX_ATTR_FEATURE_TYPE = 0;
    private static final int INDEX_ATTR_ENTRY_CAT       = 0;
    
    
    private final org.apache.xml.serialize.XMLSerializer xmlSerializer;
    private final org.xml.sax.helpers.AttributesImpl featureAttr;
    public ReputationFeatureSerializer(org.apache.xml.serialize.XMLSerializer xmlSerializer)
    {
        if(xmlSerializer == null){
            throw new NullPointerException("Null XMLSerializer.");
        }
        this.xmlSerializer = xmlSerializer;
        featureAttr = new org.xml.sax.helpers.AttributesImpl();
        
        // Built once; the feature type never changes, so this set serves every serialize call.
        featureAttr.addAttribute("", "type", "", "", "reputation");
    }
    
    public String getType(){
        return "reputation";
    }
    
    public Class getFeatureClass()    {
        return reputationFeatureClass == null ? (reputationFeatureClass = loadClass("com.ibm.takmi.impl.common.document.ReputationFeature")) : reputationFeatureClass;
    }    static Class reputationFeatureClass;
    
    public void serialize(com.ibm.takmi.document.Feature feature)    throws com.ibm.takmi.InternalMilneException
    {
        // Guards the cast to ReputationFeature below; a mismatch is reported as
        // InternalMilneException.
        if("reputation" != feature.getType())
        {
            throw new com.ibm.takmi.InternalMilneException("Tye type of the given feature ["+feature.getType()+"] is invalid.");
        }
        
        ReputationFeatureElement[] elems = ((ReputationFeature)feature).getFeatureElements();
        
        try{
            xmlSerializer.startElement("", "feature", "", featureAttr);
            for(int i=0; i<elems.length; i++)
            {
                String entry = elems[i].getCategory();
                // A fresh attribute set per entry, since entries carry different numbers of
                // attributes.
                org.xml.sax.helpers.AttributesImpl entryAttr = new org.xml.sax.helpers.AttributesImpl();
                // cat is added first so the handler's first-cat rule takes it as the category.
                entryAttr.addAttribute("", "cat", "", null, entry);
                String[] elemAttrs = elems[i].getAttributeKeys();
                for(int j=0; j<elemAttrs.length; j++)
                {
                    String key = elemAttrs[j];
                    entryAttr.addAttribute("", key, "", null, elems[i].getAttribute(key));
                }
                
                xmlSerializer.startElement("", "entry", "", entryAttr);
                xmlSerializer.endElement("entry");
            }
            xmlSerializer.endElement("feature");
        }catch(org.xml.sax.SAXException e){
            // SAX errors from the serializer come back as InternalMilneException.
            throw new com.ibm.takmi.InternalMilneException(e);
        }
    }
    
    static Class loadClass(String name){
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException e){
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    
}
