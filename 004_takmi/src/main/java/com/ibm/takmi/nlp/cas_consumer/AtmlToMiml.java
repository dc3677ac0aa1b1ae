/*
 * Command-line converter: main checks the arguments and calls run, which reads the database
 * configuration to learn its language, parses the analysis engine and MIML consumer descriptors
 * from the classpath, points their parameters at the database folders and the output file, and
 * then feeds each ATML document through the engine and into the consumer one CAS at a time. The
 * document iterator, consumer and engine are released in a finally block whether the loop
 * completes or throws.
 */
package com.ibm.takmi.nlp.cas_consumer;

import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.atami.document.AtmlDocumentIteratorImpl;
import com.ibm.takmi.nlp.categorizer.search.TAKMIMetadataAssigner;

import java.io.File;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CasConsumer;
import org.apache.uima.collection.CasConsumerDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.util.XMLInputSource;
import org.apache.uima.util.XMLParser;
import org.apache.uima.util.impl.ProcessTrace_impl;

/**
 * Runs the text analysis engine of a database's language (TAKMI_en or TAKMI_ja) over the documents
 * of an ATML file and writes them with TAKMIMimlCasConsumer into one MIML file.
 * The dictionaries of &lt;db&gt;/dic/category and the patterns of &lt;db&gt;/pattern are used when
 * the folders exist.
 */
public class AtmlToMiml {

    private static final String DESCRIPTOR_PATH = "/com/ibm/takmi/nlp/desc/";

    public static void main(String[] args) throws Exception {
        // Any count other than three prints the usage and exits with status 2 before any file is
        // touched.
        if (args.length != 3) {
            System.err.println("Usage: java " + AtmlToMiml.class.getName()
                               + " <database directory> <ATML file> <MIML file>");
            System.exit(2);
        }
        int count = run(new File(args[0]), new File(args[1]), new File(args[2]));
        System.err.println(count + " documents were written to " + args[2]);
    }

    /**
     * @return the number of documents analysed.
     */
    public static int run(File dbDir, File atmlFile, File mimlFile) throws Exception {
        // The configuration starts with an empty name and is filled by the reader from the
        // database directory; its language code selects the descriptor, so "ja" loads
        // TAKMI_ja.xml.
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(dbDir, "");
        new DatabaseConfigurationReader(dbDir).read(dbConfig);
        String language = dbConfig.getLanguage().getLanguage();
        // The dictionary lookup reads the category tree, and the categorizer its model, from here.
        System.setProperty("takmi.database.directory", dbDir.getAbsolutePath());

        XMLParser parser = UIMAFramework.getXMLParser();
        AnalysisEngineDescription aeDesc = parser.parseAnalysisEngineDescription(
                descriptor("TAKMI_" + language + ".xml"));
        ConfigurationParameterSettings aeSettings =
            aeDesc.getAnalysisEngineMetaData().getConfigurationParameterSettings();
        // Each folder overrides the descriptor's own setting only when it exists as a directory;
        // otherwise the value from the XML stays in force.
        setDirectory(aeSettings, "DictionaryDirectory", new File(dbDir, "dic/category"));
        setDirectory(aeSettings, "PatternDirectory", new File(dbDir, "pattern"));
        CasConsumerDescription ccDesc = parser.parseCasConsumerDescription(
                descriptor("TAKMIMimlCasConsumer.xml"));
        ConfigurationParameterSettings ccSettings =
            ccDesc.getCasConsumerMetaData().getConfigurationParameterSettings();
        // The consumer is told both the output path and the same language code that chose the
        // engine descriptor.
        ccSettings.setParameterValue(TAKMIMimlCasConsumer.PARAM_OUTPUT_FILE, mimlFile.getPath());
        ccSettings.setParameterValue(TAKMIMimlCasConsumer.PARAM_LANGUAGE, language);

        AnalysisEngine ae = UIMAFramework.produceAnalysisEngine(aeDesc);
        DocumentIterator documents = new AtmlDocumentIteratorImpl(atmlFile, "UTF-8");
        CasConsumer consumer = UIMAFramework.produceCasConsumer(ccDesc);
        int count = 0;
        try {
            // One JCas is created and reused: reset clears the previous document's text and
            // annotations before the next text is set, so only one document's analysis is held at
            // a time.
            JCas jcas = ae.newJCas();
            while (documents.hasNext()) {
                Document document = documents.nextDocument();
                jcas.reset();
                jcas.setDocumentText(document.getInput());
                // Runs after the text is set and before the engine processes, so whatever it adds
                // to the CAS is present during analysis and is passed on to the consumer.
                TAKMIMetadataAssigner.annotate(document, jcas);
                ae.process(jcas);
                consumer.processCas(jcas.getCas());
                count++;
            }
            // Reached only when every document was processed; an exception skips it and goes
            // straight to the cleanup below.
            consumer.collectionProcessComplete(new ProcessTrace_impl());
        } finally {
            documents.close();
            consumer.destroy();
            ae.destroy();
        }
        return count;
    }

    /**
     * Descriptors are resolved on the classpath under DESCRIPTOR_PATH; getResource gives null for
     * a name that is not there.
     */
    private static XMLInputSource descriptor(String name) throws Exception {
        return new XMLInputSource(AtmlToMiml.class.getResource(DESCRIPTOR_PATH + name));
    }

    /**
     * The path is wrapped in a one-element String array, the form the multi-valued parameter
     * takes.
     */
    private static void setDirectory(ConfigurationParameterSettings settings, String name, File dir) {
        if (dir.isDirectory()) {
            settings.setParameterValue(name, new String[] { dir.getAbsolutePath() });
        }
    }
}
