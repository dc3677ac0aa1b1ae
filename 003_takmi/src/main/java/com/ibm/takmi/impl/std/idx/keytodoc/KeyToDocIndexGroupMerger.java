/*
 * Merges per-group key-to-doc indexes into one index whose keywords are ranked, per category, by
 * how many documents they occur in. For the plain index and then for each configured text entry, a
 * pass first writes temporary per-group rank files, with keywords sorted by descending document
 * count and ties broken by ascending keyword id. It then rewrites each group's document-id arrays
 * in that rank order, k-way merges all groups per category into the final rank and distribution
 * files, builds per-group hash tables from keyword id to rank, and deletes the temporary
 * directory. init must run before merge, since it fills the fields every step shares; records are
 * found through category pointer indexes read sequentially, one pointer per category id, where
 * Long.MIN_VALUE means the category has no record.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexSequentialReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.SerializableIntIntHashtable;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IntIntHashTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fields are set by init and then only read by the merge steps; the text entry passed down each
 * call selects a subdirectory.
 */
public class KeyToDocIndexGroupMerger implements IndexGroupMergerComponent {    
    /**
     * File extension of rank record files: at each category's offset, an int keyword count
     * followed by that many (int keyword id, long cumulative document count) pairs of 12 bytes
     * each. The temporary per-group files and the merged final file both use it.
     */
    public static final String EXT_DARRAY_PTR = ".darray_ptr";
    /**
     * The getters below join these prefixes with "key_to_doc." (except for search) and, for
     * per-group files, ".grp_" plus the group index, e.g. key_to_doc.rank.grp_3 or search.grp_3.
     */
    private static final String PREFIX_RANK       = "rank";
    private static final String PREFIX_DARRAY     = "distribution";
    private static final String PREFIX_SEARCH     = "search";
    
    private static final Logger logger = Logger.getLogger(KeyToDocIndexGroupMerger.class.getName());
    
    private DatabaseConfiguration dbConfig; 
    private IndexGroupMerger parentMerger;
    /**
     * Exclusive bound on category ids. Every pass loops ids 0 up to this bound and asks each
     * category pointer reader for exactly one pointer per id, which keeps all sequential readers
     * on the same category.
     */
    private int categoryIdUpperBound;
    /**
     * Number of groups; group indexes run from 0 to this value minus one and select the per-group
     * input and temporary files.
     */
    private int groupNum;
    /**
     * Size of each group's keyword id range: createFinalFiles and makeSearchFiles find a keyword's
     * group as id divided by this value, so with 1000, id 2345 belongs to group 2.
     */
    private int keywordNumPerGroup;
    private File inputDirectory;
    private File outputDirectory;
    /**
     * Holds the per-group intermediate rank and distribution files; the first two steps create it
     * on demand and each merge pass deletes it with its contents at the end.
     */
    private File tempDirectory;
    /**
     * Configured text entry names; null means only the plain index is merged, otherwise each entry
     * gets its own pass over text/<encoded entry> subdirectories.
     */
    String[] textEntries;
    
    /**
     * Constructor for the KeyToDocIndexGroupMerger object                                 
     */
    public KeyToDocIndexGroupMerger() {}
    
    /**
     * Gets the rank file name prefix of the given group.
     * @param i group index
     * @return The rankFileNamePrefix value
     */
    public static final String getRankFileNamePrefix(int i) {return "key_to_doc." + PREFIX_RANK + ".grp_" + i;}
    
    /**
     * Gets the rank file name prefix of the merged index.
     * @return The rankFileNamePrefix value
     */
    public static final String getRankFileNamePrefix() {return "key_to_doc." + PREFIX_RANK;}
    
    /**
     * Gets the distribution file name prefix of the given group.
     * @param i group index
     * @return The distributionFileNamePrefix value
     */
    public static final String getDistributionFileNamePrefix(int i) {return "key_to_doc." + PREFIX_DARRAY + ".grp_" + i;}
    
    /**
     * Gets the distribution file name prefix of the merged index.
     * @return The distributionFileNamePrefix value
     */
    public static final String getDistributionFileNamePrefix() {return "key_to_doc." + PREFIX_DARRAY;}
    
    /**
     * Gets the search file name prefix of the given group.
     * @param i group index
     * @return The searchFileNamePrefix value
     */
    public static final String getSearchFileNamePrefix(int i) {return PREFIX_SEARCH + ".grp_" + i;}
    
    /**
     * Gets the search file name prefix.
     * @return The searchFileNamePrefix value
     */
    public static final String getSearchFileNamePrefix() {return PREFIX_SEARCH;}
    
    /**
     * Reads the group count and keywords per group from the configuration and the category id
     * bound from the tree, then derives the input, output and temp directories under the parent
     * merger's doc-id interval directories. Only the input directory must already exist; the
     * output directory is created later, when the final files are written.
     */
    public void init(DatabaseConfiguration dbConfig, IndexGroupMerger parentMerger, CategoryTree tree) throws InternalMilneException{
        this.dbConfig = dbConfig;
        this.parentMerger = parentMerger;
        
        groupNum = dbConfig.getIntegerParam("standard", "number_of_groups");
        categoryIdUpperBound = tree.categoryIdUpperBound();
        keywordNumPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
        inputDirectory = new File(this.parentMerger.getInDocIdIntervalDirectory() , this.dbConfig.getPathProperty("key_to_doc"));
        
        if(!inputDirectory.exists()){
            throw new InternalMilneException (
                "Directory does not exists. [" + inputDirectory.getAbsolutePath() + "]"
                );
        }
    
        outputDirectory = new File(this.parentMerger.getOutDocIdIntervalDirectory() , this.dbConfig.getPathProperty("key_to_doc"));
        
        tempDirectory = new File(outputDirectory , "temp");
        
        textEntries = dbConfig.getTextEntries();
    }
    
