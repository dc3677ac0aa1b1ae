/*
 * Merges the num_to_doc index files of several fragments into one index for their combined
 * document range, first for the main index and then once for each configured text entry. For each
 * fragment a category pointer reader, an nlist reader and a darray reader are opened in three
 * parallel arrays indexed by fragment, and three writers are opened on an output directory named
 * after the first fragment's minimum and the last fragment's maximum doc id. For every category id
 * in turn, the values each fragment lists are merged through a sorted set, the document numbers of
 * equal values are pooled and sorted, and the merged value records, cumulative counts and
 * documents are written out. init must be called before merge, and each merge pass closes all
 * readers and writers whether it succeeds or fails.
 */
package com.ibm.takmi.impl.std.idx.numtodoc;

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
import com.ibm.takmi.util.IntBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * IndexFileMergerComponentの実装クラス
 *
 */
public class NumToDocIndexFileMerger implements IndexFileMergerComponent {

    private final static Logger logger = 
        Logger.getLogger(NumToDocIndexFileMerger.class.getName());

    private DatabaseConfiguration dbConfig;
    
    /**
     * Exclusive upper bound of category ids, taken from the category tree; the merge loop visits
     * every id from 0 up to it, whether or not any fragment has data for that id.
     */
    private int categoryIdUpperBound;

    /**
     * Only group 0 merges anything; for any other id both private merge passes return before
     * touching a file.
     */
    private int groupID;
    
    /**
     * The three output writers are created by initializeOutputWriters for one merge pass, then
     * closed and set to null by close.
     */
    private CatPointerIndexWriter mergedCatPointerIndexWriter;
    
    private VirtualFileWriter mergedNlistWriter;
    
    private VirtualFileWriter mergedDarrayWriter;
    
    /**
     * One slot per fragment, in the order of the fragments or ranges passed to merge; slot j of
     * all three reader arrays refers to the same fragment directory.
     */
    private CatPointerIndexSequentialReader[] catPointerIndexReaders;
    
    private VirtualFileReader[] nlistReaders;
    
    private VirtualFileReader[] darrayReaders;
    
    /**
     * Prefix shared by input and output file names, taken from NumToDocIndexWriter so that merged
     * files are named like the per-fragment files they are read from.
     */
    private String fileNamePrefix;
    
    /**
     * Each text entry gets its own pass over a text/<URL-encoded name> subdirectory; null means
     * only the main index is merged.
     */
    String[] textEntries;
    
    /**
     * Stores the configuration, category bound, group id, file prefix and text entries that the
     * merge passes read; the merger argument is not kept.
     */
    public void init(DatabaseConfiguration dbConfig, IndexFileMerger merger,
            CategoryTree tree, int groupID) throws InternalMilneException {
        this.dbConfig = dbConfig;
        this.categoryIdUpperBound = tree.categoryIdUpperBound();
        this.groupID = groupID;
        this.fileNamePrefix = NumToDocIndexWriter.getFileNamePrefix();
        this.textEntries = dbConfig.getTextEntries();
    }

    public void postProcess() throws InternalMilneException {
        // do nothing
    }

