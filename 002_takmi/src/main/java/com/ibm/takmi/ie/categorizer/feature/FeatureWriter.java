package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.nlp.categorizer.feature.AbstractFeature;
import com.ibm.takmi.nlp.categorizer.feature.CategoryFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.nlp.categorizer.feature.FeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.LexFeature;
import com.ibm.takmi.nlp.categorizer.feature.RegexpFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.StringFeature;
import com.ibm.takmi.nlp.categorizer.feature.StringFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.UnconstrainedFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.io.FeatureReader;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Write feature information as a feature file (XML format).
 *
 */
public class FeatureWriter {
    
    /** Logging object.
     */
    private static final Logger logger = Logger.getLogger( FeatureWriter.class.getName(), "com.ibm.takmi.docat.resource.Messages");   
    /** Backup file name extension.
     * If there exists a file of the same neme to the output file,
     * back up the old file, appending this extension.
     * <br>
     * No backup is done when null or an empty string ("") is specified.
     */
    private String backupFileNameExtension = null;
    
    /** Feature file encoding.
     */
    private static final String OUTPUT_ENCODING = "UTF-8";
    
    private static final String NS = null;
    
    private static final boolean indent = true;
    
    /** Feature file language.
     */
    private String lang = "ja";
    
    private final int categoryId;
    private final File file;
    private final String categoryPath; 
    
    /** Create a FeatureWriter object.
     * @param file XML file.
     */
    public FeatureWriter(File file, int categoryId, String categoryPath) {
        this.file = file;
        this.categoryId = categoryId;
        this.categoryPath = categoryPath;
    }
    
