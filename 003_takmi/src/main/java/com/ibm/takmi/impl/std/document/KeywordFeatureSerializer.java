/*
 * Writes a KeywordFeature as XML through an XMLSerializer, in the layout KeywordFeatureHandler
 * reads. The output is one feature element, one kw per distinct category and value, and one empty
 * occ per occurrence. serialize first groups the elements in a map keyed by NameValuePair, then
 * walks the keys. The three attribute sets are built once in the constructor and overwritten in
 * place for every kw and occ, so calls on one instance must not overlap.
 */
package com.ibm.takmi.impl.std.document;

import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.util.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeywordFeatureSerializer implements com.ibm.takmi.impl.common.document.FeatureSerializer{
    
    private static final NameValuePair[] EMPTY_PAIR_ARRAY = new NameValuePair[0];
    
    private static final int INDEX_ATTR_FEATURE_TYPE = 0;
    /**
     * These indices follow the order of the addAttribute calls in the constructor; reordering
     * either side breaks the setAttribute calls in serialize.
     */
    private static final int INDEX_ATTR_KW_CAT       = 0;
    private static final int INDEX_ATTR_KW_VAL       = 1;
    private static final int INDEX_ATTR_OCC_ID      = 0;
    private static final int INDEX_ATTR_OCC_BEGIN     = 1;
    private static final int INDEX_ATTR_OCC_END     = 2;
    
    private final org.apache.xml.serialize.XMLSerializer xmlSerializer;
    private final org.xml.sax.helpers.AttributesImpl featureAttr, elementAttr, occAttr;
    
    /**
     * Placeholder empty values reserve the cat, val, id, begin and end slots, so serialize can
     * overwrite them by index without adding attributes.
     */
    public KeywordFeatureSerializer(org.apache.xml.serialize.XMLSerializer xmlSerializer){        if(xmlSerializer == null){            throw new NullPointerException("Null XMLSerializer.");        }        this.xmlSerializer = xmlSerializer;        featureAttr = new org.xml.sax.helpers.AttributesImpl();        elementAttr = new org.xml.sax.helpers.AttributesImpl();        occAttr = new org.xml.sax.helpers.AttributesImpl();                featureAttr.addAttribute("", "type", "", "", "keyword");        elementAttr.addAttribute("", "cat", "", "", "");        elementAttr.addAttribute("", "val", "", "", "");        occAttr.addAttribute("", "id", "", "", "");        occAttr.addAttribute("", "begin", "", "", "");        occAttr.addAttribute("", "end", "", "", "");    }    public String getType(){        return "keyword";    }    static Class keywordFeatureClass;    public Class getFeatureClass()    {        return keywordFeatureClass == null ? (keywordFeatureClass = loadClass("com.ibm.takmi.impl.common.document.KeywordFeature")) : keywordFeatureClass;    }
    
    public void serialize(com.ibm.takmi.document.Feature feature)    throws com.ibm.takmi.InternalMilneException
    {
        // Guards the cast to KeywordFeature below; a mismatch is reported as
        // InternalMilneException.
        if("keyword" != feature.getType())
        {
            throw new com.ibm.takmi.InternalMilneException("Tye type of the given feature ["+feature.getType()+"] is invalid.");
        }
        
        KeywordFeatureElement[] elems = ((KeywordFeature)feature).getFeatureElements();
        
        // occurrences grouped by their (category, value) pair
        Map map = new HashMap();
        // Example: elements (A,x,1), (B,y,2), (A,x,3) map to A/x holding occurrences 1 and 3 and
        // to B/y holding 2. The kw order follows HashMap iteration, while the occ order within a
        // kw follows the input.
        for(int i=0; i<elems.length; i++)
        {
            NameValuePair pair = new NameValuePair(elems[i].getCategory(), elems[i].getValue());
            if(map.containsKey(pair)){
                ((List)map.get(pair)).add(elems[i]);
            }
            else{
                List list = new ArrayList();
                list.add(elems[i]);
                map.put(pair, list);
            }
        }
        
        try{
            xmlSerializer.startElement("", "feature", "", featureAttr);
            // The typed empty array makes toArray return a NameValuePair[].
            NameValuePair[] pairs = (NameValuePair[])map.keySet().toArray(EMPTY_PAIR_ARRAY);
            for(int i=0; i<pairs.length; i++)
            {
                elementAttr.setAttribute(INDEX_ATTR_KW_CAT, "", "cat", "", null, pairs[i].getName());
                elementAttr.setAttribute(INDEX_ATTR_KW_VAL, "", "val", "", null, pairs[i].getValue());
                xmlSerializer.startElement("", "kw", "", elementAttr);
                
                List list = (List)map.get(pairs[i]);
                int size = list.size();
                for(int j=0; j<size; j++)
                {
                    KeywordFeatureElement elem = (KeywordFeatureElement)list.get(j);
                    occAttr.setAttribute(INDEX_ATTR_OCC_ID, "", "id", "", null, Integer.toString(elem.getOccurrenceID()));
                    occAttr.setAttribute(INDEX_ATTR_OCC_BEGIN, "", "begin", "", null, Integer.toString(elem.getBegin()));
                    occAttr.setAttribute(INDEX_ATTR_OCC_END, "", "end", "", null, Integer.toString(elem.getEnd()));
                    // Each occ is written as an empty element; its data is carried only in
                    // attributes.
                    xmlSerializer.startElement("", "occ", "", occAttr);
                    xmlSerializer.endElement("occ");
                }
                xmlSerializer.endElement("kw");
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
