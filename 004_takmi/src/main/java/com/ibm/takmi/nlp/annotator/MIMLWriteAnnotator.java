package com.ibm.takmi.nlp.annotator;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentSetSerializer;
import com.ibm.takmi.impl.std.document.DocumentSetSerializerImpl;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.cas_consumer.MIMLConverter;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.JTextAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

/**
 * Writes each processed CAS as MIML, rolling over to a new file once docsPerMIML documents have
 * gone into the current one. With no output directory configured it writes nothing.
 */
public class MIMLWriteAnnotator extends JTextAnnotator_ImplBase {
	
	private static final String COPYRIGHT =
    	"Acme Confidential " +
        "OCO Source Materials "+
        "Program Number: 5724-V36 " +
        "(c) Copyright Acme Corp. 2006, 2008. " +
        "All Rights Reserved." +
        "The source code for this program is not published or otherwise " +
        "divested of its trade secrets, irrespective of what has been " +
        "deposited with the U.S. Copyright Office.";
    
    /**
     * Identifer for this annotator, used in log messages.
     */
    private static final String ANNOTATOR_NAME = "MIMLWriteAnnotator";
    
    //--------------------------------------------------------------
    // Configuration Parameter Names
    //--------------------------------------------------------------
    
    /**
     * Parameter name: The number of Documents to write out per MIML
     * file.
     */
    public final static String PARAM_DOCUMENTS_PER_MIML = "DocumentsPerMIML";
    
    /**
     * Parameter name: The directory to output files to. If unset,
     * then no MIML will be written out.
     */
    public final static String PARAM_OUTPUT_DIRECTORY = "OutputDirectory";

    /**
     * Parameter name: The basename to prepend to each MIML output
     * file.
     */
    public final static String PARAM_OUTPUT_BASENAME = "OutputBasename";

    /**
     * Parameter name: The language to use.
     */
    public final static String PARAM_LANGUAGE = "Language";

    /**
     * Parameter name: Characters in input text matching this
     * pattern will be replaced by the PARAM_CONTROL_CHAR_REPLACEMENT
     * string.
     */
    public final static String PARAM_CONTROL_CHAR_PATTERN =
        "ControlCharPattern";

    /**
     * Parameter name: Characters in input text matching the
     * PARAM_CONTROL_CHAR_PATTERN pattern will be replaced by this string.
     */
    public final static String PARAM_CONTROL_CHAR_REPLACEMENT =
        "ControlCharReplacement";

    //--------------------------------------------------------------
    // Class Fields
    //--------------------------------------------------------------
    
    /** The number of Documents written out to the current file. **/
    private int docIndex = 0;
    
    /** The index for the current page output file. **/
    private int mimlIndex = 0;
    
    /** Shared date object for this time the pipeline is run. **/
    private Date date = null;
    
    //--------------------------------------------------------------
    // Configuration Parameter Values
    //--------------------------------------------------------------

    /**
     * The number of Documents to write out per MIML file.
     */
    private int docsPerMIML = 1;

    /**
     * Locale specific convertor applied to the text written out.
     */
    private StringConverter stringConverter = null;

    /**
     * MIML serializer.
     */
    private DocumentSetSerializer serializer = null;

    /**
     * MIML output directory.
     */
    private File outputDirectory = null;

    /**
     * Common basename for each MIML output file.
     */
    private String basename = "";

    /**
     * Pattern used to search out control characters.
     */
    private Pattern cntlPattern = null;

    /**
     * Replacement control character sequence string.
     */
    private String cntlReplacement = "";
    
    //--------------------------------------------------------------
    // Shared Logger Object
    //--------------------------------------------------------------
    
    /** Logger object. **/
    private Logger logger = null;

    //--------------------------------------------------------------
    // Annotator Cycle Methods
    //--------------------------------------------------------------

    
	public void initialize(AnnotatorContext aContext) 
        throws AnnotatorInitializationException
	    , AnnotatorConfigurationException {
        // The base class must see the context before the logger is fetched from it.
        super.initialize(aContext);
        
        try {
            this.logger = aContext.getLogger();
        } catch(AnnotatorContextException e) {
            throw new
                AnnotatorInitializationException(e);
        }

        this.logger.log(Level.INFO
                        , MsgCat.traceEntry(MIMLWriteAnnotator.ANNOTATOR_NAME
                                            , "initialize"));
        
        try {
            // The language selects the converter applied to every input text and title. A language
            // that yields no converter fails initialization as a configuration error.
            String lang = (String)aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_LANGUAGE);
            
            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I", MIMLWriteAnnotator.PARAM_LANGUAGE, lang));
            try {
                this.stringConverter = StringConverterManager.getInstance().getConverter(new Locale(lang));
            } catch(InternalMilneException e) {
                throw new AnnotatorConfigurationException("annotator_parameter_not_valid" //$NON-NLS-1$
                    , new Object[] { lang
                                     , MIMLWriteAnnotator.PARAM_LANGUAGE
                   });
            }
            
            // Check output directory. If its not set, then no MIML will
            // be written out.
            Object dir = aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_OUTPUT_DIRECTORY);
            
