/*
 * Merges several partial key-to-document indexes into one index under the output directory, one
 * input per data entry or per interval pair. It runs one pass for the main index and one more pass
 * for each configured text entry. Each index has a category pointer index and a .list file
 * holding, per category, a key count followed by (key ID, cumulative frame pointer) records; a
 * .darray file holds the document IDs those frame pointers delimit. createTempFiles first rewrites
 * every input into a temp directory, mapping local key IDs to global ones and re-sorting records
 * by global key ID. mergeTempFiles then runs a k-way merge per category over those temp files,
 * holding its readers and writers in fields that close() releases.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexSequentialReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexFileMerger;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to merge index files for key -> document mapping. 
 */

public class KeyToDocIndexFileMerger implements IndexFileMergerComponent {
    private static final Logger logger = Logger.getLogger(KeyToDocIndexFileMerger.class.getName());
  
    /**
       Database configuration object.
    */
    private DatabaseConfiguration dbConfig;
    /**
       Upper bound of category ID values.
    */
    private int categoryIdUpperBound;
    /**
       Group ID used in creating file prefix.
    */
    private int groupID;
    /**
       IndexFileMerger.
    */
    private IndexFileMerger merger;
    /**
       Output directory.
    */
    private File outDirectory;
    /**
       Temporary directory.
    */
    private File tempDirectory;
    /**
       CatPointerIndexWriter instance for accessing merged category
       pointer index file.
    */
    private CatPointerIndexWriter mergedCatPointerIndexWriter;
    /**
       VirtualFileWriter for accessing merged category pointer list
       file.
    */
    private VirtualFileWriter mergedListWriter;
    /**
       VirtualFileWriter for accessing document distribution file.
    */
    private VirtualFileWriter mergedDistributionWriter;
    /**
       CatPointerIndexSequentialReaders for reading category pointer
       index files of individual input indexes.
    */
    private CatPointerIndexSequentialReader[] catPointerIndexReaders;
    /**
       VirtualFileReaders for reading pointer list files of
       individual input indexes.
    */
    private VirtualFileReader[] pointerListReaders;
    /**
       VirtualFileReaders for reading document distribution files of
       individual input indexes.
    */
    private VirtualFileReader[] distributionReaders;

    /**
     * Prefix of every index file name read or written here, derived from the group ID in init();
     * the temp and merged files reuse it, so later readers find them under the same prefix.
     */
    private String fileNamePrefix; 
    /**
     * Names of text entries from the database configuration; each one gets its own merge pass into
     * text/<URL-encoded name> below the output directory, after the pass for the main index.
     */
    String[] textEntries;
    
    /**
     * initializes this component.
     * @param dbConfig the database configuration of the database.
     * @param merger the index file merger.
     * @param tree the category tree.
     * @param groupID the group ID.
     * @throws InternalMilneException if an i/o error occurs.
     */
    public void init(DatabaseConfiguration dbConfig,
                     IndexFileMerger merger,
                     CategoryTree tree,
                     int groupID) throws InternalMilneException {
        this.dbConfig = dbConfig;
        // Category IDs run from 0 up to but excluding this bound; every per-category loop below
        // walks this full range, so the sequential category pointer readers stay aligned with the
        // category being processed.
        this.categoryIdUpperBound = tree.categoryIdUpperBound();
        this.groupID = groupID;
        this.fileNamePrefix = KeyToDocIndexWriter.getFileNamePrefix(this.groupID);
        this.merger = merger;
        // The merged output lives in the key_to_doc path below the merger's document-ID interval
        // directory; text-entry passes write into subdirectories of it.
        this.outDirectory = new File(merger.getOutDocIdIntervalDirectory(), dbConfig.getPathProperty("key_to_doc"));
        // Scratch area for the rewritten inputs; each merge pass creates it and removes it
        // recursively at the end of that pass.
        this.tempDirectory = new File(this.outDirectory, "temp");
        textEntries = dbConfig.getTextEntries();
    }

    /**
     * does nothing.
     */
    public void postProcess() throws InternalMilneException {
    }

    /**
     * Merges data files.
     * @param entrys the data entries of the new files to be merged.
     * @throws InternalMilneException if an i/o error occurs.
     */
    public void merge(DataEntry[] entrys) throws InternalMilneException {
        // The pass with a null entry merges the main key-to-doc index; the loop then repeats the
        // whole create-and-merge cycle for each text entry. Passes run one after another and share
        // tempDirectory, so each pass removes it before the next one creates it again.
        merge(entrys, null);
        if(textEntries != null){
            for(int i=0;i<textEntries.length;i++){
                merge(entrys,textEntries[i]);
            }
        }
    }

    /**
     * Runs one merge pass for the main index (entry null) or for one text entry: it checks the
     * index directory, prepares the output directory, rewrites the inputs into tempDirectory,
     * merges them and removes the temp tree.
     */
    private void merge(DataEntry[] entrys,String entry) throws InternalMilneException{
        File indexDir = FileIndexer.getIndexDirectory(dbConfig);
        // The index directory is the root holding one subdirectory per input; without it no input
        // can be found, so the pass stops before creating any output.
        if (indexDir == null || !indexDir.exists() || !indexDir.isDirectory()) {
            throw new InternalMilneException("Invalid index directory specified:" + (indexDir == null ? "null" : indexDir.getAbsolutePath()));
        }
        File newOutDir = outDirectory;
        if(entry!=null){
            newOutDir = new File(newOutDir,"text");
            try {
                // URL-encoding turns the entry name into a single legal path component; UTF-8 is a
                // charset every Java platform supports, so the empty catch is not expected to run.
                newOutDir = new File(newOutDir,URLEncoder.encode(entry, "UTF-8"));
            } catch(UnsupportedEncodingException ex) {
                //この例外はThrowしない
            }
        }
        // An output directory that already exists is accepted; only a failed creation is an error.
        if (!newOutDir.exists() && !newOutDir.mkdirs()) {
            throw new InternalMilneException("Failed to create the directory" + newOutDir.getAbsolutePath());
        }
        // Unlike the output directory, tempDirectory must not exist yet: mkdirs() returns false
        // for an existing directory, and that stops the pass here.
        if (!tempDirectory.mkdirs()) {
            throw new InternalMilneException("Failed to create the directory" + tempDirectory.getAbsolutePath());
        }
        // Order matters: mergeTempFiles reads the .list and .darray files that createTempFiles
        // writes under tempDirectory, so the rewrite must finish for all inputs before the merge
        // starts.
        createTempFiles(entrys, indexDir, tempDirectory,entry);
        mergeTempFiles(entrys, indexDir, tempDirectory,entry);
        // Removal runs only when both steps completed; an exception from either one leaves
        // tempDirectory on disk.
        if (!FileUtil.removeDirRecursive(tempDirectory)) {
            throw new InternalMilneException("Failed to remove the directory" + tempDirectory.getAbsolutePath());
        }
    }
    
    /**
     * Merges data files.
     * @param interVector vector of interval information.
     * @throws InternalMilneException if an i/o error occurs.
     */
    public void merge(int[][] interVector) throws InternalMilneException {
        // Same sequence as merge(DataEntry[]), but the inputs are identified by interval pairs:
        // the main index first, then each text entry.
        merge(interVector, null);
        if(textEntries != null){
            for(int i=0;i<textEntries.length;i++){
                merge(interVector,textEntries[i]);
            }
        }
    }

