/*
 * Turns each document's standard and keyword features into per-group index features. Keyword
 * strings whose hash falls into this writer's group get an integer ID from a StringIdWriter. Each
 * ID is paired with its category and, unless the category's sub-root path is configured as not
 * lifted, with every ancestor category below the root. init must run first; processDocument then
 * runs once per document, and serialize closes the ID writer last. Group 0 also records the
 * category IDs of all features.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.common.document.KeywordFeature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.TextListFeature;
import com.ibm.takmi.impl.common.document.TextListFeatureElement;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.IntPairHashSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This IndexWriter generates indices of following three forms.
 * 1. StringIDWriter
 *    Generates String to IntValue
 * 2. CatKeyIdPairsFeature
 *    Generate pairs of Category ID and String ID of keyword feature
 * 3. CatIdFeature
 *    Generates Category IDs of the standard and keyword features.
 *
 */
public class KeyIdIndexWriter implements FileIndexerComponent {

  private static final Logger logger = Logger.getLogger(KeyIdIndexWriter.class.getName());

  private CategoryTree categoryTree;
  /**
   * ID of the root category. It serves as the category that collects all keywords and as the stop
   * point when walking up parent categories.
   */
  private int allKeywordCategoryId;

  // Key String ID directory definition
  public static final String PATH_KEYWORD_ID = "keyword_id";
  public static String FILE_NAME = "keyword_id";

  private File keywordIdDirectory;

  /**
   * Shared by every processDocument call to hand out keyword IDs. serialize closes it and clears
   * it, so no document may be processed after serialize.
   */
  private StringIdWriter writer;

  /**
   * Together with groupId this partitions keywords: a key belongs to this writer only when its
   * non-negative hash modulo numberOfGroups equals groupId.
   */
  private int numberOfGroups;
  private int numberOfKeywordsPerGroup;
  private int groupId;

  /**
   * Sub-root category paths whose keywords are not lifted into their ancestor categories.
   */
  private Set nonLiftedCategoryPathSet;

  public static final String CATEGORY_ENTRY_NAME_NOT_LIFTED = "category_path_not_lifted";

  /**
   * Determines whether or not the standard feature is indexed in all keywords category (=root category).
   */
  private boolean isStandardFeatureIndexedInRootCategory = false;
  public static final String STANDARD_FEATURE_INDEXED_IN_ROOT_CATEGORY = "standard_feature_indexed_in_root_category";

  /*
   * Text entries
   */
  private String[] textEntries;

  /**
   * Determines whether or not the text entry also include document categorization
   */
  private boolean isTextEntryIncludeDocumentCategorization = true;


  /**
   * No other indexer has to run before this one.
   */
  public Class[] requiredIndexers() {
    return new Class[] {};
  }

  public void init(DatabaseConfiguration dbConfig, FileIndexer indexer, CategoryTree categoryTree, DataEntry dataEntry, int groupId)
      throws InternalMilneException {

    /**
     * Get the paths
     */
    File inputDirectoryRoot = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);

    // Name of this input's subdirectory under the index directory, one per data entry.
    String inputDirectoryName = null;

    File dataDirectory = null;
    // A relative data path is resolved against the database directory.
    if ("relative".equals(dataEntry.getPathType())) {
      dataDirectory = new File(dbConfig.getDirectory(), dataEntry.getPath());
    } else {
      dataDirectory = new File(dataEntry.getPath());
    }