    /**
     * The main-index pass runs first, then one pass per text entry; each pass opens and closes its
     * own files, so an exception in one pass ends the call and the later passes do not run.
     */
    public void merge(DataEntry[] fragments) throws InternalMilneException {
        merge(fragments, null);
        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++) {
                merge(fragments, textEntries[i]);
            }
        }
    }
    
    /**
     * Merges one index kind, the main index when text is null, from the fragments in array order;
     * the array must hold at least one entry, because the output range is read from the first and
     * last elements.
     */
    private void merge(DataEntry[] fragments, String text) throws InternalMilneException {
        if (groupID != 0) return;
        File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
        if (indexDirectory == null || !indexDirectory.exists() ||
                !indexDirectory.isDirectory())
            throw new InternalMilneException("Invalid index directory " +
                "specified:" + (indexDirectory == null ? "null" : 
                    indexDirectory.getAbsolutePath()));
        
        //出力先のdocungroupのMinを取得
        int docUnGroupMin = fragments[0].getMinDocId();
        
        //出力先のdocungroupのMaxを取得
        int docUnGroupMax = fragments[fragments.length-1].getMaxDocId();
        
        // If opening the writers fails, close releases whatever was opened before the exception is
        // logged and wrapped; an Error is rethrown unchanged after closing.
        try {
            initializeOutputWriters(indexDirectory, docUnGroupMin, docUnGroupMax, text);
        } catch (Exception e) {
            close();
            logger.log(Level.SEVERE, "IUSS0509E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            close();
            throw e;
        }
        
        //各fragmentに対応するReaderの作成
        try {
            // Reader setup failures get the same treatment, so writers opened just before are also
            // closed.
            initializeInputReaders(indexDirectory, fragments, text);
        } catch (Exception e) {
            close();
            logger.log(Level.SEVERE, "IUSS0510E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            close();
            throw e;
        }
        
        int fragmentIdUpperBound = fragments.length;
        
        //カテゴリごとのnlistの形式
        //  int     valuecount
        //  (int value, long doccount) × valuecount
        //各fragmentのカテゴリポインタ
        long []iaCatPointer = new long[fragmentIdUpperBound];
        
        // Darray readers start at offset 0 and are afterwards read only sequentially across all
        // categories, while nlist readers are repositioned per category from its pointer; each
        // fragment's darray therefore has to hold its doc ids in the same category and value order
        // in which the nlist records are visited.
        try {
            for (int i = 0; i < fragmentIdUpperBound; i++) {
                iaCatPointer[i] = 0L;
                darrayReaders[i].seek(0L);
            }
        } catch (IOException e) {
            close();
            logger.log(Level.SEVERE, "IUSS0511E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);

        }
        // Byte offset in the merged nlist where the next category record begins; the same offset
        // is stored as that category's pointer.
        long iCatPointerValue = 0L;
        
        // Per fragment: how many values the current category has, how many have been read so far,
        // and the cumulative doc count of the last consumed value, which restarts at 0 for every
        // category.
        int[] iaValueCountParFragment = new int[fragmentIdUpperBound];
        int[] iaVCIndex = new int[fragmentIdUpperBound];
        long[] iaDAProvision = new long[fragmentIdUpperBound];
        
        try{
            for (int i = 0; i < categoryIdUpperBound; i++) {
                for (int j =0; j < fragmentIdUpperBound; j++){
                    // nextCategoryPointer is called exactly once per fragment for every category
                    // id, which keeps each sequential reader aligned with i; Long.MIN_VALUE is
                    // handled as that fragment having no values for the category.
                    iaCatPointer[j] = 
                        catPointerIndexReaders[j].nextCategoryPointer();
                    if (iaCatPointer[j] != Long.MIN_VALUE) {
                        //iaValueCountParFragment[j]
                            //の初期化--Catごとにする必要
                        nlistReaders[j].seek(iaCatPointer[j]);
                        iaValueCountParFragment[j] =
                            nlistReaders[j].readIntSequential();
                    } else {
                        iaValueCountParFragment[j] = 0;
                    }
                    iaVCIndex[j] = 0;
                    iaDAProvision[j] = 0L;
                }
                
                //各Fragmentについて、まず第一のvへの対処

                //TreeSetを使ってソートします。
                //first()でsortして持ってくるとき
                //同じ要素はrejectされるので、fragmentIdも抱き込ませて
                //ユニークになるようにします。
                TreeSet fragments_valuecount_pair = new TreeSet();
                
                // Seeds the set with the first value of every fragment that has one; a fragment
                // has at most one pair in the set at a time and its next value is added only after
                // its pair is removed, so the set works as a k-way merge queue.
                for (int j = 0; j < fragmentIdUpperBound; j++) {
                    if(iaValueCountParFragment[j] > 0) {
                        int iValue = nlistReaders[j].readIntSequential();
                        fragments_valuecount_pair.add(
                        	new ValueFragmentIdPair(iValue,j));
                        iaVCIndex[j]++;
                    }
                }
                
                // valueCount counts the distinct merged values written for this category;
                // cDoccountGp is the running doc total written after each value, so output counts
                // are cumulative like the input counts.
                int valueCount = 0;
                long cDoccountGp = 0L;

                // Each outer round emits one distinct value. Example: fragment 0 lists 2 and 5,
                // fragment 1 lists 5 and 9; the set starts as (2,0),(5,1); round one takes (2,0),
                // adds (5,0) and stops at 5; round two takes (5,0) and (5,1) and adds (9,1); round
                // three emits 9.
                while (fragments_valuecount_pair.size() > 0) {
                    //演算結果を一時的に保持しておく配列
                    IntBuffer dArrayTemporary = new IntBuffer();
                    int minVal = -1;
                    // stickyValue only marks whether minVal has been set in this round; the first
                    // pair taken is the smallest in the set, and the inner loop stops at the first
                    // pair whose value is larger.
                    Class stickyValue = null;
                    while (fragments_valuecount_pair.size() > 0){
                        ValueFragmentIdPair pair = 
                            (ValueFragmentIdPair)fragments_valuecount_pair.first();
                        if (stickyValue == null)
                        {
                            minVal = pair.value;
                            stickyValue = Object.class;
                        }
                        else if (minVal < pair.value)
                            break;
                        fragments_valuecount_pair.remove(pair);
                        
                        int j = pair.fragmentID;
                        // The nlist stores, after each value, the cumulative doc count up to and
                        // including that value, so the difference from the previous count is the
                        // number of doc ids this value owns in the darray. Example: counts 3 then
                        // 5 mean the second value owns 2 doc ids.
                        long orgDoccountGp = iaDAProvision[j];
                        iaDAProvision[j] = 
                            nlistReaders[j].readLongSequential();
                        int darrayrange =  
                            (int)(iaDAProvision[j] - orgDoccountGp);
                        //fragment内の文書番号を全体の文書番号に変換する
                        for (int a = 0; a < darrayrange; a++) {
                            int iAddDocNo = darrayReaders[j].readIntSequential();
                            // Example: local doc number 3 in a fragment whose minimum doc id is
                            // 100 is written as 103.
                            dArrayTemporary.append(iAddDocNo + fragments[j].getMinDocId());
                        }
                        // The fragment's next value is read only after its count and doc ids are
                        // consumed, which follows the interleaved int value, long count layout of
                        // the nlist.
                        if (iaVCIndex[j] < iaValueCountParFragment[j]) {
                            int readinteger = nlistReaders[j].readIntSequential();
                            fragments_valuecount_pair.add(new 
                            	ValueFragmentIdPair(readinteger,j));
                            iaVCIndex[j]++;
                        }
                    
                    }//同じ最小値を満たすすべての要素をはきだす

                    // The value count is known only after the whole category is merged, so the
                    // first value of a category is written 4 bytes past the record start and the
                    // count is filled in afterwards.
                    if (valueCount == 0) {
                        //先頭のvaluecountの領域を空けておく
                        mergedNlistWriter.seek(iCatPointerValue + 4L);
                    }
                    valueCount++;
                    // Example: if value 2 collects 3 doc ids and value 5 collects 4, the counts
                    // written are 3 and then 7.
                    cDoccountGp += dArrayTemporary.getSize();
                    mergedNlistWriter.writeIntSequential(minVal);
                    mergedNlistWriter.writeLongSequential(cDoccountGp);
                    int[]dp = dArrayTemporary.toIntArray();
                    // Doc ids are appended fragment by fragment, so sorting is what makes each
                    // value's doc list ascending in the merged darray.
                    Arrays.sort(dp);
                    for (int p = 0; p < dp.length; p++) {
                        mergedDarrayWriter.writeIntSequential(dp[p]);
                    }
                }
                
                // A category with no values in any fragment gets neither an nlist record nor a
                // pointer.
                if (valueCount > 0){
                    mergedNlistWriter.seek(iCatPointerValue);
                    mergedNlistWriter.writeIntSequential(valueCount);
                    mergedCatPointerIndexWriter.putCategoryPointer(i, iCatPointerValue);
                    // A record is a 4-byte count plus 12 bytes per value (a 4-byte int and an
                    // 8-byte long); with 2 values the next record starts 28 bytes later.
                    iCatPointerValue += (long) (4 + valueCount * 12);
                    // The writer was moved back to the record start to write the count, so it must
                    // be moved to the record end before the next category is written.
                    mergedNlistWriter.seek(iCatPointerValue);
                }
            }
        } catch (IOException e) {
            // The finally block closes every reader and writer, so these handlers only log and
            // wrap; an Error is logged and rethrown as is.
            logger.log(Level.SEVERE, "IUSS0512E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "IUSS0513E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            logger.log(Level.SEVERE, "IUSS0514E " + e.getLocalizedMessage(), e);
            throw e;
        } finally {
            close();
        }
        return;
    }
    
    /**
     * Same passes as the DataEntry merge, but each fragment is given as a doc id pair [min, max]
     * whose index lives in a directory named min_max.
     */
    public void merge(int[][] ranges) throws InternalMilneException {
        merge(ranges, null);
        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++) {
                merge(ranges, textEntries[i]);
            }
        }
    }
    
    /**
     * Follows the DataEntry pass step for step; only the fragment directory lookup and the doc
     * numbering differ.
     */
    private void merge(int[][] ranges, String text) throws InternalMilneException {
        if (groupID != 0) return;
        File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
        if (indexDirectory == null || !indexDirectory.exists() ||
                !indexDirectory.isDirectory())
            throw new InternalMilneException("Invalid index directory " +
                "specified:" + (indexDirectory == null ? "null" : 
                    indexDirectory.getAbsolutePath()));
        
        //出力先のdocungroupのMinを取得
        int docUnGroupMin = ranges[0][0];
        
        //出力先のdocungroupのMaxを取得
        int docUnGroupMax = ranges[ranges.length-1][1];
        
        try {
            initializeOutputWriters(indexDirectory, docUnGroupMin, docUnGroupMax, text);
        } catch (Exception e) {
            close();
            logger.log(Level.SEVERE, "IUSS0509E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            close();
            throw e;
        }
        
        //各fragmentに対応するReaderの作成
        try {
            initializeInputReaders(indexDirectory, ranges, text);
        } catch (Exception e) {
            close();
            logger.log(Level.SEVERE, "IUSS0510E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            close();
            throw e;
        }
        
        int fragmentIdUpperBound = ranges.length;
        
        //カテゴリごとのnlistの形式
        //  int     valuecount
        //  (int value, long doccount) × valuecount
        //各fragmentのカテゴリポインタ
        long []iaCatPointer = new long[fragmentIdUpperBound];
        
        try {
            for (int i = 0; i < fragmentIdUpperBound; i++) {
                iaCatPointer[i] = 0L;
                darrayReaders[i].seek(0L);
            }
        } catch (IOException e) {
            close();
            logger.log(Level.SEVERE, "IUSS0511E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);

        }
        long iCatPointerValue = 0L;
        
        int[] iaValueCountParFragment = new int[fragmentIdUpperBound];
        int[] iaVCIndex = new int[fragmentIdUpperBound];
        long[] iaDAProvision = new long[fragmentIdUpperBound];
        
        try{
            // Reads and writes the same record layout as the DataEntry pass, so the worked numbers
            // given there apply here too.
            for (int i = 0; i < categoryIdUpperBound; i++) {
                for (int j =0; j < fragmentIdUpperBound; j++){
                    iaCatPointer[j] = 
                        catPointerIndexReaders[j].nextCategoryPointer();
                    if (iaCatPointer[j] != Long.MIN_VALUE) {
                        //iaValueCountParFragment[j]
                            //の初期化--Catごとにする必要
                        nlistReaders[j].seek(iaCatPointer[j]);
                        iaValueCountParFragment[j] =
                            nlistReaders[j].readIntSequential();
                    } else {
                        iaValueCountParFragment[j] = 0;
                    }
                    iaVCIndex[j] = 0;
                    iaDAProvision[j] = 0L;
                }
                
                //各Fragmentについて、まず第一のvへの対処

                //TreeSetを使ってソートします。
                //first()でsortして持ってくるとき
                //同じ要素はrejectされるので、fragmentIdも抱き込ませて
                //ユニークになるようにします。
                TreeSet fragments_valuecount_pair = new TreeSet();
                
                for (int j = 0; j < fragmentIdUpperBound; j++) {
                    if(iaValueCountParFragment[j] > 0) {
                        int iValue = nlistReaders[j].readIntSequential();
                        fragments_valuecount_pair.add(
                        	new ValueFragmentIdPair(iValue,j));
                        iaVCIndex[j]++;
                    }
                }
                
                int valueCount = 0;
                long cDoccountGp = 0L;

                while (fragments_valuecount_pair.size() > 0) {
                    //演算結果を一時的に保持しておく配列
                    IntBuffer dArrayTemporary = new IntBuffer();
                    int minVal = -1;
                    Class stickyValue = null;
                    while (fragments_valuecount_pair.size() > 0){
                        ValueFragmentIdPair pair = 
                            (ValueFragmentIdPair)fragments_valuecount_pair.first();
                        if (stickyValue == null)
                        {
                            minVal = pair.value;
                            stickyValue = Object.class;
                        }
                        else if (minVal < pair.value)
                            break;
                        fragments_valuecount_pair.remove(pair);
                        
                        int j = pair.fragmentID;
                        long orgDoccountGp = iaDAProvision[j];
                        iaDAProvision[j] = 
                            nlistReaders[j].readLongSequential();
                        int darrayrange =  
                            (int)(iaDAProvision[j] - orgDoccountGp);
                        // Unlike the DataEntry pass, doc numbers are copied as read, with no
                        // fragment offset added.
                        for (int a = 0; a < darrayrange; a++) {
                            int iAddDocNo = darrayReaders[j].readIntSequential();
                            dArrayTemporary.append(iAddDocNo);
                        }
                        if (iaVCIndex[j] < iaValueCountParFragment[j]) {
                            int readinteger = nlistReaders[j].readIntSequential();
                            fragments_valuecount_pair.add(new 
                            	ValueFragmentIdPair(readinteger,j));
                            iaVCIndex[j]++;
                        }
                    
                    }//同じ最小値を満たすすべての要素をはきだす

                    if (valueCount == 0) {
                        //先頭のvaluecountの領域を空けておく
                        mergedNlistWriter.seek(iCatPointerValue + 4L);
                    }
                    valueCount++;
                    cDoccountGp += dArrayTemporary.getSize();
                    mergedNlistWriter.writeIntSequential(minVal);
                    mergedNlistWriter.writeLongSequential(cDoccountGp);
                    int[]dp = dArrayTemporary.toIntArray();
                    Arrays.sort(dp);
                    for (int p = 0; p < dp.length; p++) {
                        mergedDarrayWriter.writeIntSequential(dp[p]);
                    }
                }
                
                if (valueCount > 0){
                    mergedNlistWriter.seek(iCatPointerValue);
                    mergedNlistWriter.writeIntSequential(valueCount);
                    mergedCatPointerIndexWriter.putCategoryPointer(i, iCatPointerValue);
                    iCatPointerValue += (long) (4 + valueCount * 12);
                    mergedNlistWriter.seek(iCatPointerValue);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0512E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "IUSS0513E " + e.getLocalizedMessage(), e);
            throw new InternalMilneException(e);
        } catch (Error e) {
            logger.log(Level.SEVERE, "IUSS0514E " + e.getLocalizedMessage(), e);
            throw e;
        } finally {
            close();
        }
        return;
    }

    /**
     * Closes readers first and then writers, each in its own try, so one failure does not stop the
     * rest; every group's field is set to null afterwards, so a second call does nothing. The
     * first Exception or Error seen is wrapped and thrown only after all closes are attempted;
     * Errors are kept but not logged.
     */
    public synchronized void close() throws InternalMilneException {
        Throwable cause = null;
        
        if (catPointerIndexReaders != null) {
            for (int i = 0; i < catPointerIndexReaders.length; i++) {
                try {
                    catPointerIndexReaders[i].close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, 
                            "IUSS0515E failed to close CatPointerIndexSequentialReader.", e);
                    if (cause == null) {
                        cause = e;
                    }
                } catch (Error e) {
                    if (cause == null) {
                        cause = e;
                    }
                }
            }
            catPointerIndexReaders = null;
        }
        
        if (nlistReaders != null) {
            for (int i = 0; i < nlistReaders.length; i++) {
                try {
                    nlistReaders[i].close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0516E failed to close VirtualFileReader.", e);
                    if (cause == null) {
                        cause = e;
                    }
                } catch (Error e) {
                    if (cause == null) {
                        cause = e;
                    }
                }
            }
            nlistReaders = null;
        }
        
        if (darrayReaders != null) {
            for (int i = 0; i < darrayReaders.length; i++) {
                try {
                    darrayReaders[i].close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0517E failed to close VirtualFileReader.", e);
                    if (cause == null) {
                        cause = e;
                    }
                } catch (Error e) {
                    if (cause == null) {
                        cause = e;
                    }
                }
            }
            darrayReaders = null;
        }
        
        if (mergedCatPointerIndexWriter != null) {
            try {
                mergedCatPointerIndexWriter.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IUSS0518E failed to close CatPointerIndexWriter.", e);
                if (cause == null) {
                    cause = e;
                }
            } catch (Error e) {
                if (cause == null) {
                    cause = e;
                }
            }
            mergedCatPointerIndexWriter = null;
        }
        
        if (mergedNlistWriter != null) {
            try {
                mergedNlistWriter.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IUSS0519E failed to close VirtualFileWriter.", e);
                if (cause == null) {
                    cause = e;
                }
            } catch (Error e) {
                if (cause == null) {
                    cause = e;
                }
            }
            mergedNlistWriter = null;
        }
        
        if (mergedDarrayWriter != null) {
            try {
                mergedDarrayWriter.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "IUSS0520E failed to close VirtualFileWriter.", e);
                if (cause == null) {
                    cause = e;
                }
            } catch (Error e) {
                if (cause == null) {
                    cause = e;
                }
            }
            mergedDarrayWriter = null;
        }
        
        if (cause != null) {
            throw new InternalMilneException(cause);
        }
    }

    /**
     * For each entry, builds the directory index/<fragment name>/<num_to_doc path property>,
     * adding text/<URL-encoded text> for a text pass, and opens three readers there; a missing
     * directory fails the whole merge.
     */
    private void initializeInputReaders(File indexDirectory,
            DataEntry[] entries, String text) throws InternalMilneException {
        int length = entries.length;
        catPointerIndexReaders = new CatPointerIndexSequentialReader[length];
        nlistReaders = new VirtualFileReader[length];
        darrayReaders = new VirtualFileReader[length];
        
        File inputPath = new File(dbConfig.getDirectory(), 
                DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
        File inputFile;
        String readerSpecificPath;
        File readerDirectory;
        // index advances only after all three readers of an entry are open; any failure leaves the
        // loop through a throw.
        for (int index = 0; index < length; ) {
            // このエントリ固有の部分のパスを準備
            if ("relative".equals(entries[index].getPathType())) {
                // Paths of type "relative" are resolved against the database directory; any other
                // path type is used as given.
                inputFile = new File(dbConfig.getDirectory(), entries[index].getPath());
            } else {
                inputFile = new File(entries[index].getPath());
            }
            try {
                // Both sides are canonical paths, so a file directly inside the default input
                // directory matches even when reached through a different spelling of the path.
                if (inputPath.getCanonicalPath().equals(inputFile.getCanonicalFile().getParent())) {
                    // 入力ディレクトリ直下の単純なファイル名
                    readerSpecificPath = inputFile.getName();
                } else {
                    // そうでない場合は、URLEncoderでエンコードしておく
                    readerSpecificPath = inputFile.getCanonicalPath();
                    try {
                        // URL encoding turns path separators such as '/' into %2F, so the whole
                        // canonical path becomes a single directory name under the index
                        // directory.
                        readerSpecificPath = URLEncoder.encode(readerSpecificPath, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            } catch (IOException e) {
                throw new InternalMilneException(e);
            }
            
            //このエントリのindexディレクトリを求める
            readerDirectory = new File(indexDirectory, 
                    readerSpecificPath + "/" + dbConfig.getPathProperty("num_to_doc"));
            if (text != null) {
                readerDirectory = new File(readerDirectory, "text");
                try {
                    readerDirectory = new File(readerDirectory, URLEncoder.encode(text, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (!readerDirectory.exists()) {
                throw new InternalMilneException("Directory does not exist:" +
                        readerDirectory.getAbsolutePath());
            }
            catPointerIndexReaders[index] = new CatPointerIndexSequentialReader(
                    readerDirectory, fileNamePrefix);
            
            //VirtualFileReaderの作成。catPointerはnlist内の位置を指します
            try {
                nlistReaders[index] = new VirtualFileReader(readerDirectory, 
                        fileNamePrefix, ".nlist");
                darrayReaders[index] = new VirtualFileReader(
                        readerDirectory, fileNamePrefix, ".darray");   
                index++;
            } catch (IOException e) {
                throw new InternalMilneException("Failed to initialize VirtualFileReader.", e);
            }
            
        }
    }
    
    /**
     * Same as the DataEntry variant, but each fragment directory is named from its range as
     * min_max, with no input path lookup.
     */
    private void initializeInputReaders(File indexDirectory, int[][] ranges,
            String text) throws InternalMilneException {
        int length = ranges.length;
        catPointerIndexReaders = new CatPointerIndexSequentialReader[length];
        nlistReaders = new VirtualFileReader[length];
        darrayReaders = new VirtualFileReader[length];
        
        File readerDirectory;
        for (int index = 0; index < length; ) {
            
            //この範囲のindexディレクトリを求める
            readerDirectory = new File(indexDirectory, ranges[index][0] +
                    "_" + ranges[index][1] + "/" + dbConfig.getPathProperty("num_to_doc"));
            if (text != null) {
                readerDirectory = new File(readerDirectory, "text");
                try {
                    readerDirectory = new File(readerDirectory, URLEncoder.encode(text, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (!readerDirectory.exists()) {
                throw new InternalMilneException("Directory does not exist:" +
                        readerDirectory.getAbsolutePath());
            }
            catPointerIndexReaders[index] = new CatPointerIndexSequentialReader(
                    readerDirectory, fileNamePrefix);
            
            //VirtualFileReaderの作成。catPointerはnlist内の位置を指します
            try {
                nlistReaders[index] = new VirtualFileReader(readerDirectory, 
                        fileNamePrefix, ".nlist");
                darrayReaders[index] = new VirtualFileReader(
                        readerDirectory, fileNamePrefix, ".darray");
                index++;
            } catch (IOException e) {
                throw new InternalMilneException("Failed to initialize VirtualFileReader.", e);
            }
            
        }
    }

    /**
     * Builds the output directory index/min_max/<num_to_doc path property>, adding
     * text/<URL-encoded text> for a text pass, and creates it with any missing parents before
     * opening the three writers.
     */
    private void initializeOutputWriters(File indexDirectory, int min, int max, 
            String text) throws InternalMilneException {
        //CatPointerWriterの作成
        
        //まず出力先ディレクトリ名の取得
        File outDir = new File(indexDirectory, min +
                "_" + max + "/" + dbConfig.getPathProperty("num_to_doc"));
        if (text != null) {
            outDir = new File(outDir, "text");
            try {
                outDir = new File(outDir, URLEncoder.encode(text, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        if (!outDir.exists()) {
            if (!outDir.mkdirs()) {
                throw new InternalMilneException("Failed to create the directory:" +
                        outDir.getAbsolutePath());
            }
        }
    
        // The pointer writer receives the category bound so it covers every category id the merge
        // loop can visit.
        mergedCatPointerIndexWriter = 
            new CatPointerIndexWriter(categoryIdUpperBound, outDir, fileNamePrefix);
        
        //NlistWriterの作成
        try {
            mergedNlistWriter = new VirtualFileWriter(outDir,
                    fileNamePrefix, ".nlist",false);
            mergedDarrayWriter = new VirtualFileWriter(outDir, 
                    fileNamePrefix, ".darray", false);
        } catch (IOException e) {
            throw new InternalMilneException("Failed to initialize VirtualFileWriter.", e);
        }
    }

    
    /**
     * Sort key of the merge set: ordered by value, then by fragment id, so equal values from
     * different fragments are distinct members and leave the set in fragment order.
     */
    static class ValueFragmentIdPair implements Comparable {
        int value;
        int fragmentID;
        
        ValueFragmentIdPair(int v, int f) {
            value = v;
            fragmentID = f;
        }
        
        /**
         * Equal pairs have equal fields, so this sum always agrees with equals.
         */
        public int hashCode() {return (value + fragmentID);} //適当に作る！
    
        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof ValueFragmentIdPair)) return false;
            ValueFragmentIdPair lhs = (ValueFragmentIdPair)o;
            return (fragmentID == lhs.fragmentID && value == lhs.value); 
        }
         
        /**
         * Returns 0 only when both value and fragment id match, so the ordering is consistent with
         * equals, which the TreeSet relies on to keep same-value pairs apart.
         */
        public int compareTo(Object o) {
            ValueFragmentIdPair lhs = (ValueFragmentIdPair)o;
            if (value != lhs.value) {
                return value - lhs.value;
            }
            return fragmentID - lhs.fragmentID;
        }
    

    }
}
