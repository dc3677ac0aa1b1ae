/*
 * Writes a MetadataFeature as an XML document to a Writer supplied by the caller. The root element
 * holds one param element per parameter, sorted by name, followed by one input element per input.
 * Each input element lists its document ids as doc children. Every string attribute value goes
 * through escape, while numbers are written as they are.
 */
package com.ibm.takmi.impl.std.idx.metadata;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataFileSerializer {

    public static final String XML_TAG_ROOT = "takmi_database_metadata";
    public static final String XML_TAG_INPUT = "input";
    public static final String XML_ATTR_INPUT_DOC_NUM = "doc_num";
    public static final String XML_ATTR_INPUT_MIN_DOC_ID = "min_doc_id";
    public static final String XML_ATTR_INPUT_MAX_DOC_ID = "max_doc_id";
    public static final String XML_ATTR_INPUT_PATH = "path";
    public static final String XML_TAG_DOC = "doc";
    public static final String XML_ATTR_DOC_ID = "id";
    public static final String XML_TAG_PARAM = "param";
    public static final String XML_ATTR_PARAM_NAME = "name";
    public static final String XML_ATTR_PARAM_VALUE = "val";

    /**
     * Throws IOException after logging when either argument is null, before anything is written.
     * It flushes the writer when done but never closes it, so the caller must close it.
     */
    public void serialize(Writer writer, MetadataFeature metadataFeature)
            throws IOException {

        if (writer == null || metadataFeature == null) {
            logger.log(Level.SEVERE,"IUSS0496E Null argument(s).");
            throw new IOException("Null argument(s).");
        }
        
        writer.write("<?xml version=\"1.0\" ?>\n");
        writer.write("<" +XML_TAG_ROOT+ ">\n");
        
        String[] keys = metadataFeature.getParameterKeys();
        // Sorting the keys makes the param order in the output depend only on the names, not on
        // how the feature stores them.
        Arrays.sort(keys);
        
        for (int i = 0; i < keys.length; i++) {
            String value = metadataFeature.getParameterValue(keys[i]);
            writer.write("<" + XML_TAG_PARAM
                + " " + XML_ATTR_PARAM_NAME + "=\"" + escape(keys[i]) + "\""
                + " " + XML_ATTR_PARAM_VALUE + "=\"" + escape(value) + "\""
                + "/>\n");
        }
        
        MetadataFeature.Input[] inputs = metadataFeature.getInputList();
        for (int i = 0; i < inputs.length; i++) {
            int[] documentIdList = inputs[i].getDocumentIdList();
            // doc_num is not stored in the feature; it is the length of the id list. For example,
            // ids {3, 5} give doc_num="2", followed by two doc lines.
            writer.write("<" + XML_TAG_INPUT
                + " " + XML_ATTR_INPUT_DOC_NUM + "=\"" + documentIdList.length
                    + "\""
                + " " + XML_ATTR_INPUT_MIN_DOC_ID + "=\""
                    + inputs[i].getMinDocId() + "\""
                + " " + XML_ATTR_INPUT_MAX_DOC_ID + "=\""
                    + inputs[i].getMaxDocId() + "\""
                + " " + XML_ATTR_INPUT_PATH + "=\""
                    + escape(inputs[i].getPath()) + "\""
                + ">\n");
            for (int j = 0; j < documentIdList.length; j++) {
                writer.write("<" + XML_TAG_DOC + " " + XML_ATTR_DOC_ID + "=\""
                    + documentIdList[j] + "\"" + "/>" + "\n");
            }
            writer.write("</" + XML_TAG_INPUT + ">\n");
        }
        
        // The closing root tag has no trailing newline.
        writer.write("</" + XML_TAG_ROOT +">");
        writer.flush();
    }
    
    /**
     * Replaces the five XML special characters with entity references, so a value cannot end its
     * double-quoted attribute or open a tag. For example, a<"b" becomes a&lt;&quot;b&quot;. A null
     * or empty string is returned as it is, without building a buffer.
     */
    private String escape(String string) {
        if (string == null || string.length() == 0) {
            return string;
        }
        StringBuffer buffer = new StringBuffer();
        final int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            switch(c){
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                case '\"':
                    buffer.append("&quot;");
                    break;
                default:
                    buffer.append(c);
            }
        }
        return new String(buffer);
    }

    private static final Logger logger = Logger.getLogger(
            MetadataFileSerializer.class.getName());
    
}