            // A missing directory is not an error. The serializer stays null, and process and
            // destroy both treat null as output turned off.
            if(dir == null) {
                logger.log(Level.WARNING, MsgCat.getMsg("IUSN8062W"));
                return;
            }
            
            this.outputDirectory = new File((String)dir);

            // An existing non-directory path, or a path that does not exist, is rejected here so
            // that no file is opened later.
            if(!this.outputDirectory.isDirectory()) {
                throw new AnnotatorConfigurationException(
                    "annotator_parameter_not_valid" //$NON-NLS-1$
                    , new Object[] { this.outputDirectory.toString()
                                     , MIMLWriteAnnotator.PARAM_OUTPUT_DIRECTORY
                   });
            }
            
            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I"
                                       , MIMLWriteAnnotator.PARAM_OUTPUT_DIRECTORY
                                       , this.outputDirectory.getCanonicalPath()));
            
            // Acquire the MIML output basename to use for each file.
            this.basename = (String)aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_OUTPUT_BASENAME);

            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I"
                                       , MIMLWriteAnnotator.PARAM_OUTPUT_BASENAME
                                       , this.basename));
            
            // Determine output page size limit .
            this.docsPerMIML = ((Integer)aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_DOCUMENTS_PER_MIML)).intValue();

            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I"
                                       , MIMLWriteAnnotator.PARAM_DOCUMENTS_PER_MIML
                                       , new Integer(this.docsPerMIML)));

            // Get the control character pattern, replace any of the
            // control characters with the replacement string.
            String pat = (String)aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_CONTROL_CHAR_PATTERN);
            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I"
                                       , MIMLWriteAnnotator.PARAM_CONTROL_CHAR_PATTERN
                                       , pat));
            // Without a pattern, input text is passed to the converter unchanged.
            if(pat != null) {
                this.cntlPattern = Pattern.compile(pat);
            }
            
            // Use the control character replacement only if it is set.
            String repl = (String)aContext.getConfigParameterValue(MIMLWriteAnnotator.PARAM_CONTROL_CHAR_REPLACEMENT);
            logger.log(Level.INFO
                       , MsgCat.getMsg("IUSN0031I"
                                       , MIMLWriteAnnotator.PARAM_CONTROL_CHAR_REPLACEMENT
                                       , repl));
            // Without a replacement, matches of the pattern are deleted, since the default is the
            // empty string.
            if(repl != null) {
                this.cntlReplacement = repl;
            }
            
            // Initialize document count per MIML output file and shared date.
            this.docIndex = 0;
            this.mimlIndex = 0;
            // All files from this run share one timestamp, so only the index tells them apart.
            this.date = new Date();

            // Create the document set serializer to write out MIML.
            this.serializer = this.newSerializer();

            // Start MIML output.
            this.serializer.start();
        } catch(AnnotatorConfigurationException e) {
            // Configuration errors are rethrown as they are. Anything else, including I/O failures
            // when opening the first file, becomes an initialization exception.
            logger.log(Level.SEVERE
                       , MsgCat.getMsg(e));
            throw e;
        } catch(Exception e) {
            logger.log(Level.SEVERE
                       , MsgCat.getMsg(e));
            throw new
                AnnotatorInitializationException(e);
        } finally {
            this.logger.log(Level.INFO, MsgCat.traceExit(MIMLWriteAnnotator.ANNOTATOR_NAME
                                                         , "initialize"));
        }
    }

    /**
     * Create a new document set MIML serializer.
     *
     * @return an initialized serializer
     *
     * @throws FileNotFoundException if the output stream for this
     * MIML file cannot be created.
     */
    private DocumentSetSerializer newSerializer()
        throws FileNotFoundException {
        // Create the date formatter.
        SimpleDateFormat format = new SimpleDateFormat("_yyyyMMdd_HHmmss_");
        // The name is basename + "_yyyyMMdd_HHmmss_" + index + ".miml", for example
        // "out_20240101_120000_0.miml". A null basename gives "null" as the prefix through
        // String.valueOf.
        File file;
        
        // Create the new output file.
        file = new File(outputDirectory
                        , new StringBuilder(String.valueOf(this.basename))
                        .append(format.format(this.date))
                        .append(Integer.toString(this.mimlIndex))
                        .append(".miml") //$NON-NLS-1$
                        .toString());
        
        // If this file exists already, warn and move on to the next index.
        while(file.exists()) {
            // On a collision mimlIndex itself is advanced. Later rollovers therefore continue from
            // the index that was actually used, not from the original sequence.
            logger.log(Level.WARNING
                       , MsgCat.getMsg("IUSN8063W"));
            
            // Increment by another integral value to produce a file
            // output file that hopefully doesnt exist.
            file = new File(this.outputDirectory
                    , new StringBuilder(String.valueOf(this.basename))
                    .append(format.format(this.date))
                    .append(Integer.toString(++this.mimlIndex))
                    .append(".miml") //$NON-NLS-1$
                    .toString());
        }
        
        // Return a new initialized MIML serializer.
        return new DocumentSetSerializerImpl(new FileOutputStream(file));
    }

    /**
     * Each call counts one document toward the current file before conversion. A CAS that converts
     * to null still uses up a slot.
     */
    public void process(JCas aJCas, ResultSpecification aResultSpec) 
        throws AnnotatorProcessException {

        if(this.logger.isLoggable(Level.CONFIG)) {
            this.logger.log(Level.CONFIG
                    , MsgCat.traceEntry(MIMLWriteAnnotator.ANNOTATOR_NAME
                            , "process"));
        }
        
        String docID = null;
        
        // The metadata is read even when output is off, so that a missing annotation is still
        // reported with the document id if there is one.
        try {
            // Try to fetch TAKMI annotation. This should always be there...
            TAKMIMetaData metadata = CasUtil.getTAKMIMetaData(aJCas, this.logger);

            // Save off Document Id so that errors can be tagged with it.
            docID = metadata.getId();
            
            // Has MIML output been turned off?
            if(this.serializer == null) {
                return;
            }
            
            // Check if its time to make a new MIML file.
            if(this.docIndex < this.docsPerMIML) {
                // docIndex counts documents already assigned to the current file. With docsPerMIML
                // = 2, calls 1 and 2 go to file 0 and call 3 rolls over to file 1.
                ++this.docIndex;
            } else {
                // End the current MIML output.
                this.serializer.end();
                
                // Increment the miml file index.
                ++this.mimlIndex;

                // Reset Doc index.
                this.docIndex = 1;

                // Create the new serializer.
                this.serializer = this.newSerializer();

                // Start the miml output.
                this.serializer.start();
            }

            // The conversion happens after the rollover, so a failure in it leaves the new file
            // already open and its slot counted.
            Document miml = MIMLConverter.convert(aJCas, this.stringConverter);

            // Add the MIML after converting its input text and title.
            if(miml != null) {
                String inputText = miml.getInput();
                
                // If a control character pattern is set, then replace
                // any of the pattern matching sequences with the
                // string in PARAM_CONTROL_CHAR_REPLACEMENT string.
                if(this.cntlPattern != null) {
                    // Control characters are replaced before locale conversion, so the pattern
                    // sees the unconverted text.
                    inputText = this.cntlPattern.matcher(inputText)
                        .replaceAll(this.cntlReplacement);
                }
                
                miml.setInput(this.stringConverter.convert(inputText));
                miml.setTitle(this.stringConverter.convert(miml.getTitle()));
                this.serializer.addDocument(miml);
            }
        } catch(AnnotatorProcessException e) {
            // Both branches log with docID. docID stays null if the failure happens before the
            // metadata is read.
            logger.log(Level.SEVERE
                       , MsgCat.getMsg(e, docID));
            throw e;
        } catch(Exception e) {
            logger.log(Level.SEVERE
                       , MsgCat.getMsg(e, docID));
            throw new
                AnnotatorProcessException(e);
        } finally {
            if(this.logger.isLoggable(Level.CONFIG)) {
                this.logger.log(Level.CONFIG, MsgCat.traceExit(MIMLWriteAnnotator.ANNOTATOR_NAME
                                                               , "process"));
            }
        }
    }

    /**
     * Ends the last open MIML file. Because of the early return on a null serializer,
     * super.destroy runs only when output was enabled and ending succeeded.
     */
    public void destroy() {

        if(this.logger.isLoggable(Level.CONFIG)) {
            this.logger.log(Level.CONFIG
                    , MsgCat.traceEntry(MIMLWriteAnnotator.ANNOTATOR_NAME
                            , "destroy"));
        }
        
        try {
            if(this.serializer == null) {
                return;
            }

            this.serializer.end();

            super.destroy();
        } catch(Exception e) {
            logger.log(Level.SEVERE
                       , MsgCat.getMsg(e));
        } finally {
            if(this.logger.isLoggable(Level.CONFIG)) {
                this.logger.log(Level.CONFIG, MsgCat.traceExit(MIMLWriteAnnotator.ANNOTATOR_NAME
                                                               , "destroy"));
            }
        }
    }
}
