/*
 * Serializes a list of document annotations into one XML file for a single category and annotation
 * type, using the element and attribute names that DocumentAnnotationReader's constants define.
 * The public write(List) validates the target and, when a backup extension is set, copies the
 * existing file aside. It then streams a root list element and, for each annotation with at least
 * one qualifying labeled-positions entry, a document_annotation element holding the serialized
 * document and those entries. The same two doesNeedToSave checks decide both whether an annotation
 * is written and which of its entries appear. Set the backup extension before calling write for it
 * to take effect.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.DocumentSerializer;
import com.ibm.takmi.ie.model.AnnotationTypes;
import com.ibm.takmi.ie.model.DocumentAnnotation;
import com.ibm.takmi.ie.model.DocumentCategoryOption;
import com.ibm.takmi.ie.model.ExpressionReplacement;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.ie.model.LabeledPositionsOption;
import com.ibm.takmi.impl.common.document.DocumentImpl;
import com.ibm.takmi.impl.std.document.DocumentSerializerImpl;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 * @see DocumentAnnotationReader
 */
public class DocumentAnnotationWriter {
    
    /**
     * Uses the docat message bundle, so message codes such as IUSC0239I are looked up as resource
     * keys.
     */
    private static final Logger logger = Logger.getLogger(DocumentAnnotationWriter.class.getName(), "com.ibm.takmi.docat.resource.Messages");
    /**
     * Null or empty disables backups; any other value is appended to the output file's absolute
     * path to name the backup copy.
     */
    private String backupFileNameExtension = null;

    private static final String OUTPUT_ENCODING = "UTF-8";
    /**
     * Null namespace URI passed to every startElement, endElement and addAttribute call, so
     * elements and attributes are written without a namespace.
     */
    private static final String NS = null;
    /**
     * Passed to OutputFormat so the XML is written without indentation.
     */
    private static final boolean indent = false;

    /**
     * Written as the lang attribute of the root element; nothing in this class assigns it again,
     * so it stays ja.
     */
    private String lang="ja";
   
    private final File file; // output
    private final int categoryId;
    /**
     * Boxed copy of categoryId, used for the labels-collection lookup in doesNeedToSave and as the
     * labels attribute text.
     */
    private final Integer categoryIdObject;
    /**
     * Only labeled-positions entries whose type passes the test against this value are written.
     */
    private final Integer annotationType;
    private final String categoryPath;
    
    public DocumentAnnotationWriter(File file, int categoryId, String categoryPath, Integer annotationType) {
        this.file = file;
        this.categoryId = categoryId;
        this.categoryIdObject = new Integer(categoryId);
        this.categoryPath =categoryPath;
        this.annotationType = annotationType;
    }
    
    /** 
     * Writes the annotations that need saving; returns true if at least one was written.
     */
    public boolean write(List annotationList) throws InternalMilneException {
        // Becomes true once any annotation is written; the file is still created, holding an empty
        // root element, when none qualify.
        boolean hasContent = false;

        /*
         * test and create if the file can be created.
         */
        FileUtil.validateFileForW(file);

        /*
         * backup
         */
        if (isBackupMode()) {
            // The backup copy must be taken before the FileOutputStream below is opened, because
            // opening it without append mode truncates the existing file.
            if (file.exists()) {
                backup(file);
            }
        }
        
        /*
         * serializer setting
         */
        OutputFormat of = new OutputFormat ("xml", 
                                            OUTPUT_ENCODING, 
                                            indent);

        /*
         * line separator
         */
        of.setLineSeparator(System.getProperty("line.separator", "\r\n"));

        FileOutputStream fos = null;
        
        try {
            fos = new FileOutputStream(file);
            
            // DocumentSerializerImpl is given this same XMLSerializer, so
            // write(DocumentAnnotation) can nest each serialized document inside the open element.
            XMLSerializer serializer = new XMLSerializer(fos, of); 
            DocumentSerializerImpl documentSerializer = new DocumentSerializerImpl(serializer);

            serializer.startDocument();

            // attributes of document_annotation_list
            AttributesImpl attr = new AttributesImpl();
            attr.addAttribute(NS, "lang", "", null, this.lang);
            attr.addAttribute(NS, "category_id", "", null, Integer.toString(this.categoryId));
            attr.addAttribute(NS, DocumentAnnotationReader.ATTR_CATEGORY_PATH, "", null, this.categoryPath);
            
            serializer.startElement(NS, DocumentAnnotationReader.TAG_DOCUMENT_ANNOTATION_LIST, null, attr);
            
            // Each list element is cast to DocumentAnnotation; any other type raises
            // ClassCastException, which is not caught here, though the finally block still closes
            // the stream.
            for (int i=0;i<annotationList.size();i++) {
                DocumentAnnotation da = (DocumentAnnotation)annotationList.get(i);
                if (doesNeedToSave(da)) {
                    write(da, serializer, documentSerializer);
                    hasContent = true;
                }
            }
            
            serializer.endElement(NS, DocumentAnnotationReader.TAG_DOCUMENT_ANNOTATION_LIST, null);
            serializer.endDocument();

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "IUSC0239I", file.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            // Raised when the file cannot be opened for writing, for example when the path names a
            // directory; only the path is reported, not the cause.
            throw new InternalMilneException("File not found: "+file.getAbsolutePath());
        } catch (SAXException e) {
            throw new InternalMilneException("Failed to write annotation file: "+file.getAbsolutePath(), e);
        } finally {
            try {
                // A close failure is only logged, so write still returns hasContent; an
                // InternalMilneException from the nested writes propagates after this close.
                if (fos != null) fos.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSC0240E Failed to close annotation file: "+file.getAbsolutePath(), e);
            }
        }
        
        return hasContent;
    }

