/*
 * Builds and writes an index from integer category values to the local IDs of the documents that
 * carry them. It keeps one table for the data entry and one for each configured text entry. init
 * prepares the tables and the output directory, processDocument is called once per document,
 * serialize writes the files, and postProcess and close finish up. processDocument fills the
 * tables through addIntegerFeatureElement, for standard and keyword elements in integer
 * categories, and through addDateValue, for the six date fields of a DateFeature. All of this
 * happens only when groupID is 0; in any other group processDocument returns 0 and serialize,
 * postProcess and close do nothing.
 */
package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.date.DateFeature;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Indexer to create inverted index between number (int) type of 
 * document feature for standard feature and keyword feature.
 * In the current implementation, date information is extracted and used 
 * as a kind of standard feature.
 */

public class NumToDocIndexWriter implements FileIndexerComponent {


    /**
     * Key passed to getPathProperty in init to get the name of the subdirectory, under the data
     * set's index directory, that receives this indexer's files.
     */
    public static final String KEY_NUM_TO_DOC_DIRECTORY_NAME = "num_to_doc";
    /**
     * Base name shared by the .nlist and .darray files and the category pointer files;
     * getFileNamePrefix returns it.
     */
    public static final String FILE_BASE_PREFIX = "num_to_doc"; //$NON-NLS-1$
    /**
     * Extension of the file holding, for each category, a value count followed by (value,
     * cumulative document count) pairs.
     */
    public static final String EXT_INT_TO_PTR = ".nlist"; //$NON-NLS-1$
    /**
     * Extension of the file holding the sorted document IDs of every value, one after another.
     */
    public static final String EXT_INT_ARRAY = ".darray"; //$NON-NLS-1$ 
    private static final Logger logger = Logger.getLogger(NumToDocIndexWriter.class.getName());

    /**
     * Maps a date key such as "date_category_yyyy" to its Category. It holds only keys whose
     * configured path exists in the tree, and addDateValue returns 0 for any other key.
     */
    private final Map dateTypeToCategoryMap = new HashMap();
    /**
     * Category paths reserved for date values. addIntegerFeatureElement never indexes elements in
     * these paths; it only counts the documents that carry them.
     */
    private final Set dateCategoryPathSet = new HashSet();

    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;
    /**
     * Exclusive bound on category IDs, taken once in init; serialize scans IDs 0 to this value
     * minus 1, so an ID at or above it is never written.
     */
    private int categoryIdUpperBound;
    /**
     * Only group 0 builds tables and writes files; the other groups pass through every method
     * without effect.
     */
    private int groupID;
    private int groupNum;

    /**
     * Nested tables: text entry name (null for the data entry) maps to an IntKeyHashTable of
     * category ID, which maps to an IntKeyHashTable of integer value, which maps to an IntBuffer
     * of local document IDs. The field is null outside group 0 and after close.
     */
    private HashMap catIdToValueMapMap;

    /**
     * Set only in group 0; text entry indexes go in subdirectories below it.
     */
    private File outputDir;

    private String fileNamePrefix;

    /**
     * Incremented on each per-entry pass that finds no DateFeature, so one such document with two
     * text entries adds 3.
     */
    private int dateNotFoundDocumentNum = 0;
    /**
     * Raised at most once per per-entry pass, when the pass meets an element in a reserved date
     * path; prevReservedDatePathFoundDocumentNum lets addIntegerFeatureElement see whether this
     * pass has already raised it.
     */
    private int reservedDatePathFoundDocumentNum = 0;
    private int prevReservedDatePathFoundDocumentNum = 0;

    /**
     * Name of the subdirectory of outputDir that holds one URL-encoded directory per text entry.
     */
    public final static String TEXT_DIRECTORY_NAME = "text"; //$NON-NLS-1$
    /**
     * Text entry names from the configuration; when null, only the data entry is indexed and
     * written.
     */
    private String [] textEntries;
    
    /**
     * When false, keyword elements whose begin and end are both 0 are left out of the text entry
     * indexes; the data entry index keeps them either way.
     */
    private boolean isTextEntryIncludeDocumentCategorization = true;

    /**
     * Returns the prefix for the number-to-document index files.
     * Constant String "num_to_doc" will be used for the current implementation.
     * @return The prefix of the index files.
     */
    public final static String getFileNamePrefix() {
        return (NumToDocIndexWriter.FILE_BASE_PREFIX);
    }

