/*
 * Merges several key string search indexes into one index directory, each index being a category
 * pointer index plus a ".bigram" virtual file. The inputs are either data collections or worker
 * document ranges. init must run first, because it stores the configuration, the category id
 * bound, the group id and the text entry names that both merge paths read. Each public merge
 * handles the main index, then each text entry under "text/<encoded name>". For each of these it
 * opens a reader pair per input and one writer pair, hands them to KeyStrSearchInternalFileMerger,
 * then closes readers before writers. Only group 0 does any merging.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyStrSearchIndexFileMerger implements IndexFileMergerComponent {
  private static final Logger logger = Logger.getLogger(KeyStrSearchIndexFileMerger.class.getName());

  private DatabaseConfiguration dbConfig;
  /**
   * Read from the category tree in init and passed unchanged to every reader, the writer and the
   * internal merger, so all of them work against the same category id bound.
   */
  private int categoryIdUpperBound;
  /**
   * Only group 0 merges; both private merge methods return at once for any other group, so their
   * calls write nothing.
   */
  private int groupId;
  /**
   * Text entry names from the configuration; when this is null, only the main index (null entry
   * name) is merged.
   */
  String[] textEntries;

  public void init(DatabaseConfiguration dbConfig, IndexFileMerger indexFileMerger, CategoryTree catTree, int groupId) throws InternalMilneException {
    this.dbConfig = dbConfig;
    this.categoryIdUpperBound = catTree.categoryIdUpperBound();
    this.groupId = groupId;
    this.textEntries = dbConfig.getTextEntries();
  }

  /**
   * Runs one independent merge for the main index and then one per text entry, each reading and
   * writing its own directory tree.
   */
  public void merge(DataEntry[] dataEntrys) throws InternalMilneException {
    merge(dataEntrys, null);
    if (textEntries != null) {
      for (int i=0; i<textEntries.length; i++) {
        merge(dataEntrys, textEntries[i]);
      }
    }
  }

  /**
   * Expects at least one data entry, because the output directory name takes the first entry's min
   * doc id and the last entry's max doc id. For example, entries spanning 1–500 and 501–900
   * produce the directory "1_900".
   */
  private void merge(DataEntry[] dataEntrys, String textEntryName) throws InternalMilneException {
    if (groupId != 0) {
      return;
    }

    CatPointerIndexReader[] indexFileReaders = new CatPointerIndexReader[dataEntrys.length];
    VirtualFileReader[] virtualFileReaders = new VirtualFileReader[dataEntrys.length];
    CatPointerIndexWriter indexFileWriter = null;
    VirtualFileWriter virtualFileWriter = null;

    // opening readers
    File inputCollectionDir = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
    File[] indexDirs = new File[dataEntrys.length];
    for (int i=0; i<dataEntrys.length; i++) {
      File collectionDir;

      // A "relative" path is resolved against the database directory; any other path type uses the
      // path as given.
      if ("relative".equals(dataEntrys[i].getPathType())) {
        collectionDir = new File(dbConfig.getDirectory(), dataEntrys[i].getPath());
      } else {
        collectionDir = new File(dataEntrys[i].getPath());
      }

      String collectionDirName = null;
      try {
        // A collection directly under the default input directory is named by its last path
        // element alone, so "input/colA" gives "colA". Any other location uses its whole canonical
        // path, URL-encoded into one name component, so "/data/colA" gives "%2Fdata%2FcolA".
        if (inputCollectionDir.getCanonicalPath().equals(collectionDir.getCanonicalFile().getParent())) {
          collectionDirName = collectionDir.getName();
        } else {
          collectionDirName = collectionDir.getCanonicalPath();
          try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            collectionDirName = URLEncoder.encode(collectionDirName, "UTF-8");
          } catch (UnsupportedEncodingException ee) {
            // ignore
          }
        }
      } catch (IOException e) {
        // getCanonicalPath can fail on file system access; this wraps that failure in the project
        // exception.
        throw new InternalMilneException(e);
      }

      // Input layout is <index dir>/<collection name>/<key_str_search path property>, and it must
      // match the layout the per-collection indexer wrote.
      indexDirs[i] = new File(new File(FileIndexer.getIndexDirectory(dbConfig), collectionDirName), dbConfig.getPathProperty("key_str_search"));
      if (textEntryName != null) {
        // Text entry indexes sit one level deeper, under "text/<URL-encoded entry name>". The same
        // suffix is added to the output below, so input and output trees line up.
        indexDirs[i] = new File(indexDirs[i], "text");
        try {
          indexDirs[i] = new File(indexDirs[i], URLEncoder.encode(textEntryName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          // ignore
        }
      }
      // Readers are stored at the same position as their data entry, and that order is what the
      // internal merger sees.
      indexFileReaders[i] = new CatPointerIndexReader(categoryIdUpperBound, indexDirs[i], "key_str_search");
      try {
        virtualFileReaders[i] = new VirtualFileReader(indexDirs[i], "key_str_search", ".bigram");
      } catch (IOException e) {
        logger.log(Level.SEVERE,
          "IUSS0570E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDirs[i], "key_str_search", ".bigram"));
        throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDirs[i], "key_str_search", ".bigram"), e);
      }
    }

    // writing initializing
    File indexDir = new File(new File(FileIndexer.getIndexDirectory(dbConfig), dataEntrys[0].getMinDocId() + "_" + dataEntrys[dataEntrys.length - 1].getMaxDocId()), dbConfig.getPathProperty("key_str_search"));
    if (textEntryName != null) {
      indexDir = new File(indexDir, "text");
      try {
        indexDir = new File(indexDir, URLEncoder.encode(textEntryName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // ignore
      }
    }
    
    // mkdirs returns false for a directory that already exists, so the exists check keeps a rerun
    // over an existing output from being reported as a failure.
    if (!indexDir.exists()) {
      if (!indexDir.mkdirs()) {
        logger.log(Level.SEVERE,
          "IUSS0571E IO error: failed to create the directory: directory=" + indexDir.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to create the directory: directory=" + indexDir.getAbsolutePath());
      }
    }

    // The writer uses the same base name and category bound as the readers, so the merged files
    // can later be opened the way the inputs were.
    indexFileWriter = new CatPointerIndexWriter(categoryIdUpperBound, indexDir, "key_str_search");

    try {
      virtualFileWriter = new VirtualFileWriter(indexDir, "key_str_search", ".bigram", true);
    } catch (IOException e) {
      logger.log(Level.SEVERE,
        "IUSS0572E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDir, "key_str_search", ".bigram"));
      throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDir, "key_str_search", ".bigram"), e);
    }

    // merging
    try {
      // The data entries are passed along with the readers; the worker range variant passes null
      // here instead.
      KeyStrSearchInternalFileMerger.merge(dataEntrys, categoryIdUpperBound, indexFileReaders, virtualFileReaders, indexFileWriter, virtualFileWriter);
    } catch(IOException e) {
      // The writer is always non-null here, since its constructor either succeeded or threw above.
      logger.log(Level.SEVERE, "IUSS0603E IO error: failed to write to the index file: " + virtualFileWriter.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to write to the index file: " + virtualFileWriter.getAbsolutePath(), e);
    }

    // closing readers
    for (int i=0; i<dataEntrys.length; i++) {
      // Readers are closed before the writers; a close failure throws and ends the method.
      if (virtualFileReaders[i] != null) {
        try {
          virtualFileReaders[i].close();
        } catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0574E IO error: failed to close the virtual file: " + virtualFileReaders[i].getAbsolutePath());
          throw new InternalMilneException("IO error: failed to close the virtual file: " + virtualFileReaders[i].getAbsolutePath(), e);
        }
      }
    }

    // closing writers
    if (indexFileWriter != null) {
      // Closing the category pointer writer declares no IOException, so only the virtual file
      // close needs the try block.
      indexFileWriter.close();
    }

    if (virtualFileWriter != null) {
      try {
        virtualFileWriter.close();
      } catch (IOException e) {
        logger.log(Level.SEVERE, "IUSS0575E IO error: failed to close the virtual file: " + virtualFileWriter.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to close the virtual file: " + virtualFileWriter.getAbsolutePath(), e);
      }
    }
  }

  /**
   * Each element of workerRanges is a {first, last} doc id pair that names a worker's index
   * directory.
   */
  public void merge(int[][] workerRanges) throws InternalMilneException {
    merge(workerRanges, null);
    if (textEntries != null) {
      for (int i=0; i<textEntries.length; i++) {
        merge(workerRanges, textEntries[i]);
      }
    }
  }

  /**
   * Needs at least one range, since the output name joins workerRanges[0][0] with the last range's
   * [1]. For example, {{0,99},{100,199}} reads "0_99" and "100_199" and writes "0_199".
   */
  private void merge(int[][] workerRanges, String textEntryName) throws InternalMilneException {
    if (groupId != 0) {
      return;
    }

    CatPointerIndexReader[] indexFileReaders = new CatPointerIndexReader[workerRanges.length];
    VirtualFileReader[] virtualFileReaders = new VirtualFileReader[workerRanges.length];
    CatPointerIndexWriter indexFileWriter = null;
    VirtualFileWriter virtualFileWriter = null;

    // opening readers
    File[] indexDirs = new File[workerRanges.length];
    for (int i=0; i<workerRanges.length; i++) {
      // Worker indexes are found only by their "first_last" directory name, with no collection
      // path lookup as in the data entry variant.
      indexDirs[i] = new File(new File(FileIndexer.getIndexDirectory(dbConfig), workerRanges[i][0] + "_" + workerRanges[i][1]), dbConfig.getPathProperty("key_str_search"));
      if (textEntryName != null) {
        indexDirs[i] = new File(indexDirs[i], "text");
        try {
          indexDirs[i] = new File(indexDirs[i], URLEncoder.encode(textEntryName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          // ignore
        }
      }
      // Reader positions follow the order of workerRanges, so ranges are expected in the order
      // their documents should be merged.
      indexFileReaders[i] = new CatPointerIndexReader(categoryIdUpperBound, indexDirs[i], "key_str_search");
      try {
        virtualFileReaders[i] = new VirtualFileReader(indexDirs[i], "key_str_search", ".bigram");
      } catch (IOException e) {
        logger.log(Level.SEVERE, "IUSS0570E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDirs[i], "key_str_search", ".bigram"));
        throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDirs[i], "key_str_search", ".bigram"), e);
      }
    }

    // writing initializing
    File indexDir = new File(new File(FileIndexer.getIndexDirectory(dbConfig), workerRanges[0][0] + "_" + workerRanges[workerRanges.length - 1][1]), dbConfig.getPathProperty("key_str_search"));
    if (textEntryName != null) {
      indexDir = new File(indexDir, "text");
      try {
        indexDir = new File(indexDir, URLEncoder.encode(textEntryName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // ignore
      }
    }

    if (!indexDir.exists()) {
      if (!indexDir.mkdirs()) {
        logger.log(Level.SEVERE, "IUSS0571E IO error: failed to create the directory: directory=" + indexDir.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to create the directory: directory=" + indexDir.getAbsolutePath());
      }
    }
    indexFileWriter = new CatPointerIndexWriter(categoryIdUpperBound, indexDir, "key_str_search");

    try {
      virtualFileWriter = new VirtualFileWriter(indexDir, "key_str_search", ".bigram", true);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "IUSS0572E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDir, "key_str_search", ".bigram"));
      throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(indexDir, "key_str_search", ".bigram"), e);
    }

    // merging
    try {
      // No data entries exist on this path, so null is passed and the internal merger works from
      // the readers alone.
      KeyStrSearchInternalFileMerger.merge(null, categoryIdUpperBound, indexFileReaders, virtualFileReaders, indexFileWriter, virtualFileWriter);
    } catch(IOException e) {
      logger.log(Level.SEVERE, "IUSS0603E IO error: failed to write to the index file: " + virtualFileWriter.getAbsolutePath());
      throw new InternalMilneException("IO error: failed to write to the index file: " + virtualFileWriter.getAbsolutePath(), e);
    }

    // closing readers
    for (int i=0; i<workerRanges.length; i++) {
      if (virtualFileReaders[i] != null) {
        try {
          virtualFileReaders[i].close();
        } catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0574E IO error: failed to close the virtual file: " + virtualFileReaders[i].getAbsolutePath());
          throw new InternalMilneException("IO error: failed to close the virtual file: " + virtualFileReaders[i].getAbsolutePath(), e);
        }
      }
    }

    // closing writers
    if (indexFileWriter != null) {
      indexFileWriter.close();
    }

    if (virtualFileWriter != null) {
      try {
        virtualFileWriter.close();
      } catch (IOException e) {
        logger.log(Level.SEVERE, "IUSS0575E IO error: failed to close the virtual file: " + virtualFileWriter.getAbsolutePath());
        throw new InternalMilneException("IO error: failed to close the virtual file: " + virtualFileWriter.getAbsolutePath(), e);
      }
    }
  }

  /**
   * No post-merge work is needed; all output is written and closed inside each merge call.
   */
  public void postProcess() throws InternalMilneException {}
}
