/*
 * Opens the per-category document-to-keyword index that DocToKeyIndexWriter produces, either for
 * the default text or for one named text entry. It answers keyword-distribution queries over a set
 * of document IDs by passing them to an IntToIntSetIndexReader. The query methods and close are
 * synchronized, so calls on the one shared reader run one at a time. The main method is an
 * interactive test that prints the top keywords of a category over a fixed sample of document IDs.
 */
package com.ibm.takmi.impl.std.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IntToIntSetIndexReader;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocToKeyIndexReader
{
  private static final Logger logger = Logger.getLogger(DocToKeyIndexReader.class.getName());


  private File directory;
  private IntToIntSetIndexReader reader;


  public DocToKeyIndexReader(DatabaseConfiguration configuration, int categoryIdUpperBound, File parentDirectory) throws InternalMilneException
  {
    this(configuration, categoryIdUpperBound, parentDirectory, null);
  }

  public DocToKeyIndexReader(DatabaseConfiguration configuration, int categoryIdUpperBound, File parentDirectory, String textEntryName) throws InternalMilneException
  {
    // The path is built the same way DocToKeyIndexWriter.serialize builds it: the configured
    // doc_to_key path, then "text" and the URL-encoded entry name for a text entry. If the two
    // layouts differ, the reader looks in a directory the writer never filled.
    directory = new File(parentDirectory, configuration.getPathProperty(DocToKeyIndexWriter.PATH_DOC_TO_KEY));

    if (textEntryName != null) {
      directory = new File(directory, DocToKeyIndexWriter.TEXT_DIRECTORY_NAME);

      try {
        // URL encoding turns the entry name into a single path component. UTF-8 is a standard
        // charset on every Java platform, so the catch below is not reached.
        directory = new File(directory, URLEncoder.encode(textEntryName, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
      }
    }

    // categoryIdUpperBound sets the range of category IDs the reader accepts. It must match the
    // bound the writer used when it laid out the category pointers.
    reader = new IntToIntSetIndexReader(categoryIdUpperBound, directory, "doc_ptr", "doc_to_key");
  }


  /**
   * Returns the frequency of each keyword that the given documents carry in categoryId, with at
   * most maxEntries entries, as computed by IntToIntSetIndexReader.getDistribution.
   */
  public synchronized FreqArray getKeywordDistribution(int categoryId, int[] documentIds, int maxEntries) throws InternalMilneException
  {
    return reader.getDistribution(categoryId, documentIds, maxEntries);
  }

  /**
   * Same query as getKeywordDistribution, but each keyword also carries the set of documents it
   * came from.
   */
  public synchronized DocSetArray getKeywordDistributionWithDocs(int categoryId, int[] documentIds, int maxEntries) throws InternalMilneException
  {
    return reader.getDistributionWithDocs(categoryId, documentIds, maxEntries);
  }

  public synchronized void close() throws InternalMilneException
  {
    reader.close();
  }


  /**
   * args[0] is the database configuration directory. Category IDs are read from standard input
   * until "q" is entered or the input ends.
   */
  public static void main(String[] args) throws Exception
  {
    logger.setLevel(Level.INFO);

    {
      DatabaseConfiguration configuration = new DatabaseConfiguration(new File(args[0]), "");
      configuration.initFactory();

      System.err.println("loading the category tree.");
      CategoryTree tree = ((NLPResourceFactory)configuration.getFactory("NLPResource")).newCategoryTree(configuration);
      System.err.println("the category tree is loaded.");

      KeyIdIndexReader keyIdIndexReader = new KeyIdIndexReader(configuration, 10000);
      File indexDirectory = IndexGroupMerger.getFinalIndexDirectory(configuration);

      DocToKeyIndexReader keywordIndexReader = new DocToKeyIndexReader(configuration, tree.categoryIdUpperBound(), indexDirectory);

      int[] searchedDocuments = new int[5000];

      {
        int did = 0;
        int groupId = 0;
        System.err.print("SEARCHED_DOCS: ");

        // Picks 1000 even IDs from each block of 100000. For example, after 1998 the ID becomes
        // 2000, and 2000 % 100000 >= 2000, so it jumps to 100000. The 5000 samples therefore cover
        // 0..1998, 100000..101998, and so on up to 400000..401998.
        for (int i = 0; i < searchedDocuments.length; i++) {
          searchedDocuments[i] = did;
          System.err.print(did + " ");

          did += 2;
          if (did % 100000 >= 2000) {
            groupId++;
            did = groupId * 100000;
          }
        }
        System.err.println();
      }

      String input;
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

      while ((input = BatchUtil.prompt(reader, System.err, "CATEGORY_ID")) != null) {
        if (input.equals("q")) break;

        int categoryId = -1;

        try {
          // An input that is not a number is reported, and the prompt is shown again.
          categoryId = Integer.parseInt(input);
        } catch (Exception e) {
          System.err.println("NUMBER_FORMAT_ERROR: " + input);
          continue;
        }

        FreqArray distribution = keywordIndexReader.getKeywordDistribution(categoryId, searchedDocuments, 50);
        int[] ids = distribution.getIds();
        int[] freqs = distribution.getFreqs();
        int[] index = QuickSort.sort(freqs);

        // The sort's index permutation is read from its last entry backward, so the keywords print
        // from highest frequency down, at most 50 of them.
        for (int i = 0; i < 50 && i < ids.length; i++) {
          String keyword = keyIdIndexReader.getKeyword(ids[index[index.length - 1 - i]]);
          int freq = freqs[index[index.length - 1 - i]];

          System.err.println(BatchUtil.form(keyword, 50) + freq);
        }
      }

      keyIdIndexReader.close();
      keywordIndexReader.close();
    }

    System.err.println("FINISHED");
  }

}
