/*
 * Builds a database configuration file, conf/database_config.xml under the database directory,
 * from a template and a list of data entries. Each entry names an input file with its path type,
 * data type and range of document ids. main first calls getopt, which fills the option fields and
 * their defaults, and then process, which validates them, copies the template to a backup file,
 * collects entries through getDataEntries and streams the copy through a SAX parser into an editor
 * that writes the result with an XML serializer. Entries come from one of three sources: every
 * .miml and .atml file of an input directory, only those files not already listed in the existing
 * configuration (-diff), or a tab-separated import list. Document ids are handed out in
 * consecutive ranges ordered by file timestamp.
 */
package com.ibm.takmi.impl.std.config;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.atami.document.AtmlDocumentIteratorImpl;
import com.ibm.takmi.impl.std.document.DocumentIteratorImpl;
import com.ibm.takmi.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Database configuration file(database_config.xml) generator.
 * 
 * With -dbdir, all the files in the input directory are registered into the database_config.xml.
 * 
 * With -diff, all the files in the input directory are checked and if there are new files on these files, they are registered to the database_config.xml.
 * (Therefore if there is one file which contains all the existing documents and some new documents, these new documents are not imported.) 
 * 
 */
public class DatabaseConfigurationFileGenerator
{
    // file names
    public static final String OUTPUT_FILENAME = "database_config.xml";

    public static final String DEFAULT_TEMPLATE_FILENAME = "database_config_template.xml";
    /**
     * The template is always copied to this name inside conf before parsing, so every run leaves
     * this copy behind, and a copy from an earlier run is deleted first.
     */
    public static final String BACKUP_FILENAME = "database_config.xml.sysbackup";
    
    /**
     * Path type values written into each entry and accepted in import lists; when existing entries
     * are compared under -diff, a relative path is resolved against the database directory and an
     * absolute one is used as it stands.
     */
    public static final String PATH_TYPE_RELATIVE = "relative";
    public static final String PATH_TYPE_ABSOLUTE = "absolute";
    
    // file separator
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Input directory relative to the database directory, db/miml where the separator is a slash;
     * relative entries store this prefix followed by the file name.
     */
    public static final String DEFAULT_RELATIVE_INPUT_PATH = new StringBuffer().append("db").append(FILE_SEPARATOR).append("miml").toString();
    
    // data type names
    public static final String DATA_TYPE_MIML = "miml";
    public static final String DATA_TYPE_ATML = "atml";
    
    // options
    public static final String OPTION_HELP = "-help";
    public static final String OPTION_H = "-h";
    public static final String OPTION_HELPMORE = "-helpmore";
    public static final String OPTION_TEMPLATE = "-template";
    public static final String OPTION_DBDIR = "-dbdir";
    public static final String OPTION_DIFF = "-diff";
    public static final String OPTION_CHECK = "-check";
    public static final String OPTION_MAXDOC = "-maxdoc";
    public static final String OPTION_ABSOLUTE = "-absolute";
    public static final String OPTION_IMPORTLIST = "-importlist";
    
    // status
    public static final int SUCCESS = 0; // return value for success
    /**
     * Exit status codes passed to System.exit by main: SUCCESS after a complete run, FAIL when
     * process throws, and ILLEGAL_ARGUMENT when getopt rejects the arguments, help requests
     * included.
     */
    public static final int FAIL = 1; // return value for fail
    public static final int ILLEGAL_ARGUMENT = 2; // return value for illegal argument
    
    // SAX parser detail implementation
    private static final String SAX_PARSER_IMPLEMENTATION = "org.apache.xerces.parsers.SAXParser";
    
    // default number of documents in single input file
    public static final int DEFAULT_DOC_NUM_PER_FILE = 100000;
    
    
    /** logger */
    private static final Logger logger = Logger.getLogger((DatabaseConfigurationFileGenerator.generatorClass == null ? (DatabaseConfigurationFileGenerator.generatorClass = classForName("com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator")) : DatabaseConfigurationFileGenerator.generatorClass).getName());
    
    
    // member variables
    private File templateFile = null;
    private File databaseDir = null;
    /**
     * Null until -check is seen; getopt sets it to false when the option is absent and isValid
     * rejects null, so process can unbox it.
     */
    private Boolean isCheck = null;
    /**
     * Fixed size of the id range given to each new input file (-maxdoc); when null, the documents
     * of each file are counted instead.
     */
    private Integer maxDocNum = null;
    /**
     * Set by -absolute: input files are scanned in this directory and entries store absolute
     * paths; when null the default db/miml directory under the database directory is scanned and
     * entries store relative paths.
     */
    private File inputFileDir = null;
    
