/*
 * Builds a key-to-document index for each category by transposing the document-to-key tables that
 * DocToKeyIndexWriter collects. init works out the output directory and file prefix.
 * processDocument and serialize do nothing, so all writing happens in postProcess, which needs the
 * DocToKeyIndexWriter tables to be filled by then. postProcess writes one file set for the main
 * data and one more for each configured text entry. Each set has a category pointer file plus
 * .list and .darray files, with offsets carried from one category to the next.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.doctokey.DocToKeyIndexWriter;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyToDocIndexWriter implements FileIndexerComponent {

  public static final String KEY_KEY_TO_DOC_DIRECTORY_NAME = "key_to_doc";

  public static final String FILE_BASE_PREFIX = "key_to_doc";

  public static final String EXT_INT_TO_PTR = ".list";

  public static final String EXT_INT_ARRAY = ".darray";

  private static final Logger logger = Logger.getLogger(KeyToDocIndexWriter.class.getName());

  /**
   * Example: group 3 gives "key_to_doc.grp_3", which is the shared base name of every file written
   * for that group.
   */
  public static final String getFileNamePrefix(int groupNumber) {
    return FILE_BASE_PREFIX + ".grp_" + groupNumber;
  }

  private File outputDir;

  private String fileNamePrefix;

  private int categoryIdUpperBound;

  private FileIndexer indexer;

  public static final String TEXT_DIRECTORY_NAME = "text";

  private String[] textEntries;

  public void init(DatabaseConfiguration configuration, FileIndexer indexer,
      CategoryTree categoryTree, DataEntry dataEntry, int groupNumber) throws InternalMilneException {
    // This bound sizes the CatPointerIndexWriter created in postProcess.
    this.categoryIdUpperBound = categoryTree.categoryIdUpperBound();
    this.indexer = indexer;
    this.textEntries = configuration.getTextEntries();

    File inputDirectory = new File(configuration.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
    File dataEntryFile = null;
    if("relative".equals(dataEntry.getPathType())){
      dataEntryFile = new File(configuration.getDirectory(), dataEntry.getPath());
    }else{
      dataEntryFile = new File(dataEntry.getPath());
    }
    String dataEntryName = null;
    try{
      // If the data entry file sits directly in the default input directory, its bare name becomes
      // the index subdirectory. Otherwise its full canonical path is URL-encoded so that it forms
      // a single directory name.
      if(inputDirectory.getCanonicalPath().equals(dataEntryFile.getCanonicalFile().getParent())){
        dataEntryName = dataEntryFile.getName();
      }else{
        dataEntryName = dataEntryFile.getCanonicalPath();
        try {
          dataEntryName = URLEncoder.encode(dataEntryName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
      }
    }catch(IOException e){
      throw new InternalMilneException(e);
    }
    File indexDirectory = new File(FileIndexer.getIndexDirectory(configuration), dataEntryName);
    String pathProperty = configuration.getPathProperty(KEY_KEY_TO_DOC_DIRECTORY_NAME);
    // The result is the index directory, then the data entry name, then the configured path for
    // key_to_doc.
    this.outputDir = new File(indexDirectory, pathProperty);
    this.fileNamePrefix = getFileNamePrefix(groupNumber);

    this.textEntries = configuration.getTextEntries();

  }

  /**
   * DocToKeyIndexWriter is listed because postProcess fetches its tables through the indexer.
   */
  public Class[] requiredIndexers() {
    return new Class[]{DocToKeyIndexWriter.class};
  }

  public int processDocument(DocumentWrapperForIndexers wrapper) throws InternalMilneException {
    return 0;
  }

  public void serialize() throws InternalMilneException {
  }

  public void postProcess() throws InternalMilneException {

    // A null name selects the main data tables. Each text entry is handled afterwards in its own
    // directory.
    this.postProcess(null);

    // for text entry
    if(this.textEntries!=null){
      for(int i=0; i<this.textEntries.length; i++){
        this.postProcess(this.textEntries[i]);
      }
    }

  }

  private void postProcess(String textEntryName) throws InternalMilneException {
    File outputDirectory = this.outputDir;
    if(textEntryName!=null){ // for text entry
      // Text entries go under text/<URL-encoded entry name>, so their files can reuse the same
      // prefix without clashing.
      outputDirectory = new File(outputDirectory, TEXT_DIRECTORY_NAME);
      try {
        outputDirectory = new File(outputDirectory, URLEncoder.encode(textEntryName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
      }
    }
    if(!outputDirectory.exists()){
      if(!outputDirectory.mkdirs()){
        logger.log(Level.SEVERE, "IUSS0463E failed to create the index directory: " + outputDirectory.getAbsolutePath());
        throw new InternalMilneException("Failed to create the index directory[" + outputDirectory.getAbsolutePath());
      }else{
        logger.log(Level.INFO, "IUSS0462I the index directory is created: " + outputDirectory.getAbsolutePath());
      }
    }
    CatPointerIndexWriter catPointerWriter = null;
    VirtualFileWriter intToPointerWriter = null;
    VirtualFileWriter intArrayWriter = null;

    DocToKeyIndexWriter docToKeyWriter = (DocToKeyIndexWriter)this.indexer.getIndexerComponent(this, DocToKeyIndexWriter.class);
    // The array is indexed by category id. A null slot means that category has no table, so it
    // gets no pointer and no data.
    IntKeyHashTable[] docToKeysTables = docToKeyWriter.getDocToKeysTables(textEntryName);
    if(docToKeysTables==null){
      logger.log(Level.SEVERE, "IUSS0464E Null docToKeysTables.");
      throw new InternalMilneException("Null docToKeysTables.");
    }

    try{
      catPointerWriter = new CatPointerIndexWriter(this.categoryIdUpperBound, outputDirectory, this.fileNamePrefix);

      intToPointerWriter = new VirtualFileWriter(outputDirectory, this.fileNamePrefix, EXT_INT_TO_PTR, true);
      intArrayWriter = new VirtualFileWriter(outputDirectory, this.fileNamePrefix, EXT_INT_ARRAY, true);

      // Index 0 tracks the write offset in the .list file and index 1 the offset in the .darray
      // file. Both start at 0. Each serialize call returns the offsets after that category, so
      // categories are appended back to back.
      long[] nextPointers = new long[2];

      for(int i=0; i<docToKeysTables.length; i++){
        if(docToKeysTables[i]!=null){
          // This records where the category's .list data begins, before the matrix for it is
          // written.
          catPointerWriter.putCategoryPointer(i, nextPointers[0]);
          IntCompressedMatrix matrix = new IntCompressedMatrix();
          int[] docIds = docToKeysTables[i].keys();
          for(int j=0; j<docIds.length; j++){
            int[] keyIds = (int[])docToKeysTables[i].get(docIds[j]);
            for(int k=0; k<keyIds.length; k++){
              // This step turns doc-to-keys into key-to-docs. For example, document 7 with keys
              // {2, 5} adds the entries (2, 7) and (5, 7).
              matrix.put(keyIds[k], docIds[j]);
            }
          }
          nextPointers = matrix.serialize(intToPointerWriter, nextPointers[0], intArrayWriter, nextPointers[1]);
          // The matrix is closed and dropped after each category, so only one category's matrix is
          // held at a time.
          matrix.close();
          matrix = null;
        }
      }
    }catch(Exception e){
      throw new InternalMilneException(e);
    }finally{
      // The nested finally blocks still attempt to close each later writer when an earlier close
      // throws. An IOException from closing either VirtualFileWriter is rethrown as
      // InternalMilneException.
      try{
        if(catPointerWriter!=null){
          catPointerWriter.close();
          catPointerWriter = null;
        }
      }finally{
        try{
          if(intToPointerWriter!=null){
            intToPointerWriter.close();
          }
        } catch (IOException e) {
          throw new InternalMilneException(e);
        } finally{
          try{
            if(intArrayWriter!=null){
              intArrayWriter.close();
            }
          } catch (IOException e) {
            throw new InternalMilneException(e);
          }
        }
      }
    }
  }

  public void close() throws InternalMilneException {
  }

}