    /**
     * Called in order to initialize this indexer. 
     * In this method the following settings are performed.
     * <ul>
     * <li>Obtain the configuration information of the database.
     * <li>Obtain the information of the data set to be indexed.
     * <li>Instantiate <b>IntKeyHashTable</b>s for holding the index data, 
     * one for the data entry and one for each text entry.
     * Standard date information is separated into six date categories 
     * and stored independently.
     * </ul>
     * @param dbConfig            The configuration information of a database.
     * @param indexer             The file indexer running this component.
     * @param categoryTree        The category tree in the database.
     * @param entry               Information on a data set.
     * @param groupID             The ID for group of sub indexers.
     * @throws InternalMilneException If unexpected errors happen.
     */
    public void init(DatabaseConfiguration dbConfig, FileIndexer indexer, CategoryTree categoryTree, DataEntry entry, int groupID) throws InternalMilneException {

        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
        // Read once here; categories added to the tree later fall outside the range that serialize
        // scans.
        this.categoryIdUpperBound = this.categoryTree.categoryIdUpperBound();
        this.groupNum = dbConfig.getIntegerParam("standard"
                ,"number_of_groups");
        
        this.groupID = groupID;

        this.textEntries = dbConfig.getTextEntries();
        
        // Only group 0 allocates tables and works out paths, so in other groups catIdToValueMapMap
        // and outputDir stay null.
        if (this.groupID == 0) {
            this.catIdToValueMapMap = new HashMap();
            
            // A HashMap accepts the null key, which stands for the data entry; processDocument,
            // addDateValue and serialize all look it up with null.
            this.catIdToValueMapMap.put(null, new IntKeyHashTable());
            if (this.textEntries != null) {
                for (int i = 0; i < this.textEntries.length; i++)
                    this.catIdToValueMapMap.put(this.textEntries[i], new IntKeyHashTable());
            }
            
            File defaultInputDir = new File(dbConfig.getDirectory()
                                , DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
            File dataEntryNeutralPath = null; 
            
            // A "relative" path type is resolved against the database directory; any other value
            // is taken as a path of its own.
            if ("relative".equals(entry.getPathType()))
                dataEntryNeutralPath = new File(dbConfig.getDirectory(), entry.getPath());
            else
                dataEntryNeutralPath = new File(entry.getPath());
            
            String indexDirName = null;
            try {
                // If the data entry directory sits directly in the default input directory, the
                // index directory takes only its last name. Otherwise it takes the whole canonical
                // path, URL-encoded so that separators become %2F and the result is a single file
                // name.
                if (defaultInputDir.getCanonicalPath().equals(dataEntryNeutralPath.getCanonicalFile().getParent())) 
                    indexDirName = dataEntryNeutralPath.getName();
                else {
                    indexDirName = dataEntryNeutralPath.getCanonicalPath();
                    // UTF-8 support is required of every Java platform, so this catch is not
                    // expected to run.
                    try { indexDirName = URLEncoder.encode(indexDirName, "UTF-8"); } catch (UnsupportedEncodingException ex) {}
                }
            } catch (IOException ex) {
                // Wraps a failure to resolve canonical paths, which would leave no index directory
                // name.
                throw new InternalMilneException(ex);
            }
            
            File indexDirectory = new File(FileIndexer.getIndexDirectory(dbConfig), indexDirName);
            String path = dbConfig.getPathProperty(NumToDocIndexWriter.KEY_NUM_TO_DOC_DIRECTORY_NAME); 
            this.outputDir = new File(indexDirectory,path); 
            this.fileNamePrefix = NumToDocIndexWriter.getFileNamePrefix();
            
            //Register the standard date categories.
            this.setDateCategory("date_category_yyyy");
            this.setDateCategory("date_category_yyyymm");
            this.setDateCategory("date_category_yyyymmdd");
            this.setDateCategory("date_category_yyyyww");
            this.setDateCategory("date_category_day_of_month");
            this.setDateCategory("date_category_day_of_week");
        }
        
        String res = dbConfig.getParam("standard"
                , "text_entry_not_include_document_categorization");
        // Only the exact value "yes" turns the flag off; it is read in every group, not only group
        // 0.
        if (res != null && "yes".equals(res)) this.isTextEntryIncludeDocumentCategorization = false;
    }

    /**
     * Store information on the standard date categories.
     * @param dateKey The key for the date category. 
     * @throws InternalMilneException If unexpected errors happen.
     */
    private void setDateCategory(String dateKey) throws InternalMilneException {
        // A null result means the date category is not configured and no date values of this type
        // are indexed.
        String categoryPath = dbConfig.getParam("common", dateKey);
        if (categoryPath != null) {
            Category category = this.categoryTree.getCategory(categoryPath);
            if (category != null) {
                this.dateTypeToCategoryMap.put(dateKey, category);
                this.dateCategoryPathSet.add(categoryPath);
            } else {
                logger.log(Level.WARNING, new StringBuffer("IUSS0534W Category for date [").append(categoryPath).append("] is ")
                        .append("not defined in the category tree") 
                        .append(" and will be ignored by the indexer.").toString());
            }
        }
    }
    
    /**
     * Called by the controller in order to obtain the indexers this indexer depends on.
     * No other indexers are required.
     * @return An empty array.
     */
    public Class[] requiredIndexers() {
        return new Class[0];
    }

    /**
     * Called by the controller to add index data of a document.
     * @param docWrapper A <b>DocumentWrapperForIndexers</b> object to be indexed.
     * @return The number of values indexed for the given document.
     * @throws InternalMilneException If unexpected errors happen.
     */
    public int processDocument(DocumentWrapperForIndexers docWrapper) throws InternalMilneException {

        // Only the data entry count is returned; the text entry passes fill their own tables but
        // their counts are dropped.
        int freq = this.processDocument(docWrapper, null);
        
        if (this.textEntries != null) { 
            for (int i = 0; i < this.textEntries.length; i++)
                this.processDocument(docWrapper, this.textEntries[i]);
        }
        
        return (freq); 
    }

    /*
     * Indexes the document for the data entry (textEntryName is null) or for one text entry.
     */
    private int processDocument(DocumentWrapperForIndexers docWrapper, String textEntryName) throws InternalMilneException {

        // Local IDs are what the value lists store and what serialize sorts.
        int localDocID = docWrapper.getInnerDocument().getID(); //local document ID

        int freq = 0; 
        // The tables exist only in group 0, so any other group returns 0 here.
        if (this.groupID == 0) {

            TextListFeature textFeature = (TextListFeature)docWrapper.getFeature(TextListFeature.class); 
            ArrayList textArray = new ArrayList();
            
            // Collects the begin and end offsets of this entry's text elements, keeping a span
            // only when begin is below end; for the data entry the list stays empty and is not
            // used.
            if (textEntryName != null && textFeature != null) {
                TextListFeatureElement [] textElems = (TextListFeatureElement[]) textFeature.getFeatureElements();
                for (int i = 0; i < textElems.length; i++) {
                    if (textEntryName.equals(textElems[i].getName())) {
                        if (textElems[i].getBegin() < textElems[i].getEnd()) {
                            int [] tmp = new int[2];
                            tmp[0] = textElems[i].getBegin();
                            tmp[1] = textElems[i].getEnd();
                            textArray.add(tmp);
                        }    
                    }
                }
            }
            
            StandardFeature sfeat = (StandardFeature)docWrapper.getFeature(StandardFeature.class); 
            if (sfeat != null) {
                KeywordFeatureElement [] allfeat = (KeywordFeatureElement [])sfeat.getFeatureElements();
                KeywordFeatureElement [] feat = null;
                
                // The data entry takes every standard element. A text entry takes every standard
                // element, without a position check, but only when the document has at least one
                // non-empty span for that entry; otherwise it takes none.
                if (textEntryName == null) {
                    feat = allfeat;
                } else {
                    if (textArray.size() != 0) {
                        feat = allfeat;    
                    } else {
                        feat = new KeywordFeatureElement[0];
                    }
                }
                
                freq += this.addIntegerFeatureElement(feat, localDocID, textEntryName);
            }

            KeywordFeature kfeat = (KeywordFeature)docWrapper.getFeature(KeywordFeature.class); 
            
            if (kfeat != null) {
                KeywordFeatureElement [] allfeat = (KeywordFeatureElement [])kfeat.getFeatureElements();
                KeywordFeatureElement [] feat = null;
                
                if (textEntryName == null) {
                    feat = allfeat;
                } else {
                    // Positioned keyword elements are kept only when they lie wholly inside one
                    // span: with a span of 10 to 50, an element at 12 to 20 is kept and one at 45
                    // to 60 is dropped.
                    if (textArray.size() != 0) {
                        ArrayList tmpFeatArray = new ArrayList();
                        for (int i = 0; i < allfeat.length; i++) {
                            int b = allfeat[i].getBegin();
                            int e = allfeat[i].getEnd();
                            // Begin and end both 0 marks an element with no position, and
                            // isTextEntryIncludeDocumentCategorization alone decides whether it is
                            // kept.
                            if (b != 0 || e != 0) {
                                boolean isContained = false;
                                for (int j = 0; j < textArray.size(); j++) {
                                    int [] tmp = (int [])textArray.get(j);
                                    if (b >= tmp[0] && e <= tmp[1]) {
                                        isContained = true;
                                        break;
                                    }
                                }
                                if (isContained) tmpFeatArray.add(allfeat[i]);
                            } else {
                                if (this.isTextEntryIncludeDocumentCategorization) 
                                    tmpFeatArray.add(allfeat[i]);
                            }
                        }
                        feat = (KeywordFeatureElement [])tmpFeatArray.toArray(new KeywordFeatureElement[0]);
                    } else {
                        feat = new KeywordFeatureElement[0];
                    }
                }
                
                freq += this.addIntegerFeatureElement(feat, localDocID, textEntryName);
            }

            // The date feature is fetched by this indexer's groupID, which is always 0 at this
            // point.
            DateFeature dateFeature = (DateFeature) docWrapper.getIndexerFeature(DateFeature.class, groupID); 
            if (dateFeature != null) {
                
                // The same rule as for standard elements applies: dates always go to the data
                // entry, and go to a text entry only if that entry has a span in the document.
                if (textEntryName == null || textArray.size() != 0) {
                    freq += this.addDateValue(dateFeature.getYyyy(), "date_category_yyyy", localDocID, textEntryName)
                    + this.addDateValue(dateFeature.getYyyymm(), "date_category_yyyymm", localDocID, textEntryName)
                    + this.addDateValue(dateFeature.getYyyymmdd(), "date_category_yyyymmdd", localDocID, textEntryName)
                    + this.addDateValue(dateFeature.getYyyyww(), "date_category_yyyyww", localDocID, textEntryName)
                    + this.addDateValue(dateFeature.getDayOfMonth(), "date_category_day_of_month", localDocID, textEntryName)
                    + this.addDateValue(dateFeature.getDayOfWeek(), "date_category_day_of_week", localDocID, textEntryName);
                }    
            } else {
                this.dateNotFoundDocumentNum++;
            }
            // Lets the next per-entry pass raise the reserved date counter again.
            this.prevReservedDatePathFoundDocumentNum = this.reservedDatePathFoundDocumentNum;
        }
        return freq;
    }

    /**
     * Appends docID under the category configured for dateCatType and the given date value, then
     * returns 1. It returns 0 when that date category is not configured. It does not check the
     * date value itself.
     */
    private int addDateValue(int dateValue, String dateCatType, int docID, String textEntry) {
        IntKeyHashTable valueToDocHash = (IntKeyHashTable)this.catIdToValueMapMap.get(textEntry);
        
        if (!this.dateTypeToCategoryMap.containsKey(dateCatType)) {
            return 0;
        }
        
        // Category and value tables are created on first use, so the tables only ever hold
        // categories and values that have at least one document.
        int catID = ((Category)this.dateTypeToCategoryMap.get(dateCatType)).getCategoryId();
        IntKeyHashTable catHash = null;
        if (valueToDocHash.containsKey(catID))
            catHash = (IntKeyHashTable)valueToDocHash.get(catID);
        else {
            catHash = new IntKeyHashTable();
            valueToDocHash.put(catID, catHash);
        }
        
        IntBuffer docID_list = null;
        if (catHash.containsKey(dateValue))
            docID_list = (IntBuffer)catHash.get(dateValue);
        else {
            docID_list = new IntBuffer();
            catHash.put(dateValue, docID_list);
        }
        docID_list.append(docID);
        
        this.catIdToValueMapMap.put(textEntry, valueToDocHash);
        
        return 1;
        
    }
    
    /**
     * Adds docID to the list of each integer value found in feat and returns how many elements
     * were indexed. Elements in reserved date paths, in categories that are not integer
     * categories, with a null value, or with a value that does not parse are skipped. A document
     * holding the same category and value twice appears twice in that list.
     */
    private int addIntegerFeatureElement(KeywordFeatureElement feat[], int docID, String textEntry) throws InternalMilneException {
        
        IntKeyHashTable valueToDocHash = (IntKeyHashTable)this.catIdToValueMapMap.get(textEntry);
        
        int freq = 0; 
        for (int i = 0; i < feat.length; i++) {
            String categoryPath = feat[i].getCategory();
            int catID = this.categoryTree.getCategoryId(categoryPath);

            /*
             * Process standard date categories.
             */
            if (this.dateCategoryPathSet.contains(categoryPath)) {
                // The counter was equal to its snapshot from the last pass, so this is the first
                // reserved-path element of the current pass.
                if (this.prevReservedDatePathFoundDocumentNum == this.reservedDatePathFoundDocumentNum)
                    /*
                     * Increment the reserved category document counter.
                     */
                    this.reservedDatePathFoundDocumentNum++;
            } else {

                if (this.categoryTree.isIntegerCategory(categoryPath)) {
                    
                    String valueString = feat[i].getValue();
                    if (valueString != null) {
                        int value = Integer.MIN_VALUE;
                        try {
                            // For example, "42" gives 42, while "4.2" or "" throws, and only that
                            // element is skipped after the warning.
                            value = Integer.parseInt(valueString);
                        } catch (NumberFormatException ex) {
                            logger.log(Level.WARNING, new StringBuffer("IUSS0535W Illegal value format : [").append(valueString).append("]").toString(), ex);
                            continue;
                        }

                        IntKeyHashTable catHash = null;
                        if (valueToDocHash.containsKey(catID))
                            catHash = (IntKeyHashTable)valueToDocHash.get(catID);
                        else {
                            catHash = new IntKeyHashTable();
                            valueToDocHash.put(catID, catHash);
                        }
                        
                        IntBuffer docID_list = null;
                        if (catHash.containsKey(value))
                            docID_list = (IntBuffer)catHash.get(value);
                        else {
                            docID_list = new IntBuffer();
                            catHash.put(value, docID_list);
                        }
                        docID_list.append(docID);
                        
                        freq++;
                    }
                }
            }
        }
        
        this.catIdToValueMapMap.put(textEntry, valueToDocHash);
        
        return (freq);
    }
    
    /**
     * All the index data is sorted by the number (int) of the categories and then written out to the index files 
     * when this method is called by the controller.
     * @throws InternalMilneException If unexpected errors happen.
     */
    public void serialize() throws InternalMilneException {
        
        /* Process data entry level data */
        this.serialize(null);
        
        /* Process text entry level data */
        if (this.textEntries != null) {
            for (int i = 0; i < this.textEntries.length; i++) {
                this.serialize(this.textEntries[i]);    
            }
        }
    }
    
    /**
     * Writes one entry's tables: the data entry into outputDir, and a text entry into
     * outputDir/text/<URL-encoded name>. Other groups write nothing.
     */
    private void serialize(String textEntry) throws InternalMilneException {

        CatPointerIndexWriter cpiw = null;
        VirtualFileWriter dataWriter = null;
        VirtualFileWriter listWriter = null;

        if (this.groupID == 0) {
            IntKeyHashTable valueToDocHash = (IntKeyHashTable)this.catIdToValueMapMap.get(textEntry);
            
            /* Create the text entry sub-directory */
            File targetDir = this.outputDir;
            if (textEntry != null) {
                targetDir = new File(targetDir, NumToDocIndexWriter.TEXT_DIRECTORY_NAME);
                
                try { targetDir = new File(targetDir, URLEncoder.encode(textEntry, "UTF-8")); } catch (UnsupportedEncodingException ex) {}
            }
            
            // A directory that cannot be created stops serialization with an exception after a
            // SEVERE log.
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs()) {
                    logger.log(Level.SEVERE, new StringBuffer("IUSS0533E failed to create the index directory: ").append(targetDir.getAbsolutePath()).toString()); //$NON-NLS-1$
                    throw new InternalMilneException(new StringBuffer("Failed to create the index directory[").append(targetDir.getAbsolutePath()).toString()); //$NON-NLS-1$ 
                }
                logger.log(Level.INFO, new StringBuffer("IUSS0532I the index directory is created: ").append(targetDir.getAbsolutePath()).toString()); //$NON-NLS-1$ 
            }

            try {

                cpiw = new CatPointerIndexWriter(this.categoryIdUpperBound, targetDir, this.fileNamePrefix);
                listWriter = new VirtualFileWriter(targetDir,this.fileNamePrefix, EXT_INT_TO_PTR, true);
                dataWriter = new VirtualFileWriter(targetDir,this.fileNamePrefix, EXT_INT_ARRAY, true); 

                // Running position of each category's block in the .nlist file. A block is one int
                // count plus an int and a long per value, hence 4 + 12 per value: a category with
                // 3 values takes 40, so the next category's pointer is 40 higher.
                long dataWriterCount = 0;

                // Categories are written in ascending ID order. A category with no table, or with
                // an empty one, gets no pointer and no block.
                for (int i = 0; i < this.categoryIdUpperBound; i++) {
                    if (valueToDocHash.containsKey(i)) {
                        int[] tmpintary;
                        //**********************************
                        //list writer
                        IntKeyHashTable catHash = (IntKeyHashTable)valueToDocHash.get(i);
                        int [] intArray = (int [])catHash.keys();

                        if (intArray.length > 0) {

                            // Values are written in ascending order.
                            Arrays.sort(intArray);
                            listWriter.writeIntSequential(intArray.length); 

                            // idx is the cumulative document count, and it restarts at 0 for each
                            // category. For values 5 with docs {3,1} and 9 with doc {2}, the list
                            // holds 2, (5,2), (9,3), and the data file gets 1, 3, 2.
                            long idx = 0;
                            for (int index = 0; index < intArray.length; index++) {
                                IntBuffer buffer = (IntBuffer)catHash.get(intArray[index]);

                                tmpintary = buffer.toIntArray();
                                // Document IDs are sorted within each value but not made unique.
                                Arrays.sort(tmpintary);
                                idx += tmpintary.length;

                                listWriter.writeIntSequential(intArray[index]);
                                listWriter.writeLongSequential(idx);

                                for (int k = 0; k < tmpintary.length; k++)
                                    dataWriter.writeIntSequential(tmpintary[k]);

                            }

                            cpiw.putCategoryPointer(i, dataWriterCount);
                            dataWriterCount = dataWriterCount + 4 + intArray.length * 12;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while writing, whether I/O or a cast, comes out as an
                // InternalMilneException.
                throw new InternalMilneException(e);
            } finally {
                // The nested finally blocks give each writer that was opened a chance to close
                // even when closing an earlier one throws.
                try { if (cpiw != null) cpiw.close(); }
                finally {
                    try { if (listWriter != null) listWriter.close(); }
                    catch (IOException e) { throw new InternalMilneException(e); }
                    finally { try { if (dataWriter != null) dataWriter.close(); } catch (IOException e) { throw new InternalMilneException(e); } }
                }
            }            
        }
    }

    /***
     * Called by the controller to perform the finalizing actions for this indexer.
     * In the current implementation reporting to users the unfavorable situations about date information 
     * is performed.
     * @throws InternalMilneException If unexpected errors happen.
     */
    public void postProcess() throws InternalMilneException {
        // Reports the counters as totals of per-entry passes, so with text entries a single
        // document can add more than 1 to them.
        if (this.groupID == 0) {    
            if (this.dateNotFoundDocumentNum > 0) logger.log(Level.INFO, new StringBuffer("IUSS0536I ").append(this.dateNotFoundDocumentNum).append(" documents does not contain the standard date information.").toString());//$NON-NLS-1$ 
            if (this.reservedDatePathFoundDocumentNum > 0) logger.log(Level.WARNING, new StringBuffer("IUSS0537W ").append(this.reservedDatePathFoundDocumentNum).append(" documents contain annotations of the reserved date categories.").toString());  //$NON-NLS-1$ 
        }
    }

    /**
     * Release data structures and clean up the resources of this indexer. 
     * Memory and other resources used throughout the indexing of a data set are released by this method.
     * @throws InternalMilneException If unexpected errors happen.
     */
    public void close() throws InternalMilneException {
        // Dropping the tables frees the memory of every value list; calling serialize after this
        // would fail on the null map.
        if (this.groupID == 0) {
            if (this.catIdToValueMapMap != null) {
                this.catIdToValueMapMap.clear(); this.catIdToValueMapMap = null;
            }            
        }
    }

}
