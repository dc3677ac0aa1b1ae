/*
 * Runs compiled patterns over the word annotations of each sentence in a UIMA CAS and records
 * every match as a ContiguousContext annotation that spans the matched words. initialize fills one
 * PatternCompiler from the bundled language pattern files and from the .pat files in the
 * configured directories, then compiles it. typeSystemInit looks up optional types. process then
 * picks a sentence and word source, wraps the words in a word factory and hands them to linear,
 * tree or hybrid matching. The settings read during initialize are shared by every later process
 * call, so initialize and typeSystemInit have to run first. When HideCoveredMatch is set, the
 * matches of one sentence are held back and sorted, and those contained in another match of the
 * same trimmed category are dropped before the rest are indexed.
 */
package com.ibm.takmi.nlp.annotator.patternmatcher;

import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.annotation_type.ContiguousContext;
import com.ibm.takmi.nlp.atami.extractor.LALWord;
import com.ibm.takmi.nlp.atami.extractor.LALWordFactory;
import com.ibm.takmi.nlp.atami.extractor.LinearPatternMatcher;
import com.ibm.takmi.nlp.atami.extractor.LinearWordProducer;
import com.ibm.takmi.nlp.atami.extractor.MatchedResult;
import com.ibm.takmi.nlp.atami.extractor.MatchedWord;
import com.ibm.takmi.nlp.atami.extractor.PatternCompiler;
import com.ibm.takmi.nlp.atami.extractor.PatternMatcherException;
import com.ibm.takmi.nlp.atami.extractor.PatternMatcherLogger;
import com.ibm.takmi.nlp.atami.extractor.TreePatternMatcher;
import com.ibm.takmi.nlp.atami.extractor.TreeWordProducer;
import com.ibm.takmi.nlp.debug.XCasDumper;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.nlp.util.NLPProperties;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.JTextAnnotator_ImplBase;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;
import org.xml.sax.InputSource;

import uima.tt.SentenceAnnotation;
import uima.tt.TokenAnnotation;

/**
 * LALCASPatternMatcher extracts TAKMI Contiguous Context (CC) 
 *  from com.ibm.lal.Word or uima.tt.TokenAnnotation using pattern matching.
 */
public class LALCASPatternMatcher extends JTextAnnotator_ImplBase {

    private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved." +
                                            "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * Component name used in every trace message and given to the XCasDumper.
     */
    private static final String ANNOTATOR_NAME = "LALCASPatternMatcher";

    /**
     * Configuration parameter holding a string array of directories whose .pat files are loaded;
     * each entry is resolved by resolveRelativeFilePath.
     */
    public static final String PARAM_PATTERN_DIRECTORY = "PatternDirectory";

    /**
     * Configuration parameter: "en" or "ja" selects a bundled word and phrase pattern pair, any
     * other non-null value fails initialization, and an absent value loads no bundled patterns.
     */
    public static final String PARAM_SYSTEM_PATTERN_LANG = "SystemPatternLang";

    /**
     * Boolean parameter; only when it is true does match() consult the compiler's match type, and
     * otherwise matching is always linear.
     */
    public static final String PARAM_COMPLETE_DEPENDENCY_STRUCTURE = "CompleteDependencyStructure";

    /**
     * Integer parameter: an absent or negative value disables hiding, while zero or more enables
     * it and sets the category depth used for comparison.
     */
    public static final String PARAM_HIDE_COVERD_MATCH = "HideCoveredMatch";

    /**
     * Parameter naming a classpath resource that is read into the POSMap passed to both word
     * factories.
     */
    public static final String PARAM_POSMAP = "POSMAP";

    /**
     * Passed to PatternCompiler when the pattern.matching.max.compile.size property is absent or
     * empty.
     */
    public static final int DEFAULT_MAX_COMPILATION_SIZE = 800;

    // for POS to feature mapping for possible word

    private Type possibleTAKMIWordType;

    /**
     * Feature "cat" of PossibleTAKMIWord, and pPosFeature below is its "pos" feature; both stay
     * null when the type is absent and are handed to KisoWordFactory.
     */
    private Feature pCatFeature;

    private Feature pPosFeature;