    try {
      // A data directory directly inside the default input root is keyed by its simple name. Any
      // other location uses its whole canonical path, URL-encoded into a single segment (for
      // example "/" becomes "%2F"), so distinct input locations get distinct index subdirectories.
      if( inputDirectoryRoot.getCanonicalPath().equals( dataDirectory.getCanonicalFile().getParent() ) ) {
        inputDirectoryName = dataDirectory.getName();
      } else {
      	inputDirectoryName = dataDirectory.getCanonicalPath();
    	try {
    		inputDirectoryName = URLEncoder.encode(inputDirectoryName, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    	}
      }
    } catch (IOException e) {
      throw new InternalMilneException(e);
    }

    // Layout is index directory, then the input subdirectory, then the configured keyword_id path.
    keywordIdDirectory = new File(FileIndexer.getIndexDirectory(dbConfig), inputDirectoryName + File.separator + dbConfig.getPathProperty(PATH_KEYWORD_ID));

    /**
     * Create the destination directory if not available
     */
    if (!keywordIdDirectory.exists()) {
      // The directory is created only when missing. If creation fails, init aborts with an
      // exception.
      if (keywordIdDirectory.mkdirs()) {
        logger.log(Level.INFO, "IUSS0407I the index directory is created: " + keywordIdDirectory.getAbsolutePath());
      } else {
        logger.log(Level.SEVERE, "IUSS0408E Failed to create the index directory: " + keywordIdDirectory.getAbsolutePath());
        throw new InternalMilneException("Failed to create the index directory: " + keywordIdDirectory.getAbsolutePath());
      }
    }

    this.categoryTree = categoryTree;
    this.allKeywordCategoryId = this.categoryTree.getRootCategory().getCategoryId();

    // Used as the modulus in the hash check, so it must be positive.
    numberOfGroups = dbConfig.getIntegerParam("standard", "number_of_groups");
    numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
    this.groupId = groupId;

    // The writer is created once per group and stores its output in keywordIdDirectory under
    // FILE_NAME.
    writer = new StringIdWriter(numberOfKeywordsPerGroup, this.groupId, keywordIdDirectory, FILE_NAME, true);

    nonLiftedCategoryPathSet = dbConfig.getCategoryTypeConfiguration().getNonLiftedCategoryPathSet(this.categoryTree);

    // get the flag for standard feature index in root category
    String standardFeatureIndexedInRootCategory = dbConfig.getParam("standard", STANDARD_FEATURE_INDEXED_IN_ROOT_CATEGORY);
    // Only "yes" enables the flag. A missing value or "no" disables it silently, and any other
    // value is logged as a warning and also disables it.
    if(standardFeatureIndexedInRootCategory != null && "yes".equals(standardFeatureIndexedInRootCategory)) {
      logger.log(Level.INFO, "IUSS0409I Standard features will be added to the root category.");
      this.isStandardFeatureIndexedInRootCategory = true;
    } else if(standardFeatureIndexedInRootCategory == null || "no".equals(standardFeatureIndexedInRootCategory)) {
      this.isStandardFeatureIndexedInRootCategory = false;
    } else {
      logger.log(Level.WARNING, "IUSS0410W Unknown flag is specified [" + standardFeatureIndexedInRootCategory + "] for "
          + STANDARD_FEATURE_INDEXED_IN_ROOT_CATEGORY + ", this flag will be set false.");
      this.isStandardFeatureIndexedInRootCategory = false;
    }

    //
    // for Text entry
    //
    this.textEntries = dbConfig.getTextEntries();

    // get the flag for text entry for document categorization
    String textEntryNotIncludeDocumentCategorization = dbConfig.getParam("standard", "text_entry_not_include_document_categorization");
    // The default keeps positionless keywords in text-entry passes; only "yes" drops them.
    if(textEntryNotIncludeDocumentCategorization != null && "yes".equals(textEntryNotIncludeDocumentCategorization)) {
      this.isTextEntryIncludeDocumentCategorization = false;
    }
  }

  /**
   * The returned count comes from the whole-document pass only. Each text-entry pass stores its
   * own features under its entry name, but its count is discarded.
   */
  public int processDocument(DocumentWrapperForIndexers doc) throws InternalMilneException {
    int returnValue;
    returnValue = processDocument(doc, null);

    if(textEntries != null) {
      for(int i = 0; i < textEntries.length; i++) {
        processDocument(doc, textEntries[i]);
      }
    }
    return returnValue;
  }