    /**
     * Runs one full merge pass for the plain index, then one pass per text entry in array order.
     * Each pass ends by deleting the temp directory and the next pass creates it again, so passes
     * do not see each other's intermediate files.
     */
    public void merge(int[] docIds) throws InternalMilneException{        
        //merge without text entry
        merge(docIds, null);
        //merge with text entry
        if(textEntries != null){
            for(int i = 0; i< textEntries.length; i++){
                merge(docIds, textEntries[i]);
            }
        }
    }
    
    /**
     * The steps run in a fixed order because each reads what an earlier one wrote: the rank files
     * feed the distribution step, both temporary file sets feed the final merge, the search step
     * reads the final rank files, and temp files are removed only once nothing reads them. Each
     * step's elapsed time is logged at FINE in seconds.
     */
    private void merge(int[] docIds, String textEntry) throws InternalMilneException{
        long start = System.currentTimeMillis();
        makeIntermediateRankFiles(textEntry);
        long end = System.currentTimeMillis();
        logger.log(Level.FINE, "IUSS0437I makeIntermediateRankFiles : " 
                     + ((double)(end - start))/1000 + " sec.");
        
        start = System.currentTimeMillis();
        makeIntermediateDistributionFiles(textEntry);
        end = System.currentTimeMillis();
        logger.log(Level.FINE, "IUSS0438I makeIntermediateDistributionFiles : "
                     + ((double)(end - start))/1000 + " sec.");
        
        start = System.currentTimeMillis();
        createFinalFiles(textEntry);
        end = System.currentTimeMillis();
        logger.log(Level.FINE, "IUSS0439I createFinalFiles : "
                     + ((double)(end - start))/1000 + " sec.");
        
        
        start = System.currentTimeMillis();
        makeSearchFiles(textEntry);
        end = System.currentTimeMillis();
        logger.log(Level.FINE, "IUSS0440I makeSearchFiles : " 
                     + ((double)(end - start))/1000 + " sec.");
        
        start = System.currentTimeMillis();
        // A failure here surfaces as InternalMilneException after the final and search files are
        // already written.
        removeTempFiles();
        end = System.currentTimeMillis();
        logger.log(Level.FINE, "IUSS0441I removeTempFiles : "
                     + ((double)(end - start))/1000 + " sec.");
        
    }
    