    /**
     * It also makes the default template the existing conf/database_config.xml, and makes process
     * build the editor with false instead of true.
     */
    private boolean isDiffFromInputFileDir = false; // true if you want to add the difference from specified input directory
    private DataEntry[] diffEntries;
    
    /**
     * Set by -importlist; entries are then read from this tab-separated file instead of scanning a
     * directory, except under -diff, which getDataEntries checks first.
     */
    private File importInputListFile = null;
    
    
    /**
     * main method for command line execution 
     */
    public static void main(String[] args)
    {
        // getopt stores the options in this instance's fields, which process then reads, so one
        // instance carries state from parsing to generation.
        DatabaseConfigurationFileGenerator generator = new DatabaseConfigurationFileGenerator();
        
        // parse options
        if (!generator.getopt(args)) {
            logger.log(Level.SEVERE, "IUSS0230E Arguments are invalid.");
            // Reached for invalid options and also for -help, -h and -helpmore, because getopt
            // returns false for those too after printing usage.
            System.exit(ILLEGAL_ARGUMENT);
        }
        
        // Any Throwable from process, including parse, I/O and runtime errors, is logged and ends
        // the run with status FAIL.
        try {
            generator.process();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "IUSS0231E Error occurred during the process.", e);
            System.exit(FAIL);
        }
        // Success is reported on standard error and in the log before exiting with SUCCESS.
        System.err.println("database_config.xml has been generated successfully.");
        logger.log(Level.INFO, "IUSS0232I database_config.xml has been generated successfully.");
        System.exit(SUCCESS);
    }
    
    /**
     * parse the arguments(command line options)
     */
    public boolean getopt(String[] args)
    {
        // With no arguments the short usage is printed and false returned; since -dbdir is
        // mandatory, an empty argument list could never succeed.
        if( (args == null) || (args.length < 1)) {
            printUsage();
            return false;
        }
                
        boolean isSuccess = true;
        boolean isMore = false;
        
        try {
            // Each option that takes a value advances i past it; if the value is missing, args[i]
            // throws ArrayIndexOutOfBoundsException, which the catch below turns into a failure
            // with usage printed. -diff may be repeated without error, while every other option is
            // rejected when given twice.
            for(int i=0; i< args.length; i++) {
                if(args[i].equals(OPTION_HELP) || args[i].equals(OPTION_H) ) {
                    isSuccess = false; // return false to show help
                    break;
                } 
                if(args[i].equals(OPTION_HELPMORE)) {
                    isSuccess = false; // return false to show help
                    isMore = true;
                    break;
                } 
                
                if (args[i].equals(OPTION_TEMPLATE)) {
                    if (templateFile != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0233W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    i++;
                    this.templateFile = new File(args[i]);
                } else if (args[i].equals(OPTION_DIFF)) {
                    isDiffFromInputFileDir = true;
                } else if (args[i].equals(OPTION_DBDIR)) {
                    if (databaseDir != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0234W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    i++;
                    this.databaseDir = new File(args[i]);
                } else if (args[i].equals(OPTION_CHECK)) {
                    if (isCheck != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0235W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    isCheck = new Boolean(true);
                } else if (args[i].equals(OPTION_MAXDOC)) {
                    if (maxDocNum != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0236W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    i++;
                    // A non-numeric value throws NumberFormatException here, handled by the catch
                    // like any other malformed option.
                    maxDocNum = new Integer(args[i]);
                } else if (args[i].equals(OPTION_ABSOLUTE)) {
                    if (inputFileDir != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0237W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    i++;
                    this.inputFileDir = new File(args[i]);
                } else if (args[i].equals(OPTION_IMPORTLIST)) {
                    if (importInputListFile != null) {
                        // duplicated option
                        logger.log(Level.WARNING, new StringBuffer().append("IUSS0238W Duplicate option : ").append(args[i]).toString());
                        isSuccess = false; // return false to show help
                        break;
                    }
                    
                    // This only sees an -absolute given earlier on the line; isValid rejects the
                    // pair in either order before any processing.
                    if (inputFileDir != null) {
                        // -importlist is used with -absolute
                        logger.log(Level.WARNING, "IUSS0239W -importlist cannot be used with -absolute");
                        isSuccess = false; // return false to show help
                        break;
                    }
                    
                    i++;
                    this.importInputListFile = new File(args[i]);
                } else {
                    // unexpected option
                    logger.log(Level.WARNING, new StringBuffer().append("IUSS0240W Unknown option :").append(args[i]).toString());
                    isSuccess = false; // return false to show help
                    break;
                }
            }
        } catch (Throwable e) {
            isSuccess = false;
            logger.log(Level.SEVERE, "IUSS0241E Illegal options.");
        } finally {
            // Usage is printed from finally so that help requests, bad options and exceptions all
            // show it; isMore is true only when -helpmore stopped the loop.
            if (isSuccess == false) printUsage(isMore);
        }
        if(isSuccess == false) {
            return false;
        }
        
        // check mandatory options
        if (databaseDir == null) {
            // -dbdir is the only mandatory option; without it false is returned, and usage is not
            // printed on this path.
            logger.log(Level.SEVERE, "IUSS0242E Mandatory option -dbdir is not found.");
            return false;
        }
        // initialize default values of optional options
        if (templateFile == null) {
            // The default template is resolved under the database directory as
            // conf/database_config_template.xml, or conf/database_config.xml with -diff, whose
            // entries are kept.
            this.templateFile = new File(databaseDir, "conf/" + (isDiffFromInputFileDir ? OUTPUT_FILENAME : DEFAULT_TEMPLATE_FILENAME)); 
        }
        // Without -check an existing database_config.xml is overwritten.
        if (isCheck == null) {
            isCheck = new Boolean(false);
        }
        
        return true;
    }
    
    
    /**
     * execute this program
     */
    public void process() throws Exception
    {        
        // check parameters
        isValid();

        // The output always goes to conf/database_config.xml under the database directory,
        // whatever template was chosen.
        File outputFile = new File(databaseDir, new StringBuffer().append("conf").append(FILE_SEPARATOR).append(OUTPUT_FILENAME).toString());
        
        // isCheck is unboxed here; it cannot be null because isValid has just rejected that case.
        if (isCheck && outputFile.exists()) {
            throw new IOException(outputFile.getAbsolutePath() + " already exists. "
                        + " If you want to overwrite, please do not use the option "
                        + OPTION_CHECK);
        }

        // read the existing database config
        DatabaseConfigurationReader dbConfigReader = new DatabaseConfigurationReader(databaseDir);
        // The existing configuration is read before anything is written; if reading throws, the
        // run stops before the backup or the output file is touched.
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(databaseDir, "");
        dbConfigReader.read(dbConfig);
        // dbConfig.getFilePath() is like /home/takmi/databases/db1/conf/database_config.xml
        
        File dbConfigFile = new File(dbConfig.getFilePath());
        
        // copy the template to database_config.xml.sysbackup and use the copy as template
        File backupFile = new File(databaseDir, new StringBuffer().append("conf").append(FILE_SEPARATOR).append(BACKUP_FILENAME).toString());
        // A backup left by an earlier run is removed first; if it cannot be deleted the run stops
        // before the template is copied.
        if (backupFile.exists()) {
            if (!backupFile.delete()) {
                throw new IOException(new StringBuffer().append("Failed to delete a backup file [").append(backupFile.getAbsolutePath()).append("]").toString());
            }
        }
        
        // Parsing reads this copy instead of the template itself, because opening the output
        // stream below truncates conf/database_config.xml, which is the default template under
        // -diff. Thanks to the copy, the existing entries are still available to the parser.
        FileUtil.copy(templateFile, backupFile);
        this.templateFile = backupFile;
        
        // get new entries
        DataEntry[] newEntries = getDataEntries();
        
        if (!templateFile.canRead()) {
            throw new IOException("File [" + templateFile + "] cannot be read.");
        }
        
        // serializer
        OutputFormat format = new OutputFormat("xml","UTF-8",true);
        format.setLineWidth(0);
        format.setLineSeparator(LINE_SEPARATOR);
        // Opening this stream creates or truncates the output file, so from here on the previous
        // content exists only in the backup copy.
        XMLSerializer serializer = new XMLSerializer (new FileOutputStream (outputFile), format);
        
        // editor
        DatabaseConfigurationDataEntryEditor editor = null;
        // The editor's constructor flag is false under -diff and true otherwise; all new entries
        // are handed to the editor before any template event reaches it.
        if (isDiffFromInputFileDir) {
            editor = new DatabaseConfigurationDataEntryEditor(false);
        } else {
            editor = new DatabaseConfigurationDataEntryEditor(true);
        }
        editor.setXMLSerializer(serializer);
        for(int i=0; i<newEntries.length; i++) {
            editor.appendDataEntry(newEntries[i]);
        }
        
        // XMLReader
        XMLReader parser = null;
        // The reader comes from the org.xml.sax.driver system property or the platform default;
        // only if that fails is the Xerces parser class named explicitly, and failure of both is
        // fatal.
        try {
            parser = XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            try {
                parser = XMLReaderFactory.createXMLReader(SAX_PARSER_IMPLEMENTATION);
                
                logger.log(Level.FINE, new StringBuffer().append("IUSS0243I Default XMLReader is specified : "). append(SAX_PARSER_IMPLEMENTATION).toString());
            } catch (SAXException ee) {
                logger.log(Level.SEVERE, new StringBuffer().append("IUSS0244E Failed to initialize SAX parser").toString(),  ee);
                throw new RuntimeException("Failed to initialize SAX parser", ee);
            }
        }
        try {
            InputSource inputSource = new InputSource(new FileInputStream(templateFile));
            inputSource.setEncoding("UTF-8");
            parser.setContentHandler(editor);
            // Registering the editor as lexical handler as well lets it receive comments, CDATA
            // boundaries and DTD events from the template, not only elements and text.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", editor);
            parser.parse(inputSource);
        } catch(org.xml.sax.SAXException e) {
            // Parse errors are logged and rethrown as MilneException naming the copy that was
            // being parsed.
            logger.log(Level.SEVERE, new StringBuffer().append("IUSS0245E Failed to parse the file[").append(templateFile).append("]").toString(), e);
            throw new MilneException(new StringBuffer().append("Failed to parse the file[").append(templateFile).append("]").toString(), e);
        }
    }
    
    
    /**
     * Builds the entries to add in one of three modes chosen from the option fields: -diff is
     * tested first, then a directory scan when no import list is set, otherwise the import list.
     * In both scanning modes each .miml or .atml file gets a consecutive id range whose size is
     * -maxdoc when set or else the file's document count; under -diff the first range starts just
     * above the largest id already configured. Import-list entries keep the ids written in the
     * list.
     */
    private DataEntry[] getDataEntries() throws Exception
    {
        DataEntry[] regList = null;
        
        if (isDiffFromInputFileDir ) {
            // read existing database config
            DatabaseConfigurationReader dbConfigReader = new DatabaseConfigurationReader(this.databaseDir);
            DatabaseConfiguration dbConfig = new DatabaseConfiguration(this.databaseDir, "");
            dbConfigReader.read(dbConfig);
            
            DataEntry[] existingEntries = dbConfig.getDataEntries();
            // Holds canonical File objects so that an entry and a scanned file match even when
            // their paths are spelled differently, for example with . or .. segments or a symbolic
            // link.
            Set existingFileSet = new HashSet();
            
            // max doc id of the existing documents
            int existingMaxDocId = -1;
            
            for (int i = 0; i < existingEntries.length; i++) {
                String path = existingEntries[i].getPath();
                String pathType = existingEntries[i].getPathType();
                if (PATH_TYPE_ABSOLUTE.equals(pathType)) {
                    existingFileSet.add(new File(path).getCanonicalFile());
                } else if (PATH_TYPE_RELATIVE.equals(pathType)) {
                    // Relative entries are resolved against the database directory, the same base
                    // as the default input directory.
                    existingFileSet.add(new File(databaseDir.getAbsolutePath() + FILE_SEPARATOR + path).getCanonicalFile());
                } else {
                    // ERROR
                    throw new MilneException("Illegal path type : " + pathType);
                }
                
                int maxDocId = existingEntries[i].getMaxDocId();
                if (existingMaxDocId < maxDocId) existingMaxDocId = maxDocId;
            }
            
            // scan the input file directory
            List newInputFileList = new ArrayList();
            
            File dir = null;

            String inputFileRelativePath = DEFAULT_RELATIVE_INPUT_PATH;

            // set the directory of input files
            if (inputFileDir == null) {
                dir = new File(databaseDir, inputFileRelativePath);
            } else {
                dir = inputFileDir;
            }
            // A missing or unreadable input directory is an error in this mode.
            if (!dir.canRead()) {
                throw new IOException("Directory [" + dir.getAbsolutePath() + "] cannot be read.");
            }

            File [] files = dir.listFiles();
            for(int j=0; j<files.length; j++) {
                // Only regular files ending in .miml or .atml that no existing entry names are
                // taken; a file already listed stays out even if documents were added to it.
                if(files[j].isFile()
                    && (files[j].getName().endsWith(".miml") || files[j].getName().endsWith(".atml"))
                    && (!existingFileSet.contains(files[j].getCanonicalFile()))) {
                    newInputFileList.add(files[j]);
                }
            }
            // With nothing new an empty array is returned, so process hands no entries to the
            // editor.
            if(newInputFileList.size() == 0) {
                logger.log(Level.WARNING,new StringBuffer().append("IUSS0246W No input files exist in the directory [").append(dir.getAbsolutePath()).append("].").toString());
                return new DataEntry[0];
            }

            File[] newInputFiles = (File[]) newInputFileList.toArray(new File[0]);

            // Arrays.sort on objects is stable, so sorting by path and then by timestamp orders
            // files by modification time, with equal times ordered by path. With timestamps b=200,
            // a=200 and c=100 the final order is c, a, b.
            Arrays.sort(newInputFiles, new FilePathComparator());
            Arrays.sort(newInputFiles, new FileTimestampComparator());

            DataEntry[] newDataEntries = new DataEntry[newInputFiles.length];

            int lastDocId = existingMaxDocId; // the last number of existing entries (minimum possible value for new entries)

            for (int j = 0; j < newDataEntries.length; j++) {
                // With an existing maximum of 49999 and a new file of 300 documents, the range is
                // 50000 to 50299 and the next file starts at 50300; with -maxdoc 100000 the same
                // file gets 50000 to 149999 without being read.
                int minDocId = lastDocId + 1;
                int maxDocId = -1;

                if (maxDocNum != null) {
                    maxDocId = lastDocId + maxDocNum.intValue();
                } else {
                    // check doclist
                    DocumentIterator docIterator = null;
                    // The extension picks the iterator; only .miml and .atml files pass the filter
                    // above, so anything else here ends in .atml. Every document is read once, as
                    // UTF-8, just to be counted.
                    if(newInputFiles[j].getName().endsWith(".miml") ){
                        docIterator = new DocumentIteratorImpl(newInputFiles[j],"UTF-8");
                    } else {
                        docIterator = new AtmlDocumentIteratorImpl(newInputFiles[j],"UTF-8");
                    }
                    int numberOfDocs = 0;
                    while(docIterator.hasNext()){
                        docIterator.nextDocument();
                        numberOfDocs++;
                    }
                    docIterator.close();
                    // An empty file still takes one id: with lastDocId 49999 its range is 50000 to
                    // 50000, so every range is non-empty and the next file starts at 50001.
                    if(numberOfDocs == 0) {
                        maxDocId = lastDocId + 1;
                    }else{
                        maxDocId = lastDocId + numberOfDocs;
                    }
                }
                
                String type = null;
                // Without -absolute the stored path is the default relative directory plus the
                // file name, for example db/miml/a.miml; with -absolute it is the file's absolute
                // path.
                if (inputFileDir == null) {
                    // use type "relative"
                    newDataEntries[j] = new DataEntry(PATH_TYPE_RELATIVE, new StringBuffer().append(inputFileRelativePath).append(FILE_SEPARATOR).append(newInputFiles[j].getName()).toString() , DatabaseConfigurationUtil.getDataType(newInputFiles[j].getName()), minDocId, maxDocId);
                } else {
                    // use type "absolute"
                    newDataEntries[j] = new DataEntry(PATH_TYPE_ABSOLUTE, newInputFiles[j].getAbsolutePath(), DatabaseConfigurationUtil.getDataType(newInputFiles[j].getName()), minDocId, maxDocId);
                }
                logger.log(Level.INFO, new StringBuffer().append("IUSS0247I File[").append(newInputFiles[j].getAbsolutePath()).append("] has been added to the index entry list.").toString());
                // Ranges chain, so the next file starts one above this file's maximum.
                lastDocId = maxDocId;
            }

            regList = newDataEntries;
        } else if (importInputListFile == null) {
            // import from input file directory
            // scan the input file directory
            List newInputFileList = new ArrayList();
            
            // The directory is scanned as under -diff but without excluding configured files, and
            // ids restart from 0.
            File dir = null;

            String inputFileRelativePath = DEFAULT_RELATIVE_INPUT_PATH;

            // set the directory of input files
            if (inputFileDir == null) {
                dir = new File(databaseDir, inputFileRelativePath);
            } else {
                dir = inputFileDir;
            }
            if (!dir.canRead()) {
                throw new IOException("Directory [" + dir.getAbsolutePath() + "] cannot be read.");
            }

            File [] files = dir.listFiles();
            for(int j=0; j<files.length; j++) {
                if(files[j].isFile()
                    && (files[j].getName().endsWith(".miml") || files[j].getName().endsWith(".atml"))) {
                    newInputFileList.add(files[j]);
                }
            }
            // Unlike -diff, an empty directory only logs a warning; the loops below then run zero
            // times and an empty array is returned.
            if(newInputFileList.size() == 0) {
                logger.log(Level.WARNING,new StringBuffer().append("IUSS0248W No input files exist in the directory [").append(dir.getAbsolutePath()).append("].").toString());
            }

            File[] newInputFiles = (File[]) newInputFileList.toArray(new File[0]);

            Arrays.sort(newInputFiles, new FilePathComparator());
            Arrays.sort(newInputFiles, new FileTimestampComparator());

            DataEntry[] newDataEntries = new DataEntry[newInputFiles.length];

            int lastDocId = -1; // no existing entries, so new entries start from 0

            // With -maxdoc 100000 and two files the ranges are 0 to 99999 and 100000 to 199999;
            // with counted files of 5 and 0 documents they are 0 to 4 and 5 to 5.
            for (int j = 0; j < newDataEntries.length; j++) {
                int minDocId = lastDocId + 1;
                int maxDocId = -1;

                if (maxDocNum != null) {
                    maxDocId = lastDocId + maxDocNum.intValue();
                } else {
                    // check doclist
                    DocumentIterator docIterator = null;
                    if(newInputFiles[j].getName().endsWith(".miml") ){
                        docIterator = new DocumentIteratorImpl(newInputFiles[j],"UTF-8");
                    } else {
                        docIterator = new AtmlDocumentIteratorImpl(newInputFiles[j],"UTF-8");
                    }
                    int numberOfDocs = 0;
                    while(docIterator.hasNext()){
                        docIterator.nextDocument();
                        numberOfDocs++;
                    }
                    docIterator.close();
                    if(numberOfDocs == 0) {
                        maxDocId = lastDocId + 1;
                    }else{
                        maxDocId = lastDocId + numberOfDocs;
                    }
                }
                
                String type = null;
                if (inputFileDir == null) {
                    // use type "relative"
                    newDataEntries[j] = new DataEntry(PATH_TYPE_RELATIVE, new StringBuffer().append(inputFileRelativePath).append(FILE_SEPARATOR).append(newInputFiles[j].getName()).toString() , DatabaseConfigurationUtil.getDataType(newInputFiles[j].getName()), minDocId, maxDocId);
                } else {
                    // use type "absolute"
                    newDataEntries[j] = new DataEntry(PATH_TYPE_ABSOLUTE, newInputFiles[j].getAbsolutePath(), DatabaseConfigurationUtil.getDataType(newInputFiles[j].getName()), minDocId, maxDocId);
                }
                logger.log(Level.INFO, new StringBuffer().append("IUSS0249I File[").append(newInputFiles[j].getAbsolutePath()).append("] has been added to the index entry list.").toString());
                lastDocId = maxDocId;
            }

            regList = newDataEntries;
        } else {
            // import from import list
            List importList = new ArrayList();
            
            // read each line
            BufferedReader reader = null;
            
            try {
                // The list is read in the platform default charset, one entry per line, and closed
                // in the finally block whether or not a line fails.
                reader = new BufferedReader(new FileReader(importInputListFile));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() < 4) continue; // short line must be ignored (even if it consists of illegal characters, this line must be ignored)
                    
                    // Tokens are split on tabs only, so a path may contain spaces; consecutive
                    // tabs count as one separator and tokens after the fourth are ignored. The
                    // line relative, db/miml/10000.miml, 0, 49999, separated by tabs, gives a
                    // relative entry with ids 0 to 49999.
                    StringTokenizer st = new StringTokenizer(line, "\t");
                    try {
                        String pathType = st.nextToken();
                        if (!PATH_TYPE_ABSOLUTE.equals(pathType) && !PATH_TYPE_RELATIVE.equals(pathType)) {
                            throw new Exception("Illegal type : " + pathType);
                        }
                        String path = st.nextToken();
                        // The ids are taken as written; they are compared neither with each other
                        // nor with other lines.
                        int minDocId = Integer.parseInt(st.nextToken());
                        int maxDocId = Integer.parseInt(st.nextToken());
                        importList.add(new DataEntry(pathType, path, DatabaseConfigurationUtil.getDataType(path), minDocId, maxDocId));
                        logger.log(Level.INFO, new StringBuffer().append("IUSS0250I File[").append(path).append("] has been added to the index entry list.").toString());
                    } catch (Throwable e) {
                        // A missing token, an unknown path type or a non-numeric id aborts the
                        // whole import with an exception quoting the line.
                        throw new Exception("Invalid line in the import file [" + line + "]");
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            regList = (DataEntry[]) importList.toArray(new DataEntry[0]);
        }
        return regList;
    }
    
    
    
    /**
     * check validity of the parameters
     * @exception Exception if the parameter is not valid
     */
    public void isValid() throws Exception
    {
        // Checks run in order (template, database directory, check flag, then the -absolute and
        // -importlist conflict) and the first failure is thrown; after a successful getopt the
        // first three are always set.
        if(templateFile == null) {
            // option templateFile is not initialized.
            throw new Exception("Template file path is not set.");
        }
        if(databaseDir == null) {
            // option databaseDir is not initialized.
            throw new Exception("Database directory path is not set.");
        }
        if(isCheck == null) {
            // option isCheck is not initialized.
            throw new Exception("isCheck is not set.");
        }
        // Rejects the pair whichever of the two options came first on the command line.
        if ((inputFileDir != null) && (importInputListFile != null)) {
            throw new Exception("Both input directory and import list file are specified.");
        }
    }
    
    /**
     * Short usage, printed when no arguments are given.
     */
    private static void printUsage()
    {
        printUsage(false);
    }
    
    /**
     * Writes usage to standard error between marker lines; with isMore it adds two more examples
     * and the per-option details, including the import-list format.
     */
    private static void printUsage(boolean isMore)
    {
        System.err.println("--+--+--+--+--+--+--");
        
        System.err.print("Usage : java "
                         + (generatorClass == null ? (generatorClass = classForName("com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator")) : generatorClass)
                         .getName());
        System.err.print(" [-help|-h|-helpmore]");
        System.err.print(" [-diff]");
        System.err.print(" [-template database_config_template.xml]");
        System.err.print(" [-importlist listfile]");
        System.err.print(" [-check]");
        System.err.print(" [-maxdoc docnum]");
        System.err.print(" [-absolute inputfile_directory]");
        System.err.println(" -dbdir database_directory");
        System.err.println();
        System.err.println(" Example 1: java DatabaseConfigurationFileGenerator -dbdir C:/takmi/databases/sample ");
        System.err.println(" Example 2: java DatabaseConfigurationFileGenerator -diff -dbdir C:/takmi/databases/sample ");
        // Example when isMore == true
        if(isMore) {
        System.err.println(" Example 3: java DatabaseConfigurationFileGenerator -absolute C:/index/miml -template C:/takmi/work/sample_config_template.xml -dbdir C:/takmi/databases/sample");
        System.err.println(" Example 4: java DatabaseConfigurationFileGenerator -importlist C:/takmi/work/entrylist.txt -template C:/takmi/databases/sample/conf/database_config_template.xml -dbdir C:/takmi/databases/sample ");
        }
        System.err.println();
        System.err.println("database_config_template.xml, listfile, inputfile_directory and database_directory must be specified by absolute path.");
        System.err.println("The new database_config.xml will be generated into the directory database_directory/conf.");
        System.err.println();
        System.err.println("Options other than -dbdir are all optional.");
        System.err.println("If you want to know the detail of other options, please call this with -helpmore");
        if(isMore) {
            System.err.println("These options are for experts of TAKMI configuration.");
            System.err.println();
            System.err.println("\t-help|-h\t: show standard help message.");
            System.err.println("\t-helpmore\t: show detailed help message.");
            System.err.println("\t-diff\t:append new data entries to the existing database_config.xml.");
            System.err.println("\t\tThe new entries are determined by the existing database_config.xml and all the files in the input directory.");
            System.err.println("\t\tThe old database_config.xml will be backed up as database_config.xml.sysbackup.");
            System.err.println("\t\t-template\t: specify the absolute path of the template file for database_config.xml.");
            System.err.println("\t\tIf this option is specified then -importlist is not available.");
            System.err.println("\t\tIf this option is not specified, then database_directory/conf/" + DEFAULT_TEMPLATE_FILENAME + " is used.");
            System.err.println("\t-check\t: if this flag is specified, then the previous database_config.xml is NOT overwritten. Default is to overwrite forcefully.");
            System.err.println("\t-maxdoc\t: the upperbound of number of documents in single input file. If you do not specify this option, the upperbound is not defined.");
            System.err.println("\t-absolute\t: if you want to register the absolute path of each input file to the generated database_config.xml. Default is relative (not absolute).");
            System.err.println("\t-importlist\t: if you specify this list(absolute file path), then all the data entries in the list will be imported into the generated database_config.xml.");
            System.err.println("\tNOTE : if you specify this option, then -diff, -maxdoc and -absolute are not available.");
            System.err.println("\t\tFILE FORMAT OF IMPORT LIST: in each line,");
            System.err.println("\t\t\trelative[TAB]inputfilepath[TAB]minid[TAB]maxid");
            System.err.println("\t\t OR");
            System.err.println("\t\t\tabsolute[TAB]inputfilepath[TAB]minid[TAB]maxid");
            System.err.println();
            System.err.println("\t\tExample:");
            System.err.println("\t\t\trelative\tdb/miml/10000.miml\t0\t49999");
            System.err.println("\t\t\tabsolute\tC:/takmi/work/test.miml\t100000\t199999");
        }
        System.err.println("--+--+--+--+--+--+--");
    }
    
    
    /**
     * file name comparator based on String.compareTo method
     * This compares the absolute file paths.
     */
    static class FilePathComparator implements Comparator
    {
        /**
         * Orders files by absolute path with String.compareTo, which compares UTF-16 code units
         * and so is case-sensitive; this order survives only as the tie-break within the later
         * stable timestamp sort.
         */
        public int compare(Object o1, Object o2)
        {
            File f1 = (File) o1;
            File f2 = (File) o2;
            return f1.getAbsolutePath().compareTo(f2.getAbsolutePath());
        }
    }
    /**
     * file timestamp comparator based on File.lastModified method
     * This compares the modified time of the files.
     */
    static class FileTimestampComparator implements Comparator
    {
        /**
         * Orders files from oldest to newest by lastModified, which is 0 for a file that cannot be
         * read. Explicit -1, 0 and 1 are returned because the long difference could not be cast to
         * int without risk of losing its sign.
         */
        public int compare(Object o1, Object o2)
        {
            File f1 = (File) o1;
            File f2 = (File) o2;
            
            long last1 = f1.lastModified();
            long last2 = f2.lastModified();
            
            if (last1 > last2) {
                return 1;
            } else if (last1 < last2) {
                return -1;
            } else {
                return 0;
            }
        }
    }
   

    // cached class object of this class, looked up lazily by name
    static Class generatorClass;

    /**
     * Loads a class by name through Class.forName, turning ClassNotFoundException into
     * NoClassDefFoundError with the original as cause. The logger and printUsage cache the result
     * in generatorClass; since that field has no initializer, the value stored while the logger is
     * being initialized is not reset when class initialization reaches the field's declaration.
     */
    static Class classForName(String className) 
    {
        try {
        	try {
        		return Class.forName(className);
        	} catch (ClassNotFoundException e) {
        		throw (NoClassDefFoundError)
        				new NoClassDefFoundError().initCause(e);
	        }
        } catch (Throwable throwable) {
        	throw rethrowUnchecked(throwable);
		}
    }

	/**
	 * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so the
	 * object is thrown unchanged. It never returns; the RuntimeException return type lets callers
	 * write throw rethrowUnchecked(...) so the compiler sees that path end.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
            Throwable throwable) throws T
    {
		throw (T) throwable;
    }
    
}
