/*
 * Merges the per-source doc_to_key index files of one keyword group into a single index that
 * covers all sources. It does this once for the main input data and once for each auxiliary text
 * entry. Each pass first rewrites every source's record file into a temporary directory, replacing
 * local keyword ids with global ones from the map the registered KeyIdIndexFileMerger supplies. It
 * then walks category ids in ascending order, reads every source's category pointer index in
 * lockstep, and appends each category's document records from all sources into one output record
 * file and a new pointer index. Sources are given either as data entries or as doc id ranges, init
 * must run before any merge, and the temporary directory is deleted at the end of every pass.
 */
package com.ibm.takmi.impl.std.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexSequentialReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexFileMerger;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.IntIntHashTable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A merger component driven by an IndexFileMerger, which supplies the output interval directory
 * and the sibling KeyIdIndexFileMerger used for key id mapping.
 */
public class DocToKeyIndexFileMerger implements IndexFileMergerComponent {
  private static final Logger logger = Logger.getLogger(DocToKeyIndexFileMerger.class.getName());
  
  private DatabaseConfiguration dbConfig;
  private CategoryTree categoryTree;
  /**
   * Keyword group handled by this instance; it selects the file name and the start of the group's
   * key id range.
   */
  private int groupId;
  private IndexFileMerger merger;
  /**
   * Base output directory, the merger's interval directory plus the doc_to_key path property; text
   * passes write below it in text/<URL-encoded entry>.
   */
  private File outDirectory;
  /**
   * Scratch directory <outDirectory>/temp that holds one subdirectory per source with remapped
   * copies; it is removed after every pass.
   */
  private File tempDirectory;
  /**
   * Shared base name of the pointer index and the .int_to_ints record file; for group 3 it is
   * "doc_to_key.grp_3".
   */
  private String fileName;

  /**
   * Auxiliary text entry names from the configuration; each gets its own merge pass, and null
   * means only the main pass runs.
   */
  String[] textEntries;
  
  public DocToKeyIndexFileMerger() {}

  /**
   * Must be called before merge; it derives every path from the configuration and the merger and
   * loads the text entry list once.
   */
  public void init(DatabaseConfiguration dbConfig, IndexFileMerger merger, CategoryTree categoryTree, int groupId) throws InternalMilneException {
    this.dbConfig = dbConfig;
    this.categoryTree = categoryTree;
    this.groupId = groupId;
    this.outDirectory = new File(merger.getOutDocIdIntervalDirectory(), dbConfig.getPathProperty("doc_to_key"));
    this.tempDirectory = new File(outDirectory, "temp");
    this.fileName = new StringBuffer().append("doc_to_key.grp_").append(groupId).toString();
    this.merger = merger;
    
    textEntries = dbConfig.getTextEntries();
  }
  
  /**
   * No work is needed here, because every merge pass cleans up its own temporary files.
   */
  public void postProcess() throws InternalMilneException {
  }
  
  /**
   * Runs the main pass with a null text entry, then one pass per auxiliary text entry, and each
   * pass writes to its own output subdirectory.
   */
  public void merge(DataEntry[] entrys) throws InternalMilneException {
  	//--- input xml data file entries
  	merge(entrys, null);
  	
  	//--- aux text data entries
  	if (textEntries != null)
  		for (int i=0; i<textEntries.length; ++i)
  			merge(entrys, textEntries[i]);
  }
  
