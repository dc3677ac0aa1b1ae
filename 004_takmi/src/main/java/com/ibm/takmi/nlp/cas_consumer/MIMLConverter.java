/*
 * Turns one analyzed CAS into a MIML Document. The metadata supplies the ID, the converted title
 * and the category/value pairs, the document text becomes the input, and the TAKMIWord,
 * ContiguousContext and TAKMIText annotation indexes become keyword and text-list feature
 * elements. convert is the only public entry and runs the helpers in a fixed order. It threads an
 * occurrence counter from the word pass into the context pass, so keyword elements from both
 * passes get distinct IDs starting at 0. Each helper reuses a feature already stored on the
 * document if there is one, adds its elements, then stores it back with setFeature. Lexical forms,
 * context representations and the title pass through the caller's StringConverter; categories,
 * metadata values and text names are stored as read.
 */
package com.ibm.takmi.nlp.cas_consumer;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.DocumentImpl;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.nlp.annotation_type.ContiguousContext;
import com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.annotation_type.TAKMIText;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.util.StringConverter;

import java.util.Hashtable;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

public class MIMLConverter {

    static final private String COPYRIGHT = "Example Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
        "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * Shared UIMA framework logger, used for the empty-text notice and for failures before they
     * are rethrown.
     */
    private static Logger logger = UIMAFramework.getLogger();
    
    /** Convert JCas objects to MIML objects 
     * 
     * @param aJCas
     * @param mStringConverter
     * @return the MIML document, or null if the CAS has no document text
     * @throws AnnotatorProcessException
     */
    public static Document convert(JCas aJCas, StringConverter mStringConverter) throws AnnotatorProcessException {

        // Occurrence IDs start at 0 for each converted document, and each setter returns the next
        // free ID so the context pass continues where the word pass stopped. For example, five
        // word elements take IDs 0 to 4 and the first context element gets 5.
        int nextID = 0;
        TAKMIMetaData takmiMetaData = null;

        // A CAS without document text yields null, and no metadata is read for it; an empty but
        // non-null text is still converted and only logged below.
        if (aJCas.getDocumentText() != null) {
            // get TAKMIMetaData
            takmiMetaData = CasUtil.getTAKMIMetaData(aJCas, logger);
            // create content
            DocumentImpl document = new DocumentImpl();
            // document_id
            document.setDocumentID(takmiMetaData.getId());
            // document_title
            document.setTitle( mStringConverter.convert( takmiMetaData.getTitle() ) );
            // set StandardFeature
            setStandardFeatureAnnotation(aJCas, document, takmiMetaData);
            // set document_text
            document.setInput(aJCas.getDocumentText());
            // report an empty document_text
            if (aJCas.getDocumentText().length() == 0) {
                // An empty text is only reported at INFO level; conversion continues and a
                // document with an empty input is returned.
                logger.log(Level.INFO, MsgCat.getMsg("IUSN3017I", takmiMetaData.getId()));
            }

            // set TAKMIWord annotation
            nextID = setTAKMIWordAnnotation(nextID, aJCas, document,
                                            mStringConverter);
            // set ContiguousContext annotation
            nextID = setContiguousContextAnnotation(nextID, aJCas, document,
                                                    mStringConverter);
            // set TAKMIText annotation
            setTAKMITextAnnotation(aJCas, document);
            return document;
        } else {
            return null;
        }

    }