    /**
     * Interval-based twin of merge(DataEntry[], String); the two differ only in how inputs are
     * located and in the absence of a document-ID offset during the merge.
     */
    private void merge(int[][] interVector,String entry) throws InternalMilneException{
        File indexDir = FileIndexer.getIndexDirectory(dbConfig);
        if (indexDir == null || !indexDir.exists() || !indexDir.isDirectory()) {
            throw new InternalMilneException("Invalid index directory specified:" + (indexDir == null ? "null" : indexDir.getAbsolutePath()));
        }
        File newOutDir = outDirectory;
        if(entry!=null){
            newOutDir = new File(newOutDir,"text");
            try {
                newOutDir = new File(newOutDir,URLEncoder.encode(entry, "UTF-8"));
            } catch(UnsupportedEncodingException ex) {
                //この例外はThrowしない
            }
        }
        if (!newOutDir.exists() && !newOutDir.mkdirs()) {
            throw new InternalMilneException("Failed to create the directory" + newOutDir.getAbsolutePath());
        }
        if (!tempDirectory.mkdirs()) {
            throw new InternalMilneException("Failed to create the directory" + tempDirectory.getAbsolutePath());
        }
        createTempFiles(interVector, indexDir, tempDirectory,entry);
        mergeTempFiles(interVector, indexDir, tempDirectory,entry);
        if (!FileUtil.removeDirRecursive(tempDirectory)) {
            throw new InternalMilneException("Failed to remove the directory" + tempDirectory.getAbsolutePath());
        }
    }
    
