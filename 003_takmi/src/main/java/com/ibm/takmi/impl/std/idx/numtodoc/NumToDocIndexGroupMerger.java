package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexSequentialReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementatition class for the index creator component.
 * The "group" means the virtual document id interval.
 * Actually, the merge operation is done here.
 */
public class NumToDocIndexGroupMerger implements IndexGroupMergerComponent {
    /** The prefix of the DArray file name */
    public static final String PREFIX_DARRAY = "distribution";
    
    /*
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(NumToDocIndexFileMerger.class.getName());

    
    /** The database configuration object */
    private DatabaseConfiguration dbConfig;
    
    /** the parent component instance */
    private IndexGroupMerger parentMerger;
    
    /** The upper bound of the category id. */
    private int categoryIdUpperBound;
    
    /** The number of group.*/
    private int groupNum;

    /** The input directory.*/
    private File inputDirectory;

    /** The output directory.*/
    private File outputDirectory;

    /** The Nlist position pointer index file writer */
    private CatPointerIndexWriter mergedCatPointerToNlistWriter;

    /** The Nlist file writer */
    private VirtualFileWriter mergedNlistWriter;
    
    /** The Darray position pointer index file writer */
    private CatPointerIndexWriter mergedCatPointerToDarrayWriter;

    /** The Darray file writer */
    private VirtualFileWriter mergedDarrayWriter;
    
    /** The Nlist position pointer index file reader */
    private CatPointerIndexSequentialReader catPointerIndexReader;

    /** The Nlist file reader */
    private VirtualFileReader nlistReader;
    
    /** The Darray file reader */
    private VirtualFileReader darrayReader;
    
    /** The text entries */
    String[] textEntries;
    
    /**
     * @return The prefix of the name of the darray file.
     */
    public static final String getDistributionFileNamePrefix() {
        return "num_to_doc.distribution";
    }

    /**
     * @return The prefix of the name of the nlist file.
     */
    public static final String getNlistFileNamePrefix() {
        return "num_to_doc.num_to_doc";
    }

    /**
     * See the interface definition.
     * {@inheritDoc}
     */
    public void init(DatabaseConfiguration dbConfig, IndexGroupMerger parentMerger, CategoryTree tree) 
        throws InternalMilneException {
        this.dbConfig = dbConfig;

        // This bound is exclusive: merge visits category ids 0 through bound - 1.
        this.categoryIdUpperBound = tree.categoryIdUpperBound();
                
        this.parentMerger = parentMerger;
        
        this.groupNum = this.dbConfig.getIntegerParam("standard", "number_of_groups");
                
        // Input and output share the same relative num_to_doc path, placed under the parent's in
        // and out interval directories.
        this.inputDirectory = new File(parentMerger.getInDocIdIntervalDirectory(),
                                       this.dbConfig.getPathProperty("num_to_doc"));
        this.outputDirectory = new File(parentMerger.getOutDocIdIntervalDirectory(),
                                        this.dbConfig.getPathProperty("num_to_doc"));
        textEntries = dbConfig.getTextEntries();
        
    }
    