    /**
     * TRUE if we have at least one triggers to be saved.
     */
    private boolean doesNeedToSave(DocumentAnnotation da) {
        // get positions
        List lpList = da.getLabeledPositionsList();
        // A null or empty positions list means there is nothing to save for the annotation.
        if (lpList == null) return false;
        if (lpList.size() < 1) return false;

        for (int i=0;lpList!=null&&i<lpList.size();i++) {
            LabeledPositions lp = (LabeledPositions)lpList.get(i);
            if (doesNeedToSave(lp)) return true;
        }
        return false;
    }

    /** TRUE if needs to be saved 
     *    <ul><li>annotation type is correct</li>
     *        <li>labelId is associated with the constructor argument</li>
     *    </ul>
     */
    private boolean doesNeedToSave(LabeledPositions lp) {
        // An entry qualifies only if it is non-null, passes the annotation-type test against the
        // constructor argument, and has a non-null labels collection containing categoryIdObject;
        // with categoryId 7, labels {3, 7} qualify while {3} or null do not.
        if (lp==null) return false;
        if (lp.getAnnotationType() != this.annotationType) return false;
        if(lp.getLabels()!= null){
        	if (!lp.getLabels().contains(categoryIdObject)) return false;
        }else{
        	return false;
        }
        
        return true;
    }

    private void write(DocumentAnnotation da, 
                       XMLSerializer serializer,
                       DocumentSerializer documentSerializer) throws FileNotFoundException, SAXException, InternalMilneException { 

        // The cast requires getDocument to return a DocumentImpl; any other implementation raises
        // ClassCastException.
        DocumentImpl d = (DocumentImpl)da.getDocument();

        // Not null-checked, because this method is reached only after doesNeedToSave(da) has
        // confirmed a non-empty list.
        List info = da.getLabeledPositionsList();

        // attributes
        AttributesImpl attr = new AttributesImpl();
        // The use attribute records isAnnotated as the reader's true or false constant.
        if (da.isAnnotated()) {
            attr.addAttribute(NS, "use", "", null, DocumentAnnotationReader.VAL_TRUE);
        } else {
            attr.addAttribute(NS, "use", "", null, DocumentAnnotationReader.VAL_FALSE);
        }

        serializer.startElement(NS, DocumentAnnotationReader.TAG_DOCUMENT_ANNOTATION, null, attr);
        
        // The document content is emitted before the labeled-positions children, so each element
        // holds the document first, then its entries.
        documentSerializer.serialize(d);
        
        for (int i=0;i<info.size();i++) {
            LabeledPositions lp = (LabeledPositions)info.get(i);
            // Entries for other categories or annotation types in the same annotation are skipped.
            if (doesNeedToSave(lp)) {
                write(lp, serializer);
            }
        } // end of for i loop

        serializer.endElement(NS, DocumentAnnotationReader.TAG_DOCUMENT_ANNOTATION, null);
    }

