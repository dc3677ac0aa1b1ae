/*
 * Serializes each processed CAS as one MIML document into a single output file shared by the whole
 * collection run. initialize opens the file named by OutputFile, starts the document-set
 * serializer and gets a StringConverter for the Language locale. processCas converts each CAS
 * through MIMLConverter and appends the result, and collectionProcessComplete ends the serializer
 * and logs how many documents were written. When OutputFile is unset, the serializer stays null
 * and both later callbacks return at once, so nothing is written.
 */
package com.ibm.takmi.nlp.cas_consumer;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentSetSerializer;
import com.ibm.takmi.impl.std.document.DocumentSetSerializerImpl;
import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CasConsumer_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceProcessException;
import org.apache.uima.util.Level;
import org.apache.uima.util.ProcessTrace;

/**
 * CAS consumer that writes each CAS as a MIML document into the configured output file.
 */
public class TAKMIMimlCasConsumer extends CasConsumer_ImplBase {

    static final private String COPYRIGHT = "Example Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
        "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    public static final String PARAM_LANGUAGE = "Language";
    public static final String PARAM_OUTPUT_FILE = "OutputFile";

    /**
     * Stays null until initialize opens an output file; while it is null, processing is switched
     * off.
     */
    private DocumentSetSerializer mDocumentSetSerializer;
    /**
     * Counts the documents handed to the serializer without an exception; the total is reported
     * when the collection completes.
     */
    private int mNumDocumentsWrite;
    private StringConverter mStringConverter = null;

    @Override
    public void initialize() throws ResourceInitializationException {

        try {
            super.initialize();

            mNumDocumentsWrite = 0;
            String fileName;
            fileName = (String)getConfigParameterValue(PARAM_OUTPUT_FILE);
            getLogger().log(Level.INFO,
                            MsgCat.getMsg("IUSN0031I", PARAM_OUTPUT_FILE,
                                          fileName));
            // A missing OutputFile is not an error. Initialization stops here, before Language is
            // read, and the consumer stays inactive.
            if (fileName == null) {
                return;
            }

            // The canonical path resolves relative names against the working directory; any
            // IOException it raises is reported below as an initialization failure.
            String outputFile = new File(fileName).getCanonicalPath();
            System.err.println("OutPutFile: " + outputFile);
            mDocumentSetSerializer =
                    new DocumentSetSerializerImpl(new FileOutputStream(outputFile));
            // start is called once here, before any addDocument, and is paired with end in
            // collectionProcessComplete.
            mDocumentSetSerializer.start();
            String language;
            language = (String)getConfigParameterValue(PARAM_LANGUAGE);
            getLogger().log(Level.INFO,
                            MsgCat.getMsg("IUSN0031I", PARAM_LANGUAGE,
                                          language));
            // Language is required only when an output file is configured, and by this point the
            // file has already been opened and started.
            if (null == language) {
                getLogger().log(Level.SEVERE, MsgCat.getMsg("IUSN3003E"));
                throw new ResourceInitializationException("config_setting_absent",
                                                          new Object[] {
                                                          PARAM_LANGUAGE });
            }
            StringConverterManager sconv = StringConverterManager.getInstance();
            // The Language value is used unchanged as a Locale language code; a locale with no
            // registered converter fails initialization.
            mStringConverter =
                    sconv.getConverter(new Locale(language));
            if (mStringConverter == null) {
                getLogger().log(Level.SEVERE, MsgCat.getMsg("IUSN3004E"));
                throw new ResourceInitializationException("no_resource_for_parameters",
                                                          new Object[] {
                                                          PARAM_LANGUAGE });
            }
        } catch (IOException ioe) {
            getLogger().log(Level.SEVERE, MsgCat.getMsg(ioe));
            throw new ResourceInitializationException(ioe);
        } catch (InternalMilneException ime) {
            getLogger().log(Level.SEVERE, MsgCat.getMsg(ime));
            throw new ResourceInitializationException(ime);
        }
    }

    public void collectionProcessComplete(ProcessTrace aTrace) {
        if (mDocumentSetSerializer == null) {
            return;
        }
        // Errors while ending the serializer are logged and printed but not rethrown, so
        // collection completion itself does not fail.
        try {
            // finish MIML file
            mDocumentSetSerializer.end();
            // output the total number of Documents written in one MIML file
            getLogger().log(Level.INFO,
                            MsgCat.getMsg("IUSN3009I", new Integer(mNumDocumentsWrite)));
        } catch (InternalMilneException e) {
            getLogger().log(Level.SEVERE, MsgCat.getMsg(e));
            e.printStackTrace();
        }
    }

    /** Call this method with 1 CAS Object -> 1 MIML document
     */
    public void processCas(CAS aCAS) throws ResourceProcessException {

        // When the consumer is inactive, nothing is converted or counted.
        if (mDocumentSetSerializer == null) {
            return;
        }
        try {
            // get JCas object
            JCas jcas = aCAS.getJCas();
            // skip aCAS objects with no document texts
            if (jcas.getDocumentText() != null) {
                // convert JCas object to Document object (MIML)
                Document document =
                    MIMLConverter.convert(jcas, mStringConverter);
                // convert also returns null for a CAS without text, which the check above already
                // skips; either way such a CAS is not counted.
                if (document != null) {
                    // write the Document object to the output file as a MIML doc
                    mDocumentSetSerializer.addDocument(document);
                    // The counter is incremented only after addDocument returns, so a failed write
                    // is not counted.
                    mNumDocumentsWrite++;
                }
            }
        } catch (Exception e) {
            // Every failure, including an AnnotatorProcessException from the converter, is logged,
            // printed and rethrown as ResourceProcessException.
            getLogger().log(Level.SEVERE, MsgCat.getMsg(e));
            e.printStackTrace();
            throw new ResourceProcessException(e);
        }
    }
}