  /**
   * Builds one merged doc_to_key index for the given text entry, or for the main input when it is
   * null. It creates the output and temp directories, writes remapped temp copies of every source,
   * and opens each source's original pointer index together with its temp record file. It then
   * streams every category through to the output writers.
   */
  private void merge(DataEntry[] entrys, String textEntry) throws InternalMilneException {
    File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
    CatPointerIndexSequentialReader[] pointerReaders = new CatPointerIndexSequentialReader[entrys.length];
    VirtualFileReader[] virtualReaders = new VirtualFileReader[entrys.length];
    File[] files = new File[entrys.length];
    CatPointerIndexWriter pointerWriter = null;
    VirtualFileWriter virtualWriter = null;
    File outDirectory;
    
    //--- initialization
    outDirectory = this.outDirectory;
    try {
    	// A text entry appends text/<URL-encoded entry> to the output path, so an entry that
    	// contains a slash or a space still becomes a single directory name.
    	if (textEntry != null) {
    		outDirectory = new File(outDirectory, "text");
    		try {
    			outDirectory = new File(outDirectory, URLEncoder.encode(textEntry, "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			//--- should not occur
    		}
    	}
    	// exists() is checked first because mkdirs() returns false for a directory that is already
    	// there, and that case must not be treated as a failure.
    	if (!outDirectory.exists() && !outDirectory.mkdirs()) {
    	  logger.log(Level.SEVERE, "IUSS0306E " + "IO error: failed to create the directory: directory="+ outDirectory.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to create the directory: directory="+ outDirectory.getAbsolutePath()); 
      }
      // The result is not checked here; createTempFiles also creates each per-source subdirectory
      // together with its missing parents.
      tempDirectory.mkdirs();
      
      // The temp copies must exist before the readers below open them; they keep the record layout
      // of the sources and change only the ids.
      createTempFiles(entrys, tempDirectory, textEntry);


      // Default input directory; entries that lie directly inside it are named by their file name
      // alone.
      File inputPath = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
      
      //--- open source index files
      for (int i=0; i<entrys.length; ++i) {
        File path = null;
        if ("relative".equals(entrys[i].getPathType())) {
          path = new File(dbConfig.getDirectory(), entrys[i].getPath());
        }
        else {
          path = new File(entrys[i].getPath());
        }
        String name;
        try {
          // Uses the same naming as createTempFiles, so the index directory read here and the temp
          // subdirectory written there match. Example: with input path /db/input, entry
          // /db/input/a.xml gives "a.xml", while /data/b.xml gives its encoded canonical path
          // "%2Fdata%2Fb.xml".
          if (inputPath.getCanonicalPath().equals(path.getCanonicalFile().getParent())) {
            name = path.getName();
          }
          else {
            name = path.getCanonicalPath();
            try {
              name = URLEncoder.encode(name, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
              //--- should not occur
            }
          }
        }
        catch (IOException e) {
          // If a canonical path cannot be resolved, the pass aborts; the finally block still
          // closes whatever was opened.
          throw new InternalMilneException(e);
        }
        File directory = new File(indexDirectory, name);
        files[i] = new File(directory, dbConfig.getPathProperty("doc_to_key"));
        if (textEntry != null) {
        	files[i] = new File(files[i], "text");
        	try {
        		files[i] = new File(files[i], URLEncoder.encode(textEntry, "UTF-8"));
        	} catch (UnsupportedEncodingException e) {
        		//--- should not occur
        	}
        }
        // Pointers are read from the original source index, but records come from the temp copy.
        // This lines up because the copy writes exactly as many ints per category as the source,
        // so every source offset points at the matching block in the copy.
        pointerReaders[i] = new CatPointerIndexSequentialReader(files[i], fileName);
        
        File tempDirectory = new File(this.tempDirectory, name);
        
        //--- open virtual readers
        try {
          virtualReaders[i] = new VirtualFileReader(tempDirectory, fileName, ".int_to_ints");
        }
        catch (IOException e) {
    	  logger.log(Level.SEVERE, "IUSS0305E " + "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(tempDirectory, fileName, ".int_to_ints"));

          throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(tempDirectory, fileName, ".int_to_ints"), e);
        }
      }

      // The output pointer index spans every category id; a category that never receives a pointer
      // stays absent.
      pointerWriter = new CatPointerIndexWriter(categoryTree.categoryIdUpperBound(), outDirectory, fileName);
      
      //--- open virtual writer
      try {
        virtualWriter = new VirtualFileWriter(outDirectory, fileName, ".int_to_ints", true);
      }
      catch (IOException e) {
    	logger.log(Level.SEVERE, "IUSS0307E " + "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"));

        throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"), e);
      }

      
      int numberOfKeywordsPerGroup = 
      		dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
      int firstKeywordId = groupId * numberOfKeywordsPerGroup;
      
      // Per-source pointer and record count for the current category, shared between the sizing
      // loop and the copy loop below.
      long[] pointers = new long[entrys.length];
      int[] sizes = new int[entrys.length];
  
      // Category ids are visited in ascending order and each pointer reader is advanced exactly
      // once per id, so all readers stay in step with categoryId.
      for (int categoryId=0; categoryId<categoryTree.categoryIdUpperBound(); ++categoryId) {
        int totalSize = 0;
        
        // Sizing loop: reads each source's record count, which also moves that record reader to
        // the category's first record. Long.MIN_VALUE marks a category that is absent from the
        // source.
        for (int i=0; i<entrys.length; ++i) {
          //--- get pointers
          pointers[i] = pointerReaders[i].nextCategoryPointer();
          
          //--- read total size
          if (pointers[i] != Long.MIN_VALUE) {
            // The check compares the stored pointer with the reader's current offset, so it
            // expects category blocks to lie in ascending category id order; it runs only when
            // FINE logging is enabled.
            if (logger.isLoggable(Level.FINE)) {
              if (pointers[i] != virtualReaders[i].position()) {
            	logger.log(Level.SEVERE, "IUSS0308E " + "Inconsistency found: category_pointer="+pointers[i]+" virtual_file_position="+virtualReaders[i].position());
  
            	throw new InternalMilneException("Inconsistency found: category_pointer="+pointers[i]+" virtual_file_position="+virtualReaders[i].position());
              }
            }
            try {
              sizes[i] = virtualReaders[i].readIntSequential();
              totalSize += sizes[i];
            }
            catch (IOException e) {
              logger.log(Level.SEVERE, "IUSS0309E " + "IO error: failed to read the index file: file=" + virtualReaders[i].getAbsolutePath());
  
              throw new InternalMilneException("IO error: failed to read the index file: file=" + virtualReaders[i].getAbsolutePath(), e);
            }
          }
        }
        // Example: if category 7 has 3 records in source 0 and 2 in source 1, the output gets a
        // pointer to its current position, the count 5, then source 0's 3 records followed by
        // source 1's 2. A total of 0 writes neither pointer nor count, so the category reads as
        // absent.
        if (totalSize > 0) {
          //--- write total size
          pointerWriter.putCategoryPointer(categoryId, virtualWriter.position());
          try {
            virtualWriter.writeIntSequential(totalSize);
          }
          catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0310E " + "IO error: failed to write the index file: file=" + virtualWriter.getAbsolutePath());
  
            throw new InternalMilneException("IO error: failed to write the index file: file=" + virtualWriter.getAbsolutePath(), e);
          }
        }
        // Copy loop: each present source's records are copied as doc id, keyword count and that
        // many key ids. sizes[i] is used only when pointers[i] shows the category is present, so a
        // count left over from an earlier category is never applied.
        for (int i=0; i<entrys.length; ++i) {
          try {
            if (pointers[i] != Long.MIN_VALUE) {
              for (int j=0; j<sizes[i]; ++j) {
                //--- read doc_id
                int docId = virtualReaders[i].readIntSequential();
                
                //--- read number of keywords
                int numberOfKeywords = virtualReaders[i].readIntSequential();
                
                //--- write doc_id
                virtualWriter.writeIntSequential(docId);
                
                //--- write number of keywords
                virtualWriter.writeIntSequential(numberOfKeywords);
                for (int k=0; k<numberOfKeywords; ++k) {
                  //--- read key_id
                  int keyId = virtualReaders[i].readIntSequential();
                  
                  //--- write key_id
                  virtualWriter.writeIntSequential(keyId);
                }
              }
            }
          }
          catch (IOException e) {
        	logger.log(Level.SEVERE, "IUSS0311E " + "IO error: failed to read or write the index file: in_file=" + virtualReaders[i].getAbsolutePath() + " out_file=" + virtualWriter.getAbsolutePath());
            throw new InternalMilneException("IO error: failed to read or write the index file: in_file=" + virtualReaders[i].getAbsolutePath() + " out_file" + virtualWriter.getAbsolutePath(), e);
          }
        }
      }
    }
    catch (InternalMilneException e) {
      throw e;
    }
    finally {
      // Holds a close failure from the cleanup below; each new failure overwrites it, so only the
      // last one is kept.
      InternalMilneException f = null;
      
      for (int i=0; i<entrys.length; ++i) {
        if (pointerReaders[i] != null) {
          try {
            pointerReaders[i].close();
            pointerReaders[i] = null;
          }
          catch (InternalMilneException e) {
            f = e;
          }
        }
      }
      for (int i=0; i<entrys.length; ++i) {
        if (virtualReaders[i] != null) {
          try {
            virtualReaders[i].close();
            virtualReaders[i] = null;
          }
          catch (IOException e) {
        	logger.log(Level.SEVERE, "IUSS0312E " + "IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(files[i], fileName, ".int_to_ints"));
            f = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(files[i], fileName, ".int_to_ints"), e);
          }
        }
      }
      if (pointerWriter != null) {
        try {
          pointerWriter.close();
          pointerWriter = null;
        }
        catch (InternalMilneException e) {
          f = e;
        }
      }
      if (virtualWriter != null) {
        try {
          virtualWriter.close();
          virtualWriter = null;
        }
        catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0313E " + "IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"));
          f = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"), e);
        }
      }
      
      //--- remove temporary files
      FileUtil.removeDirRecursive(tempDirectory);

      // The close failure is thrown only after the temp directory has been removed, and it
      // replaces any exception already leaving the try block. Because that directory is deleted on
      // every pass, the next text entry rebuilds its temp copies from scratch.
      if (f != null) {
        throw f;
      }
    }
  }
  
  /**
   * Runs the same passes as the data-entry variant, with sources given as doc id ranges; each row
   * holds a minimum and a maximum doc id.
   */
  public void merge(int[][] docIdRanges) throws InternalMilneException {
    //--- input xml data file entries
    merge(docIdRanges, null);
    
    //--- aux text data entries
    if (textEntries != null)
      for (int i=0; i<textEntries.length; ++i)
        merge(docIdRanges, textEntries[i]);
  }
  
  /**
   * Works like the data-entry merge; only the source names differ, built from each range as
   * "min_max".
   */
  private void merge(int[][] docIdRanges, String textEntry) throws InternalMilneException {
    File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
    CatPointerIndexSequentialReader[] pointerReaders = new CatPointerIndexSequentialReader[docIdRanges.length];
    VirtualFileReader[] virtualReaders = new VirtualFileReader[docIdRanges.length];
    File[] files = new File[docIdRanges.length];
    CatPointerIndexWriter pointerWriter = null;
    VirtualFileWriter virtualWriter = null;
    File outDirectory;
    
    //--- initialization
    outDirectory = this.outDirectory;
    try {
      if (textEntry != null) {
        outDirectory = new File(outDirectory, "text");
        try {
          outDirectory = new File(outDirectory, URLEncoder.encode(textEntry, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          //--- should not occur
        }
      }
      if (!outDirectory.exists() && !outDirectory.mkdirs()) {
        logger.log(Level.SEVERE, "IUSS0306E " + "IO error: failed to create the directory: directory="
            + outDirectory.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to create the directory: directory="
            + outDirectory.getAbsolutePath());
      }
      tempDirectory.mkdirs();

      // For ranges, the temp copies keep doc ids as they are and remap only the key ids.
      createTempFiles(docIdRanges, tempDirectory, textEntry);

      //--- open source index files
      for (int i = 0; i < docIdRanges.length; ++i) {
        // Example: range {300000, 399999} names the source "300000_399999", which is used both
        // under the index directory and under the temp directory.
        String name = new StringBuffer().append(docIdRanges[i][0]).append("_").append(docIdRanges[i][1]).toString();
        File directory = new File(indexDirectory, name);
        files[i] = new File(directory, dbConfig
            .getPathProperty("doc_to_key"));
        if (textEntry != null) {
          files[i] = new File(files[i], "text");
          try {
            files[i] = new File(files[i], URLEncoder.encode(textEntry, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            //--- should not occur
          }
        }
        // As in the data-entry merge, pointers come from the original index and records come from
        // the temp copy, whose offsets match it.
        pointerReaders[i] = new CatPointerIndexSequentialReader(files[i], fileName);

        File tempDirectory = new File(this.tempDirectory, name);

        //--- open virtual readers
        try {
          virtualReaders[i] = new VirtualFileReader(tempDirectory, fileName, ".int_to_ints");
        } catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0305E " + "IO error: failed to open the virtual file: "
              + VirtualFileWriter.getAbsolutePath(tempDirectory, fileName, ".int_to_ints"));

          throw new InternalMilneException("IO error: failed to open the virtual file: "
              + VirtualFileWriter.getAbsolutePath(tempDirectory, fileName, ".int_to_ints"), e);
        }
      }

      pointerWriter = new CatPointerIndexWriter(categoryTree.categoryIdUpperBound(), outDirectory, fileName);

      //--- open virtual writer
      try {
        virtualWriter = new VirtualFileWriter(outDirectory, fileName, ".int_to_ints", true);
      } catch (IOException e) {
        logger.log(Level.SEVERE, "IUSS0307E " + "IO error: failed to open the virtual file: "
            + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"));

        throw new InternalMilneException("IO error: failed to open the virtual file: "
            + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"), e);
      }

      int numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard",
          "number_of_keywords_per_group");
      int firstKeywordId = groupId * numberOfKeywordsPerGroup;

      long[] pointers = new long[docIdRanges.length];
      int[] sizes = new int[docIdRanges.length];

      // All readers advance once per category id in ascending order, in lockstep across the
      // ranges.
      for (int categoryId = 0; categoryId < categoryTree.categoryIdUpperBound(); ++categoryId) {
        int totalSize = 0;

        // Sums the record counts of this category over all ranges; absent categories contribute
        // nothing.
        for (int i = 0; i < docIdRanges.length; ++i) {
          //--- get pointers
          pointers[i] = pointerReaders[i].nextCategoryPointer();

          //--- read total size
          if (pointers[i] != Long.MIN_VALUE) {
            if (logger.isLoggable(Level.FINE)) {
              if (pointers[i] != virtualReaders[i].position()) {
                logger.log(Level.SEVERE, "IUSS0308E " + "Inconsistency found: category_pointer="
                    + pointers[i] + " virtual_file_position=" + virtualReaders[i].position());

                throw new InternalMilneException("Inconsistency found: category_pointer=" + pointers[i]
                    + " virtual_file_position=" + virtualReaders[i].position());
              }
            }
            try {
              sizes[i] = virtualReaders[i].readIntSequential();
              totalSize += sizes[i];
            } catch (IOException e) {
              logger.log(Level.SEVERE, "IUSS0309E " + "IO error: failed to read the index file: file="
                  + virtualReaders[i].getAbsolutePath());

              throw new InternalMilneException("IO error: failed to read the index file: file="
                  + virtualReaders[i].getAbsolutePath(), e);
            }
          }
        }
        // A category whose counts sum to zero gets no pointer and no data in the output.
        if (totalSize > 0) {
          //--- write total size
          pointerWriter.putCategoryPointer(categoryId, virtualWriter.position());
          try {
            virtualWriter.writeIntSequential(totalSize);
          } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0310E " + "IO error: failed to write the index file: file="
                + virtualWriter.getAbsolutePath());

            throw new InternalMilneException("IO error: failed to write the index file: file="
                + virtualWriter.getAbsolutePath(), e);
          }
        }
        // Records are appended range by range in the order of docIdRanges, so output doc ids
        // follow that order.
        for (int i = 0; i < docIdRanges.length; ++i) {
          try {
            if (pointers[i] != Long.MIN_VALUE) {
              for (int j = 0; j < sizes[i]; ++j) {
                //--- read doc_id
                int docId = virtualReaders[i].readIntSequential();

                //--- read number of keywords
                int numberOfKeywords = virtualReaders[i].readIntSequential();

                //--- write doc_id
                virtualWriter.writeIntSequential(docId);

                //--- write number of keywords
                virtualWriter.writeIntSequential(numberOfKeywords);
                for (int k = 0; k < numberOfKeywords; ++k) {
                  //--- read key_id
                  int keyId = virtualReaders[i].readIntSequential();

                  //--- write key_id
                  virtualWriter.writeIntSequential(keyId);
                }
              }
            }
          } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0311E "
                + "IO error: failed to read or write the index file: in_file="
                + virtualReaders[i].getAbsolutePath() + " out_file=" + virtualWriter.getAbsolutePath());
            throw new InternalMilneException("IO error: failed to read or write the index file: in_file="
                + virtualReaders[i].getAbsolutePath() + " out_file" + virtualWriter.getAbsolutePath(), e);
          }
        }
      }
    } catch (InternalMilneException e) {
      throw e;
    } finally {
      // Uses the same close strategy: the last close failure is kept and thrown after the temp
      // directory is removed.
      InternalMilneException f = null;

      for (int i = 0; i < docIdRanges.length; ++i) {
        if (pointerReaders[i] != null) {
          try {
            pointerReaders[i].close();
            pointerReaders[i] = null;
          } catch (InternalMilneException e) {
            f = e;
          }
        }
      }
      for (int i = 0; i < docIdRanges.length; ++i) {
        if (virtualReaders[i] != null) {
          try {
            virtualReaders[i].close();
            virtualReaders[i] = null;
          } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0312E " + "IO error: failed to close the virtual file: "
                + VirtualFileWriter.getAbsolutePath(files[i], fileName, ".int_to_ints"));
            f = new InternalMilneException("IO error: failed to close the virtual file: "
                + VirtualFileWriter.getAbsolutePath(files[i], fileName, ".int_to_ints"), e);
          }
        }
      }
      if (pointerWriter != null) {
        try {
          pointerWriter.close();
          pointerWriter = null;
        } catch (InternalMilneException e) {
          f = e;
        }
      }
      if (virtualWriter != null) {
        try {
          virtualWriter.close();
          virtualWriter = null;
        } catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0313E " + "IO error: failed to close the virtual file: "
              + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"));
          f = new InternalMilneException("IO error: failed to close the virtual file: "
              + VirtualFileWriter.getAbsolutePath(outDirectory, fileName, ".int_to_ints"), e);
        }
      }

      //--- remove temporary files
      FileUtil.removeDirRecursive(tempDirectory);

      // Reached even when the pass failed, so no temp copies outlive the pass.
      if (f != null) {
        throw f;
      }
    }
  }

  /**
   * For each data entry, writes a copy of its doc_to_key record file under outDir/<source name>.
   * Doc ids are shifted by the entry's minimum doc id and local key ids are replaced by global
   * ones. Counts and record order stay the same, so the copy has the same layout as the source.
   */
  private void createTempFiles(DataEntry[] entrys, File outDir, String textEntry) throws InternalMilneException {
    File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
    // The key id map comes from the KeyIdIndexFileMerger registered with the same merger; without
    // it no ids can be remapped, so the pass fails at once.
    KeyIdIndexFileMerger keyIdMerger = (KeyIdIndexFileMerger) merger.getMergerComponent(KeyIdIndexFileMerger.class);
    if (keyIdMerger == null) throw new InternalMilneException(KeyIdIndexFileMerger.class.getName()+" is not registered.");


    int numberOfKeywordsPerGroup = 
    		dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
    // Local key ids of this group are expected to start at groupId * number_of_keywords_per_group;
    // for example, 1000 per group and group 2 give 2000.
    int firstKeyId = groupId * numberOfKeywordsPerGroup;


    VirtualFileReader localReader = null;
    CatPointerIndexSequentialReader pointerReader = null;
    VirtualFileWriter writer = null;
    
    try {
      File inputPath = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);

      for (int i=0; i<entrys.length; ++i) {
        File path = null;
        if ("relative".equals(entrys[i].getPathType())) {
          path = new File(dbConfig.getDirectory(), entrys[i].getPath());
        }
        else {
          path = new File(entrys[i].getPath());
        }
        String name;
        try {
          // Must match the naming in merge, so the temp subdirectory that merge reads is the one
          // written here.
          if (inputPath.getCanonicalPath().equals(path.getCanonicalFile().getParent())) {
            name = path.getName();
          }
          else {
            name = path.getCanonicalPath();
            try {
              name = URLEncoder.encode(name, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
              //--- should not occur
            }
          }
        }
        catch (IOException e) {
          throw new InternalMilneException(e);
        }
        File directory = new File(indexDirectory, name);
        
        //--- doc_to_key channel
        File channelDirectory = new File(directory, dbConfig.getPathProperty("doc_to_key"));
        //--- if this index is aux text file index, then use the text subdirectory
        if (textEntry != null) {
        	channelDirectory = new File(channelDirectory, "text");
        	try {
        		channelDirectory = new File(channelDirectory, URLEncoder.encode(textEntry, "UTF-8"));
        	} catch (UnsupportedEncodingException e) {
        		//--- should not occur
        	}
        }
        // Reads from the source's doc_to_key channel directory, or from its text/<encoded entry>
        // subdirectory during a text pass.
        pointerReader = new CatPointerIndexSequentialReader(channelDirectory, fileName);
        try {
          localReader = new VirtualFileReader(channelDirectory, fileName, ".int_to_ints");
        } catch (IOException e) {
          throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(channelDirectory, fileName, ".int_to_ints"), e);
        }
        
        //--- key_id map
        int[] map = keyIdMerger.getLocalKeyIdToGlobalKeyIdMap((int[][])null, i);
        
        // The copy goes to outDir/<source name>, and the map fetched just above belongs to entry i
        // and is requested with no ranges.
        File outFileDir = new File(outDir, name);
        if (!outFileDir.exists()) {
          outFileDir.mkdirs();
        }
        
        //--- create virtual writer
        try {
          writer = new VirtualFileWriter(outFileDir, fileName, ".int_to_ints", true);
        }
        catch (IOException e) {
          throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outFileDir, fileName, ".int_to_ints"), e);
        }
        
        //--- index file
        long position = 0;
        int categoryClassUpperBound = categoryTree.categoryIdUpperBound();
        // Every category id is visited so the pointer reader advances in step; categories absent
        // from the source are skipped and produce no output.
        for (int j=0; j<categoryClassUpperBound; ++j) {
          //--- get pointer
          long categoryPointer = pointerReader.nextCategoryPointer();
          if (categoryPointer != Long.MIN_VALUE) {
            if (logger.isLoggable(Level.FINE)) {
              if (categoryPointer != localReader.position()) {
                throw new InternalMilneException("Inconsistency found: category_pointer="+categoryPointer+" virtual_file_position="+localReader.position());
              }
            }
            
            //--- size
            int size = localReader.readIntSequential();
            // The count is copied unchanged, so each block keeps its size and offsets in the copy
            // match the source.
            writer.writeIntSequential(size);
            
            //--- doc_ids
            for (int k=0; k<size; ++k) {
              //--- doc_id
              int docId = localReader.readIntSequential();
              // Doc ids in an entry start from zero; adding the entry's minimum doc id makes them
              // global, so local 5 in an entry that starts at 300000 becomes 300005.
              docId += entrys[i].getMinDocId();
              
              //--- number of keywords
              int numberOfKeywords = localReader.readIntSequential();
              
              //--- write doc_id
              writer.writeIntSequential(docId);

              //--- write number of keywords
              writer.writeIntSequential(numberOfKeywords);
              
              //--- keyword_ids
              for (int l=0; l<numberOfKeywords; ++l) {
                //--- keyword_id
                int localKeyId = localReader.readIntSequential();
                // The map is indexed relative to the group's first key id: with firstKeyId 2000,
                // local key 2005 reads map[5]. An id outside that range raises an array index
                // exception, which the catch below wraps.
                int globalKeyId = map[localKeyId-firstKeyId];
                
                //--- write keyword_id
                writer.writeIntSequential(globalKeyId);
              }
            }
          }
        }
        // Each stream is closed and nulled per entry, so the finally block touches only streams
        // left open by a failure.
        writer.close(); writer = null;
        pointerReader.close(); pointerReader = null;
        localReader.close(); localReader = null;
      }
    }
    catch (Exception e) {
      // Any failure here, including index-out-of-range and IO errors, is wrapped in an
      // InternalMilneException.
      throw new InternalMilneException(e);
    }
    finally {
      // Closes any stream still open after a failure; close errors in this block do not reach the
      // caller.
      if (writer != null) {
        try {
          writer.close(); writer = null;
        } catch (IOException e) {
          new InternalMilneException(e);
        }
      }
      if (pointerReader != null) {
        try {
          pointerReader.close(); pointerReader = null;
        } catch (InternalMilneException e) {
        }
      }
      if (localReader != null) {
        try {
          localReader.close(); localReader = null;
        } catch (IOException e) {
          new InternalMilneException(e);
        }
      }
    }
  }

  /**
   * Same as the data-entry version, except that sources are named "min_max" from docIdRanges, doc
   * ids are copied unchanged, and the key map is requested with the full list of ranges.
   */
  private void createTempFiles(int[][] docIdRanges,
      File outDir, String textEntry) throws InternalMilneException {
    File indexDirectory = FileIndexer.getIndexDirectory(dbConfig);
    KeyIdIndexFileMerger keyIdMerger = (KeyIdIndexFileMerger) merger.getMergerComponent(KeyIdIndexFileMerger.class);
    if (keyIdMerger == null) throw new InternalMilneException(KeyIdIndexFileMerger.class.getName()+" is not registered.");
  
    int numberOfKeywordsPerGroup = 
        dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
    int firstKeyId = groupId * numberOfKeywordsPerGroup;

    VirtualFileReader localReader = null;
    CatPointerIndexSequentialReader pointerReader = null;
    VirtualFileWriter writer = null;
    
    try {
      for (int i=0; i<docIdRanges.length; ++i) {
        // This name must equal the one merge builds from the same range, or merge will not find
        // the temp copy.
        String name = new StringBuffer().append(docIdRanges[i][0]).append("_").append(docIdRanges[i][1]).toString();
        File directory = new File(indexDirectory, name);
        
        //--- doc_to_key channel
        File channelDirectory = new File(directory, dbConfig.getPathProperty("doc_to_key"));
        //--- if this index is aux text file index, then use the text subdirectory
        if (textEntry != null) {
          channelDirectory = new File(channelDirectory, "text");
          try {
            channelDirectory = new File(channelDirectory, URLEncoder.encode(textEntry, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            //--- should not occur
          }
        }
        pointerReader = new CatPointerIndexSequentialReader(channelDirectory, fileName);
        try {
          localReader = new VirtualFileReader(channelDirectory, fileName, ".int_to_ints");
        } catch (IOException e) {
          throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(channelDirectory, fileName, ".int_to_ints"), e);
        }
        
        //--- key_id map
        int[] map = keyIdMerger.getLocalKeyIdToGlobalKeyIdMap(docIdRanges, i);
        
        // The copy goes to outDir/<range name>, and the map fetched just above belongs to range i.
        File outFileDir = new File(outDir, name);
        if (!outFileDir.exists()) {
          outFileDir.mkdirs();
        }
        
        //--- create virtual writer
        try {
          writer = new VirtualFileWriter(outFileDir, fileName, ".int_to_ints", true);
        }
        catch (IOException e) {
          throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outFileDir, fileName, ".int_to_ints"), e);
        }
        
        //--- index file
        long position = 0;
        int categoryClassUpperBound = categoryTree.categoryIdUpperBound();
        // Every category id is visited to keep the pointer reader in step; absent categories
        // produce no output.
        for (int j=0; j<categoryClassUpperBound; ++j) {
          //--- get pointer
          long categoryPointer = pointerReader.nextCategoryPointer();
          if (categoryPointer != Long.MIN_VALUE) {
            if (logger.isLoggable(Level.FINE)) {
              if (categoryPointer != localReader.position()) {
                throw new InternalMilneException("Inconsistency found: category_pointer="+categoryPointer+" virtual_file_position="+localReader.position());
              }
            }
            
            //--- size
            int size = localReader.readIntSequential();
            // The size is written unchanged so offsets in the copy match the source pointer index.
            writer.writeIntSequential(size);
            
            //--- doc_ids
            for (int k=0; k<size; ++k) {
              //--- doc_id
              int docId = localReader.readIntSequential();
              
              //--- number of keywords
              int numberOfKeywords = localReader.readIntSequential();
              
              //--- write doc_id
              writer.writeIntSequential(docId);

              //--- write number of keywords
              writer.writeIntSequential(numberOfKeywords);
              
              //--- keyword_ids
              for (int l=0; l<numberOfKeywords; ++l) {
                //--- keyword_id
                int localKeyId = localReader.readIntSequential();
                // Uses the same relative indexing as the data-entry version: slot localKeyId -
                // firstKeyId of the map.
                int globalKeyId = map[localKeyId-firstKeyId];
                
                //--- write keyword_id
                writer.writeIntSequential(globalKeyId);
              }
            }
          }
        }
        writer.close(); writer = null;
        pointerReader.close(); pointerReader = null;
        localReader.close(); localReader = null;
      }
    }
    catch (Exception e) {
      // Any failure during copying is wrapped and rethrown.
      throw new InternalMilneException(e);
    }
    finally {
      if (writer != null) {
        try {
          writer.close(); writer = null;
        } catch (IOException e) {
          new InternalMilneException(e);
        }
      }
      if (pointerReader != null) {
        try {
          pointerReader.close(); pointerReader = null;
        } catch (InternalMilneException e) {
        }
      }
      if (localReader != null) {
        try {
          localReader.close(); localReader = null;
        } catch (IOException e) {
          new InternalMilneException(e);
        }
      }
    }
  }
  
  /**
   * Validation tool that takes a database directory as its argument and checks, for each keyword
   * group, two fixed doc id ranges 0_299999 and 300000_399999 against the merged 0_399999 index.
   * It writes progress and findings to standard error and exits with status 1 when a category
   * present in a source is missing from the destination.
   */
  public static void main(String[] args) throws Exception {
    int[] minDocIds = new int[] { 0, 300000 };
    int[] maxDocIds = new int[] { 299999, 399999 };
    System.err.println("VALIDATION_TEST");
    
    DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(args[0]), "");
    dbConfig.initFactory();

    logger.log(Level.INFO, "IUSS0314I loading the category tree.");

    CategoryTree categoryTree = ((NLPResourceFactory)dbConfig.getFactory("NLPResource")).newCategoryTree(dbConfig);
    logger.log(Level.INFO, "IUSS0315I the category tree is loaded.");
    // Each group is checked separately against its own doc_to_key.grp_<groupId> files.
    for (int groupId=0; groupId<dbConfig.getIntegerParam("standard", "number_of_groups"); ++groupId) {
      long[][] sourcePointers = new long[minDocIds.length][];
      VirtualFileReader[] readers = new VirtualFileReader[minDocIds.length];
      for (int i=0; i<minDocIds.length; ++i) {
        File sourceFile = new File(new File(FileIndexer.getIndexDirectory(dbConfig), new StringBuffer().append(minDocIds[i]).append("_").append(maxDocIds[i]).toString()), dbConfig.getPathProperty("doc_to_key"));
        // read() returns the whole pointer array for the group, indexed by category id, so
        // categories can be looked up in any order with seek.
        sourcePointers[i] = new CatPointerIndexReader(categoryTree.categoryIdUpperBound(), sourceFile, new StringBuffer().append("doc_to_key.grp_").append(groupId).toString()).read();
        readers[i] = new VirtualFileReader(sourceFile, new StringBuffer().append("doc_to_key.grp_").append(groupId).toString(), ".int_to_ints");
      }
      File destFile = new File(new File(FileIndexer.getIndexDirectory(dbConfig), "0_399999"), dbConfig.getPathProperty("doc_to_key"));
      long[] destPointers = new CatPointerIndexReader(categoryTree.categoryIdUpperBound(), destFile, new StringBuffer().append("doc_to_key.grp_").append(groupId).toString()).read();
      VirtualFileReader destReader = new VirtualFileReader(destFile, new StringBuffer().append("doc_to_key.grp_").append(groupId).toString(), ".int_to_ints");
      for (int i=0; i<categoryTree.categoryIdUpperBound(); ++i) {
        // A destination without category i is an error only when some source has that category.
        if (destPointers[i] == Long.MIN_VALUE) {
          for (int j=0; j<minDocIds.length; ++j) {
            if (sourcePointers[j][i] != Long.MIN_VALUE) {
              System.err.println(new StringBuffer().append("DEST_CATEGORY_DOES_NOT_EXIST_ALTHOUGH_SOURCE_CATEGORY_EXISTS: SOURCE_MIN_DOC_ID=").append(minDocIds[j]).append(" SOURCE_MAX_DOC_ID=").append(maxDocIds[j]).append(" GROUP_ID=").append(groupId).append(" CATEGORY_ID=").append(i).toString());
              System.exit(1);
            }
          }
        } else {
          // Counts how many source records of category i list each key id, summed over both
          // sources; each record's doc id is read and discarded.
          IntIntHashTable sourceFreqs = new IntIntHashTable();
          for (int j=0; j<minDocIds.length; ++j) {
            if (sourcePointers[j][i] != Long.MIN_VALUE) {
              readers[j].seek(sourcePointers[j][i]);
              int docSize = readers[j].readIntSequential();
              for (int k=0; k<docSize; ++k) {
                readers[j].readIntSequential();
                int freqSize = readers[j].readIntSequential();
                for (int l=0; l<freqSize; ++l) {
                  sourceFreqs.add(readers[j].readIntSequential(), 1);
                }
              }
            }
          }
          IntIntHashTable destFreqs = new IntIntHashTable();
          // Builds the same per-key count from the destination's block for category i.
          destReader.seek(destPointers[i]);
          int docSize = destReader.readIntSequential();
          for (int j=0; j<docSize; ++j) {
            destReader.readIntSequential();
            int freqSize = destReader.readIntSequential();
            for (int k=0; k<freqSize; ++k) {
              destFreqs.add(destReader.readIntSequential(), 1);
            }
          }
          // Every key counted in the sources must have the same count in the destination; a
          // mismatch is printed, and checking continues.
          int[][] keysAndValues = sourceFreqs.keysAndValues();
          int[] keys = keysAndValues[0];
          int[] values = keysAndValues[1];
          for (int j=0; j<keys.length; ++j) {
            if (values[j] != destFreqs.get(keys[j])) {
              System.err.println(new StringBuffer().append("SUM_OF_THE_SOURCE_FREQS_DOES_NOT_EQUAL_TO_THE_DEST_FREQ: GROUP_ID=").append(groupId).append(" CATEGORY_ID=").append(i).append(" KEYWORD_ID=").append(keys[j]).toString());
            }
          }
        }
      }
      // Printed once a group's categories have all been checked, even if mismatches were reported
      // for it.
      System.err.println(new StringBuffer().append("OK: GROUP_ID=").append(groupId).toString());
    }
    System.err.println("FINISHED");
  }
}