    /**
     * Creates temporary index files.<br>
     * In this method, the following two steps are performed. <br>
     * <ol>
     * <li>create temp files for category pointer list, which contain
     * global key ID and pointer in document distribution.
     * <li>create temp files for document distribution, whose per-key
     * blocks are ordered by global key ID.
     * </ol>
     * @param entrys the data entries of the new files to be merged.
     * @param sourceRoot source directory.
     * @param tempRoot output directory.
     */
    private void createTempFiles(DataEntry[] entrys,
                                 File sourceRoot,
                                 File tempRoot,String entry) throws InternalMilneException {
        // The key-ID merger component must already be registered with the same IndexFileMerger,
        // because it supplies the local-to-global key ID map for each input.
        KeyIdIndexFileMerger keyIdMerger = (KeyIdIndexFileMerger)merger.getMergerComponent(KeyIdIndexFileMerger.class);
        if (keyIdMerger == null) {
            throw new InternalMilneException(KeyIdIndexFileMerger.class.getName() + " is not registered.");
        }
        int numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group"); 
        // Local key IDs of this group start at groupID * number_of_keywords_per_group, so
        // subtracting shift turns a key ID into an index into the map. Example: groupID 2 with
        // 1000 keywords per group gives shift 2000, and local key 2005 reads map[5].
        int shift = groupID * numberOfKeywordsPerGroup;
    
        // These five handles are reassigned for every entry. Each is nulled after a normal close,
        // so the finally block closes only what an exception left open.
        CatPointerIndexSequentialReader catPointerIndexReader = null;
        VirtualFileReader pointerListReader = null;
 
        VirtualFileReader distributionReader = null;
        VirtualFileWriter pointerListWriter = null;
        VirtualFileWriter distributionWriter = null;
    
        try {
            // マルチルートの場合、パス名を絶対パスにする
            final File defaultInputDirectory = new File(dbConfig.getDirectory(),
                                                        DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
    	        
            for (int entryNo = 0; entryNo < entrys.length; entryNo++) {
                File inputDirectory = null;
                String postfix = null;
    	            
                // A relative data entry path resolves against the database directory; any other
                // path type is used as given.
                if("relative".equals(entrys[entryNo].getPathType())) {
                    inputDirectory = new File(dbConfig.getDirectory(), entrys[entryNo].getPath());
                } 
                else {
                    inputDirectory = new File(entrys[entryNo].getPath());
                }
                    
                try {
                    // An entry whose canonical directory sits directly in the default input
                    // directory is named by its last path component; any other entry is named by
                    // its URL-encoded canonical path, which keeps the name a single path
                    // component. initializeInputReaders derives the same postfix, and that ties
                    // each temp subdirectory to its entry.
                    if(defaultInputDirectory.getCanonicalPath().equals(inputDirectory.getCanonicalFile().getParent())) {
                        postfix = inputDirectory.getName();
                    }
                    else {
                        postfix=inputDirectory.getCanonicalPath();
                        try {
                    	    postfix = URLEncoder.encode(postfix, "UTF-8");
                        } catch(UnsupportedEncodingException e) {
                    	    //この例外はThrowしない
                        }
                    }
                }
                catch (IOException e) {
                    throw new InternalMilneException(e);
                }

               // Each entry's partial index is expected at <index dir>/<postfix>/<key_to_doc
               // path>, with text entries one level deeper under text/<encoded name>.
               File inputStdDirectory = new File(sourceRoot, postfix + "/" + dbConfig.getPathProperty("key_to_doc"));
                if(entry!=null){
                    inputStdDirectory = new File(inputStdDirectory,"text");
                    try {
                        inputStdDirectory = new File(inputStdDirectory,URLEncoder.encode(entry, "UTF-8"));
                    } catch(UnsupportedEncodingException ex) {
                        //この例外はThrowしない
                    }
                }
                if (!inputStdDirectory.exists()) { 
                    throw new InternalMilneException("Directory does not exist:" + inputStdDirectory.getAbsolutePath());
                }
                //*-------------------------------
                // prepare temp output directory
                //-------------------------------*
                File outputStdDirectory = new File(tempRoot, postfix);
                // The temp subdirectory uses the same postfix, which is how initializeInputReaders
                // finds it later.
                outputStdDirectory.mkdirs();
                // Three parallel inputs: the category pointer index tells which categories have
                // data, the .list file holds the per-category key records, and the .darray file
                // holds the document IDs those records delimit.
                catPointerIndexReader = new CatPointerIndexSequentialReader(inputStdDirectory, fileNamePrefix);
                pointerListReader = new VirtualFileReader(inputStdDirectory, fileNamePrefix, ".list");
                distributionReader
                    = new VirtualFileReader(inputStdDirectory, fileNamePrefix, ".darray");

                // The temp outputs mirror the input layout under the same file-name prefix and
                // extensions.
                pointerListWriter = new VirtualFileWriter(outputStdDirectory, fileNamePrefix, ".list", false);
                distributionWriter = new VirtualFileWriter(outputStdDirectory, fileNamePrefix, ".darray", false);
                int[] map;
                // The map is requested by entry number with a null interval vector; it is indexed
                // by local key ID minus shift.
                map = keyIdMerger.getLocalKeyIdToGlobalKeyIdMap((int[][])null, entryNo);

                // Scratch buffer for one chunk of document IDs. It keeps its initial capacity
                // unless a single key needs more, and it is reused for every category of this
                // entry.
                int[] buf = new int[10485760];
                // Byte offset in the source .darray where the current category's document IDs
                // begin. It advances by 4 bytes for each ID buffered, so once every key of the
                // category has been buffered it points at the next category's start.
                long prevBufferPointer = 0;


                // Categories are visited in ID order and the .list and .darray readers are
                // consumed sequentially; a category without data reads nothing from either file.
                for (int categoryId = 0; categoryId < categoryIdUpperBound; categoryId++) {
                    long catPointer = catPointerIndexReader.nextCategoryPointer(); // skip if there's no element for category 'categoryId'.
                    // Long.MIN_VALUE marks a category without records. Nothing is read or written
                    // for it, so the temp files hold blocks only for categories with data, in
                    // category order.
                    if(catPointer == Long.MIN_VALUE) continue;

                    //-------------------------------------------
                    // STEP 1
                    // read the number of keys and copy it to the
                    // temp pointer list file.
                    //-------------------------------------------
                    int numberOfKeys = pointerListReader.readIntSequential();
                    // The key count is copied unchanged, so each temp block has the same byte size
                    // as its source block, and the source category pointers stay valid offsets
                    // into the temp .list file.
                    pointerListWriter.writeIntSequential(numberOfKeys);

                    // Remembered so that STEP 4 can reread this category's key records once per
                    // chunk.
                    long begFilePointer = pointerListReader.position();
                    long begBufferPointer = prevBufferPointer;

                    //-------------------------------------------------
                    // STEP 2
                    // sort records of the pointer list in ascending
                    // order of global key IDs.
                    //-------------------------------------------------

                    int[] globalKeyIDs = new int[numberOfKeys];
                    int[] counts = new int[numberOfKeys]; 
                    int sortIndices[] = null;
                    // Largest number of document IDs held by one key in this category; it decides
                    // whether buf must grow so that any single key fits into an empty buffer.
                    int maxCount = -1;
                    long prevFramePointer = 0; 
                    int count = 0;

                    for(int i = 0; i < numberOfKeys; i++) {
                        // read records of key pointer list.
                        int localKeyID = pointerListReader.readIntSequential();
                        long framePointer = pointerListReader.readLongSequential();
                        // Frame pointers are cumulative counts of document IDs, so a key's count
                        // is the difference from the previous record. Example: pointers 3, 5, 9
                        // give counts 3, 2, 4.
                        int globalKeyID = map[localKeyID - shift];
                        globalKeyIDs[i] = globalKeyID;
                        counts[i] = (int)(framePointer - prevFramePointer);
                        if(maxCount < counts[i]) {
                            maxCount = counts[i];
                        }
                        prevFramePointer = framePointer;
                    }

                    // QuickSort.sort yields an index permutation: sortIndices[i] is the position
                    // of the i-th smallest global key ID, and both globalKeyIDs and counts are
                    // read through it below.
                    sortIndices = QuickSort.sort(globalKeyIDs);
    		    
                    //-------------------------------------
                    // calculate new pointer of document distribution
                    // list for each key and write the frame pointer
                    // to the new pointer list file.
                    //-------------------------------------
                    long newFramePointer = 0;

                    for(int i = 0; i < numberOfKeys; i++) {
                        // New frame pointers are rebuilt as running sums in global key order.
                        // Example: global IDs [40, 10, 25] with counts [3, 2, 4] become the
                        // records (10, 2), (25, 6), (40, 9).
                        newFramePointer += (long)counts[sortIndices[i]];
                        pointerListWriter.writeIntSequential(globalKeyIDs[sortIndices[i]]);
                        pointerListWriter.writeLongSequential(newFramePointer);
   		    
                    }
                    
                    //-------------------------------------------------------
                    // STEP 3
                    // divide key id set for memory constraints
                    //-------------------------------------------------------
                    if(maxCount >= buf.length) {
                        // Growing to maxCount + 1 guarantees that the largest single key passes
                        // the chunk test below (count < remaining capacity) when the buffer is
                        // empty, so every chunk takes at least one key.
                        buf = new int[maxCount + 1];
                    }
                    
    		    
                    int j = 0;
                    int bufLineNumber;
                    int minKeyId = -1;
                    int maxKeyId = -1;

                    // Keys are split into chunks of consecutive global IDs whose total count fits
                    // in buf. Each chunk costs one extra pass over this category's .list and
                    // .darray data.
                    while(j < numberOfKeys) {
                        // KeyId_FreqPair orders and deduplicates by key ID alone, so iterating
                        // this set yields the chunk's keys in ascending global ID order.
                        TreeSet<KeyId_FreqPair>ktf = new TreeSet<KeyId_FreqPair>();
                        bufLineNumber = 0;
                        int currentKeyId;
                        int prevFreq = 0;
                        while(j < numberOfKeys) {
                            currentKeyId = globalKeyIDs[sortIndices[j]];
                            int currentFreq = counts[sortIndices[j]];
    		
                            // A key is taken only while its count is strictly less than the
                            // remaining capacity. Example: with capacity 10 and counts 4, 5, 3,
                            // the first chunk takes 4 and 5 (5 < 6) and stops at 3 (3 is not < 1);
                            // the key with 3 starts the next chunk.
                            if(currentFreq >= buf.length - bufLineNumber) break;
                            // prevFreq starts at 0 for each chunk, so the first key added sets the
                            // lower bound of the chunk's key ID range; keys arrive in ascending
                            // order, so the last key added sets the upper bound.
                            if(prevFreq == 0) {
                                minKeyId = currentKeyId;
                            }
                            maxKeyId = currentKeyId;
                            ktf.add(new KeyId_FreqPair(currentKeyId, currentFreq));
                            prevFreq = currentFreq;
                            bufLineNumber += currentFreq;
                            j++;
                        }

                        //-------------------------------------------------------
                        // STEP 4
                        // read the document distribution into the buffer and
                        // write it in key ID order
                        //-------------------------------------------------------
                        IntIntHashTable iiTable = new IntIntHashTable();
                        // Position in buf where the next copied document ID goes; iiTable maps
                        // each in-range global key ID to the buf position of its first ID.
                        int bufCurrentPos = 0;
	
                        long framePointer = 0;
                        prevFramePointer = 0;
                        // Both readers are rewound to the start of this category's data, so every
                        // chunk reads the whole category again in the original local order.
                        pointerListReader.seek(begFilePointer);
                        distributionReader.seek(begBufferPointer);
                        for(int i = 0; i < numberOfKeys; i++) {
                            // read records of key pointer list.
                            int localKeyID = pointerListReader.readIntSequential();
                            framePointer = pointerListReader.readLongSequential();
                            count = (int)(framePointer - prevFramePointer);
                            prevFramePointer = framePointer;
                            currentKeyId = map[localKeyID - shift];
                            // Keys outside the chunk's ID range are read and discarded, which
                            // keeps the .darray reader in step with the .list records.
                            if(minKeyId > currentKeyId || currentKeyId > maxKeyId)  {
                                for(int k = 0; k < count; k++) {
                                    distributionReader.readIntSequential();
                                }
                            }
                            else {
                                // In-range keys are copied in local order; the table lets the
                                // writing loop below pick them out in global order.
                                iiTable.put(currentKeyId, bufCurrentPos);
                                for(int k = 0; k < count; k++) {
                                    buf[bufCurrentPos] = distributionReader.readIntSequential();
                                    bufCurrentPos += 1;
                                }
                                // update pointer into the distribution file
                                prevBufferPointer += (long)(count * 4);
                            }
                        }

                        // Writing in TreeSet order turns the source's local order into ascending
                        // global key ID order, which matches the frame pointers already written to
                        // the temp .list file.
                        Iterator<KeyId_FreqPair> it = ktf.iterator();
                        // The table returns this sentinel for keys it does not hold; a key in the
                        // set but not in the table had nothing buffered, so it is skipped.
                        int unavailableValue = iiTable.getUnavailableValue();
                        while(it.hasNext()) {
                            KeyId_FreqPair kft = (KeyId_FreqPair)it.next();
                            int pos = iiTable.get(kft.keyID);
                            if(pos !=  unavailableValue) {
                                for(int i = 0; i < kft.freq; i++) {
                                    distributionWriter.writeIntSequential(buf[pos + i]);
                                }
                            }
                        }
                        ktf = null;
                        it = null;
                        iiTable = null;
                    }
                    sortIndices = null;
                    globalKeyIDs = null;
                    counts = null;
                }
                
                // Closing and nulling each handle here leaves nothing for the finally block on the
                // normal path; the next entry opens fresh handles.
                catPointerIndexReader.close();
                catPointerIndexReader = null;
                pointerListReader.close();
                pointerListReader = null;
                distributionReader.close();
                distributionReader = null;
                pointerListWriter.close();
                pointerListWriter = null;
                distributionWriter.close();
                distributionWriter = null;
                map = null;
            }
        } catch(IOException ex) {
            throw new InternalMilneException(ex);
        } finally {
            // Runs after a failure inside the loop: each still-open handle is closed in turn, and
            // when several closes fail, the exception from the last one is rethrown.
            InternalMilneException dbe = null;
            if(catPointerIndexReader != null) {
                try {
                    catPointerIndexReader.close();
                    catPointerIndexReader = null;
                } catch(InternalMilneException ex) {
                    dbe = ex;
                }
            }
            if(pointerListReader != null) {
                try {
                    pointerListReader.close();
                    pointerListReader = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(distributionReader != null) {
                try {
                    distributionReader.close();
                    distributionReader = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(pointerListWriter != null) {
                try {
                    pointerListWriter.close();
                    pointerListWriter = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(distributionWriter != null) {
                try {
                    distributionWriter.close();
                    distributionWriter = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(dbe != null){
                throw dbe;
            }
        }
    }        
    // createTempFiles()

    /**
     * Creates temporary index files.<br>
     * In this method, the following two steps are performed. <br>
     * <ol>
     * <li>create temp files for category pointer list, which contain
     * global key ID and pointer in document distribution.
     * <li>create temp files for document distribution, whose per-key
     * blocks are ordered by global key ID.
     * </ol>
     * @param interVector vector of interval information. 
     * @param sourceRoot source directory.
     * @param tempRoot output directory.
     */
    private void createTempFiles(int[][] interVector,
                                 File sourceRoot,
                                 File tempRoot,
                                 String entry) throws InternalMilneException {
        // Mirrors the DataEntry variant, but inputs are located and mapped by their position in
        // interVector rather than by data entry.
        KeyIdIndexFileMerger keyIdMerger = (KeyIdIndexFileMerger)merger.getMergerComponent(KeyIdIndexFileMerger.class);
        if (keyIdMerger == null) {
            throw new InternalMilneException(KeyIdIndexFileMerger.class.getName() + " is not registered.");
        }
        int numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group"); 
        int shift = groupID * numberOfKeywordsPerGroup;
    
        CatPointerIndexSequentialReader catPointerIndexReader = null;
        VirtualFileReader pointerListReader = null;
 
        VirtualFileReader distributionReader = null;
        VirtualFileWriter pointerListWriter = null;
        VirtualFileWriter distributionWriter = null;
    
        try {
            for (int entryNo = 0; entryNo < interVector.length; entryNo++) {
                // Each interval input is named by its first and last IDs joined by an underscore.
                // Example: the row {3, 7} maps to the subdirectory 3_7, used for both the source
                // and the temp output.
                String postfix = interVector[entryNo][0] + "_" + interVector[entryNo][1];
                File inputStdDirectory = new File(sourceRoot, postfix + "/" + dbConfig.getPathProperty("key_to_doc"));
                if(entry!=null){
                    inputStdDirectory = new File(inputStdDirectory,"text");
                    try {
                        inputStdDirectory = new File(inputStdDirectory,URLEncoder.encode(entry, "UTF-8"));
                    } catch(UnsupportedEncodingException ex) {
                        //この例外はThrowしない
                    }
                }
                if (!inputStdDirectory.exists()) { 
                    throw new InternalMilneException("Directory does not exist:" + inputStdDirectory.getAbsolutePath());
                }
                //*-------------------------------
                // prepare temp output directory
                //-------------------------------*
                int firstTempIntervalId = interVector[entryNo][0];
                int lastTempIntervalId = interVector[entryNo][1];
                File outputStdDirectory = new File(tempRoot, Integer.toString(firstTempIntervalId) + "_" + Integer.toString(lastTempIntervalId));
                outputStdDirectory.mkdirs();
                catPointerIndexReader = new CatPointerIndexSequentialReader(inputStdDirectory, fileNamePrefix);
                pointerListReader = new VirtualFileReader(inputStdDirectory, fileNamePrefix, ".list");
                distributionReader
                    = new VirtualFileReader(inputStdDirectory, fileNamePrefix, ".darray");

                pointerListWriter = new VirtualFileWriter(outputStdDirectory, fileNamePrefix, ".list", false);
                distributionWriter = new VirtualFileWriter(outputStdDirectory, fileNamePrefix, ".darray", false);
                int[] map;
                // Here the interval vector itself and the position within it select the key ID
                // map.
                map = keyIdMerger.getLocalKeyIdToGlobalKeyIdMap(interVector, entryNo);

                // Buffer reused for every category of this interval; it grows only when one key's
                // document list exceeds its capacity.
                int[] buf = new int[10485760];
                long prevBufferPointer = 0;


                // Same per-category rewrite as the DataEntry variant: copy the key count, re-sort
                // the records by global key ID, recompute the frame pointers, then copy the
                // document lists chunk by chunk in the new order.
                for (int categoryId = 0; categoryId < categoryIdUpperBound; categoryId++) {
                    long catPointer = catPointerIndexReader.nextCategoryPointer(); // skip if there's no element for category 'categoryId'.
                    if(catPointer == Long.MIN_VALUE) continue;

                    //-------------------------------------------
                    // STEP 1
                    // read the number of keys and copy it to the
                    // temp pointer list file.
                    //-------------------------------------------
                    int numberOfKeys = pointerListReader.readIntSequential();
                    pointerListWriter.writeIntSequential(numberOfKeys);

                    long begFilePointer = pointerListReader.position();
                    long begBufferPointer = prevBufferPointer;

                    //-------------------------------------------------
                    // STEP 2
                    // sort records of the pointer list in ascending
                    // order of global key IDs.
                    //-------------------------------------------------

                    int[] globalKeyIDs = new int[numberOfKeys];
                    int[] counts = new int[numberOfKeys]; 
                    int[] sortIndices = null;
                    int maxCount = -1;
                    long prevFramePointer = 0; 
                    int count = 0;

                    for(int i = 0; i < numberOfKeys; i++) {
                        // read records of key pointer list.
                        int localKeyID = pointerListReader.readIntSequential();
                        long framePointer = pointerListReader.readLongSequential();
                        // The map index is the local key ID minus this group's offset.
                        int globalKeyID = map[localKeyID - shift];
                        globalKeyIDs[i] = globalKeyID;
                        counts[i] = (int)(framePointer - prevFramePointer);
                        if(maxCount < counts[i]) {
                            maxCount = counts[i];
                        }
                        prevFramePointer = framePointer;
                    }

                    // sortIndices visits the records in ascending global key ID order.
                    sortIndices = QuickSort.sort(globalKeyIDs);
    		    
                    //-------------------------------------
                    // calculate new pointer of document distribution
                    // list for each key and write the frame pointer
                    // to the new pointer list file.
                    //-------------------------------------
                    long newFramePointer = 0;

                    for(int i = 0; i < numberOfKeys; i++) {
                        newFramePointer += (long)counts[sortIndices[i]];
                        pointerListWriter.writeIntSequential(globalKeyIDs[sortIndices[i]]);
                        pointerListWriter.writeLongSequential(newFramePointer);
   		    
                    }
                    
                    //-------------------------------------------------------
                    // STEP 3
                    // divide key id set for memory constraints
                    //-------------------------------------------------------
                    if(maxCount >= buf.length) {
                        buf = new int[maxCount + 1];
                    }
                    
    		    
                    int j = 0;
                    int bufLineNumber;
                    int minKeyId = -1;
                    int maxKeyId = -1;

                    while(j < numberOfKeys) {
                        TreeSet<KeyId_FreqPair>ktf = new TreeSet<KeyId_FreqPair>();
                        bufLineNumber = 0;
                        int currentKeyId;
                        int prevFreq = 0;
                        while(j < numberOfKeys) {
                            currentKeyId = globalKeyIDs[sortIndices[j]];
                            int currentFreq = counts[sortIndices[j]];
    		
                            // The strict test keeps a chunk's total below buf.length IDs.
                            if(currentFreq >= buf.length - bufLineNumber) break;
                            if(prevFreq == 0) {
                                minKeyId = currentKeyId;
                            }
                            maxKeyId = currentKeyId;
                            ktf.add(new KeyId_FreqPair(currentKeyId, currentFreq));
                            prevFreq = currentFreq;
                            bufLineNumber += currentFreq;
                            j++;
                        }

                        //-------------------------------------------------------
                        // STEP 4
                        // read the document distribution into the buffer and
                        // write it in key ID order
                        //-------------------------------------------------------
                        IntIntHashTable iiTable = new IntIntHashTable();
                        int bufCurrentPos = 0;
	
                        long framePointer = 0;
                        prevFramePointer = 0;
                        // Rewinds so this chunk rereads the category from its first record and its
                        // first document ID.
                        pointerListReader.seek(begFilePointer);
                        distributionReader.seek(begBufferPointer);
                        for(int i = 0; i < numberOfKeys; i++) {
                            // read records of key pointer list.
                            int localKeyID = pointerListReader.readIntSequential();
                            framePointer = pointerListReader.readLongSequential();
                            count = (int)(framePointer - prevFramePointer);
                            prevFramePointer = framePointer;
                            currentKeyId = map[localKeyID - shift];
                            // Outside the current chunk: the IDs are consumed without being
                            // buffered.
                            if(minKeyId > currentKeyId || currentKeyId > maxKeyId)  {
                                for(int k = 0; k < count; k++) {
                                    distributionReader.readIntSequential();
                                }
                            }
                            else {
                                iiTable.put(currentKeyId, bufCurrentPos);
                                for(int k = 0; k < count; k++) {
                                    buf[bufCurrentPos] = distributionReader.readIntSequential();
                                    bufCurrentPos += 1;
                                }
                                // update pointer into the distribution file
                                prevBufferPointer += (long)(count * 4);
                            }
                        }

                        // Emits the buffered lists in ascending global ID order.
                        Iterator<KeyId_FreqPair> it = ktf.iterator();
                        int unavailableValue = iiTable.getUnavailableValue();
                        while(it.hasNext()) {
                            KeyId_FreqPair kft = (KeyId_FreqPair)it.next();
                            int pos = iiTable.get(kft.keyID);
                            if(pos !=  unavailableValue) {
                                for(int i = 0; i < kft.freq; i++) {
                                    distributionWriter.writeIntSequential(buf[pos + i]);
                                }
                            }
                        }
                        ktf = null;
                        it = null;
                        iiTable = null;
                    }
                    sortIndices = null;
                    globalKeyIDs = null;
                    counts = null;
                }
                
                catPointerIndexReader.close();
                catPointerIndexReader = null;
                pointerListReader.close();
                pointerListReader = null;
                distributionReader.close();
                distributionReader = null;
                pointerListWriter.close();
                pointerListWriter = null;
                distributionWriter.close();
                distributionWriter = null;
                map = null;
            }
        }catch(IOException ex) {
            throw new InternalMilneException(ex);
        } finally {
            InternalMilneException dbe = null;
            if(catPointerIndexReader != null) {
                try {
                    catPointerIndexReader.close();
                    catPointerIndexReader = null;
                } catch(InternalMilneException ex) {
                    dbe = ex;
                }
            }
            if(pointerListReader != null) {
                try {
                    pointerListReader.close();
                    pointerListReader = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(distributionReader != null) {
                try {
                    distributionReader.close();
                    distributionReader = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(pointerListWriter != null) {
                try {
                    pointerListWriter.close();
                    pointerListWriter = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(distributionWriter != null) {
                try {
                    distributionWriter.close();
                    distributionWriter = null;
                } catch(IOException ex) {
                    dbe = new InternalMilneException(ex);
                }
            }
            if(dbe != null){
                throw dbe;
            }
        }
    }        
    // createTempFiles()

    /**
     * Merges temp files output by createTempFiles().
     * @param  entrys the data entries of the new files to be merged.
     * @param sourceRoot source directory.
     * @param tempRoot temporary directory.
     * @throws InternalMilneException if an i/o error occurs.
     */
    private void mergeTempFiles(DataEntry[] entrys,
                                File sourceRoot,
                                File tempRoot,String entry)
        throws InternalMilneException {
        // The output path matches the one merge() created for this pass: the base directory, or
        // text/<encoded name> below it.
        File newOutDir = outDirectory;
        if(entry!=null){
            newOutDir = new File(newOutDir,"text");
            try {
                newOutDir = new File(newOutDir,URLEncoder.encode(entry, "UTF-8"));
            } catch(UnsupportedEncodingException ex) {
                //この例外はThrowしない
            }
        }
        try {
            //------------------------------------------------------------
            // initialize output files/directories.
            //------------------------------------------------------------
            initializeOutputWriters(newOutDir);
        } catch(Exception ex) {
            // Writers opened before the failure are released before the exception propagates;
            // Errors are logged and rethrown unchanged, while other exceptions are wrapped.
            close();
            logger.log(Level.SEVERE, "IUSS0417E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0418E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }

        // The input readers pair each source's original category pointer index with the temp .list
        // and .darray files that createTempFiles wrote.
        try {
            //------------------------------------------------------------
            // initialize readers.
            //------------------------------------------------------------
            initializeInputReaders(sourceRoot, tempRoot, entrys,entry);
        } catch(Exception ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0419E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0420E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }

        int numberOfPostfixes = entrys.length;
        long[] pointers = new long[numberOfPostfixes];
        try {
            for(int i = 0; i < numberOfPostfixes; i++) {
                pointers[i] = 0;
                // The temp .darray files hold category blocks back to back in category order, so
                // each one is read sequentially from offset 0 while categories are merged in the
                // same order.
                distributionReaders[i].seek(0);
            }
        }catch(IOException ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0421E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        }

        // Byte offset where the next category's block starts in the merged .list file; the same
        // value is stored in the merged category pointer index.
        long writePointer = 0; // pointer to new pointer list file.
        int[] numberOfKeys = new int[numberOfPostfixes];
        // Per input, iter counts the key records consumed in the current category and pointer
        // holds the last frame pointer read, so a key's count is the difference between successive
        // pointers.
        int[] iter = new int[numberOfPostfixes];
        long[] pointer = new long[numberOfPostfixes];

        try {
            // Each category is handled in one step across all inputs, because every category
            // pointer reader has to advance once per category to stay aligned.
            for(int i = 0; i < categoryIdUpperBound; i++) {
                for(int j = 0; j < numberOfPostfixes; j++) {
                    pointers[j] = catPointerIndexReaders[j].nextCategoryPointer();
                    if(pointers[j] != Long.MIN_VALUE) {
                        // The temp .list block has the same size as its source block, so the
                        // source category pointer is also a valid offset in the temp file.
                        pointerListReaders[j].seek(pointers[j]);
                        numberOfKeys[j] = pointerListReaders[j].readIntSequential();
                    }else{
                        numberOfKeys[j] = 0;
                    }
                    iter[j] = 0;
                    pointer[j] = 0;
                }

                // Holds at most one pending key record per input, ordered by key ID and then input
                // index; it acts as the heap of a k-way merge over the inputs' sorted key lists.
                TreeSet<KeyId_FragmentIdPair> keyIdSet = new TreeSet<KeyId_FragmentIdPair>();
                for (int j = 0; j < numberOfPostfixes; j++) {
                    if(numberOfKeys[j] > 0) {
                        int localKeyId = pointerListReaders[j].readIntSequential();
                        keyIdSet.add(new KeyId_FragmentIdPair(localKeyId, j));
                        iter[j]++;
                    }
                }

                // read pointer list and merge
                int currentKeyNumber = 0;
                long currentFramePointer = 0;

                // Each outer iteration merges one global key ID: the inner loop takes every
                // pending record with the smallest key ID, appends its document IDs and refills
                // the set from the same input.
                while (keyIdSet.size() > 0) {
                    IntBuffer buf = new IntBuffer();
                    int localKeyId = -1;
                    KeyId_FragmentIdPair kt;
                    while(keyIdSet.size() > 0) {
                        kt = (KeyId_FragmentIdPair)keyIdSet.first();
                        // The first record fixes the key for this round, and the loop stops at the
                        // first record with a larger key ID. Inputs are sorted by global key ID,
                        // so equal keys from different inputs sit next to each other in the set.
                        if(localKeyId == -1) {
                            localKeyId = kt.keyID;
                        }else if(localKeyId < kt.keyID) break;
   		    
                        keyIdSet.remove(kt);
                        int postfixNumber = kt.fragmentID;
   		    
                        long prePointer = pointer[postfixNumber];
                        // Reading the frame pointer here completes the record whose key ID was
                        // read when it entered the set; records are consumed as key ID, then
                        // pointer.
                        pointer[postfixNumber] = pointerListReaders[postfixNumber].readLongSequential();
                        int count = (int)(pointer[postfixNumber] - prePointer);
   		    
                        for(int j = 0; j < count; ++ j) {
                            // Document IDs stored in each temp file are shifted by that entry's
                            // minimum document ID, which turns them into IDs of the merged index.
                            buf.append(distributionReaders[postfixNumber].readIntSequential()
                                       + entrys[postfixNumber].getMinDocId());
                        }
                        // Only one record per input is pending at a time, so an input is refilled
                        // right after its record is consumed, until its key count for this
                        // category is used up.
                        if(iter[postfixNumber] < numberOfKeys[postfixNumber]) {
                            int nextKeyId = pointerListReaders[postfixNumber].readIntSequential();
                            keyIdSet.add(new KeyId_FragmentIdPair(nextKeyId, postfixNumber));
                            (iter[postfixNumber])++;
                        }
                    }

                    //-----------------------------------------
                    // write a key ID and a pointer to new pointer list file.
                    //-----------------------------------------
                    if (currentKeyNumber == 0) mergedListWriter.seek(writePointer + 4);
                    // Before the first key of a category, the preceding seek moved the writer 4
                    // bytes past writePointer, reserving room for the key count, which is known
                    // only after the merge.
                    ++currentKeyNumber;

                    // The merged frame pointer is cumulative over the category, so it grows by the
                    // number of IDs merged for this key.
                    currentFramePointer += (long)(buf.getSize());

                    mergedListWriter.writeIntSequential(localKeyId);
                    mergedListWriter.writeLongSequential(currentFramePointer);

                    //------------------------------------------------------------
                    // sort and write document IDs to new document distribution file.
                    //------------------------------------------------------------

                    int[] intBuf = buf.toIntArray();
                    // IDs from several inputs are concatenated in input order, and sorting puts
                    // the merged list in ascending document ID order.
                    Arrays.sort(intBuf);
                    for(int k = 0; k < intBuf.length; ++ k) {
                        mergedDistributionWriter.writeIntSequential(intBuf[k]);
                    }
                }
                // Categories with no keys in any input get no block and no category pointer.
                if (currentKeyNumber > 0) {
                    mergedListWriter.seek(writePointer);
                    mergedListWriter.writeIntSequential(currentKeyNumber);

                    // write the pointer value to the category pointer index.
                    mergedCatPointerIndexWriter.putCategoryPointer(i, writePointer);
                    // Each block is a 4-byte count plus 12 bytes per key record. Example: 3 keys
                    // occupy 4 + 36 = 40 bytes, so the next block starts 40 bytes later.
                    writePointer
                        += 4 /* size of int  */
                        + (4 + 8) /* key ID and frame pointer */ * currentKeyNumber;
                    // Moves the writer past the block whose count was just patched, so the next
                    // category is written after it.
                    mergedListWriter.seek(writePointer);
                }
            }
        } catch (IOException ex) {
            // Every handle is closed in the finally block whatever the outcome; I/O and other
            // exceptions are wrapped, and Errors are rethrown as they are.
            logger.log(Level.SEVERE, "IUSS0422E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "IUSS0423E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            logger.log(Level.SEVERE, "IUSS0424E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }finally {
            close();
        }
    }

    /**
     * Merges temp files output by createTempFiles().
     * @param  interVector vector of interval information.
     * @param sourceRoot source directory.
     * @param tempRoot temporary directory.
     * @throws InternalMilneException if an i/o error occurs.
     */
    private void mergeTempFiles(int[][] interVector,
                                File sourceRoot,
                                File tempRoot,
                                String entry)
        throws InternalMilneException {
        // Interval variant of the merge above; the steps and the file layout are the same, and
        // only input location and document ID handling differ.
        File newOutDir = outDirectory;
        if(entry!=null){
            newOutDir = new File(newOutDir,"text");
            try {
                newOutDir = new File(newOutDir,URLEncoder.encode(entry, "UTF-8"));
            } catch(UnsupportedEncodingException ex) {
                //この例外はThrowしない
            }
        }
        try {
            //------------------------------------------------------------
            // initialize output files/directories.
            //------------------------------------------------------------
            initializeOutputWriters(newOutDir);
        } catch(Exception ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0417E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0418E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }

        try {
            //------------------------------------------------------------
            // initialize readers.
            //------------------------------------------------------------
            initializeInputReaders(sourceRoot, tempRoot, interVector,entry);
        } catch(Exception ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0419E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0420E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }

        // One input per interval pair, in interVector order.
        int numberOfPostfixes = interVector.length;
        long[] pointers = new long[numberOfPostfixes];
        try {
            for(int i = 0; i < numberOfPostfixes; i++) {
                pointers[i] = 0;
                distributionReaders[i].seek(0);
            }
        }catch(IOException ex) {
            close();
            logger.log(Level.SEVERE, "IUSS0421E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        }

        long writePointer = 0; // pointer to new pointer list file.
        int[] numberOfKeys = new int[numberOfPostfixes];
        int[] iter = new int[numberOfPostfixes];
        long[] pointer = new long[numberOfPostfixes];

        try {
            // The same per-category k-way merge: all inputs advance their category pointer
            // together, the smallest pending key IDs are merged, and each block's key count is
            // patched after its records are written.
            for(int i = 0; i < categoryIdUpperBound; i++) {
                for(int j = 0; j < numberOfPostfixes; j++) {
                    pointers[j] = catPointerIndexReaders[j].nextCategoryPointer();
                    if(pointers[j] != Long.MIN_VALUE) {
                        pointerListReaders[j].seek(pointers[j]);
                        numberOfKeys[j] = pointerListReaders[j].readIntSequential();
                    }else{
                        numberOfKeys[j] = 0;
                    }
                    iter[j] = 0;
                    pointer[j] = 0;
                }

                TreeSet<KeyId_FragmentIdPair> keyIdSet = new TreeSet<KeyId_FragmentIdPair>();
                for (int j = 0; j < numberOfPostfixes; j++) {
                    if(numberOfKeys[j] > 0) {
                        int localKeyId = pointerListReaders[j].readIntSequential();
                        keyIdSet.add(new KeyId_FragmentIdPair(localKeyId, j));
                        iter[j]++;
                    }
                }

                // read pointer list and merge
                int currentKeyNumber = 0;
                long currentFramePointer = 0;

                while (keyIdSet.size() > 0) {
                    IntBuffer buf = new IntBuffer();
                    int localKeyId = -1;
                    KeyId_FragmentIdPair kt;
                    while(keyIdSet.size() > 0) {
                        kt = (KeyId_FragmentIdPair)keyIdSet.first();
                        if(localKeyId == -1) {
                            localKeyId = kt.keyID;
                        }else if(localKeyId < kt.keyID) break;
   		    
                        keyIdSet.remove(kt);
                        int postfixNumber = kt.fragmentID;
   		    
                        long prePointer = pointer[postfixNumber];
                        pointer[postfixNumber] = pointerListReaders[postfixNumber].readLongSequential();
                        int count = (int)(pointer[postfixNumber] - prePointer);
   		    
                        for(int j = 0; j < count; ++ j) {
                            // Document IDs are copied unchanged here, unlike the DataEntry
                            // variant, which adds each entry's minimum document ID.
                            buf.append(distributionReaders[postfixNumber].readIntSequential());
                        }
                        if(iter[postfixNumber] < numberOfKeys[postfixNumber]) {
                            int nextKeyId = pointerListReaders[postfixNumber].readIntSequential();
                            keyIdSet.add(new KeyId_FragmentIdPair(nextKeyId, postfixNumber));
                            (iter[postfixNumber])++;
                        }
                    }

                    //-----------------------------------------
                    // write a key ID and a pointer to new pointer list file.
                    //-----------------------------------------
                    if (currentKeyNumber == 0) mergedListWriter.seek(writePointer + 4);
                    ++currentKeyNumber;

                    currentFramePointer += (long)(buf.getSize());

                    mergedListWriter.writeIntSequential(localKeyId);
                    mergedListWriter.writeLongSequential(currentFramePointer);
                    
                    //------------------------------------------------------------
                    // sort and write document IDs to new document distribution file.
                    //------------------------------------------------------------

                    int[] intBuf = buf.toIntArray();
                    // Sorting puts the IDs gathered from several intervals into ascending order.
                    Arrays.sort(intBuf);
                    for(int k = 0; k < intBuf.length; ++ k) {
                        mergedDistributionWriter.writeIntSequential(intBuf[k]);
                    }
                }
                if (currentKeyNumber > 0) {
                    mergedListWriter.seek(writePointer);
                    mergedListWriter.writeIntSequential(currentKeyNumber);

                    // write the pointer value to the category pointer index.
                    mergedCatPointerIndexWriter.putCategoryPointer(i, writePointer);
                    // Advances by the 4-byte count plus 12 bytes per (key ID, frame pointer)
                    // record.
                    writePointer
                        += 4 /* size of int  */
                        + (4 + 8) /* key ID and frame pointer */ * currentKeyNumber;
                    mergedListWriter.seek(writePointer);
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "IUSS0422E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "IUSS0423E " + ex.getLocalizedMessage(), ex);
            throw new InternalMilneException(ex);
        } catch(Error ex) {
            logger.log(Level.SEVERE, "IUSS0424E " + ex.getLocalizedMessage(), ex);
            throw ex;
        }finally {
            close();
        }
    }
    
    /**
     * Releases every reader and writer held in fields and clears each field, so a second call does
     * nothing. A failure on one handle does not stop the rest; the first failure is wrapped and
     * thrown after all handles have been tried.
     */
    public synchronized void close() throws InternalMilneException {
        Throwable firstEx = null;
        if(catPointerIndexReaders != null) {
            for(int i = 0; i < catPointerIndexReaders.length; i++) {
                try {
                    if(catPointerIndexReaders[i] != null) {
                        catPointerIndexReaders[i].close();
                        catPointerIndexReaders[i] = null;
                    }
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "IUSS0425E failed to close CatPointerIndexSequentialReader.", ex);
                    if(firstEx == null) firstEx = ex;
                } catch(Error ex) {
                    logger.log(Level.SEVERE, "IUSS0426E failed to close CatPointerIndexSequentialReader.", ex);
                    if(firstEx == null) firstEx = ex;
                }
            }
            // Dropping the array makes a later close() skip these readers, even one whose close
            // failed.
            catPointerIndexReaders = null;
        }
        if(pointerListReaders != null) {
            for(int i = 0; i < pointerListReaders.length; i++) {
                try {
                    if(pointerListReaders[i] != null) {
                        pointerListReaders[i].close();
                        pointerListReaders[i] = null;
                    }
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "IUSS0427E failed to close VirtualFileReader.", ex);
                    if(firstEx == null) firstEx = ex;
                } catch(Error ex) {
                    logger.log(Level.SEVERE, "IUSS0428E failed to close VirtualFileReader.", ex);
                    if(firstEx == null) firstEx = ex;
                }
            }
            pointerListReaders = null;
        }
        if(distributionReaders != null) {
            for(int i = 0; i < distributionReaders.length; i++) {
                try {
                    if(distributionReaders[i] != null) {
                        distributionReaders[i].close();
                        distributionReaders[i] = null;
                    }
                } catch(Exception ex) {
                    logger.log(Level.SEVERE, "IUSS0429E failed to close VirtualFileReader.", ex);
                    if(firstEx == null) firstEx = ex;
                } catch(Error ex) {
                    logger.log(Level.SEVERE, "IUSS0430E failed to close VirtualFileReader.", ex);
                    if(firstEx == null) firstEx = ex;
                }
            }
            distributionReaders = null;
        }
        if(mergedCatPointerIndexWriter != null) {
            try {
                mergedCatPointerIndexWriter.close();
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "IUSS0431E failed to close CatPointerIndexWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } catch(Error ex) {
                logger.log(Level.SEVERE, "IUSS0432E failed to close CatPointerIndexWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } finally {
                // The field is cleared even when close fails, so a second close() does not retry
                // this writer.
                mergedCatPointerIndexWriter = null;
            }
        }
        if(mergedListWriter != null) {
            try {
                mergedListWriter.close();
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "IUSS0433E failed to close VirtualFileWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } catch(Error ex) {
                logger.log(Level.SEVERE, "IUSS0434E failed to close VirtualFileWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } finally {
                mergedListWriter = null;
            }
        }
        if(mergedDistributionWriter != null) {
            try {
                mergedDistributionWriter.close();
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "IUSS0435E failed to close VirtualFileWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } catch(Error ex) {
                logger.log(Level.SEVERE, "IUSS0436E failed to close VirtualFileWriter.", ex);
                if(firstEx == null) firstEx = ex;
            } finally {
                mergedDistributionWriter = null;
            }
        }
        if(firstEx != null) throw new InternalMilneException(firstEx);
    }
    
    /**
     * initialize CatPointerSequentialReaders, VirtualFileReaders
     * (pointerListReader and distributionReader).
     */
    private void initializeInputReaders(File sourceRoot, File tempRoot, DataEntry entrys[],String entry) throws InternalMilneException {
        // One slot per data entry, in the same order createTempFiles used, so index j in the merge
        // loop refers to the same entry in both passes.
        int numberOfPartialIndexes = entrys.length;
        catPointerIndexReaders = new CatPointerIndexSequentialReader[numberOfPartialIndexes];
        pointerListReaders = new VirtualFileReader[numberOfPartialIndexes];
        distributionReaders = new VirtualFileReader[numberOfPartialIndexes];
        // 絶対パスによる対応
        final File defaultInputDirectory = new File(dbConfig.getDirectory(),
                DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
        for (int entryNo = 0; entryNo < numberOfPartialIndexes; entryNo++) {
            File inputDirectory = null;
    	        
            if("relative".equals(entrys[entryNo].getPathType())) {
                inputDirectory = new File(dbConfig.getDirectory(), entrys[entryNo].getPath());
            } 
            else {
                inputDirectory = new File(entrys[entryNo].getPath());
            }
    	    
            String postfix = null;
    	    
            try {
                // Same naming rule as in createTempFiles; the two must agree, or the temp
                // subdirectory is not found.
                if(defaultInputDirectory.getCanonicalPath().equals(inputDirectory.getCanonicalFile().getParent())) {
                    postfix = inputDirectory.getName();
                }
                else {
                    postfix=inputDirectory.getCanonicalPath();
                    try {
                	postfix = URLEncoder.encode(postfix, "UTF-8");
                    } catch(UnsupportedEncodingException e) {
                	//この例外はThrowしない
                    }
                }
            }
            catch (IOException e) {
                throw new InternalMilneException(e);
            }

            File inputSearchDirectory = new File(sourceRoot, postfix + "/" + dbConfig.getPathProperty("key_to_doc"));
            if(entry!=null){
                inputSearchDirectory = new File(inputSearchDirectory,"text");
                try {
                    inputSearchDirectory = new File(inputSearchDirectory,URLEncoder.encode(entry, "UTF-8"));
                } catch(UnsupportedEncodingException ex) {
                    //この例外はThrowしない
                }
            }
            if(inputSearchDirectory.exists() == false) {
                throw new InternalMilneException("Directory does not exist:" + inputSearchDirectory.getAbsolutePath());
            }
            // Category pointers come from the original partial index rather than the temp copy,
            // because createTempFiles writes no category pointer file.
            catPointerIndexReaders[entryNo] = new CatPointerIndexSequentialReader(inputSearchDirectory, fileNamePrefix);
    	    
            // The temp subdirectory must exist from createTempFiles; its .list and .darray files
            // are the rewritten versions, sorted by global key ID.
            File newSourceRoot = new File(tempRoot, postfix);
            if(newSourceRoot.exists() == false) {
                throw new InternalMilneException("Directory does not exist:" + newSourceRoot.getAbsolutePath());
            }
            try {

                pointerListReaders[entryNo] = new VirtualFileReader(newSourceRoot, fileNamePrefix, ".list");
                distributionReaders[entryNo] = new VirtualFileReader(newSourceRoot, fileNamePrefix, ".darray");
            } catch(IOException ex) {
                throw new InternalMilneException("Failed to initialize VirtualFileReader.", ex);
            }
        }
    }

    /**
     * initialize CatPointerSequentialReaders, VirtualFileReaders
     * (pointerListReader and distributionReader).
     * @param sourceRoot source directory.
     * @param tempRoot temporary directory.
     * @param interVector vector of interval information. 
     */
    private void initializeInputReaders(File sourceRoot, File tempRoot, int interVector[][],String textEntry) throws InternalMilneException {
        // Interval variant: each input is named <first>_<last> from its interVector row, matching
        // the names createTempFiles used.
        int numberOfPartialIndexes = interVector.length;
        catPointerIndexReaders = new CatPointerIndexSequentialReader[numberOfPartialIndexes];
        pointerListReaders = new VirtualFileReader[numberOfPartialIndexes];
        distributionReaders = new VirtualFileReader[numberOfPartialIndexes];
        for (int entryNo = 0; entryNo < numberOfPartialIndexes; entryNo++) {
            String postfix = interVector[entryNo][0] + "_" + interVector[entryNo][1];
            File inputSearchDirectory = new File(sourceRoot, postfix + "/" + dbConfig.getPathProperty("key_to_doc"));
            if(textEntry!=null){
                inputSearchDirectory = new File(inputSearchDirectory,"text");
                try {
                    inputSearchDirectory = new File(inputSearchDirectory,URLEncoder.encode(textEntry, "UTF-8"));
                } catch(UnsupportedEncodingException ex) {
                    //この例外はThrowしない
                }
            }
            if(inputSearchDirectory.exists() == false) {
                throw new InternalMilneException("Directory does not exist:" + inputSearchDirectory.getAbsolutePath());
            }
            // As in the DataEntry variant, category pointers are read from the source index, while
            // the key and document data come from the temp subdirectory.
            catPointerIndexReaders[entryNo] = new CatPointerIndexSequentialReader(inputSearchDirectory, fileNamePrefix);
    	    
            File newSourceRoot = new File(tempRoot, postfix);
            if(newSourceRoot.exists() == false) {
                throw new InternalMilneException("Directory does not exist:" + newSourceRoot.getAbsolutePath());
            }
            try {

                pointerListReaders[entryNo] = new VirtualFileReader(newSourceRoot, fileNamePrefix, ".list");
                distributionReaders[entryNo] = new VirtualFileReader(newSourceRoot, fileNamePrefix, ".darray");
            } catch(IOException ex) {
                throw new InternalMilneException("Failed to initialize VirtualFileReader.", ex);
            }
        }
    }
    
    /**
     * initialize VirtualFileWriters.
     */
    private void initializeOutputWriters(File newOutDir) throws InternalMilneException {
        // An existing output directory is reused; the writers then create their files in it under
        // the shared prefix.
        if (!newOutDir.exists() && !newOutDir.mkdirs()) {
            throw new InternalMilneException("Failed to create the directory:" + newOutDir.getAbsolutePath());
        }
        // The writer covers every category ID below the bound; during the merge,
        // putCategoryPointer is called only for categories that have keys.
        mergedCatPointerIndexWriter = new CatPointerIndexWriter(categoryIdUpperBound, newOutDir, fileNamePrefix);
    	
        try {
            mergedListWriter = new VirtualFileWriter(newOutDir, fileNamePrefix, ".list", false);
            mergedDistributionWriter = new VirtualFileWriter(newOutDir, fileNamePrefix, ".darray", false);
        } catch(IOException ex) {
            throw new InternalMilneException("Failed to initialize VirtualFileWriter.", ex);
        }
    }
  
    /**
     * Pending key record in the k-way merge: a key ID and the index of the input it came from.
     */
    static class KeyId_FragmentIdPair implements Comparable {

        int keyID;
        int fragmentID;
        
        KeyId_FragmentIdPair(int keyID, int fragmentID) {
            this.keyID = keyID;
            this.fragmentID = fragmentID;
        }

        /**
         * Consistent with equals, which compares both fields.
         */
        public int hashCode() {
            return keyID + fragmentID;
        }

        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof KeyId_FragmentIdPair)) return false;
            KeyId_FragmentIdPair t = (KeyId_FragmentIdPair)o;
            return fragmentID == t.fragmentID && keyID == t.keyID;
        }

        /**
         * Orders by key ID and then by input index, so records of the same key from several inputs
         * can coexist in the TreeSet and are taken in input order.
         */
        public int compareTo(Object o) {
            KeyId_FragmentIdPair mine = (KeyId_FragmentIdPair)o;
            return keyID != mine.keyID ? keyID - mine.keyID
                : fragmentID - mine.fragmentID;
        }
    }
    
    /**
     * A key ID paired with its document count within one chunk of createTempFiles.
     */
    static class KeyId_FreqPair implements Comparable {

        int keyID;
        int freq;
        
        KeyId_FreqPair(int keyID, int freq) {
            this.keyID = keyID;
            this.freq = freq;
        }

        public int hashCode() {
            return keyID;
        }

        /**
         * Equality and ordering use only the key ID, so a TreeSet holds one pair per key and
         * iterates in ascending key order; the count plays no part in placement.
         */
        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof KeyId_FreqPair)) return false;
            KeyId_FreqPair t = (KeyId_FreqPair)o;
            return  keyID == t.keyID;
        }

        public int compareTo(Object o) {
            KeyId_FreqPair mine = (KeyId_FreqPair)o;
            return keyID - mine.keyID;
        }
    }
}