    /**
     * The main part of the merge operation.
     * Merges the default index and then the index of each text entry.
     * @param docIds The array of the document id.
     * @throws InternalMilneException If failed to merge the index. 
     */
    public void merge(int[] docIds) throws InternalMilneException {
        // The default index, marked by a null entry name, is merged first, then each text entry
        // into its own subdirectory.
        merge(docIds, null);
        
        // With no text entries, only the default index is merged.
        if (textEntries != null) {
            for (int t = 0; t < textEntries.length; t++) {
                merge(docIds, textEntries[t]);
            }
        }
    }
    
    
    private void merge(int[] docIds, String entryName ) throws InternalMilneException {
        
        /* The multiple index file merging operation can be done.
         * First, we open all the file reader to read the old files.
         * And then open the writer for the new merged files.
         * Here, read a position pointer from each reader and 
         * write the category to document index according to the current pointers.
         * After reading from a file, shift its position pointer and make the reader ready for the next operation.
         */
        //initialize input readers for the current entry.
        initializeInputReaders(entryName);
                
        //initialize output files.
        initializeOutputWriters(entryName);
        
        //the number of keywords for the current category in the input file.
        int keywordNum = 0;
        long keywordEntryNum = 0;
        // Darray offsets restart at 0 for every entry, because each entry writes its own darray
        // file.
        long distPointer = 0;
        
        try {
            
            //for each category in map order
            for (int catId = 0; catId < categoryIdUpperBound; catId++) {
                
                // The pointer reader is sequential: it must be called exactly once per category id
                // in ascending order, even for ids without data, or later pointers would belong to
                // the wrong category.
                long nlistPointer = this.catPointerIndexReader.nextCategoryPointer();
                
                // Long.MIN_VALUE marks a category without data
                if (nlistPointer != Long.MIN_VALUE) {
                    //write the nlist pointer to the pointer index file.
                    this.mergedCatPointerToNlistWriter.putCategoryPointer(catId, nlistPointer);
                    // Record where this category's darray data starts in the merged file before
                    // copying it; the first category with data always gets 0.
                    this.mergedCatPointerToDarrayWriter.putCategoryPointer(catId, distPointer);
                    this.nlistReader.seek(nlistPointer);
                    
                    //1 Read the keywordNum for the next category in the current file.
                    keywordNum = this.nlistReader.readIntSequential();
                    // A category that has a pointer but no keywords is treated as a corrupt input
                    // index, and the whole entry merge fails.
                    if (keywordNum == 0) {
                        throw new InternalMilneException("Invalid index file : keywordNum=0 for category[" + catId + "] in " + 
                                this.nlistReader.getAbsolutePath());
                    }
                    //write the keyword number to the nlist index.
                    this.mergedNlistWriter.writeIntSequential(keywordNum);

                        
                    //for each keyword entry
                    for (int ki = 0; ki < keywordNum; ki ++) {
                        //1, 1-2 Read the keywordid and the indexentry number.
                        int keywordId = this.nlistReader.readIntSequential();
                        // The entry count is stored as a long in both the input and the merged
                        // nlist, so the merged layout matches the input byte for byte.
                        keywordEntryNum = this.nlistReader.readLongSequential();
                        //write the keyword ID and the number of entry to the nlist index.
                        this.mergedNlistWriter.writeIntSequential(keywordId);
                        this.mergedNlistWriter.writeLongSequential(keywordEntryNum);
                    }
                        
                    //1, 2 Read the index for the current category ID and keyword ID in the current file. 
                    //and its length
                    distPointer += keywordEntryNum * 4;
                    // Copied with the long count so entry counts beyond the int range still work;
                    // the darray reader is never seeked, so categories must be read in the same
                    // order they were written.
                    for (long ei = 0; ei < keywordEntryNum; ei ++) {
                        //read the category to document ID index.
                        int num = this.darrayReader.readIntSequential();
                        //write the document ID to the merged file.
                        this.mergedDarrayWriter.writeIntSequential(num);
                    }
                }
            }
            
        } catch(Throwable t) {
            // Any failure, including runtime errors, is logged and rethrown as
            // InternalMilneException so callers see only one exception type.
            logger.log(Level.SEVERE, "IUSS0521E " + t.getLocalizedMessage(), t);
            throw new InternalMilneException(t);
        } finally {
            // Runs on success and failure, so every reader and writer is released before the next
            // entry reopens them in the same fields.
            close();
        }
    }
    
    
    /**
     * See the interface definition.
     * {@inheritDoc}
     */
    public synchronized void close() throws InternalMilneException {
        // Only the first close failure is kept and rethrown; later ones are dropped so every
        // remaining resource is still closed.
        Throwable t0 = null;
        
        //2, 5 Close the index file readers.
        if (this.catPointerIndexReader != null) {
            try {
                this.catPointerIndexReader.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            // Clearing the field makes a second call to close a no-op for this resource.
            this.catPointerIndexReader = null;
        }
        if (this.nlistReader != null) {
            try {
                this.nlistReader.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.nlistReader = null;
        }
        if (this.darrayReader != null) {
            try {
                this.darrayReader.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.darrayReader = null;
        }
        
        //5 Close the output writers.
        //2, 5 Close the index file writers.
        if (this.mergedCatPointerToNlistWriter != null) {
            try {
                this.mergedCatPointerToNlistWriter.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.mergedCatPointerToNlistWriter = null;
        }
        if (this.mergedNlistWriter != null) {
            try {
                this.mergedNlistWriter.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.mergedNlistWriter = null;
        }
        if (this.mergedCatPointerToDarrayWriter != null) {
            try {
                this.mergedCatPointerToDarrayWriter.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.mergedCatPointerToDarrayWriter = null;
        }
        if (this.mergedDarrayWriter != null) {
            try {
                this.mergedDarrayWriter.close();
            } catch(Throwable t) {
                if (t0 == null) {
                    t0 = t;
                }
            }
            this.mergedDarrayWriter = null;
        }
        
        
        // The exception is raised only after all readers and writers have been closed and cleared.
        if (t0 != null) {
            throw new InternalMilneException(t0);
        }
    }

    
    /**
     * Create the file reader(for the reading from the input files).
     * @param entryName The text entry name, or null for the default index.
     * @throws InternalMilneException On error. 
     */
    private void initializeInputReaders(String entryName) throws InternalMilneException {
        
        File inputDir = inputDirectory;
        
        if (entryName != null) {
            // Text entry indexes live under text/<URL-encoded entry name>, so for example an entry
            // named "a b" maps to the directory "a+b".
            inputDir = new File(inputDir, "text");
            try {
                inputDir = new File(inputDir, URLEncoder.encode(entryName, "UTF-8"));
            } catch (UnsupportedEncodingException e ) {
                
            }
        }
        
        // Input must already exist for every entry; output directories, by contrast, are created
        // on demand.
        if (!inputDir.exists()) {
            throw new InternalMilneException("Directory does not exists. [" +  inputDir.getAbsolutePath() + "]");
        }
        
        try {            
            // All three readers use the prefix of NumToDocIndexWriter, which differs from the
            // prefixes used for the merged output files.
            this.catPointerIndexReader = new CatPointerIndexSequentialReader(inputDir, 
                                                 NumToDocIndexWriter.getFileNamePrefix());
            this.nlistReader = new VirtualFileReader(inputDir, 
                                                 NumToDocIndexWriter.getFileNamePrefix(), ".nlist");
            this.darrayReader = new VirtualFileReader(inputDir, 
                                                 NumToDocIndexWriter.getFileNamePrefix(), ".darray");
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "IUSS0522E Failed to initialize input readers.", t);
            close();
        }
    }
    
    
    /**
     * Create a new file writer(for the writing to the output files).
     * @param entryName The text entry name, or null for the default index.
     * @throws InternalMilneException On error.
     */
    private void initializeOutputWriters(String entryName) throws InternalMilneException {
        File distOutDirectory = this.outputDirectory;
        
        if (entryName != null) {
            distOutDirectory = new File(distOutDirectory, "text");
            try {
                distOutDirectory = new File(distOutDirectory, URLEncoder.encode(entryName, "UTF-8"));
            } catch (UnsupportedEncodingException e ) {
                
            }
        }
        
        // mkdirs also creates the intermediate "text" directory when it is missing.
        if (!distOutDirectory.exists()) {
            if (!distOutDirectory.mkdirs()) {
                throw new InternalMilneException("Failed to create the directory [" +
                                           distOutDirectory.getAbsolutePath() + "]");
            }
        }
                
        // Both pointer index writers are sized by the category id upper bound, so every id visited
        // by merge has a slot.
        this.mergedCatPointerToNlistWriter = new CatPointerIndexWriter(this.categoryIdUpperBound, 
                distOutDirectory, getNlistFileNamePrefix());
        this.mergedCatPointerToDarrayWriter = new CatPointerIndexWriter(this.categoryIdUpperBound, 
                distOutDirectory, getDistributionFileNamePrefix());
        try {
            this.mergedNlistWriter =  new VirtualFileWriter(distOutDirectory, 
                                             getNlistFileNamePrefix(), ".nlist", false);
            this.mergedDarrayWriter = new VirtualFileWriter(distOutDirectory, 
                                             getDistributionFileNamePrefix(), ".darray", false);
        } catch (Throwable t) {
            throw new InternalMilneException("Failed to initialize VirtualFileWriter.", t);
        }
    }
}