    /**
     * Adds one KeywordFeatureElement per category of every word sense of every TAKMIWord, and all
     * of them share the word's span. For example, a word with two senses of two categories each
     * yields four elements with IDs nextID to nextID+3. Returns the counter after the last ID
     * used. An InternalMilneException is logged, printed and rethrown wrapped as
     * AnnotatorProcessException.
     */
    private static int setTAKMIWordAnnotation(int nextID,
                                              JCas aJCas,
                                              Document document,
                                              StringConverter mStringConverter)
                                        throws AnnotatorProcessException {
        try {
            // get annotation object
            KeywordFeature kFeature =
                (KeywordFeature)document.getFeature(KeywordFeature.class);
            // A fresh document has no KeywordFeature yet, so a new one is made here; setFeature
            // stores it at the end of the pass.
            if (kFeature == null) {
                kFeature = new KeywordFeature();
            }
            // get TAKMIWord annotation index
            FSIndex takmiWordIndex =
                aJCas.getJFSIndexRepository().getAnnotationIndex(TAKMIWord.type);
            FSIterator takmiWordIt = takmiWordIndex.iterator();
            // The UIMA annotation index yields annotations by ascending begin and then descending
            // end, so occurrence IDs follow text order.
            while (takmiWordIt.isValid()) {
                // get annotation information
                TAKMIWord takmiWord = (TAKMIWord)takmiWordIt.get();
                FSArray wordSenceArray = takmiWord.getWordSenseList();
                int begin = takmiWord.getBegin();
                int end = takmiWord.getEnd();
                for (int i = 0; i < wordSenceArray.size(); i++) {
                    WordSense wordSense = (WordSense)wordSenceArray.get(i);
                    String lex = wordSense.getLex();
                    // The lexical form is converted once per sense and shared by all of that
                    // sense's category elements.
                    lex = mStringConverter.convert(lex);
                    StringArray categories = wordSense.getCategories();
                    for (int j = 0; j < categories.size(); j++) {
                        String category = wordSense.getCategories(j);
                        // create keyword feature element
                        KeywordFeatureElement kFeatureElement =
                            new KeywordFeatureElement(category, lex);
                        kFeatureElement.setBegin(begin);
                        kFeatureElement.setEnd(end);
                        // The post-increment hands out the current ID and then advances the
                        // counter, so IDs in this pass are consecutive with no gaps.
                        kFeatureElement.setOccurrenceID(nextID++);
                        // add keyword feature element
                        kFeature.addElement(kFeatureElement);
                    }
                }
                // The iterator must be advanced explicitly; the loop ends only when it is no
                // longer valid.
                takmiWordIt.moveToNext();
            }
            // set KeywordFeature annotation
            document.setFeature(kFeature);
            return nextID;
        } catch (InternalMilneException ime) {
            // catch exception
            logger.log(Level.SEVERE, MsgCat.getMsg(ime));
            ime.printStackTrace();
            throw new AnnotatorProcessException(ime);
        }
    }

    /**
     * Adds ContiguousContext annotations to the same KeywordFeature that the word pass filled,
     * continuing the occurrence IDs from nextID. Annotations that match in category, converted
     * representation, begin and end produce only one element, and a skipped duplicate consumes no
     * ID. Exceptions are handled the same way as in the word pass.
     */
    private static int setContiguousContextAnnotation(int nextID,
                                                      JCas aJCas,
                                                      Document document,
                                                      StringConverter mStringConverter)
                                                throws AnnotatorProcessException {
        try {
            // get annotation object
            KeywordFeature kFeature;
            if (document.getFeature(KeywordFeature.class) == null) {
                kFeature = new KeywordFeature();
            } else {
                kFeature =
                    (KeywordFeature)document.getFeature(KeywordFeature.class);
            }
            // get ContiguousContext annotation information
            Hashtable duplicatedEntryTable = new Hashtable();
            FSIndex contigContextIndex =
                aJCas.getJFSIndexRepository().getAnnotationIndex(ContiguousContext.type);
            FSIterator contigContextIt = contigContextIndex.iterator();
            while (contigContextIt.isValid()) {
                // get annotation information
                ContiguousContext contigContext =
                    (ContiguousContext)contigContextIt.get();
                int begin = contigContext.getBegin();
                int end = contigContext.getEnd();
                String category = contigContext.getCategory();
                String representation = contigContext.getRepresentation();
                // Conversion happens before the duplicate key is built, so two raw representations
                // that convert to the same string at the same span count as duplicates.
                representation = mStringConverter.convert(representation);
                // key used to skip duplicated entries
                String duplicatedEntry =
                    category + "\t" + representation + "\t" + begin + "\t" +
                    end;
                // The key joins the fields with tabs. The table is local, so duplicates are found
                // only within this pass for one document, and word-pass elements with the same
                // values are never compared.
                if (!(duplicatedEntryTable.containsKey(duplicatedEntry))) {
                    // create keyword feature element
                    KeywordFeatureElement kFeatureElement =
                        new KeywordFeatureElement(category, representation);
                    kFeatureElement.setBegin(begin);
                    kFeatureElement.setEnd(end);
                    kFeatureElement.setOccurrenceID(nextID++);
                    // add keyword feature element
                    kFeature.addElement(kFeatureElement);
                    // Only the key is checked; the stored Boolean is never read.
                    duplicatedEntryTable.put(duplicatedEntry, new Boolean(true));
                }
                contigContextIt.moveToNext();
            }
            // set KeywordFeature annotation
            document.setFeature(kFeature);
            return nextID;
        } catch (InternalMilneException ime) {
            // catch exception
            logger.log(Level.SEVERE, MsgCat.getMsg(ime));
            ime.printStackTrace();
            throw new AnnotatorProcessException(ime);
        }
    }