    /**
     * Writes, per group, the keywords of each category ordered by descending frequency
     * into intermediate rank files.
     */
    private void makeIntermediateRankFiles(String textEntry) throws InternalMilneException{
        // Shadows the field so a text entry only redirects this call; for an entry the input comes
        // from the text subdirectory named by the URL-encoded entry.
        File inputDirectory = this.inputDirectory;
        if(textEntry != null){
            inputDirectory = new File(inputDirectory, "text");
            try{
                // URL encoding turns characters such as slashes into percent escapes, so each
                // entry maps to a single directory name.
                inputDirectory = new File(inputDirectory, URLEncoder.encode(textEntry, "UTF-8"));
            }catch(UnsupportedEncodingException ex){
                //ignore
                
            }
            
        }
        
        if(!inputDirectory.exists()){
            throw new InternalMilneException (
                "Directory does not exists. [" + inputDirectory.getAbsolutePath() + "]"
                );
        }
        
        // The temp directory may be absent on a later pass because the previous pass deleted it.
        if(!tempDirectory.exists()){
            if(!tempDirectory.mkdirs()){
                throw new InternalMilneException("Failed to create the directory [" + tempDirectory.getAbsolutePath() + "]");
            }
        }
        
        VirtualFileWriter darrayPtrWriter             = null;
        VirtualFileReader listReader                  = null;
        CatPointerIndexWriter rankWriter           	  = null;
        CatPointerIndexSequentialReader pointerReader = null;
        
        // Keeps the first failure only; later close failures are logged by the helpers but do not
        // replace it, and the finally block wraps it in InternalMilneException.
        Throwable _t = null;
        
        try{
            
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                // The input category pointer index gives, per category, the byte offset of that
                // category's record in the group's .list file.
                pointerReader = new CatPointerIndexSequentialReader(
                    inputDirectory, KeyToDocIndexWriter.getFileNamePrefix(groupIndex));
                
                // The rank pointer index written here maps each present category to its record
                // offset in the temporary .darray_ptr file.
                rankWriter = new CatPointerIndexWriter(
                    categoryIdUpperBound, tempDirectory, getRankFileNamePrefix(groupIndex));
                
                listReader = new VirtualFileReader(
                    inputDirectory, KeyToDocIndexWriter.getFileNamePrefix(groupIndex), ".list");
                
                darrayPtrWriter = new VirtualFileWriter(
                    tempDirectory, getRankFileNamePrefix(groupIndex), EXT_DARRAY_PTR, true);
                
                // Byte offset in the temporary .darray_ptr file where the next category's record
                // starts; the file is written sequentially from 0.
                long darrayPtrPtr = 0;
                for(int categoryId = 0; categoryId < categoryIdUpperBound; categoryId ++){
                    // Called exactly once per category id, whether or not the category is present,
                    // so the sequential reader stays aligned with categoryId.
                    long listFilePtr = pointerReader.nextCategoryPointer();
                    
                    // Absent categories get neither a rank pointer nor a record here.
                    if(listFilePtr == Long.MIN_VALUE) continue;
                    
                    rankWriter.putCategoryPointer(categoryId, darrayPtrPtr);
                    
                    listReader.seek(listFilePtr);
                    // The count is copied first so the rank record has the same header as the list
                    // record; a count of 0 still yields a 4-byte record.
                    int num = listReader.readIntSequential();
                    darrayPtrWriter.writeIntSequential(num);
                    
                    if(num > 0){
                        // Sorted by KeyId_FreqPair order: higher frequency first, ties by smaller
                        // keyword id.
                        TreeSet orderedFreqList = new TreeSet();
                        // Cumulative document counts read from the list record; entry i is the
                        // total for list entries 0 through i.
                        long[] accDarrayLen = new long[num];
                        //read list file
                        int keywordId = listReader.readIntSequential();
                        accDarrayLen[0] = listReader.readLongSequential();
                        // The list stores cumulative counts, so each keyword's frequency is the
                        // difference from the previous total. For totals 3, 8, 10 of keywords A,
                        // B, C the frequencies are 3, 5, 2.
                        int freq = (int)(accDarrayLen[0] - 0);
                        
                        orderedFreqList.add(new KeyId_FreqPair(keywordId, freq));
                        
                        for(int i = 1; i < num; i ++){
                            keywordId = listReader.readIntSequential();
                            accDarrayLen[i] = listReader.readLongSequential();
                            freq = (int)(accDarrayLen[i] - accDarrayLen[i - 1]);
                            orderedFreqList.add(new KeyId_FreqPair(keywordId, freq));
                        }
                        //write rank file
                        // accDarrayLen[0] is reused as the running cumulative length in rank
                        // order.
                        accDarrayLen[0] = 0;
                        // Writes pairs in rank order with totals recomputed in that order; for the
                        // example above the record becomes B 5, A 8, C 10, so the last total still
                        // equals the list's total.
                        for(Iterator itr = orderedFreqList.iterator(); itr.hasNext(); ){
                            KeyId_FreqPair entry = (KeyId_FreqPair)itr.next();
                            accDarrayLen[0] = accDarrayLen[0] + entry.freq;
                            darrayPtrWriter.writeIntSequential(entry.keyID);
                            darrayPtrWriter.writeLongSequential(accDarrayLen[0]);
                        }
                        
                        orderedFreqList  = null;
                    }
                    
                    // Advances by the record size, the count int included even when num is 0; this
                    // offset must match what darrayPtrWriter actually wrote for later seeks to land
                    // on record starts.
                    darrayPtrPtr = darrayPtrPtr + 4 + 12 * num;
                }
                
                // Closes this group's four files before the next group opens new ones; a close
                // failure is rethrown into the catch below, and after a successful close the
                // variable is nulled so the finally block does not close it again.
                Throwable t;
                
                t = closeCatPointerIndexSequentialReader(pointerReader);
                if(_t == null && t != null) throw t;
                pointerReader = null;
                
                t = closeCatPointerIndexWriter(rankWriter);
                if(_t == null && t != null) throw t;
                rankWriter = null;
                
                t = closeVirtualFileReader(listReader);
                if(_t == null && t != null) throw t;
                listReader = null;
                
                t = closeVirtualFileWriter(darrayPtrWriter);
                if(_t == null && t != null) throw t;
                darrayPtrWriter = null;
                
                
            }
        }catch(IOException ex){
            // Both catches only record the failure; closing and wrapping happen in finally.
            _t = ex;
        }catch(Throwable t){
            _t = t;
        }finally{
            // Closes whatever is still open after a failure; all four helpers accept null.
            Throwable t;
            
            t = closeCatPointerIndexSequentialReader(pointerReader);
            if(_t == null && t != null) _t = t;
            
            t = closeCatPointerIndexWriter(rankWriter);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileReader(listReader);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileWriter(darrayPtrWriter);
            if(_t == null && t != null) _t = t;
            
            if(_t != null) throw new InternalMilneException(_t);
        }
        
        
    }
    
    
    
    /**
     * Writes, per group, the document lists of each category in the order of the
     * intermediate rank files, using a buffer filled chunk by chunk.
     */
    private void makeIntermediateDistributionFiles(String textEntry) throws InternalMilneException{
        // Same directory choice as makeIntermediateRankFiles, so both steps read the same group
        // input files.
        File inputDirectory = this.inputDirectory;
        if(textEntry != null){
            inputDirectory = new File(inputDirectory, "text");
            try{
                inputDirectory = new File(inputDirectory, URLEncoder.encode(textEntry, "UTF-8"));
            }catch(UnsupportedEncodingException ex){
                //ignore
                
            }
            
        }
        if(!inputDirectory.exists()){
            throw new InternalMilneException ("Directory does not exists. [" + inputDirectory.getAbsolutePath() + "]");
        }
        
        if(!tempDirectory.exists()){
            if(!tempDirectory.mkdirs()){
                throw new InternalMilneException("Failed to create the directory [" + tempDirectory.getAbsolutePath() + "]");
            }
        }
        
        VirtualFileReader listReader                  = null;
        VirtualFileReader darrayReader                = null;
        VirtualFileWriter darrayWriter                = null;
        VirtualFileReader rankPtrReader               = null;
        CatPointerIndexSequentialReader pointerReader = null;
        
        Throwable _t = null;
        
        try{
            // Scratch array of 10485760 ints (40 MB), reused for every category and group; it is
            // replaced by a larger array when one keyword's document list does not fit, and the
            // larger size then stays for later categories and groups.
            int[] buffer = new int[ 1024 * 1024 * 10 ];
            
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                // Reads offsets from the temporary rank pointer index written by
                // makeIntermediateRankFiles.
                pointerReader = new CatPointerIndexSequentialReader(tempDirectory, getRankFileNamePrefix(groupIndex));
                listReader    = new VirtualFileReader(inputDirectory, KeyToDocIndexWriter.getFileNamePrefix(groupIndex), ".list");
                darrayReader  = new VirtualFileReader(inputDirectory, KeyToDocIndexWriter.getFileNamePrefix(groupIndex), ".darray");
                rankPtrReader = new VirtualFileReader(tempDirectory, getRankFileNamePrefix(groupIndex), EXT_DARRAY_PTR);
                // Output of this step: per group, each present category's document ids rewritten
                // in rank order, written sequentially in category order.
                darrayWriter  = new VirtualFileWriter(tempDirectory, getDistributionFileNamePrefix(groupIndex), ".darray", true);
                
                // Byte offset in the input .darray of the current category's first document id. It
                // advances only by what this step copies, so the input .darray must hold
                // categories back to back, in category order from offset 0, with each category's
                // ids grouped per keyword in .list order.
                long darrayPtr = 0;
                
                for(int categoryId = 0; categoryId < categoryIdUpperBound; categoryId ++){ 		// for each category ID
                    long listFilePtr = pointerReader.nextCategoryPointer();
                    
                    if(listFilePtr == Long.MIN_VALUE) continue;
                    
                    // The offset comes from the rank index but is used for both files. A list
                    // record and its rank record have the same size, 4 + 12 * num bytes, so the
                    // offsets match when the list file's records also lie back to back in category
                    // order from 0.
                    listReader.seek(listFilePtr);
                    rankPtrReader.seek(listFilePtr);
                    int num = listReader.readIntSequential();
                    int numInRankFile = rankPtrReader.readIntSequential();
                    
                    // Checks that the list and rank records are aligned; a mismatch means the
                    // shared offset did not land on the same category in both files.
                    if(num != numInRankFile){
                        throw new InternalMilneException(
                            "Internal error : index file may be broken."
                            + "keyword num in list file[" + num + "] is different from "
                            + " the number in rank file[" + numInRankFile + "]."
                            );
                    }
                    
                    // Start of this category in the input .darray; every batch rescans the
                    // category from here.
                    long startDarrayPtr = darrayPtr;
                    
                    int numRead       = 0;
                    int i;
                    // Cumulative count of the previous rank pair; kept across batches so
                    // frequencies stay correct when a batch starts partway through the record.
                    long prevAccLen   = 0;
                    int bufferSize    = buffer.length;
                    // Stays 0 until the first keyword of this category is read; only that keyword,
                    // which has the category's highest frequency, may trigger a buffer
                    // enlargement.
                    int bufferFilled  = 0;
                    TreeSet subListSinceInBuffer = null;
                    
                    // Each pass of this loop takes the next run of rank pairs whose frequencies
                    // fit in the buffer, copies their document ids in, and writes them out in rank
                    // order.
                    while(numRead < num){ 					// until all keywords are read.
                        
                        subListSinceInBuffer = new TreeSet();
                        int prevFreq  = 0;
                        int totalFreqSinceInBuffer = 0;
                        
                        // Frequencies arrive in descending order, so if the previous one is below
                        // the remaining room, the next, being no larger, also fits. With a buffer
                        // of 100 and frequencies 40, 30, 20: after 40 and 30 the room is 30 and 30
                        // < 30 fails, so 20 goes to the next batch. The first pair of a batch
                        // always enters because prevFreq starts at 0.
                        while(numRead < num
                        && prevFreq < bufferSize - totalFreqSinceInBuffer
                        ){ // until all keywords are read or buffer is filled.
                            
                            int keywordId = rankPtrReader.readIntSequential();
                            long accLen   = rankPtrReader.readLongSequential();
                            
                            // If the category's top keyword alone needs at least the whole buffer,
                            // the buffer is replaced by one of exactly that size; for the first
                            // pair accLen equals its frequency because prevAccLen starts at 0.
                            // Sizes above Integer.MAX_VALUE are rejected.
                            if(bufferFilled == 0 && accLen >= bufferSize){ 	// Buffer is not sufficient,
                                int bufferSizeNew;
                                if(accLen > Integer.MAX_VALUE) throw new InternalMilneException("Invalid intermediate rank file " + rankPtrReader.getAbsolutePath() + " : " + accLen);
                                bufferSizeNew = (int)accLen;
                                bufferSizeNew = bufferSizeNew > 0 ? bufferSizeNew : Integer.MAX_VALUE;
                                buffer        = new int[bufferSizeNew];
                                bufferSize    = buffer.length;
                                logger.log(Level.WARNING, "IUSS0442W "
                                			+ "Internal buffer for document list has been expanded to "
                                            + bufferSize + " Please check java heap size is sufficiently large.");
                            }
                            
                            // Set after the first pair so later pairs of this category never
                            // resize the buffer.
                            if(bufferFilled == 0) bufferFilled = 1;
                            
                            int freq      = (int)(accLen - prevAccLen);
                            
                            // Rank records must have non-increasing frequencies; this check
                            // compares pairs only within one batch, since prevFreq restarts at 0
                            // for each batch.
                            if(prevFreq > 0 && prevFreq < freq){
                                throw new InternalMilneException ("Illegal freq : prev=" + prevFreq + ",freq=" + freq);
                            }
                            prevFreq = freq;
                            prevAccLen = accLen;
                            
                            subListSinceInBuffer.add(new KeyId_FreqPair(keywordId, freq));
                            totalFreqSinceInBuffer = totalFreqSinceInBuffer + freq;
                            numRead ++;
                        }
                        
                        
                        // Maps each batch keyword id to the buffer offset where its document ids
                        // start.
                        IntIntHashTable  keywordsInSubList = new IntIntHashTable();	// table of keywords in this buffer
                        int bufferEnd = 0;
                        long prevListAccLen = 0;
                        // Skips the 4-byte count to reach the first list pair; the whole list
                        // record and the category's darray span are rescanned for each batch.
                        listReader.seek(listFilePtr + 4);
                        darrayReader.seek(startDarrayPtr);
                        
                        // The first pair in set order has the batch's highest frequency and the
                        // last its lowest; the four variables keep those values under the names
                        // shown, and the test below uses them as the batch's bounds in rank order.
                        int leastFreq       = ((KeyId_FreqPair)subListSinceInBuffer.first()).freq;
                        int leastKeywordID  = ((KeyId_FreqPair)subListSinceInBuffer.first()).keyID;
                        int maxFreq         = ((KeyId_FreqPair)subListSinceInBuffer.last()).freq;
                        int maxKeywordID    = ((KeyId_FreqPair)subListSinceInBuffer.last()).keyID;
                        
                        for( i=0; i<num; i++){
                            int keywordId = listReader.readIntSequential();
                            long accLen = listReader.readLongSequential();
                            int freq    = (int)(accLen - prevListAccLen);
                            prevListAccLen  = accLen;
                            
                            // True when (freq, keywordId) lies between the batch's first and last
                            // pairs in KeyId_FreqPair order, which picks the batch members since a
                            // batch is a contiguous run of rank order. With first (id 7, freq 9)
                            // and last (id 2, freq 4), id 5 with freq 6 is taken, while id 3 with
                            // freq 9 is not, as it ranks before id 7.
                            if((freq == leastFreq && keywordId >= leastKeywordID && (freq > maxFreq || keywordId <= maxKeywordID))
                            || (freq == maxFreq && keywordId <= maxKeywordID && (freq < leastFreq || keywordId >= leastKeywordID))
                            || (freq > maxFreq && freq < leastFreq)){
                                // Ids are appended in list order, so buffer offsets do not follow
                                // rank order; the write loop below looks them up per keyword.
                                keywordsInSubList.put(keywordId, bufferEnd);
                                
                                for(int j=0; j<freq; j++){
                                    buffer[bufferEnd] = darrayReader.readIntSequential();
                                    bufferEnd =bufferEnd + 1;
                                }
                                
                                // Four bytes per document id.
                                darrayPtr = darrayPtr + freq * 4;
                                
                            }else{
                                // Ids of keywords outside the batch are read and dropped so the
                                // darray reader stays in step with the list.
                                for(int j=0; j<freq; j++){
                                    darrayReader.readIntSequential();
                                }
                            }
                        }
                        
                        
                        
                        // Writes the batch in rank order, copying each keyword's freq ids from its
                        // buffer offset.
                        for(Iterator itr = subListSinceInBuffer.iterator(); itr.hasNext(); ){
                            KeyId_FreqPair entry = (KeyId_FreqPair)itr.next();
                            int off  = keywordsInSubList.get(entry.keyID);
                            int flen = entry.freq;
                            for( i=0; i<flen; i++){
                                darrayWriter.writeIntSequential(buffer[ off + i ]);
                            }
                        }
                        subListSinceInBuffer = null;
                    }
                }
                
                // Same per-group close sequence as in makeIntermediateRankFiles, here for five
                // files.
                Throwable t;
                
                t = closeCatPointerIndexSequentialReader(pointerReader);
                if(_t == null && t != null) throw t;
                pointerReader = null;
                
                t = closeVirtualFileReader(listReader);
                if(_t == null && t != null) throw t;
                listReader = null;
                
                t = closeVirtualFileReader(darrayReader);
                if(_t == null && t != null) throw t;
                darrayReader = null;
                
                t = closeVirtualFileReader(rankPtrReader);
                if(_t == null && t != null) throw t;
                rankPtrReader = null;
                
                t = closeVirtualFileWriter(darrayWriter);
                if(_t == null && t != null) throw t;
                darrayWriter = null;
            }
        }catch(IOException ex){
            // The stack trace is printed in addition to the wrapping done in finally.
            ex.printStackTrace();
            _t = ex;
        }catch(Throwable t){
            t.printStackTrace();
            _t = t;
        }finally{
            Throwable t;
            
            t = closeCatPointerIndexSequentialReader(pointerReader);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileReader(listReader);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileReader(darrayReader);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileReader(rankPtrReader);
            if(_t == null && t != null) _t = t;
            
            t = closeVirtualFileWriter(darrayWriter);
            if(_t == null && t != null) _t = t;
            
            if(_t != null) throw new InternalMilneException(_t);
        }
    }
    
    /**
     * Merges the intermediate rank and distribution files of all groups into the final files.
     */
    private void createFinalFiles(String textEntry) throws InternalMilneException{
        // Final files for a text entry go under text/<URL-encoded entry> inside the output
        // directory, mirroring the input layout.
        File outputDirectory = this.outputDirectory;
        if(textEntry != null){
            outputDirectory = new File(outputDirectory, "text");
            try{
                outputDirectory = new File(outputDirectory, URLEncoder.encode(textEntry, "UTF-8"));
            }catch(UnsupportedEncodingException ex){
                //ignore
                
            }
            
        }
        if(!outputDirectory.exists()){
            if(!outputDirectory.mkdirs()){
                throw new InternalMilneException("Failed to create the directory [" + outputDirectory.getAbsolutePath() + "]");
            }
        }
        
        // One reader per group for the temporary rank index, rank records and distribution file,
        // all read side by side.
        CatPointerIndexSequentialReader[] pointerReaders = new CatPointerIndexSequentialReader[groupNum];
        CatPointerIndexWriter rankFileWriter             = null;
        CatPointerIndexWriter darrayIndexWriter          = null;
        VirtualFileReader[] rankPtrReaders               = new VirtualFileReader[groupNum];
        VirtualFileReader[] darrayReaders                = new VirtualFileReader[groupNum];
        VirtualFileWriter rankPtrWriter                  = null;
        VirtualFileWriter darrayWriter                   = null;
        Throwable t = null;
        
        try{
            
            // Merged outputs: a rank pointer index with rank records, and a distribution pointer
            // index with document ids, all written in category order.
            rankFileWriter    = new CatPointerIndexWriter(categoryIdUpperBound, outputDirectory, getRankFileNamePrefix());
            darrayIndexWriter = new CatPointerIndexWriter(categoryIdUpperBound, outputDirectory, getDistributionFileNamePrefix());
            rankPtrWriter     = new VirtualFileWriter(outputDirectory, getRankFileNamePrefix(), EXT_DARRAY_PTR, true);
            darrayWriter      = new VirtualFileWriter(outputDirectory, getDistributionFileNamePrefix(), ".darray", true);
            
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                pointerReaders[groupIndex]= new CatPointerIndexSequentialReader(tempDirectory, getRankFileNamePrefix(groupIndex));
                rankPtrReaders[groupIndex]  = new VirtualFileReader(tempDirectory, getRankFileNamePrefix(groupIndex), EXT_DARRAY_PTR);
                darrayReaders[groupIndex] = new VirtualFileReader(tempDirectory, getDistributionFileNamePrefix(groupIndex), ".darray");
            }
            
            long[] readPtr        = new long[groupNum];
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                readPtr[groupIndex  ] = 0;
                // After this the distribution readers are never repositioned: each group's
                // temporary .darray holds ids in the order this merge consumes them, category by
                // category and keyword by keyword in rank order.
                darrayReaders[groupIndex].seek(0);
            }
            
            long rankPtrPtr  = 0;
            long darrayPtrPtr = 0;
            
            
            // Per group, for the current category: record count, pairs consumed so far, and the
            // previous cumulative count used to turn totals into frequencies.
            int[] groupKeywordNum = new int[groupNum];
            int[] keywordRead     = new int[groupNum];
            long[] prevAccLen     = new long[groupNum];
            
            for(int categoryId = 0; categoryId < categoryIdUpperBound; categoryId ++){
                for(int groupIndex=0; groupIndex < groupNum; groupIndex ++){
                    // One pointer per group per category keeps all group readers aligned; an
                    // absent category counts as 0 keywords for that group.
                    readPtr[groupIndex] = pointerReaders[groupIndex].nextCategoryPointer();
                    if(readPtr[groupIndex] != Long.MIN_VALUE){
                        rankPtrReaders[groupIndex].seek(readPtr[groupIndex]);
                        groupKeywordNum[groupIndex] = rankPtrReaders[groupIndex].readIntSequential();
                    }else{
                        groupKeywordNum[groupIndex] = 0;
                    }
                    keywordRead[groupIndex] = 0;
                    prevAccLen[groupIndex] = 0;
                    
                }
                
                // Seeds the set with each group's top-ranked pair, one entry per group that has
                // keywords.
                TreeSet orderedFreqList = new TreeSet();
                
                for(int groupIndex=0; groupIndex < groupNum; groupIndex ++){
                    if(groupKeywordNum[groupIndex] > 0){
                        int keywordId = rankPtrReaders[groupIndex].readIntSequential();
                        long accLen   = rankPtrReaders[groupIndex].readLongSequential();
                        int freq      = (int)(accLen - prevAccLen[groupIndex]);
                        
                        orderedFreqList.add(new KeyId_FreqPair(keywordId, freq));
                        keywordRead[groupIndex] ++;
                        prevAccLen[groupIndex] = accLen;
                    }
                }
                
                int num = 0;
                long accLen = 0;
                
                // K-way merge: the set's first pair is the highest-ranked keyword across all
                // groups, and after taking it the same group's next pair is added. Because each
                // group's record is already in rank order, the merged output is in rank order too.
                while(orderedFreqList.size() > 0){
                    KeyId_FreqPair entry = (KeyId_FreqPair)orderedFreqList.first();
                    orderedFreqList.remove(entry);
                    // Keyword id ranges are disjoint per group, so the id alone gives the source
                    // group and pairs from different groups do not collide in the set.
                    int groupIndex = entry.keyID / keywordNumPerGroup;   // which group this keyword belongs to.
                    int freq = entry.freq;
                    // Copies this keyword's ids straight from its group's distribution reader,
                    // which is positioned at them because that group's keywords are consumed in
                    // its own rank order.
                    for(int j = 0; j < freq; j++){                    // write darray
                        int docId = darrayReaders[groupIndex].readIntSequential();
                        darrayWriter.writeIntSequential(docId);
                    }
                    
                    if(keywordRead[groupIndex] < groupKeywordNum[groupIndex]){
                        int keywordId= rankPtrReaders[groupIndex].readIntSequential();
                        long accLen2 = rankPtrReaders[groupIndex].readLongSequential();
                        int freq2    = (int)(accLen2 - prevAccLen[groupIndex]);
                        orderedFreqList.add(new KeyId_FreqPair(keywordId, freq2));
                        keywordRead[groupIndex] ++;
                        prevAccLen[groupIndex] = accLen2;
                    }
                    
                    // On the first pair, leaves 4 bytes for the count, which is known only after
                    // the loop; a category with no pairs writes nothing.
                    if(num == 0){
                        rankPtrWriter.seek(rankPtrPtr + 4);
                    }
                    
                    num ++;
                    accLen = accLen + entry.freq;
                    rankPtrWriter.writeIntSequential(entry.keyID);
                    rankPtrWriter.writeLongSequential(accLen);
                }
                
                // Back-fills the count, records both pointers for this category, then moves the
                // writer to the next record start.
                if(num > 0){
                    rankPtrWriter.seek(rankPtrPtr);
                    rankPtrWriter.writeIntSequential(num);
                    
                    rankFileWriter.putCategoryPointer(categoryId, rankPtrPtr);
                    darrayIndexWriter.putCategoryPointer(categoryId, darrayPtrPtr);
                    
                    // Example: 3 merged keywords make a 4 + 36 = 40 byte record.
                    rankPtrPtr  = rankPtrPtr + 4 + 12 * num;
                    rankPtrWriter.seek(rankPtrPtr);
                    
                    // accLen is the category's total number of document ids at 4 bytes each, e.g.
                    // 250 ids advance the distribution offset by 1000 bytes.
                    darrayPtrPtr = darrayPtrPtr + 4 * ((long)accLen);
                }
            }
        }catch(IOException ex){
            // IO failures are logged here as well as wrapped in finally; other throwables are only
            // wrapped.
            t = ex;
            logger.log(Level.SEVERE, "IUSS0443E " + ex.getLocalizedMessage(), ex);
        }catch(Throwable tt){
            t = tt;
        }finally{
            Throwable t2;
            
            // Closes every per-group reader and both writers pairs, keeping the first failure;
            // null entries left by a failed setup are skipped by the helpers.
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                t2 = closeCatPointerIndexSequentialReader(pointerReaders[groupIndex]);
                if(t == null && t2 != null) t = t2;
            }
            
            t2 = closeCatPointerIndexWriter(rankFileWriter);
            if(t == null && t2 != null) t = t2;
            
            t2 = closeCatPointerIndexWriter(darrayIndexWriter);
            if(t == null && t2 != null) t = t2;
            
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                t2 = closeVirtualFileReader(rankPtrReaders[groupIndex]);
                if(t == null && t2 != null) t = t2;
            }
            for(int groupIndex = 0; groupIndex < groupNum; groupIndex ++){
                t2 = closeVirtualFileReader(darrayReaders[groupIndex]);
                if(t == null && t2 != null) t = t2;
            }
            
            t2 = closeVirtualFileWriter(rankPtrWriter);
            if(t == null && t2 != null) t = t2;
            
            t2 = closeVirtualFileWriter(darrayWriter);
            if(t == null && t2 != null) t = t2;
            
            if(t != null) throw new InternalMilneException(t);
        }
    }
    
    /**
     * Writes, per group, hash tables mapping the keywords of each category to their rank.
     */
    private void makeSearchFiles(String textEntry) throws InternalMilneException{
        // Uses the same text-entry subdirectory as createFinalFiles, since it reads the merged
        // rank files from there.
        File outputDirectory = this.outputDirectory;
        if(textEntry != null){
            outputDirectory = new File(outputDirectory, "text");
            try{
                outputDirectory = new File(outputDirectory, URLEncoder.encode(textEntry, "UTF-8"));
            }catch(UnsupportedEncodingException ex){
                //ignore
                
            }
            
        }
        if(!outputDirectory.exists()){
            if(!outputDirectory.mkdirs()){
                throw new InternalMilneException("Failed to create the directory [" + outputDirectory.getAbsolutePath() + "]");
            }
        }
        
        CatPointerIndexSequentialReader pointerReader = null;
        CatPointerIndexWriter searchFileWriter        = null;
        VirtualFileReader rankPtrReader               = null;
        VirtualFileWriter intIntWriter                = null;
        Throwable t = null;
        
        // Each group pass rereads the full merged rank files and writes its own search pointer
        // index and .int_int_ht file.
        for(int grpIdx = 0; grpIdx < groupNum; grpIdx++){
            try{
                
                pointerReader    = new CatPointerIndexSequentialReader(outputDirectory, getRankFileNamePrefix());
                rankPtrReader    = new VirtualFileReader(outputDirectory, getRankFileNamePrefix(), EXT_DARRAY_PTR);
                searchFileWriter = new CatPointerIndexWriter(categoryIdUpperBound, outputDirectory, getSearchFileNamePrefix(grpIdx));
                intIntWriter     = new VirtualFileWriter(outputDirectory, getSearchFileNamePrefix(grpIdx), ".int_int_ht", true);
                long intIntPtr   = 0;
                
                for(int catId  = 0; catId < categoryIdUpperBound; catId ++){ // for each category ID
                    long filePtr = pointerReader.nextCategoryPointer();
                    if(filePtr == Long.MIN_VALUE) continue;
                    
                    // The pointer is taken before serializing, so it marks where this category's
                    // table starts in the .int_int_ht file.
                    searchFileWriter.putCategoryPointer(catId, intIntPtr);      // write index file
                    
                    rankPtrReader.seek(filePtr);
                    int keywordNum          = rankPtrReader.readIntSequential();
                    
                    // Initial size estimate: the category's keyword count split evenly over
                    // groups, plus 2, e.g. 10 keywords and 4 groups give 4.
                    SerializableIntIntHashtable intIntHt = new SerializableIntIntHashtable(keywordNum / groupNum + 2);
                    
                    // The loop index is the keyword's 0-based position in the merged ranked list,
                    // and that position is what the table stores. With ranked ids 5, 1203, 17 and
                    // 1000 keywords per group, group 0 gets 5 to 0 and 17 to 2, group 1 gets 1203
                    // to 1.
                    for(int i=0; i<keywordNum; i++){
                        int keywordId  = rankPtrReader.readIntSequential();
                        // The cumulative count is read only to advance to the next pair.
                        rankPtrReader.readLongSequential();
                        if(keywordId/keywordNumPerGroup == grpIdx){
                            intIntHt.put(keywordId, i);
                        }
                    }
                    
                    // serialize writes at the given offset, and its returned value is added to the
                    // offset for the next category's table.
                    intIntPtr = intIntPtr + intIntHt.serialize(intIntWriter, intIntPtr);
                }
            }catch(IOException ex){
                t = ex;
            }catch(Throwable tt){
                t = tt;
            }finally{
                Throwable t2;
                
                t2 = closeCatPointerIndexSequentialReader(pointerReader);
                if(t == null && t2 != null) t = t2;
                pointerReader = null;
                
                t2 = closeCatPointerIndexWriter(searchFileWriter);
                if(t == null && t2 != null) t = t2;
                searchFileWriter = null;
                
                t2 = closeVirtualFileReader(rankPtrReader);
                if(t == null && t2 != null) t = t2;
                rankPtrReader = null;
                
                t2 = closeVirtualFileWriter(intIntWriter);
                if(t == null && t2 != null) t = t2;
                intIntWriter = null;
                
                // A failure ends the group loop, so later groups get no search files.
                if(t != null) throw new InternalMilneException(t);
            }
        }
    }
    
    
    /**
     * Deletes the temp directory and everything in it, turning an IOException into
     * InternalMilneException.
     */
    private void removeTempFiles() throws InternalMilneException{
        try{
            removeDirectoryForce(tempDirectory);
        }catch(IOException ex){
            throw new InternalMilneException(ex);
        }
    }
    
    /**
     * Deletes files first and recurses into subdirectories, then deletes the emptied directory.
     * The first file or directory that cannot be deleted is logged and stops the removal with an
     * IOException, leaving the rest in place.
     */
    private void removeDirectoryForce(File directory) throws IOException, SecurityException{
        if(directory == null){
            return;
        }
        
        File[] files = directory.listFiles();
        
        for(int i = 0; i < files.length; i++){
            if(files[i].isFile()){
                if(!files[i].delete()){
                    logger.log(Level.SEVERE, "IUSS0444E Failed to delete the file [" + files[i].getAbsolutePath() + "]");
                    throw new IOException("Failed to delete the file [" + files[i].getAbsolutePath() + "]");
                }
            }else if(files[i].isDirectory()){
                removeDirectoryForce(files[i]);
            }
        }
        
        if(!directory.delete()){
            logger.log(Level.SEVERE, "IUSS0445E Failed to delete the directory [" + directory.getAbsolutePath() + "]");
            throw new IOException("Failed to delete the directory [" + directory.getAbsolutePath() + "]");
        }
    }
    
    /**
     * Closes a reader that may be null and returns the failure instead of throwing, so callers can
     * go on closing other files and keep only their first error; failures are logged at SEVERE.
     */
    private Throwable closeCatPointerIndexSequentialReader(CatPointerIndexSequentialReader reader){
        Throwable t = null;
        
        try{
            if(reader != null) reader.close();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "IUSS0446E failed to close CatPointerIndexSequentialReader.", ex);
            t = ex;
        }catch(Error err){
            logger.log(Level.SEVERE, "IUSS0447E failed to close CatPointerIndexSequentialReader.", err);
            if(t == null) t = err;
        }
        
        return t;
    }
    
    /**
     * Same pattern as the reader helper, for category pointer index writers.
     */
    private Throwable closeCatPointerIndexWriter(CatPointerIndexWriter writer){
        Throwable t = null;
        
        try{
            if(writer != null) writer.close();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "IUSS0448E failed to close CatPointerIndexWriter.", ex);
            t = ex;
        }catch(Error err){
            logger.log(Level.SEVERE, "IUSS0449E failed to close CatPointerIndexWriter.", err);
            if(t == null) t = err;
        }
        
        return t;
    }
    
    /**
     * Same pattern, for virtual file readers.
     */
    private Throwable closeVirtualFileReader(VirtualFileReader reader){
        Throwable t = null;
        
        try{
            if(reader != null) reader.close();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "IUSS0450E failed to close VirtualFileReader.", ex);
            t = ex;
        }catch(Error err){
            logger.log(Level.SEVERE, "IUSS0451E failed to close VirtualFileReader.", err);
            if(t == null) t = err;
        }
        
        return t;
    }
    
    /**
     * Same pattern, for virtual file writers.
     */
    private Throwable closeVirtualFileWriter(VirtualFileWriter writer){
        Throwable t = null;
        
        try{
            if(writer != null) writer.close();
        }catch(Exception ex){
            logger.log(Level.SEVERE, "IUSS0452E failed to close VirtualFileWriter.", ex);
            t = ex;
        }catch(Error err){
            logger.log(Level.SEVERE, "IUSS0453E failed to close VirtualFileWriter.", err);
            if(t == null) t = err;
        }
        
        return t;
    }
    
    /**
     * Interactive test entry point.
     * @param args configuration file
     * @exception Exception exception
     */
    public static void main(String[] args) throws Exception{
        // Manual test harness that merges nothing: it loads the configuration, category tree and
        // keyword id index, then prints the keyword id and category id for each
        // category<TAB>keyword line read from standard input until q is entered or prompt returns
        // null.
        if(args.length != 1){
            System.out.println("Usage : java KeyToDocIndexerGroupMerger configfile");
            System.out.println("# This is only for test purpose! ");
            System.exit(1);
        }
        
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(args[0]), "");
        dbConfig.initFactory();
        
        logger.log(Level.INFO, "IUSS0454I loading the category tree.");
        CategoryTree categoryTree = ((NLPResourceFactory)dbConfig.getFactory("NLPResource")).newCategoryTree(dbConfig);
        
        logger.log(Level.INFO, "IUSS0455I the category tree is loaded.");
        
        KeyIdIndexReader keyIdReader = new KeyIdIndexReader(dbConfig, 1000000);
        
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        
        while( (line = BatchUtil.prompt(input, System.err, "CATEGORY VIEW TEST: <category> <TAB> <keyword> (\"q\" TO QUIT)")) != null ) {
            if(line.equals("q")) break;
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            String catName = tokenizer.nextToken();
            String keyword = tokenizer.nextToken();
            try{
                int keywordId = keyIdReader.getKeywordId(keyword);
                int categoryId = categoryTree.getCategoryId(catName);
                System.out.println(keywordId + "," + categoryId);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        keyIdReader.close();
        input.close();
        
    }
    
    
    
    /**
     * A keyword id with its document count in one category; the ordering defined here is the rank
     * order every step uses.
     */
    static class KeyId_FreqPair implements Comparable{
        int keyID;
        int freq;
        KeyId_FreqPair(int keyID, int freq){
            this.keyID = keyID;
            this.freq  = freq;
        }
        
        /**
         * Consistent with equals, since equal pairs have equal sums.
         */
        public int hashCode(){
            return keyID + freq;
        }
        
        public boolean equals(Object obj){
            if(this == obj) return true;
            if(!(obj instanceof KeyId_FreqPair)) return false;
            
            KeyId_FreqPair target = (KeyId_FreqPair)obj;
            return freq == target.freq && keyID == target.keyID;
        }
        
        /**
         * Orders by higher frequency first, then by smaller keyword id, e.g. (id 9, freq 5) before
         * (id 2, freq 3) before (id 4, freq 3). It returns 0 only for equal pairs, matching
         * equals.
         */
        public int compareTo(Object obj){
            KeyId_FreqPair target = (KeyId_FreqPair)obj;
            
            if(target.freq != freq) return target.freq - freq;
            return keyID - target.keyID;
            
        }
    }
    
}