    /**
     * labeled positions element
     */
    private void write(LabeledPositions lp, XMLSerializer serializer) throws FileNotFoundException, SAXException, InternalMilneException {
        // attributes of positions
        AttributesImpl attrLP = new AttributesImpl();
                
        int[] indexes = lp.getIndexes();

        // The index array is joined with a comma separator through StringUtils.concatenate.
        attrLP.addAttribute(NS, "indexes", "", null, StringUtils.concatenate(indexes, ","));
        
        // Only two annotation types get an annotation_type value; any other type throws after the
        // enclosing document_annotation element has been opened, leaving the file incomplete.
        if (lp.getAnnotationType() == AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER) {
            attrLP.addAttribute(NS, "annotation_type", "", null, "triggerForCategorization");
        } else if (lp.getAnnotationType() == AnnotationTypes.INFORMATION_EXTRACTION_ENTITY) {
            attrLP.addAttribute(NS, "annotation_type", "", null, "extraction");
        } else {
            throw new InternalMilneException("Unsupported annotation type:"+lp.getAnnotationType());
        }


        if (lp.isNot()) {
            // we write only when true
            attrLP.addAttribute(NS, "not", "", null, DocumentAnnotationReader.VAL_TRUE);
        }
        
        // for documentCategoryTrigger
        LabeledPositionsOption option = lp.getOption();
        // Lexical and string feature flags exist only on DocumentCategoryOption; any other option
        // type, or a null option, adds no feature attributes.
        if (option instanceof DocumentCategoryOption) {
            DocumentCategoryOption dco = (DocumentCategoryOption)option;
            if (dco.isLexTrigger()) {
                attrLP.addAttribute(NS, DocumentAnnotationReader.ATTR_LEX_FEATURE, "", null, DocumentAnnotationReader.VAL_TRUE);
            }
            if (dco.isStringTrigger()) {
                attrLP.addAttribute(NS, DocumentAnnotationReader.ATTR_STR_FEATURE, "", null, DocumentAnnotationReader.VAL_TRUE);
            }
        }

        // The labels attribute always holds this writer's single category id, even when the
        // entry's labels collection contains other ids too.
        attrLP.addAttribute(NS, "labels", "", null, categoryIdObject.toString());

        // start positions element
        serializer.startElement(NS, DocumentAnnotationReader.TAG_LABELED_POSITIONS, null, attrLP);
            
        ExpressionReplacement[] er = lp.getExpressionReplacements();
        
        // A null replacement array yields a positions element with no children.
        for (int k=0;er!=null&&k<er.length;k++) {
            write(er[k], serializer);
        }

        serializer.endElement(NS, DocumentAnnotationReader.TAG_LABELED_POSITIONS, null);
    }
    
    /**
     * expression replacement element
     */
    private void write(ExpressionReplacement er,
                       XMLSerializer serializer) throws FileNotFoundException, SAXException, InternalMilneException {
        
        AttributesImpl attrER = new AttributesImpl();
                
        Integer[] labelId = er.getCategoryIdList();
        String[] reString = er.getStringList();

        // Begin and end are written as decimal integers exactly as given, without range checks.
        attrER.addAttribute(NS, "begin", "", null, Integer.toString(er.getBegin()));
        attrER.addAttribute(NS, "end", "", null, Integer.toString(er.getEnd()));

        // category_id_list is omitted for a null or empty array rather than written empty.
        if (labelId != null && labelId.length > 0) {
            attrER.addAttribute(NS, "category_id_list", "", null, 
                                StringUtils.concatenate(labelId, ","));
        }
        
        // start expression replacement element
        serializer.startElement(NS, DocumentAnnotationReader.TAG_EXPRESSION_REPLACEMENT, null, attrER);
        
        // Each replacement string becomes its own empty child element carrying the text in a value
        // attribute, in array order.
        for (int p=0;reString !=null&&p<reString.length;p++) {
            AttributesImpl attrRS = new AttributesImpl();
            attrRS.addAttribute(NS, "value", "", null, reString[p]);
            serializer.startElement(NS, DocumentAnnotationReader.TAG_REPLACEMENT_STRING, null, attrRS);
            serializer.endElement(NS, DocumentAnnotationReader.TAG_REPLACEMENT_STRING, null);
        }

        serializer.endElement(NS, DocumentAnnotationReader.TAG_EXPRESSION_REPLACEMENT, null);
    }
    
    /**
     * getter of backup file name extension
     */
    public String getBackupFileNameExtension() {
        return this.backupFileNameExtension;
    }
    
    /**
     * setter of backup file name extension
     */
    public void setBackupFileNameExtension(String se) {
        this.backupFileNameExtension = se;
    }
    
    /**
     * create the backup file if needed
     */
    private void backup(File f) throws InternalMilneException {
        // The backup name appends the extension to the full path, so /data/7.xml with .bak becomes
        // /data/7.xml.bak.
        File bf = new File(f.getAbsolutePath() + this.backupFileNameExtension);

        /*
         * test and create if the file can be created.
         */
        FileUtil.validateFileForW(bf);

        try {
            // copy original file
            FileUtil.copy(f, bf);

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "IUSC0241I", new Object[]{f.getAbsolutePath(),bf.getAbsolutePath()});
            }

        } catch (FileNotFoundException e) {
            // Copy failures are wrapped, and write(List) then stops before the output file is
            // opened, leaving the original file as it was.
            throw new InternalMilneException(e);
        } catch (IOException e) {
            throw new InternalMilneException(e);
        }
    }

    /**
     * TRUE if a backup file name extension is set.
     */
    public boolean isBackupMode() {
        // An empty string counts as no backup, so setBackupFileNameExtension("") turns backups
        // off.
        return ((this.backupFileNameExtension!=null)&&(this.backupFileNameExtension.length()>0));
    }

}
