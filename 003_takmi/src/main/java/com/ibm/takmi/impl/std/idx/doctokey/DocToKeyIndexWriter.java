/*
 * Builds, for each category, a table from a document's inner ID to the keyword IDs that document
 * has in that category. The category/keyword pairs come from the CatKeyIdPairsFeature of
 * KeyIdIndexWriter. One set of tables is kept for the default text, under a null key, and one for
 * each configured text entry. The calls must come in this order: init resolves the output
 * directory and the group's file name, each processDocument call fills the in-memory tables,
 * serialize writes every non-empty category table into one .int_to_ints file and records its
 * offset through CatPointerIndexWriter, and close drops the tables. DocToKeyIndexReader reads the
 * same directory layout. The main method dumps keyword rankings for a category from group 0's
 * files.
 */
package com.ibm.takmi.impl.std.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.IntToIntSetIndexWriter;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.keyid.CatKeyIdPairsFeature;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexWriter;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.IntKeyHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocToKeyIndexWriter implements FileIndexerComponent
{
  private static final Logger logger = Logger.getLogger(DocToKeyIndexWriter.class.getName());


  /**
   * Maps a text entry name (null for the default text) to an array indexed by category ID. Each
   * slot holds an IntKeyHashTable from inner document ID to an int[] of keyword IDs. A slot stays
   * null until some document has a keyword in that category.
   */
  private HashMap docToKeysTablesMap;

  private int categoryIdUpperBound;


  public static final String PATH_DOC_TO_KEY = "doc_to_key";
  public static final String FILE_NAME = "doc_to_key";

  private File directory;
  private String fileName;

  private int groupId;

  /**
   * Scratch state for one processDocument pass, replaced on every call. It first counts the pairs
   * per category, then serves as each category's write position in the second loop.
   */
  private IntIntHashTable keywordCounter;
  private final int INITIAL_KEYWORD_CONUT_SIZE = 1000;
  /**
   * Holds the category of the pair being copied. Apart from that second loop, no code reads it.
   */
  private int cid;


  public static final String TEXT_DIRECTORY_NAME = "text";
  
  private String[] textEntries;

  
  public void init(DatabaseConfiguration configuration, FileIndexer indexer, CategoryTree tree, DataEntry dataEntry, int groupId) throws InternalMilneException
  {
    // This bound is the length of every category array, so any category ID in the pairs must be
    // below it. A larger ID makes processDocument throw ArrayIndexOutOfBoundsException.
    this.categoryIdUpperBound = tree.categoryIdUpperBound();

    this.groupId = groupId;

    this.textEntries = configuration.getTextEntries();
    this.docToKeysTablesMap = new HashMap();
    this.docToKeysTablesMap.put(null, new IntKeyHashTable[tree.categoryIdUpperBound()]);

    if (textEntries != null) {
      for (int i = 0; i < textEntries.length; i++) {
        this.docToKeysTablesMap.put(textEntries[i], new IntKeyHashTable[tree.categoryIdUpperBound()]);
      }
    }

    {
      File inputDirectory = new File(configuration.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
      File dataEntryDirectory = null;

      // A "relative" path type is resolved against the configuration directory. Any other type is
      // taken as a path on its own.
      if ("relative".equals(dataEntry.getPathType())) {
        dataEntryDirectory = new File(configuration.getDirectory(), dataEntry.getPath());
      } else {
        dataEntryDirectory = new File(dataEntry.getPath());
      }

      String dataEntryDirectoryString = null;

      try {
        // A data entry directory that sits directly in the default input directory is named by its
        // bare directory name. Any other location uses its whole canonical path, URL-encoded, so
        // that the path becomes one name component with no separators.
        if (inputDirectory.getCanonicalPath().equals(dataEntryDirectory.getCanonicalFile().getParent())) {
          dataEntryDirectoryString = dataEntryDirectory.getName();
        } else {
          dataEntryDirectoryString = dataEntryDirectory.getCanonicalPath();

          try {
            dataEntryDirectoryString = URLEncoder.encode(dataEntryDirectoryString, "UTF-8");
          } catch (UnsupportedEncodingException e) {
          }
        }
      } catch (IOException e) {
        // Canonicalizing a path touches the file system, and any IOException it raises is wrapped.
        throw new InternalMilneException(e);
      }

      File indexDirectory = new File(FileIndexer.getIndexDirectory(configuration), dataEntryDirectoryString);

      this.directory = new File(indexDirectory, configuration.getPathProperty(PATH_DOC_TO_KEY));
    }

    // Each group writes its own files; for example, groupId 3 gives "doc_to_key.grp_3".
    this.fileName = FILE_NAME + ".grp_" + groupId;
  }


  /**
   * Declares KeyIdIndexWriter as a prerequisite, because processDocument reads the
   * CatKeyIdPairsFeature that it provides.
   */
  public Class[] requiredIndexers()
  {
    return new Class[] {KeyIdIndexWriter.class};
  }

  /**
   * Runs one pass for the default text and one for each text entry. The result is the default
   * pass's return value, which the private method sets to 0 on every path.
   */
  public int processDocument(DocumentWrapperForIndexers processor) throws InternalMilneException
  {
    int did = processDocument(processor, null);

    if (textEntries != null) {
      for (int i = 0; i < textEntries.length; i++) {
        processDocument(processor, textEntries[i]);
      }
    }

    return did;
  }

  private int processDocument(DocumentWrapperForIndexers processor, String textEntryName) throws InternalMilneException
  {
//  the keywords of each category should be counted first
    IntKeyHashTable[] docToKeysTables = (IntKeyHashTable[])docToKeysTablesMap.get(textEntryName);

    this.keywordCounter = new IntIntHashTable(INITIAL_KEYWORD_CONUT_SIZE);

    CatKeyIdPairsFeature indexerFeature = (CatKeyIdPairsFeature)processor.getIndexerFeature(CatKeyIdPairsFeature.class, groupId, textEntryName);

    // A document without the feature for this group and entry adds nothing to the tables.
    if (indexerFeature == null) {
      return 0;
    }
    int[][] cidKidPairs = indexerFeature.getCidKidPairs().pairs();
//  cidkidPairs includes [categoryId, keywordId] pairs of each keyword
//  the order of list is [ [cid, kid] ]

//  cid = category id, kid = keyword id
    for (int idx = 0; idx < cidKidPairs.length; idx++) {
      keywordCounter.add(cidKidPairs[idx][0], 1);
    }
//  the number of the keywords of each category in cidkidPairs is counted
//  and then each category id becomes a key in the keyword counter
//  and has the number of the keywords in the value

//  prepare hash tables in order to store a keyword set of each category of the next document
    int innerId = processor.getInnerDocument().getID();

    // Each category's keyword array is created at exactly its counted size, and its counter is
    // then reset to 0 so the second loop can use it as a write index. For example, the pairs
    // [[5,10],[7,11],[5,12]] give the counts {5:2, 7:1}. The second loop then fills category 5
    // with {10,12} and category 7 with {11} for this document.
    int[][] cidCnt = keywordCounter.keysAndValues();
    for (int idx = 0; idx < cidCnt[0].length; idx++) {
      if (docToKeysTables[cidCnt[0][idx]] == null) {
        docToKeysTables[cidCnt[0][idx]] = new IntKeyHashTable();
      }

      docToKeysTables[cidCnt[0][idx]].put(innerId, new int[cidCnt[1][idx]]);
      keywordCounter.put(cidCnt[0][idx], 0);
    }
//  docToKeysTables includes hash tables of each category-id

    for (int idx = 0; idx < cidKidPairs.length; idx++) {
      cid = cidKidPairs[idx][0];

      // The array must be the one stored for this innerId in the first loop. Its length equals the
      // count, so the write index never goes past its end.
      int[] kids = (int[])docToKeysTables[cid].get(innerId);
      kids[keywordCounter.get(cid)] = cidKidPairs[idx][1];

      keywordCounter.add(cid, 1);
    }
    
    docToKeysTablesMap.put(textEntryName, docToKeysTables);

    return 0;
  }

  public void serialize() throws InternalMilneException
  {
    serialize(null);

    if (textEntries != null) {
      for (int i = 0; i < textEntries.length; i++) {
        serialize(textEntries[i]);
      }
    }
  }

  private void serialize(String textEntryName) throws InternalMilneException
  {
//  serializes the doc-to-keywords tables of all categories to a file
    IntKeyHashTable[] docToKeysTables = (IntKeyHashTable[])docToKeysTablesMap.get(textEntryName);

    // The layout of "text" plus the URL-encoded entry name must stay in step with the
    // DocToKeyIndexReader constructor.
    File theDirectory = this.directory;

    if (textEntryName != null) {
      theDirectory = new File(theDirectory, TEXT_DIRECTORY_NAME);

      try {
        theDirectory = new File(theDirectory, URLEncoder.encode(textEntryName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
      }
    }

    // A directory that cannot be created stops serialization, and nothing is written.
    if (!theDirectory.exists()) {
      if (theDirectory.mkdirs()) {
        logger.log(Level.INFO, "IUSS0332I the index directory is created: " + theDirectory.getAbsolutePath());
      } else {
        logger.log(Level.SEVERE, "IUSS0333E failed to create the index directory: " + theDirectory.getAbsolutePath());
        throw new InternalMilneException("failed to create the index directory: " + theDirectory.getAbsolutePath());
      }
    }

    VirtualFileWriter virtualFileWriter = null;
    CatPointerIndexWriter catPointerIndexWriter = null;

    try {
      virtualFileWriter = new VirtualFileWriter(theDirectory, fileName, ".int_to_ints", true);
      IntToIntSetIndexWriter writer = new IntToIntSetIndexWriter();

      catPointerIndexWriter = new CatPointerIndexWriter(categoryIdUpperBound, theDirectory, fileName);
      long writtenSize = 0;

      // Categories with no table get no pointer. Each category with a table has the current byte
      // offset recorded before its block is written, and the offset then grows by the size that
      // serialize returns. For example, if category 2's block takes 120 bytes, category 5's block
      // starts at offset 120.
      for (int i = 0; i < docToKeysTables.length; i++) {
        if (docToKeysTables[i] == null) continue;

        catPointerIndexWriter.putCategoryPointer(i, writtenSize);
  
        writtenSize += writer.serialize(docToKeysTables[i], virtualFileWriter, writtenSize);
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "IUSS0334E IO error: failed to write id-to-id-set index: " + VirtualFileWriter.getAbsolutePath(theDirectory, FILE_NAME, ".int_to_ints"));
      throw new InternalMilneException("IO error: failed to write id-to-id-set index: " + VirtualFileWriter.getAbsolutePath(theDirectory, FILE_NAME, ".int_to_ints"), e);
    } finally {
      // Both writers are closed even if writing failed. A failure to close is thrown only after
      // both close attempts, and a pointer-writer failure takes the place of an earlier file-close
      // failure.
      InternalMilneException exception = null;

      if (virtualFileWriter != null) {
        try {
          virtualFileWriter.close();
        } catch (IOException e) {
          logger.log(Level.SEVERE, "IUSS0335E IO error: failed to close id-to-id-set index file: " + virtualFileWriter.getAbsolutePath());
          exception = new InternalMilneException("IO error: failed to close id-to-id-set index file: " + virtualFileWriter.getAbsolutePath(), e);
        }
      }

      if (catPointerIndexWriter != null) {
        try {
          catPointerIndexWriter.close();
        } catch (InternalMilneException e) {
          exception = e;
        }
      }

      if (exception != null) throw exception;
    }
  }

  public void postProcess() throws InternalMilneException
  {
// nothing to do
  }

  public void close() throws InternalMilneException
  {
    // After close, the getDocToKeysTables methods throw NullPointerException, because the map is
    // gone.
    if (docToKeysTablesMap != null) {
      docToKeysTablesMap.clear();
      docToKeysTablesMap = null;
    }
  }

  public IntKeyHashTable[] getDocToKeysTables()
  {
    return getDocToKeysTables(null);
  }

  /**
   * Returns the live array that processDocument fills, not a copy. It returns null for an entry
   * name that was not configured at init.
   */
  public IntKeyHashTable[] getDocToKeysTables(String textEntryName)
  {
    return (IntKeyHashTable[])docToKeysTablesMap.get(textEntryName);
  }


  /**
   * A test that reads group 0 of the "0_299999" index directory and prints the 20 most frequent
   * keywords of each category ID entered on standard input.
   */
  public static void main(String[] argument) throws Exception
  {
    System.err.println("CATEGORY_VIEW_TEST");

    int categoryId = -1;

    {
//*************** loading the category tree ***************
      DatabaseConfiguration configuration = new DatabaseConfiguration(new File(argument[0]), "");
      configuration.initFactory();

      logger.log(Level.INFO, "IUSS0336I loading the category tree.");
      CategoryTree tree = ((NLPResourceFactory)configuration.getFactory("NLPResource")).newCategoryTree(configuration);
      logger.log(Level.INFO, "IUSS0337I the category tree is loaded.");

      File directory = new File(FileIndexer.getIndexDirectory(configuration), "0_299999");
      File indexDirectory = new File(directory, configuration.getPathProperty(DocToKeyIndexWriter.PATH_DOC_TO_KEY));
      CatPointerIndexReader pointerIndexReader = new CatPointerIndexReader(tree.categoryIdUpperBound(), indexDirectory, FILE_NAME + ".grp_" + 0);
      long[] pointers = pointerIndexReader.read();

      System.err.println("AVAILABLE_CATEGORY_IDS");
      for (int i = 0; i < pointers.length; i++) {
        // A pointer of Long.MIN_VALUE marks a category with no block in the file.
        if (pointers[i] != Long.MIN_VALUE) {
          System.err.println("POINTER: CATEGORY_ID=" + i + " POINTER=" + pointers[i]);
        }
      }

      KeyIdIndexReader keywordIdReader = new KeyIdIndexReader(configuration, 100000);
      VirtualFileReader reader = new VirtualFileReader(indexDirectory, FILE_NAME + ".grp_" + 0, ".int_to_ints");

      BufferedReader commandLineReader = new BufferedReader(new InputStreamReader(System.in));
      String input = null;

      while ((input = BatchUtil.prompt(commandLineReader, System.err, "CATEGORY_ID(ENTER_\"q\"_TO_QUIT)")) != null) {
        if (input.equals("q")) break;

        categoryId = -1;

        try {
          categoryId = Integer.parseInt(input);
        } catch (Exception e) {
          System.err.println("WRONG_NUMBER_FORMAT: VALUE=" + input);
          continue;
        }

        // An ID out of range, or one whose category has no block, is reported instead of being
        // looked up.
        if (categoryId < 0 || categoryId >= pointers.length || pointers[categoryId] == Long.MIN_VALUE) {
          System.err.println("NO_ANNOTATION_FOUND CATEGORY_ID=" + categoryId);
          continue;
        }

        String categoryName = tree.getCategory(categoryId).getName();

//*************** transforming the inverted index of doc-to-keyword of document ***************
        System.err.println("INT_TO_INTS_FILE_POINTER CATEGORY_BLOCK_POINTER=" + pointers[categoryId]);

        IntIntHashTable table = new IntIntHashTable();
        reader.seek(pointers[categoryId]);

        // The block is read here as: the number of documents, then for each document its ID, its
        // keyword count and its keyword IDs. The table counts each keyword's occurrences across
        // all documents of the category.
        int szTable = reader.readIntSequential();
        System.err.println("NUMBER_OF_DOCUMENTS=" + szTable);
        for (int i = 0; i < szTable; i++) {
          reader.readIntSequential(); //it skips doc-id;
          int szDocs = reader.readIntSequential();
          for (int j = 0; j < szDocs; j++) {
            table.add(reader.readIntSequential(), 1);
          }
        }

//*************** conversion to a sorted list ***************
        int[][] kwCnt = table.keysAndValues();
        int[] keywordIds = kwCnt[0];
        int[] counts = kwCnt[1];
        int[] idx = QuickSort.sort(counts);

        System.err.println("KEYWORD_RANKING_FOR_CATEGORY CATEGORY=" + categoryName + " NUMBER_OF_KEYWORDS=" + keywordIds.length);

        // The sort's index is read from its end, so the keywords print highest count first, at
        // most 20 of them.
        for (int i = 0; i < idx.length && i < 20; i++) {
          String keyword = keywordIdReader.getKeyword(keywordIds[idx[keywordIds.length - 1 - i]]);
          int keywordCnt = counts[idx[keywordIds.length - 1 - i]];
    
          System.err.println(BatchUtil.form(keyword, 100) + keywordCnt);
        }

        System.err.println();
      }
    }

    System.err.println("FINISHED");
  }

}
