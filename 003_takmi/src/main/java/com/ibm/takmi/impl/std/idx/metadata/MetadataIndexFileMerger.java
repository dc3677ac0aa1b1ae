/*
 * Combines the database_metadata.xml files of several index parts into one file for the whole
 * document range. Only group 0 does work: init creates the accumulating MetadataFeature and its
 * init timestamps only for group 0, and the private merges return at once for other groups, so
 * init must run first. Each public merge makes one pass for the main metadata directory and then
 * one pass per configured text entry. Each pass zeroes the feature counters and reads every part's
 * file through processEntry. It collects the parts' inputs, sums their feature counts, copies
 * their other parameters, sets the end time and the id range, and writes the result with
 * MetadataFileSerializer. Parts are named either by doc-id intervals or by DataEntry inputs, and
 * DataEntry ids are shifted by the entry's minimum doc id.
 */
package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.util.NameValuePair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetadataIndexFileMerger implements IndexFileMergerComponent {

    /**
     * The config, group and text entries are stored for every group, but the feature is created
     * only for group 0. For any other group metadataFeature stays null, which is why the later
     * work is guarded by the groupId check.
     */
    public void init(DatabaseConfiguration databaseConfiguration,
        IndexFileMerger indexFileMerger, CategoryTree categoryTree, 
        int groupId) throws InternalMilneException {
        
        this.dbConfig = databaseConfiguration;;
        this.indexFileMerger = indexFileMerger;
        this.categoryTree = categoryTree;
        this.groupId = groupId;
        if (this.groupId == 0) {
            this.metadataFeature = new MetadataFeature();
            // A single clock reading feeds both the raw milliseconds value and its Date.toString
            // form, so the two always agree.
            long current = System.currentTimeMillis();
            this.metadataFeature.setParameter("process_init_timestamp",
                Long.toString(current));
            this.metadataFeature.setParameter(
                "process_init_timestamp_formatted",
                    new Date(current).toString());
        }
        this.textEntries = dbConfig.getTextEntries();
    }

    /**
     * Nothing is left to do after merging, because each merge call already writes its own output
     * files.
     */
    public void postProcess() throws InternalMilneException {
    }

    /**
     * The null text entry goes first and handles the main metadata directory; then each text entry
     * gets its own pass and its own output file.
     */
    public void merge(int[][] docIdIntervals)
        throws InternalMilneException {

        merge(docIdIntervals, null);
        if (this.textEntries != null) {
            for (int i = 0; i < this.textEntries.length; i++) {
                merge(docIdIntervals, this.textEntries[i]);
            }
        }
    }

    /**
     * Each row of docIdIntervals is a pair {min, max}. The output directory is named from the
     * first row's min and the last row's max, so rows must be in ascending order. For example,
     * {{0,99},{100,249}} gives "0_249". An empty array fails with ArrayIndexOutOfBoundsException
     * here.
     */
    private void merge(int[][] docIdIntervals, String textEntry)
        throws InternalMilneException {

        // This check comes before the null check, so non-zero groups never touch the null
        // metadataFeature.
        if (this.groupId != 0) return;

        if (docIdIntervals == null) {
            String errmsg = "Null docIdIntervals.";
            throw new InternalMilneException(errmsg);
        }

        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
        File docIdDirectory = new File(indexDirectory,
                docIdIntervals[0][0] + "_"
                    + docIdIntervals[docIdIntervals.length - 1][1]);
        File metadataDirectory = new File(docIdDirectory,
            this.dbConfig.getPathProperty("metadata"));
        // Text-entry output goes to metadata/text/<URL-encoded entry>. For example, "body text"
        // becomes "body+text". UTF-8 is a charset every Java platform must support, so the empty
        // catch is not reached.
        if (textEntry != null) {
            metadataDirectory = new File(metadataDirectory, "text");
            try {
                metadataDirectory = new File(metadataDirectory,
                    URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        // An existing directory is accepted as it is. Only a failed mkdirs is logged and thrown.
        if (!metadataDirectory.exists() && !metadataDirectory.mkdirs()) {
            logger.log(Level.SEVERE, 
                    "IUSS0497E IO error: failed to create the directory: "
                    + "directory=" + metadataDirectory.getAbsolutePath());
            throw new InternalMilneException("IO error: failed to create the "
                    + "directory: directory=" + metadataDirectory.getAbsolutePath());
        }

        // The counters are zeroed at the start of every pass so the main pass's totals are not
        // added into a text-entry pass. Parameters are not cleared here, so values copied in one
        // pass stay unless a later file or setParameter overwrites them.
        this.metadataFeature.setInput(null);
        this.currentProcessedStandardFeatureNum = 0;
        this.currentProcessedKeywordFeatureNum = 0;
        for (int i = 0; i < docIdIntervals.length; i++) {
            processEntry(docIdIntervals[i][0], docIdIntervals[i][1], textEntry);
        }
        // These are set after the loop, so they overwrite any same-named values copied from the
        // parts, including their end timestamps and doc-id ranges.
        long current = System.currentTimeMillis();
        this.metadataFeature.setParameter("process_end_timestamp",
            Long.toString(current));
        this.metadataFeature.setParameter("process_end_timestamp_formatted",
            new Date(current).toString());
        this.metadataFeature.setParameter("min_doc_id",
            Integer.toString(docIdIntervals[0][0]));
        this.metadataFeature.setParameter("max_doc_id",
            Integer.toString(docIdIntervals[docIdIntervals.length - 1][1]));
        this.metadataFeature.setParameter("keyword_feature_number",
            Integer.toString(this.currentProcessedKeywordFeatureNum));
        this.metadataFeature.setParameter("standard_feature_number",
            Integer.toString(this.currentProcessedStandardFeatureNum));
    
        // FileOutputStream truncates any existing database_metadata.xml in this directory.
        writeMetadataFeature(metadataDirectory);
    }

    /**
     * Same pass order as the interval variant: the main directory first, then one pass per text
     * entry.
     */
    public void merge(DataEntry[] dataEntrys)
        throws InternalMilneException {

        merge(dataEntrys, null);
        if (this.textEntries != null) {
            for (int i = 0; i < this.textEntries.length; i++) {
                merge(dataEntrys, this.textEntries[i]);
            }
        }
    }

    /**
     * The output directory is named from the first entry's minimum doc id and the last entry's
     * maximum. For example, entries covering 0–99 and 100–249 give "0_249". An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private void merge(DataEntry[] dataEntrys, String textEntry)
        throws InternalMilneException {

        if (this.groupId != 0) return;

        if (dataEntrys == null) {
            String errmsg = "Null docIdIntervals.";
            throw new InternalMilneException(errmsg);
        }

        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
        File docIdDirectory = new File(indexDirectory,
                dataEntrys[0].getMinDocId() + "_"
                    + dataEntrys[dataEntrys.length - 1].getMaxDocId());
        File metadataDirectory = new File(docIdDirectory,
            this.dbConfig.getPathProperty("metadata"));
        if (textEntry != null) {
            metadataDirectory = new File(metadataDirectory, "text");
            try {
                metadataDirectory = new File(metadataDirectory,
                    URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (!metadataDirectory.exists() && !metadataDirectory.mkdirs()) {
            logger.log(Level.SEVERE, 
                    "IUSS0497E IO error: failed to create the directory: "
                    + "directory=" + metadataDirectory.getAbsolutePath());
            throw new InternalMilneException("IO error: failed to create the "
                    + "directory: directory=" + metadataDirectory.getAbsolutePath());
        }

        this.metadataFeature.setInput(null);
        this.currentProcessedStandardFeatureNum = 0;
        this.currentProcessedKeywordFeatureNum = 0;
        for (int i = 0; i < dataEntrys.length; i++) {
            processEntry(dataEntrys[i], textEntry);
        }
        long current = System.currentTimeMillis();
        this.metadataFeature.setParameter("process_end_timestamp",
            Long.toString(current));
        this.metadataFeature.setParameter("process_end_timestamp_formatted",
            new Date(current).toString());
        this.metadataFeature.setParameter("min_doc_id",
            Integer.toString(dataEntrys[0].getMinDocId()));
        this.metadataFeature.setParameter("max_doc_id",
            Integer.toString(dataEntrys[dataEntrys.length - 1].getMaxDocId()));
        this.metadataFeature.setParameter("keyword_feature_number",
            Integer.toString(this.currentProcessedKeywordFeatureNum));
        this.metadataFeature.setParameter("standard_feature_number",
            Integer.toString(this.currentProcessedStandardFeatureNum));
    
        writeMetadataFeature(metadataDirectory);
    }

    /**
     * Finds the index directory of one input entry, reads its metadata file, and merges it into
     * the shared feature. Ids in the part are shifted by the entry's minimum doc id.
     */
    private void processEntry(DataEntry dataEntry, String textEntry)
        throws InternalMilneException {

        File defaultInputDirectory = new File(this.dbConfig.getDirectory(),
            DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);

        File originalFile;

        // A "relative" path is resolved against the database config directory. Any other path type
        // is used as given.
        if("relative".equals(dataEntry.getPathType())){

            originalFile = new File(this.dbConfig.getDirectory(),
                     dataEntry.getPath());

        } else {

            originalFile = new File(dataEntry.getPath());
        }

        String path = null;
        try {
            // A file directly inside the default input directory is indexed under its bare name.
            // Any other file is indexed under its canonical path, URL-encoded into one directory
            // name; for example, /data/in/a.csv becomes %2Fdata%2Fin%2Fa.csv. Resolving the
            // canonical path can throw IOException, which is wrapped below.
            if (defaultInputDirectory.getCanonicalPath().equals(originalFile
                    .getCanonicalFile().getParent())) {
                path = originalFile.getName();
            } else {
                path = originalFile.getCanonicalPath();
                try {
                    path = URLEncoder.encode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // NO-OP
                }
            }
        } catch (IOException e) {
            throw new InternalMilneException(e);
        }

        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);

        File directory_path = new File(indexDirectory, path);
        
        File metadataDirectory = new File(directory_path,
            this.dbConfig.getPathProperty("metadata"));
        if (textEntry != null) {
            metadataDirectory = new File(metadataDirectory, "text");
            try {
                metadataDirectory = new File(metadataDirectory,
                    URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        
        File metadataFile = new File(metadataDirectory,
            "database_metadata.xml");
        
        // An unreadable or missing file stops the whole merge, instead of leaving a gap in the
        // merged inputs.
        if (!metadataFile.canRead()) {
            logger.log(Level.SEVERE, 
                "IUSS0498E File [" + metadataFile.getAbsolutePath() + "] cannot be read.");
            throw new InternalMilneException("File [" + metadataFile.getAbsolutePath() + "] cannot be read.");
        }
        
        MetadataFeature dbmf = null;
        MetadataFileReader reader = null;
        try{
            reader = new MetadataFileReader(metadataFile.getAbsolutePath());
            dbmf = reader.getMetadataFeature();
            
            MetadataFeature.Input[] inputs = dbmf.getInputList();
            
            for (int i = 0; i < inputs.length; i++) {
                
                // A new Input is built instead of reusing the one that was read, so that its ids
                // can be shifted. For example, with entry min 100, local ids 0..9 become 100..109,
                // and local min 0 and max 9 become 100 and 109. The path is copied unchanged.
                MetadataFeature.Input input = new MetadataFeature.Input();
               
                input.setMinDocId(inputs[i].getMinDocId()+dataEntry.getMinDocId());
                input.setMaxDocId(inputs[i].getMaxDocId()+dataEntry.getMinDocId());
                input.setPath(inputs[i].getPath());
                int[] received_docIds = inputs[i].getDocumentIdList();
                for(int j = 0 ; j < received_docIds.length ; j++){
                    input.addDocumentId(received_docIds[j]+dataEntry.getMinDocId());
                }
                this.metadataFeature.addInput(input);
            }
            
            NameValuePair[] params = dbmf.getParameters();

            for (int k = 0; k < params.length; k++) {
                
                String name  = params[k].getName();
                String value = params[k].getValue();
                // The parts' init timestamps are skipped, so the merged file keeps the one
                // recorded by init.
                if ("process_init_timestamp".equals(name)
                    || "process_init_timestamp_formatted".equals(name)) {
                    continue;
                } else if ("keyword_feature_number".equals(name)) {
                    // The -1 is never used, because a parse failure throws instead of falling
                    // through.
                    int keywordFeatureNum = -1;
                    try {
                        keywordFeatureNum = Integer.parseInt(value);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "IUSS0499E Invalid keywordFeatureNum : "+ value);
                        throw new InternalMilneException("Invalid keywordFeatureNum : "+value);
                    }
                    
                    // Feature counts add up across all entries of the pass; merge writes the
                    // totals once the loop ends.
                    this.currentProcessedKeywordFeatureNum += keywordFeatureNum;
                } else if ("standard_feature_number".equals(name)) {
                    int standardFeatureNum = -1;
                    try {
                        standardFeatureNum = Integer.parseInt(value);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "IUSS0500E Invalid standardFeatureNum : "+ value);
                        throw new InternalMilneException("Invalid standardFeatureNum : "+value);
                    }
                    this.currentProcessedStandardFeatureNum += standardFeatureNum;
                } else {
                    // Any other parameter is copied in, and for a name present in several files
                    // the last entry processed wins.
                    this.metadataFeature.setParameter(name, value);
                }
                
            }
         }catch(Throwable t){
            logger.log(Level.SEVERE,"IUSS0501E Error occurred in parsing the file ["+metadataFile.getAbsolutePath()+"]", t);
            throw new InternalMilneException("Error occurred in parsing the file ["+metadataFile.getAbsolutePath()+"]", t); 
        }
    }

    /**
     * Reads the metadata file of a part whose directory is named "min_max", for example 100_249.
     * Its inputs are added as they are, without the id shift the DataEntry variant applies.
     * Parameters are handled the same way as there.
     */
    private void processEntry(int minDocId, int maxDocId, String textEntry)
        throws InternalMilneException {
       
        String path = minDocId + "_" + maxDocId;
        
        File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);

        File directory_path = new File(indexDirectory, path);
        
        File metadataDirectory = new File(directory_path,
            this.dbConfig.getPathProperty("metadata"));
        if (textEntry != null) {
            metadataDirectory = new File(metadataDirectory, "text");
            try {
                metadataDirectory = new File(metadataDirectory,
                    URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        
        File metadataFile = new File(metadataDirectory,
            "database_metadata.xml");
        
        if (!metadataFile.canRead()) {
            logger.log(Level.SEVERE,
                "IUSS0498E File [" + metadataFile.getAbsolutePath() + "] cannot be read.");
            throw new InternalMilneException("File ["
                    + metadataFile.getAbsolutePath() + "] cannot be read.");
        }
        
        MetadataFeature dbmf = null;
        MetadataFileReader reader = null;
        try{
            reader = new MetadataFileReader(metadataFile.getAbsolutePath());
            dbmf = reader.getMetadataFeature();
            
            MetadataFeature.Input[] inputs = dbmf.getInputList();
            
            for (int i = 0; i < inputs.length; i++) {
                // The Input objects returned by the reader are added directly, not copied.
                this.metadataFeature.addInput(inputs[i]);
            }
            
            NameValuePair[] params = dbmf.getParameters();

            for (int k = 0; k < params.length; k++) {
                
                String name  = params[k].getName();
                String value = params[k].getValue();
                if ("process_init_timestamp".equals(name)
                    || "process_init_timestamp_formatted".equals(name)) {
                    continue;
                } else if ("keyword_feature_number".equals(name)) {
                    int keywordFeatureNum = -1;
                    try {
                        keywordFeatureNum = Integer.parseInt(value);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "IUSS0499E Invalid keywordFeatureNum : "+ value);
                        throw new InternalMilneException("Invalid keywordFeatureNum : "+value);
                    }
                    
                    this.currentProcessedKeywordFeatureNum += keywordFeatureNum;
                } else if ("standard_feature_number".equals(name)) {
                    int standardFeatureNum = -1;
                    try {
                        standardFeatureNum = Integer.parseInt(value);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "IUSS0500E Invalid standardFeatureNum : "+ value);
                        throw new InternalMilneException("Invalid standardFeatureNum : "+value);
                    }
                    this.currentProcessedStandardFeatureNum += standardFeatureNum;
                } else {
                    this.metadataFeature.setParameter(name, value);
                }
                
            }
         }catch(Throwable t){
            logger.log(Level.SEVERE,"IUSS0501E Error occurred in parsing the file ["+metadataFile.getAbsolutePath()+"]", t);
            throw new InternalMilneException("Error occurred in parsing the file ["+metadataFile.getAbsolutePath()+"]", t); 
        }
    }

    /**
     * Opens the file as UTF-8 and hands the writer to the serializer, which flushes it. The
     * finally block closes the writer even when serializing fails, and a failed close is wrapped
     * in InternalMilneException.
     */
    private void writeMetadataFeature(File metadataDirectory)
        throws InternalMilneException {

        BufferedWriter writer = null;
        File metadataFile = new File(metadataDirectory,
            "database_metadata.xml"); 
        try {
            writer = new BufferedWriter(
                new OutputStreamWriter(
                    new FileOutputStream(metadataFile), "UTF-8"));
            
            MetadataFileSerializer serializer = new MetadataFileSerializer();
            serializer.serialize(writer, this.metadataFeature);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0502E Failed to write metadata to file ["
                    + metadataFile.getAbsolutePath() + "]");
            throw new InternalMilneException("Failed to write metadata to file ["
                    + metadataFile.getAbsolutePath() + "]", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new InternalMilneException(e);
                }
            }
        }
    }
    
    private DatabaseConfiguration dbConfig;
    private IndexFileMerger indexFileMerger;
    private CategoryTree categoryTree;
    /**
     * Only group 0 merges; for any other value the merges do nothing and metadataFeature is null.
     */
    private int groupId;

    /**
     * Shared across all passes and all entries. Inputs and counts are collected here, and the same
     * object is serialized at the end of each pass.
     */
    private MetadataFeature metadataFeature;

    /**
     * Totals for the current pass, zeroed before each pass and increased in processEntry.
     */
    private int currentProcessedKeywordFeatureNum;
    private int currentProcessedStandardFeatureNum;

    private static final Logger logger = Logger.getLogger(
            MetadataIndexFileMerger.class.getName());

    /**
     * Taken from the config in init. When it is null, only the main metadata directory is merged.
     */
    String[] textEntries;
}