    /**
     * Collects every TAKMIText span with its name into the document's TextListFeature. Unlike the
     * keyword passes, it assigns no occurrence IDs and catches no exceptions.
     */
    private static void setTAKMITextAnnotation(JCas aJCas, Document document) {
        // get annotation object
        TextListFeature tListFeature;
        if (document.getFeature(TextListFeature.class) == null) {
            tListFeature = new TextListFeature();
        } else {
            tListFeature =
                (TextListFeature)document.getFeature(TextListFeature.class);
        }
        // get TAKMIText annotation information
        FSIndex takmiTextIndex =
            aJCas.getJFSIndexRepository().getAnnotationIndex(TAKMIText.type);
        FSIterator takmiTextIt = takmiTextIndex.iterator();
        while (takmiTextIt.isValid()) {
            // get annotation information
            TAKMIText takmiText = (TAKMIText)takmiTextIt.get();
            int begin = takmiText.getBegin();
            int end = takmiText.getEnd();
            String name = takmiText.getName();
            // create text list feature element
            TextListFeatureElement tListFeatureElement =
                new TextListFeatureElement(begin, end);
            tListFeatureElement.setName(name);
            // add text list feature element
            tListFeature.addFeatureElement(tListFeatureElement);
            takmiTextIt.moveToNext();
        }
        // set TextListFeature annotation
        document.setFeature(tListFeature);
    }

    /**
     * Copies the metadata's category/value pairs into the StandardFeature as keyword elements with
     * no span and no occurrence ID. A null pair list and null entries are skipped, so the feature
     * is still set even if it ends up empty.
     */
    private static void setStandardFeatureAnnotation(JCas aJCas,
                                                     Document document,
                                                     TAKMIMetaData takmiMetaData) {
        // get annotation object
        StandardFeature sFeature;
        if (document.getFeature(StandardFeature.class) == null) {
            sFeature = new StandardFeature();
        } else {
            sFeature =
                (StandardFeature)document.getFeature(StandardFeature.class);
        }
        // get TAKMIMetaData annotation information
        FSArray fsArray = takmiMetaData.getItemCategoryValuePairList();
        if (fsArray != null) {
            for (int i = 0; i < fsArray.size(); i++) {
                TAKMICategoryValuePair categoryValuePair =
                    (TAKMICategoryValuePair)fsArray.get(i);
                if (categoryValuePair != null) {
                    String category = categoryValuePair.getCategory();
                    String value = categoryValuePair.getValue();
                    // create keyword feature element
                    KeywordFeatureElement kFeatureElement =
                        new KeywordFeatureElement(category, value);
                    // add keyword feature element
                    sFeature.addElement(kFeatureElement);
                }
            }
        }
        // set StandardFeature annotation
        document.setFeature(sFeature);
    }
}