    /**
     * Set in typeSystemInit; process tries the uima.tt sentence index only when the type system
     * has that type.
     */
    private boolean hasSentenceAnnotation = false;

    // pre supported pattern files.

    private static final String WORD_EN = "/com/ibm/takmi/nlp/annotator/resource/tkm_en_base_word.pat";

    private static final String PHRASE_EN = "/com/ibm/takmi/nlp/annotator/resource/tkm_en_base_phrase.pat";

    private static final String WORD_JA = "/com/ibm/takmi/nlp/annotator/resource/tkm_ja_base_word.pat";

    private static final String PHRASE_JA = "/com/ibm/takmi/nlp/annotator/resource/tkm_ja_base_phrase.pat";

    // for customized pattern files.

    private static final String EXT = ".pat";

    /**
     * Shared by all instances; loadUserPatterns passes it to listFiles to pick the files ending in
     * .pat.
     */
    private static final FileNameSuffixFilter filter = new FileNameSuffixFilter(EXT);

    /**
     * Created in initialize and filled with patterns, then set to null by destroy.
     */
    private PatternCompiler patternCompiler = null;

    /**
     * Stays null when the POSMAP parameter is absent; it is still passed as is to the word
     * factories.
     */
    private com.ibm.takmi.base.nlp.model.POSMap posMap = null;

    private boolean completeDependencyStructure = false;

    private boolean isHideCoveredMatch = false;

    /**
     * Depth handed to CCComparator; only meaningful while isHideCoveredMatch is true.
     */
    private int hideCoverLevel = -1;

    private Logger logger = null;

    /**
     * Given the whole CAS at the start of each process call.
     */
    private XCasDumper dumper = null;

    public void initialize(AnnotatorContext aContext) throws AnnotatorInitializationException,
            AnnotatorConfigurationException {
        // The steps below depend on their order: the logger must exist before any step logs, the
        // compiler must exist before patterns are read, and loadUserPatterns calls compile() after
        // the system patterns were read.
        super.initialize(aContext);

        try {
            logger = aContext.getLogger();
            logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME, "initialize"));

            // set logger for pattern matcher

            setPatternMatcherLogger();

            // create PatternCompilar

            int maxCompilationSize = getMaxCompilationSize();
            // The size is read from NLPProperties rather than from the annotator context.
            patternCompiler = new PatternCompiler(maxCompilationSize);
            dumper = new XCasDumper(ANNOTATOR_NAME);

            // load pre-supported patterns

            loadSystemPatterns(aContext);

            // load user customized patterns

            loadUserPatterns(aContext);

            // load POS feature mapping

            loadPOSFeaturesMap(aContext);

            // set dependency struct

            setCompleteDependencyStructure(aContext);

            // set CC hiding parameters