  /**
   * A null textEntry means the whole document. Otherwise only features tied to the named text
   * entry are indexed.
   */
  private int processDocument(DocumentWrapperForIndexers doc, String textEntry) throws InternalMilneException {
    StandardFeature standardFeature = (StandardFeature)doc.getFeature(StandardFeature.class);
    KeywordFeature keywordFeature = (KeywordFeature)doc.getFeature(KeywordFeature.class);
    TextListFeature textListFeature = (TextListFeature)doc.getFeature(TextListFeature.class);

    // Collects the begin and end offsets of every text-list element named textEntry. Elements with
    // begin not below end are skipped as empty.
    ArrayList textEntryPositionList = new ArrayList();

    if(textEntry != null && textListFeature != null) {
      TextListFeatureElement[] textListFeatureElements = (textListFeature).getFeatureElements();
      for (int i = 0; i < textListFeatureElements.length; i++) {
        if(textEntry.equals(textListFeatureElements[i].getName()) && textListFeatureElements[i].getBegin() < textListFeatureElements[i].getEnd()) {
          int[] range = new int[2];
          range[0] = textListFeatureElements[i].getBegin();
          range[1] = textListFeatureElements[i].getEnd();
          textEntryPositionList.add(range);
        }
      }
    }

    // New features are built for each call, so passes for different text entries never share
    // pairs.
    CatKeyIdPairsFeature catKeyIdPairsFeature = new CatKeyIdPairsFeature();
    IntPairHashSet catKeyIdPairs = catKeyIdPairsFeature.getCidKidPairs();
    CatIdFeature catIdFeature = new CatIdFeature();


    /**
     * Iterate on the standard features
     * This can be done with filtering by hashcode.
     */
    if (standardFeature != null) {
      KeywordFeatureElement[] standardFeatures = standardFeature.getFeatureElements();

      String key = null;
      String category = null;

      for (int i = 0; i < standardFeatures.length; i++) {
        // In a text-entry pass, a document without that entry contributes no standard features at
        // all, not even group 0's category IDs. Otherwise standard features are not checked
        // against positions.
        if(textEntry != null && textEntryPositionList.size() == 0) {
          continue;
        }
        key = standardFeatures[i].getValue();
        category = standardFeatures[i].getCategory();

        // hash check
        if(key != null && (key.hashCode() & 0x7fffffff) % numberOfGroups == groupId) {

          // Reached only for keys of this group. For example, with 4 groups a hash of -7 masks to
          // 2147483641, and 2147483641 % 4 = 1, so only group 1 takes it. A negative category ID
          // means the category is unknown, and then no keyword ID is assigned.
          int cid = categoryTree.getCategoryId(category);

          if (cid >= 0) {
            int kid = put(key);
            catKeyIdPairs.add(new int[] {cid, kid});

            // Unlike keywords, standard features reach the root category only when configured to.
            if(isStandardFeatureIndexedInRootCategory) {
              catKeyIdPairs.add(new int[] {allKeywordCategoryId, kid});
            }

            // Lifting adds the keyword to every ancestor category strictly between the category
            // and the root.
            String sub = CategoryUtils.getSubRootCategoryPath(category);
            if (sub != null && !nonLiftedCategoryPathSet.contains(sub)) {

              Category catNode = categoryTree.getCategory(category);
              Category parent = categoryTree.getParent(catNode);
              if (parent != null) {
                int pcid = parent.getCategoryId();
                IntBuffer buffer = new IntBuffer();

                // For a category a/b/c, the walk collects b and then a and stops at the root,
                // which is excluded here. This assumes every category's parent chain reaches the
                // root.
                while (pcid != allKeywordCategoryId) {
                  buffer.append(pcid);
                  parent = categoryTree.getParent(parent);
                  pcid = parent.getCategoryId();
                }

                int size = buffer.getSize();
                for (int j = 0; j < size; j++) {
                  catKeyIdPairs.add(new int[] {buffer.intAt(j), kid});
                }
              }
            }
          }
        }
        // Category IDs are gathered only in group 0, so each document's categories are recorded
        // once across all groups. This happens for every feature, whatever its hash group and
        // whether the lookup succeeded.
        if(groupId == 0) {
          catIdFeature.add(categoryTree.getCategoryId(standardFeatures[i].getCategory()));
        }
      }
    }

    /**
     * Iterate on the keyword features
     * This can be done with filtering by hashcode.
     */
    if (keywordFeature != null) {
      KeywordFeatureElement[] keywordFeatures = keywordFeature.getFeatureElements();

      String key = null;
      String category = null;

      for (int i = 0; i < keywordFeatures.length; i++) {
        // Keywords in a text-entry pass must fall inside one of that entry's ranges.
        if(textEntry != null) {
          // in the case of text entry
          if(textEntryPositionList.size() == 0) {
            continue;
          }

          // use text entry

          int begin = keywordFeatures[i].getBegin();
          int end = keywordFeatures[i].getEnd();

          // Keywords with begin and end both 0 carry no text position. They pass only when text
          // entries include document categorization.
          if(begin == 0 && end == 0) {
            if(!isTextEntryIncludeDocumentCategorization) {
              continue;
            }

          } else {
            // check whether the keywords are included in the specified text entries
            boolean textEntryPosFlag = false;

            for(int j = 0; j < textEntryPositionList.size(); j++) {
              int[] range =(int[])textEntryPositionList.get(j);
              // A keyword must lie fully inside a range: with range 10–50, a keyword at 12–20 is
              // kept and one at 45–55 is dropped.
              if(begin >= range[0] && end <= range[1]) {
                  textEntryPosFlag = true;
                  break;
              }
            }
            if(!textEntryPosFlag) {
                continue;
            }
          }
        }

        key = keywordFeatures[i].getValue();
        category = keywordFeatures[i].getCategory();

        // hash check
        if(key != null && (key.hashCode() & 0x7fffffff) % numberOfGroups == groupId) {

          int cid = categoryTree.getCategoryId(category);

          if(cid >=0) {
            int kid = put(key);
            catKeyIdPairs.add(new int[] {cid, kid});

            // Keyword features are always added to the root category, whatever the
            // standard-feature flag says.
            catKeyIdPairs.add(new int[] {allKeywordCategoryId, kid});

            String sub = CategoryUtils.getSubRootCategoryPath(category);
            if (sub != null && !nonLiftedCategoryPathSet.contains(sub)) {

              Category catNode = categoryTree.getCategory(category);
              Category parent = categoryTree.getParent(catNode);
              if (parent != null) {
                int pcid = parent.getCategoryId();
                IntBuffer buffer = new IntBuffer();
                while (pcid != allKeywordCategoryId) {
                  buffer.append(pcid);
                  parent = categoryTree.getParent(parent);
                  pcid = parent.getCategoryId();
                }

                int size = buffer.getSize();
                for (int j = 0; j < size; j++) {
                  catKeyIdPairs.add(new int[] {buffer.intAt(j), kid});
                }
              }
            }
          }
        }
        if(groupId == 0) {
          catIdFeature.add(categoryTree.getCategoryId(keywordFeatures[i].getCategory()));
        }
      }
    }

    /**
     * Put the features into the document wrapper.
     */
    doc.setIndexerFeature(CatKeyIdPairsFeature.class, catKeyIdPairsFeature, groupId, textEntry);
    // Both features are stored keyed by group and text entry, so later consumers can tell the
    // passes apart.
    doc.setIndexerFeature(CatIdFeature.class, catIdFeature, groupId, textEntry);
    // Distinct category-keyword pairs plus distinct category IDs.
    return catKeyIdPairs.size() + catIdFeature.getCidSet().size();
  }

  public void postProcess() throws InternalMilneException {
  }

  /**
   * Flushes and releases the ID writer. It must come after every processDocument call.
   */
  public void serialize() throws InternalMilneException {
    writer.close();
    writer = null;
  }

  public void close() throws InternalMilneException {
  }

  /**
   * Returns the ID that the shared writer assigns to the string.
   */
  private int put(String word) throws InternalMilneException {
    return writer.put(word);
  }
}