    /** Write features into the OutputStream in the XML format.
     * @param array array of features.
     * @param vectorIdSize
     * @throws InternalMilneException 
     */    
    public void write(AbstractFeature[] array, int vectorIdSize) throws InternalMilneException {      
        // check write permission
        FileUtil.validateFileForW(file);
        
        // backup old file
        if (isBackupMode() && file.exists()) backup(file);
        
        OutputFormat of = new OutputFormat("xml", OUTPUT_ENCODING, indent);
        // The platform line separator is used when the property is set; otherwise lines end with
        // CR LF.
        of.setLineSeparator(System.getProperty("line.separator", "\r\n"));
 
        XMLSerializer serializer = null;
        FileOutputStream oss = null;
        
        try {
            // Opening the stream truncates any existing file, so the backup above must run first
            // or the old contents are lost.
            oss = new FileOutputStream(file);
            
            serializer = new XMLSerializer(oss, of);
            serializer.startDocument();
            
            // write root object
            AttributesImpl a = new AttributesImpl();
            // The attribute names come from FeatureReader so that a written file can be read back
            // with the same keys.
            a.addAttribute(NS, FeatureReader.ATTR_LANG, "", null, lang);
            a.addAttribute(NS, FeatureReader.ATTR_CATEGORY_ID, "", null, Integer.toString(categoryId));
            a.addAttribute(NS, FeatureReader.ATTR_VECTOR_ID_SIZE, "", null, Integer.toString(vectorIdSize));
            a.addAttribute(NS, FeatureReader.ATTR_CATEGORY_PATH, "", null, categoryPath);
            // All features are nested inside this single root element, which carries the language,
            // category ID, vector ID size and category path.
            serializer.startElement(NS, FeatureReader.TAG_FEATURE_LIST, null, a);
            
            // write features one by one
            for (int i = 0; i < array.length; i++) {
                // Features that do not belong to categoryId are skipped inside the per-feature
                // write, so the file may list fewer features than the array holds.
                write(array[i], serializer);                
            } // for
            
            // The end tag must come after every feature, or the serializer would produce
            // unbalanced XML.
            serializer.endElement(NS, FeatureReader.TAG_FEATURE_LIST, null);
            
            serializer.endDocument();
            
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "IUSC0060I", new Object[] {file.getAbsolutePath()});
            }
            
        } catch(FileNotFoundException e) {
           // The original exception is not passed on, so only the path is reported.
           throw new InternalMilneException("File not found: " + file.getAbsolutePath());
           
        } catch (SAXException e) {
            throw new InternalMilneException(
                    "Fail to write feature file: " + file.getAbsolutePath(), e);
            
        } finally {
            try {
                // Closing in finally releases the file handle even after a SAXException; a close
                // failure is only logged, so it never hides an exception already being thrown.
                if (oss != null) oss.close();
                
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSC0061E Failed to close feature file: ", e);
            }
        }
       
    }
    
    /** Write a feature in XML format.
     * @param feature feature to be output.
     * @param serializer serializer to write to.
     * @throws FileNotFoundException called from the SAX serializer.
     * @throws SAXException called from the SAX serializer.
     */
    private void write(AbstractFeature feature, XMLSerializer serializer)
    throws FileNotFoundException, SAXException { 
        // skip features that do not belong to this category
        if (!feature.hasCategory(categoryId)) return;
        
        AttributesImpl attr = new AttributesImpl();
        
        // feature type
        if (feature.getClass() == StringFeature.class) {
            // The check is an exact class match, so a subclass of StringFeature or LexFeature is
            // rejected below rather than written under its parent's type.
            attr.addAttribute(NS, FeatureReader.ATTR_TYPE, "", null, FeatureReader.FEATURE_TYPE_STRING);
            
        } else if (feature.getClass() == LexFeature.class) {
            attr.addAttribute(NS, FeatureReader.ATTR_TYPE, "", null, FeatureReader.FEATURE_TYPE_LEX);
            
        } else {
            throw new IllegalArgumentException("unknown implementation: " + feature.getClass().getName());
        } // else
        
        // feature ID
        attr.addAttribute(NS, FeatureReader.ATTR_ID, "", null, Integer.toString(feature.getId()));
        // category ID and feature vector ID
        CategoryIdFeatureVectorIdPair p = 
            FeatureUtils.findByCategoryId(feature.getCategoryIdFeatureVectorIdPairList(), categoryId);
        // This assumes that hasCategory(categoryId) guarantees a matching pair, because p is
        // dereferenced without a null check.
        attr.addAttribute(NS, FeatureReader.ATTR_VID, "", null, Integer.toString(p.getFeatureVectorId()));
        
        // negative?
        if (p.isNegative()) {
            // The attribute is written only when true; a missing attribute stands for a positive
            // feature.
            attr.addAttribute(NS, FeatureReader.ATTR_NOT, "", null, "true");
        }
        
        serializer.startElement(NS, FeatureReader.TAG_FEATURE, null, attr);
       
        // write feature node information
        write(feature.getFeatureNode(), serializer);        
        
        serializer.endElement(NS, FeatureReader.TAG_FEATURE, null);        
    }
    
    /** Write a feature node in XML format.
     * @param node node to be written.
     * @param serializer serializer to write to.
     * @throws FileNotFoundException
     * @throws SAXException
     */
    private void write(FeatureNode node, XMLSerializer serializer) throws FileNotFoundException, SAXException { 
        
        AttributesImpl attr = new AttributesImpl();
        
        // Exact class matches again: an unlisted node type, including a subclass, throws
        // IllegalArgumentException instead of being written without attributes.
        if (node.getClass() == StringFeatureNode.class) {
            attr.addAttribute(NS, FeatureReader.ATTR_STRING, "", null, ((StringFeatureNode) node).getPattern());
            
        } else if (node.getClass() == RegexpFeatureNode.class) {
            attr.addAttribute(NS, FeatureReader.ATTR_REGEXP, "", null, ((RegexpFeatureNode) node).getPattern());
            
        } else if (node.getClass() == CategoryFeatureNode.class) {
            CategoryFeatureNode cn = (CategoryFeatureNode) node;
            attr.addAttribute(NS, FeatureReader.ATTR_CAT, "", null, cn.getCategoryPathNode().getPattern());
            
            // A category node may have no string constraint, in which case only the category
            // attribute is written.
            if (cn.getStringNode() != null) {   
                
                // String node types other than regexp or string add no attribute and raise no
                // error.
                if (cn.getStringNode().getClass() == RegexpFeatureNode.class) {
                    attr.addAttribute(NS, 
                        FeatureReader.ATTR_REGEXP, "", null, ((RegexpFeatureNode) cn.getStringNode()).getPattern());
                    
                } else if (cn.getStringNode().getClass() == StringFeatureNode.class) {
                    attr.addAttribute(NS, 
                        FeatureReader.ATTR_STRING, "", null, ((StringFeatureNode) cn.getStringNode()).getPattern());
                    
                } // else if
                
            } // if
        
        } else if (node.getClass() == UnconstrainedFeatureNode.class) {
            // no attributes for an unconstrained node
        } else {
            throw new IllegalArgumentException("unknown implementation: " + node.getClass().getName());
        } // else
        
        // Children are written after the start tag and before the end tag, so the XML nesting
        // mirrors the node tree.
        serializer.startElement(NS, FeatureReader.TAG_FEATURE_NODE, null, attr);
        
        if (node.hasChild()) {
            FeatureNode[] fns = node.getChildren();
            
            for (int i = 0; i < fns.length; i++) {
                write(fns[i], serializer);
            } // for
        } // if
        
        serializer.endElement(NS, FeatureReader.TAG_FEATURE_NODE, null);        
    }

    /** Returns the current backup filename extension.
     * @return Current backup filename extension.
     */
    public String getBackupFileNameExtension() {
        return backupFileNameExtension;
    }

    /** Sets the new backup filename extension.
     * @param backupFileNameExtension
     */
    public void setBackupFileNameExtension(String backupFileNameExtension) {
        this.backupFileNameExtension = backupFileNameExtension;
    } 
    
    /** Back up a file.
     * @param file
     * @throws InternalMilneException 
     */    
    private void backup(File file) throws InternalMilneException {
        // The extension is appended to the full path; for example, "features.xml" with ".bak"
        // becomes "features.xml.bak".
        File to = new File(file.getAbsolutePath() + backupFileNameExtension);
        
        // check write permission
        FileUtil.validateFileForW(to);
        
        try {
            // An existing backup with the same name is subject to whatever FileUtil.copy does; no
            // rotation is done here.
            FileUtil.copy(file, to);
            
            if (logger.isLoggable(Level.INFO)) {
                Object[] args = { file.getAbsolutePath(), to.getAbsolutePath() };
                logger.log(Level.INFO, "IUSC0062I", args);                
            }            
        
        } catch (FileNotFoundException e) {
            throw new InternalMilneException(e);
            
        } catch (IOException e) {
            throw new InternalMilneException(e);
        }
    }
    
    /** Returns if backup mode (the old file is backed up).
     * @return true if a non-empty backup extension is set.
     */    
    public boolean isBackupMode() {
        // Null and "" both turn backups off.
        return (backupFileNameExtension != null) && (backupFileNameExtension.length() > 0);
    } 
}