            setHideCoveredMatch(aContext);
        } catch (AnnotatorContextException e) {
            // Context and pattern errors are printed, logged and rethrown as
            // AnnotatorInitializationException; configuration exceptions from loadSystemPatterns
            // and loadPOSFeaturesMap pass through unchanged.
            e.printStackTrace();
            logger.log(Level.SEVERE, MsgCat.getMsg(e));
            throw new AnnotatorInitializationException(e);
        } catch (PatternMatcherException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, MsgCat.getMsg(e));
            throw new AnnotatorInitializationException(e);
        } finally {
            logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME, "initialize"));
        }
    }

    /**
     * Registers a pattern matcher log file only when the pattern.matching.log.file property is
     * non-empty; otherwise nothing is registered.
     */
    private void setPatternMatcherLogger() {

        String debugWriteFile = NLPProperties.getProperty("pattern.matching.log.file");
        if (debugWriteFile != null && debugWriteFile.length() > 0) {
            PatternMatcherLogger.registerLogger(debugWriteFile);
            logger.log(Level.INFO, MsgCat.traceData(ANNOTATOR_NAME, "initialize",
                    "pattern.matching.log.file", debugWriteFile));
        }

    }

    /**
     * A non-numeric property value such as "abc" makes parseInt throw NumberFormatException, which
     * none of initialize's catch clauses handles, so it propagates.
     */
    private int getMaxCompilationSize() {
        String maxCompilationSizeStr = NLPProperties.getProperty("pattern.matching.max.compile.size");
        int maxCompilationSize = DEFAULT_MAX_COMPILATION_SIZE;
        if (maxCompilationSizeStr != null && maxCompilationSizeStr.length() > 0) {
            maxCompilationSize = Integer.parseInt(maxCompilationSizeStr);
            logger.log(Level.INFO, MsgCat.traceData(ANNOTATOR_NAME, "initialize",
                    "pattern.matching.max.compile", maxCompilationSizeStr));
        }

        return maxCompilationSize;
    }

    /**
     * Class.getResourceAsStream resolves a name without a leading slash against this class's
     * package, so a POSMAP value like "/x/map" is taken from the classpath root. A missing
     * resource is a configuration error, and a read failure is an initialization error.
     */
    private void loadPOSFeaturesMap(AnnotatorContext aContext) throws AnnotatorContextException,
            AnnotatorConfigurationException, AnnotatorInitializationException {

        String posMapName = (String) aContext.getConfigParameterValue(PARAM_POSMAP);
        if (posMapName != null) {
            InputStream is = this.getClass().getResourceAsStream(posMapName);
            if (is == null) {
                throw new AnnotatorConfigurationException("annotator_resource_not_found",
                        new Object[] { posMapName });
            }

            try {
                posMap = new POSMap(is);
            } catch (IOException e) {
                logger.log(Level.SEVERE, MsgCat.getMsg(e));
                throw new AnnotatorInitializationException(e);
            }

            logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I", PARAM_POSMAP, posMapName));
        }
    }

    /**
     * The value is logged before the null check, so an absent parameter is logged as null.
     * Example: 1 turns hiding on with level 1, while -1 or an absent value leaves it off.
     */
    private void setHideCoveredMatch(AnnotatorContext aContext) throws AnnotatorContextException {

        Integer hideLevel = (Integer) aContext.getConfigParameterValue(PARAM_HIDE_COVERD_MATCH);
        logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I", PARAM_HIDE_COVERD_MATCH, hideLevel));
        if (hideLevel != null && hideLevel.intValue() >= 0) {
            this.isHideCoveredMatch = true;
            this.hideCoverLevel = hideLevel.intValue();
        }
    }

    /**
     * An absent parameter leaves the flag at its current value, which is false after construction
     * or destroy.
     */
    private void setCompleteDependencyStructure(AnnotatorContext aContext) throws AnnotatorContextException {

        Boolean b = (Boolean) aContext.getConfigParameterValue(PARAM_COMPLETE_DEPENDENCY_STRUCTURE);
        if (b != null) {
            this.completeDependencyStructure = b.booleanValue();
            logger.log(Level.INFO, MsgCat.getMsg("IUSN8013I", b));
        }
    }

    /**
     * Both the word and the phrase file are read into the same compiler, word file first; nothing
     * is compiled here.
     */
    private void loadSystemPatterns(AnnotatorContext aContext) throws AnnotatorContextException,
            PatternMatcherException, AnnotatorConfigurationException {

        String patLang = (String) aContext.getConfigParameterValue(PARAM_SYSTEM_PATTERN_LANG);
        logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I", PARAM_SYSTEM_PATTERN_LANG, patLang));
        if (patLang != null) {
            logger.log(Level.INFO, MsgCat.getMsg("IUSN8002I"));
            if (patLang.equals("en")) {
                patternCompiler.readPatterns(new InputSource(this.getClass().getResourceAsStream(WORD_EN)));
                patternCompiler
                        .readPatterns(new InputSource(this.getClass().getResourceAsStream(PHRASE_EN)));
            } else if (patLang.equals("ja")) {
                patternCompiler.readPatterns(new InputSource(this.getClass().getResourceAsStream(WORD_JA)));
                patternCompiler
                        .readPatterns(new InputSource(this.getClass().getResourceAsStream(PHRASE_JA)));
            } else {
                throw new AnnotatorConfigurationException("annotator_parameter_not_valid", new Object[] {
                        patLang, PARAM_SYSTEM_PATTERN_LANG });
            }
        }
    }

    /**
     * Each directory must resolve to an existing directory, or initialization fails with a
     * FileNotFoundException naming the resolved path.
     */
    private void loadUserPatterns(AnnotatorContext aContext) throws AnnotatorContextException,
            AnnotatorInitializationException, PatternMatcherException {

        logger.log(Level.INFO, MsgCat.getMsg("IUSN8011I"));
        String[] patternDirs = (String[]) aContext.getConfigParameterValue(PARAM_PATTERN_DIRECTORY);
        logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I", PARAM_PATTERN_DIRECTORY, patternDirs));
        if (patternDirs != null && patternDirs.length > 0) {
            for (int i = 0; i < patternDirs.length; i++) {
                File patternDir = new File(resolveRelativeFilePath(patternDirs[i], aContext));
                if (!patternDir.isDirectory()) {
                    throw new AnnotatorInitializationException(new FileNotFoundException(patternDir
                            .toString()));
                }
                // File.listFiles gives no guaranteed order, so the order in which a directory's
                // files are read is not fixed.
                File[] files = patternDir.listFiles(filter);
                for (int j = 0; j < files.length; j++) {
                    try {
                        String patternFileName = files[j].getCanonicalPath();
                        logger.log(Level.INFO, MsgCat.getMsg("IUSN8012I", patternFileName));
                        patternCompiler.readPatterns(patternFileName);
                    } catch (IOException e) {
                        // An IOException for one file is logged as a warning and that file is
                        // skipped, and the loop goes on with the next file; a
                        // PatternMatcherException from readPatterns is not caught here.
                        logger.log(Level.WARNING, MsgCat.getMsg("IUSN8040W", files[j]));
                    }
                }
            }
        } else {
            // With no directories configured, only the bundled patterns, if any, reach compile().
            logger.log(Level.INFO, MsgCat.getMsg("IUSN8030I"));
        }
        // compile() also builds the predicates the linear matcher uses, so it runs for the system
        // patterns alone as well.
        patternCompiler.compile();
    }

    /**
     * Tries three places in order: the name as an existing path relative to the working directory,
     * a class loader resource, then each data path element. If none matches, the unchanged name is
     * returned and loadUserPatterns then rejects it unless it is a directory.
     */
    private String resolveRelativeFilePath(String fileName, AnnotatorContext context)
            throws AnnotatorContextException {

        File fileToResolve = new File(fileName);
        if (fileToResolve.exists()) {
            return fileToResolve.getAbsolutePath();
        }

        // Check if the file is in the classpath
        java.net.URL url = this.getClass().getClassLoader().getResource(fileName);
        // The classpath hit is returned as a decoded URL path, so it only points to a real
        // directory when the resource is on the file system rather than inside a jar.
        if (url != null)
            try {
                return url.toURI().getSchemeSpecificPart();
            } catch (java.net.URISyntaxException e) {
                // URISyntaxException arises when the URL holds characters illegal in a URI, for
                // example an unencoded space; the raw URL path, possibly still percent-encoded, is
                // returned instead.
                return url.getPath();
            }

        // Otherwise, look in the data path
        StringTokenizer tokenizer = new StringTokenizer(context.getDataPath(), File.pathSeparator);
        // The data path is split on File.pathSeparator; example: data path "/a:/b" on Unix with
        // name "pats" tries /a/pats and then /b/pats.
        ArrayList<File> datapathElements = new ArrayList<File>();
        while (tokenizer.hasMoreTokens()) {
            datapathElements.add(new File(tokenizer.nextToken()));
        }
        if (datapathElements == null || datapathElements.size() == 0)
            return fileName;
        for (int i = 0; i < datapathElements.size(); i++) {
            File testFile = new File(datapathElements.get(i), fileName);
            if (testFile.exists())
                return testFile.getAbsolutePath();
        }

        return fileName;
    }

    /**
     * Both lookups are optional: getType returns null for a missing type, so possibleTAKMIWordType
     * and its features stay null when PossibleTAKMIWord is not in the type system.
     */
    public void typeSystemInit(TypeSystem ts) throws AnnotatorInitializationException,
            AnnotatorConfigurationException {
        super.typeSystemInit(ts);
        logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME, "typeSystemInit"));
        try {
            // for POS to feature mapping for possible word
            possibleTAKMIWordType = ts.getType("com.ibm.takmi.nlp.annotation_type.PossibleTAKMIWord");
            if (possibleTAKMIWordType != null) {
                pCatFeature = possibleTAKMIWordType.getFeatureByBaseName("cat");
                pPosFeature = possibleTAKMIWordType.getFeatureByBaseName("pos");
            }

            // has uima.tt.SentenceAnnotation?
            hasSentenceAnnotation = ts.getType("uima.tt.SentenceAnnotation") != null;

        } finally {

            logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME, "typeSystemInit"));
        }

    }

    /**
     * Resets the compiler, POS map and both flags; hideCoverLevel, the logger, the dumper and the
     * type references keep their values.
     */
    public void destroy() {
        logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME, "destroy"));

        try {
            patternCompiler = null;
            posMap = null;
            completeDependencyStructure = false;
            isHideCoveredMatch = false;

        } finally {
            logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME, "destroy"));
        }
    }

    public void process(JCas aJCas, ResultSpecification aResultSpec) throws AnnotatorProcessException {

        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG, MsgCat.traceEntry(ANNOTATOR_NAME, "process"));
        }

        // The document id only labels the error and info messages below.
        String docID = CasUtil.getTAKMIMetaData(aJCas, logger).getId();
        try {

            this.dumper.dump(aJCas);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, MsgCat.traceData(ANNOTATOR_NAME, "process", "MatchType",
                        patternCompiler.getMatchTypeName()));
            }

            Iterator<Annotation> sentIt;

            // check com.ibm.lal.Sentence
            sentIt = aJCas.getJFSIndexRepository().getAnnotationIndex(com.ibm.lal.Sentence.type)
                    .iterator();

            // LAL sentences take precedence: when any com.ibm.lal.Sentence exists, uima.tt
            // annotations are not looked at.
            if (sentIt.hasNext()) {
                // LAL CAS

                logger.log(Level.FINE, MsgCat.traceData(ANNOTATOR_NAME, "process", "AnnotationType",
                        "com.ibm.lal.Word"));

                Iterator<Annotation> wordIt = aJCas.getJFSIndexRepository().getAnnotationIndex(
                        com.ibm.lal.Word.type).iterator();
                // The LAL word factory receives only the POS map; no possible-word data is used on
                // this path.
                LALWordFactory wordFactory = new OAEWordFactory(posMap);
                match(aJCas, sentIt, wordIt, wordFactory);

            } else if (hasSentenceAnnotation) {

                // check uima.tt.SentenceAnnotation
                sentIt = aJCas.getJFSIndexRepository().getAnnotationIndex(
                        SentenceAnnotation.type).iterator();

                // If neither kind of sentence exists, nothing is annotated, and a message is
                // logged only when the document text is not blank.
                if (sentIt.hasNext()) {
                    // KISO CAS

                    logger.log(Level.FINE, MsgCat.traceData(ANNOTATOR_NAME, "process",
                            "AnnotationType", "uima.tt.TokenAnnotation"));

                    Iterator<Annotation> wordIt = aJCas.getJFSIndexRepository().getAnnotationIndex(
                            TokenAnnotation.type).iterator();
                    // possibleTAKMIWordType is null if the type system lacks PossibleTAKMIWord;
                    // the words then get no categories from possible words.
                    Iterator<Annotation> ptWordIt = possibleTAKMIWordType == null ? null
                            : aJCas.getAnnotationIndex(possibleTAKMIWordType).iterator();
                    // The possible-word iterator may be null here; the factory also receives the
                    // POS map and features, any of which may be null.
                    LALWordFactory wordFactory = new KisoWordFactory(ptWordIt, posMap, pCatFeature,
                            pPosFeature);
                    match(aJCas, sentIt, wordIt, wordFactory);
                } else {
                    // no linguistic annotations found
                    if (aJCas.getDocumentText().trim().length() != 0) {
                        // ignore empty document.
                        logger.log(Level.INFO, MsgCat.getMsg("IUSN8051I", docID));
                    }
                }
            }

        } catch (Exception e) {
            // Every exception, checked or unchecked, is logged with the document id and rethrown
            // as AnnotatorProcessException.
            logger.log(Level.SEVERE, MsgCat.getMsg(e, docID));
            e.printStackTrace();
            throw new AnnotatorProcessException(e);
        } finally {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, MsgCat.traceExit(ANNOTATOR_NAME, "process"));
            }
        }

    }

    private void match(JCas aJCas, Iterator<Annotation> sentIt, Iterator<Annotation> wordIt, LALWordFactory wordFactory)
            throws PatternMatcherException {

        // The dependency flag being off forces linear matching whatever the compiled patterns
        // declare.
        if (!this.completeDependencyStructure) {
            linearMatch(aJCas, sentIt, wordIt, wordFactory);
        } else {
            // 1: linear, 2: tree, 3: both
            switch (patternCompiler.getMatchType()) {
                // Match types 1, 2 and 3 select linear, tree and hybrid matching; any other value
                // matches nothing.
                case 1:
                    linearMatch(aJCas, sentIt, wordIt, wordFactory);
                    break;
                case 2:
                    treeMatch(aJCas, sentIt, wordIt, wordFactory);
                    break;
                case 3:
                    hybridMatch(aJCas, sentIt, wordIt, wordFactory);
                    break;
            }
        }
    }

    private void hybridMatch(JCas aJCas, Iterator<Annotation> sentIt, Iterator<Annotation> wordIt,
            LALWordFactory wordFactory) throws PatternMatcherException {

        // With no words the sentences are not visited at all, so no ContiguousContext is created.
        if (wordIt == null || !wordIt.hasNext()) {
            return;
        }

        // This cache is shared by both producers; the linear producer is built on the cache alone,
        // not on the word iterator, so it only sees words that the tree producer has placed there.
        List<LALWord> wordCache = new LinkedList<LALWord>();
        TreeWordProducer treeWordProducer = new TreeWordProducer(wordIt, wordFactory, wordCache);
        LinearWordProducer linearWordProducer = new LinearWordProducer(wordCache);
        TreePatternMatcher treePatternMatcher = patternCompiler.getTreePatternMatcher();
        LinearPatternMatcher linearPatternMatcher = patternCompiler.getLinearPatternMatcher();
        List<MatchedResult> matchedResults = new ArrayList<MatchedResult>();

        while (sentIt.hasNext()) {
            Annotation sent = sentIt.next();
            // Only the tree producer gets the sentence range; it reads words from the shared
            // iterator, which moves forward across sentences in index order.
            treeWordProducer.setRange(sent.getBegin(), sent.getEnd());

            // do match
            treePatternMatcher.match(matchedResults, treeWordProducer);
            // Runs after the tree match so that the cache already holds this sentence's words;
            // both matchers append to the same result list.
            linearPatternMatcher.match(matchedResults, linearWordProducer);

            // if matched result found, create CAS
            if (matchedResults.size() != 0) {
                annotateRelationAsTAKMIContiguousContext(aJCas, matchedResults);
            }

            // clear states for later use
            matchedResults.clear();
            // Clearing the results and the linear producer after each sentence keeps one
            // sentence's matches and words out of the next.
            linearWordProducer.clear();

        }

    }

    private void treeMatch(JCas aJCas, Iterator<Annotation> sentIt, Iterator<Annotation> wordIt,
            LALWordFactory wordFactory) throws PatternMatcherException {

        if (wordIt == null || !wordIt.hasNext()) {
            return;
        }

        // Unlike the linear and hybrid paths, this producer is not cleared between sentences; only
        // setRange moves it on.
        TreeWordProducer wordProducer = new TreeWordProducer(wordIt, wordFactory);
        TreePatternMatcher patternMatcher = patternCompiler.getTreePatternMatcher();
        List<MatchedResult> matchedResults = new ArrayList<MatchedResult>();

        while (sentIt.hasNext()) {
            Annotation sent = sentIt.next();
            wordProducer.setRange(sent.getBegin(), sent.getEnd());
            patternMatcher.match(matchedResults, wordProducer);

            // if matched result found, create CAS
            if (matchedResults.size() != 0) {
                annotateRelationAsTAKMIContiguousContext(aJCas, matchedResults);
            }

            // clear states for later use
            matchedResults.clear();
        }
    }

    private void linearMatch(JCas aJCas, Iterator<Annotation> sentIt, Iterator<Annotation> wordIt,
            LALWordFactory wordFactory) throws PatternMatcherException {

        // if no words found then nothing to do.
        if (wordIt == null || !wordIt.hasNext()) {
            return;
        }

        LinearWordProducer wordProducer = new LinearWordProducer(wordIt, wordFactory);
        LinearPatternMatcher patternMatcher = patternCompiler.getLinearPatternMatcher();
        List<MatchedResult> matchedResults = new ArrayList<MatchedResult>();

        while (sentIt.hasNext()) {
            Annotation sent = sentIt.next();
            // The word iterator is shared across sentences and read forward, so sentences must
            // come in ascending offset order, as the annotation index gives them.
            wordProducer.setRange(sent.getBegin(), sent.getEnd());

            // do matching
            patternMatcher.match(matchedResults, wordProducer);

            // if matched result found, create CAS
            if (matchedResults.size() != 0) {
                annotateRelationAsTAKMIContiguousContext(aJCas, matchedResults);
            }

            // clear states for later use
            matchedResults.clear();
            wordProducer.clear();
        }
    }

    /**
     * Called once per sentence, so when hiding is on, matches are compared for covering only
     * within one sentence.
     */
    private void annotateRelationAsTAKMIContiguousContext(JCas aJCas, List<MatchedResult> matchedResults) {

        List<ContiguousContext> generatedCC = new LinkedList<ContiguousContext>();
        for (int i = 0; i < matchedResults.size(); i++) {
            MatchedResult matchedResult = (MatchedResult) matchedResults.get(i);

            // Starting from the text length and zero lets any word's offsets replace them.
            // Example: words at [10,14) and [20,25) give a span of [10,25).
            int minBegin = aJCas.getDocumentText().length();
            int maxEnd = 0;

            List<MatchedWord> wordList = matchedResult.getValueWordList();

            // Value words decide the span when present; the full matched word list is used only
            // when the value list is null or empty.
            if (wordList == null || wordList.size() == 0) {
                wordList = matchedResult.getMatchedWordList();
            }

            for (int k = 0; k < wordList.size(); k++) {
                MatchedWord word = (MatchedWord) wordList.get(k);
                Annotation base = word.getWord().getBase();
                if (base.getBegin() < minBegin)
                    minBegin = base.getBegin();
                if (base.getEnd() > maxEnd)
                    maxEnd = base.getEnd();
            }

            ContiguousContext contigContext = new ContiguousContext(aJCas);
            contigContext.setBegin(minBegin);
            contigContext.setEnd(maxEnd);
            contigContext.setCategory(matchedResult.getCategory());
            contigContext.setRepresentation(matchedResult.getValue());
            // Without hiding each CC is indexed at once; otherwise all of this sentence's CCs wait
            // for removeCoveredMatch.
            if (!isHideCoveredMatch) {
                contigContext.addToIndexes();
            } else {
                generatedCC.add(contigContext);
            }
        }

        // do additional process for generated CC
        if (generatedCC.size() != 0)
            postProcessOnCC(generatedCC);
    }

    private void postProcessOnCC(List<ContiguousContext> generatedCCList) {

        if (!this.isHideCoveredMatch)
            return;

        // Survivors are indexed in the order the matches were produced, not in the sorted order.
        List<ContiguousContext> resultList = removeCoveredMatch(generatedCCList);
        Iterator<ContiguousContext> itr = resultList.iterator();
        while (itr.hasNext()) {
            ContiguousContext cc = itr.next();

            cc.addToIndexes();
        }
    }

    /**
     * Sorts a copy so that, within each trimmed category, a wider span comes before the spans it
     * may contain. Each candidate then removes the following entries it contains until it meets
     * one with another category or one it does not contain, and that entry becomes the next
     * candidate.
     */
    private List<ContiguousContext> removeCoveredMatch(List<ContiguousContext> testList) {

        ContiguousContext[] testArray = (ContiguousContext[]) testList.toArray(new ContiguousContext[testList.size()]);

        CCComparator comparator = new CCComparator(this.hideCoverLevel);
        // Arrays.sort on objects is stable, so of two CCs with equal trimmed category and equal
        // span, the one earlier in testList stays first and survives.
        Arrays.sort(testArray, comparator);

        Set<ContiguousContext> removeList = new HashSet<ContiguousContext>();
        List<ContiguousContext> returnList = new ArrayList<ContiguousContext>();
        int count = 0;
        int size = testArray.length;
        for (int i = 0; i < size; i++) {

            // get cc1
            ContiguousContext cc = testArray[i];

            int ccBegin = cc.getBegin();
            int ccEnd = cc.getEnd();

            for (int j = (i + 1); j < size; j++) {

                // get cc2
                ContiguousContext anotherCC = testArray[j];

                int anotherBegin = anotherCC.getBegin();
                int anotherEnd = anotherCC.getEnd();

                count++;

                // If compared CC are not same category path on same compare
                // level, no need to compare because the list is sorted,
                // then go forward.
                // If categories are same, compare the ranges.

                if (!comparator.isSameCategory(cc.getCategory(), anotherCC.getCategory())) {
                    // go forward with inner loop
                    i = j - 1;
                    break; // break out from the inner loop
                }

                // comparing category is same, go to compare ranges

                // cc1 and cc2 are same range
                boolean completeMatch = ((ccBegin == anotherBegin) && (ccEnd == anotherEnd));
                // cc1 covers cc2
                boolean ccCoversAnother = ((ccBegin < anotherBegin) && (anotherEnd < ccEnd));
                boolean ccCoversAnotherLeft = ((ccBegin <= anotherBegin) && (anotherEnd < ccEnd));
                boolean ccCoversAnotherRight = ((ccBegin < anotherBegin) && (anotherEnd <= ccEnd));

                // Together the four tests amount to containment, ccBegin <= anotherBegin and
                // anotherEnd <= ccEnd. Example at level 1: "a.b.x" at [0,30] removes "a.b.y" at
                // [5,10], but at level 2 the categories differ and both stay.
                if (completeMatch || ccCoversAnother || ccCoversAnotherLeft || ccCoversAnotherRight) {
                    removeList.add(anotherCC); // cc1 covers c2. hide it!
                    continue;
                }

                // The first entry not contained becomes the next candidate; the entries skipped
                // over were already removed.
                i = j - 1;
                break; // no covering relation exists, go forward with inner
                // loop

            } // inner loop end

        } // ourter loop end

        // Rebuilt from the unsorted input so that the survivors keep their production order.
        for (int i = 0; i < testList.size(); i++) {
            ContiguousContext cc = (ContiguousContext) testList.get(i);

            if (!removeList.contains(cc)) {
                returnList.add(cc);
            }
        }

        return returnList;
    }

    /**
     * Orders CCs by trimmed category, then by ascending begin, then by descending end, which puts
     * the wider of two spans with the same begin first.
     */
    private class CCComparator implements Comparator {
        private int level = -1;

        /**
         * Separator between the levels of a category path.
         */
        private final String categoryPathSepalator = ".";

        public CCComparator(int categoryLevel) {
            this.level = categoryLevel;
        }

        /**
         * Keeps the first level+1 dot-separated segments. Examples with "a.b.c": level 0 gives
         * "a", level 1 gives "a.b", and level 2 or more finds no further dot and returns "a.b.c"
         * unchanged.
         */
        public String trimCategory(String category) {

            int end = -1;
            for (int i = 0; i <= level; i++) {
                end = category.indexOf(categoryPathSepalator, end + 1);
                if (end == -1)
                    break;
            }
            return end != -1 ? category.substring(0, end) : category;
        }

        /**
         * Two categories count as equal when their trimmed prefixes are equal, which matches how
         * compare() groups them.
         */
        public boolean isSameCategory(String category1, String category2) {
            String trimmedCategory1 = trimCategory(category1);
            String trimmedCategory2 = trimCategory(category2);
            return trimmedCategory1.equals(trimmedCategory2);
        }

        public int compare(Object arg0, Object arg1) {
            ContiguousContext cc1 = (ContiguousContext) arg0;
            ContiguousContext cc2 = (ContiguousContext) arg1;

            String cat1 = trimCategory(cc1.getCategory());
            String cat2 = trimCategory(cc2.getCategory());

            int rc = cat1.compareTo(cat2);
            if (rc != 0)
                return rc;

            if (cc1.getBegin() != cc2.getBegin())
                return cc1.getBegin() - cc2.getBegin();
            else
                return cc2.getEnd() - cc1.getEnd(); // wide range goes first

        }
    }

}
