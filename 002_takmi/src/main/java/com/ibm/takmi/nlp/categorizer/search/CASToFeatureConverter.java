/*
 * Turns the annotations in a UIMA CAS into flat category/value feature elements that are later
 * indexed and searched. The constructor reads the configuration once. It picks up the string
 * converter for the language, whether metadata is also copied under the root category, which
 * category subtrees are not lifted, and the date category with its parsers and per-kind target
 * paths. getKeywordFeatureElement collects word-sense and contiguous-context elements with spans
 * and running occurrence IDs, then appends root-category copies and ancestor copies.
 * getStandardFeatureElement does the same for metadata pairs, without positions.
 * getIntegerFeatureElements then takes those keyword arrays and derives integer elements from the
 * document date and from integer categories.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.date.DateStringParser;
import com.ibm.takmi.idx.date.TAKMIDate;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.idx.date.DateStringParserImpl;
import com.ibm.takmi.impl.std.idx.date.DateFeature;
import com.ibm.takmi.nlp.annotation_type.ContiguousContext;
import com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.util.StringConverter;
import com.ibm.takmi.util.StringConverterManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;

public class CASToFeatureConverter {

  private static final Logger logger =
      Logger.getLogger(CASToFeatureConverter.class.getName(), "com.ibm.takmi.docat.resource.Messages");
  /**
   * Normalises word, context and (optionally) metadata strings; chosen once per configured
   * language in the constructor.
   */
  private final StringConverter converter;
  /**
   * Sub-root category paths whose keywords liftKeyword never copies up to ancestor categories.
   */
  private Set notLiftedCategoryPathSet = null;
  private final Category allKeywordCategory;
  private final CategoryTree categoryTree;
  /**
   * True only when the "standard" parameter is exactly "yes"; controls whether metadata elements
   * also get a root-category copy.
   */
  private boolean isStandardFeatureIndexedInRootCategory = false;
  /**
   * Stays false unless set elsewhere in this class; while false, setMetaDataAnnotation keeps
   * metadata values as they are.
   */
  private boolean isStandardFeatureStringConvert = false;
  /**
   * Null when no date path is configured, and setDateElement then adds no date elements at all.
   */
  private Category dateCategory;
  private DateStringParser[] dateParsers;
  public static final String STANDARD_FEATURE_INDEXED_IN_ROOT_CATEGORY =
      "standard_feature_indexed_in_root_category";
  /**
   * Maps each date_category_* parameter name to its configured path, but only if that path exists
   * in the tree; for a kind that was not registered, get returns null.
   */
  private final Map dateTypeToCategoryPathMap = new HashMap();

  /**
   * Every InternalMilneException raised during setup is rethrown wrapped in a MilneException, so
   * construction either fully succeeds or fails.
   */
  public CASToFeatureConverter(DatabaseConfiguration config, CategoryTree tree) throws MilneException {
    StringConverterManager manager = StringConverterManager.getInstance();
    try {
      converter = manager.getConverter(config.getLanguage());
    } catch (InternalMilneException e) {
      throw new MilneException(e);
    }
    categoryTree = tree;
    allKeywordCategory = tree.getRootCategory();
    initIsStandardFeatureIndexedInRootCategory(config);
    try {
      notLiftedCategoryPathSet = config.getCategoryTypeConfiguration().getNonLiftedCategoryPathSet(tree);
    } catch(InternalMilneException e) {
      throw new MilneException(e);
    }
    // initDateCategory looks paths up through categoryTree, so it must run after that field is
    // assigned above.
    initDateCategory(config);
  }
  /**
   * A missing date path only logs a warning and leaves dateCategory and dateParsers null. A path
   * that is not in the tree, or an empty format list, fails construction.
   */
  private void initDateCategory(DatabaseConfiguration config) throws MilneException {
    String datePath = config.getDateCategoryPath();
    try {
      if (datePath == null) {
        logger.log(Level.WARNING, "IUSC0475W", new Object[] { "date_format_entries", "path" });

        return;
      }
      dateCategory = categoryTree.getCategory(datePath);
      if (dateCategory == null) {
        logger.log(Level.SEVERE,
            "IUSC0476E",
            new Object[] { "date_format_entries", "path", datePath });
        throw new InternalMilneException(
            "Configuration error: Date category not found. tag="
                + "date_format_entries"
                + " attribute="
                + "path"
                + " specified_path="
                + datePath);
      }
      DateFormat[] formats = config.getDateFormatEntries();
      if (formats == null || formats.length == 0) {
        logger.log(Level.SEVERE, "IUSC0477E", new Object[] { "date_format_entry", "value" });
        throw new InternalMilneException(
            "Configuration error: Date format not set. tag=" + "date_format_entry" + " attribute=" + "value");
      }

      // One parser per configured format, kept in configuration order; parseDateString tries them
      // in this order.
      dateParsers = new DateStringParser[formats.length];
      for (int i = 0; i < dateParsers.length; i++) {
        dateParsers[i] = new DateStringParserImpl(formats[i]);
      }
      // Each date kind is registered independently, so some kinds may be mapped and others not.
      initDateTypeToCategoryPathMap(config, "date_category_yyyy");
      initDateTypeToCategoryPathMap(config, "date_category_yyyymm");
      initDateTypeToCategoryPathMap(config, "date_category_yyyymmdd");
      initDateTypeToCategoryPathMap(config, "date_category_yyyyww");
      initDateTypeToCategoryPathMap(config, "date_category_day_of_month");
      initDateTypeToCategoryPathMap(config, "date_category_day_of_week");

    } catch (InternalMilneException e) {
      throw new MilneException(e);
    }
  }

  /**
   * An unset parameter is silently ignored; a path that is not found in the tree only logs a
   * warning and leaves the kind unmapped.
   */
  private void initDateTypeToCategoryPathMap(DatabaseConfiguration config, String type) throws InternalMilneException {
    String path = config.getParam("common", type);
    if (path != null) {
      Category cat = categoryTree.getCategory(path);
      if (cat != null) {
        dateTypeToCategoryPathMap.put(type, path);
      } else {
        if (logger.isLoggable(Level.WARNING)) {
          logger.log(Level.WARNING, "IUSC0478W", path);
        }
      }
    }
  }

  /**
   * The match is case-sensitive: "yes" enables with an info log, absent or "no" disables, and any
   * other value such as "Yes" logs a warning and disables.
   */
  private void initIsStandardFeatureIndexedInRootCategory(DatabaseConfiguration config)
    throws MilneException {

    final String p = STANDARD_FEATURE_INDEXED_IN_ROOT_CATEGORY;
    final String DEFAULT = "yes";
    String param = null;

    try {

      param = config.getParam("standard", p);

    } catch (InternalMilneException e) {
      throw new MilneException(e);
    }

    if (param != null && "yes".equals(param)) {
      logger.log(Level.INFO, "IUSC0479I");
      isStandardFeatureIndexedInRootCategory = true;
    } else if (param == null || "no".equals(param)) {
      isStandardFeatureIndexedInRootCategory = false;
    } else {
      logger.log(Level.WARNING, "IUSC0480W", new Object[] { param, p });
      isStandardFeatureIndexedInRootCategory = false;
    }
  }

  private String stringConvert(String val) {
    return converter.convert(val);
  }

  /**
   * occId is threaded through all four steps so occurrence IDs keep rising across the whole array.
   * For example, three word-sense elements get 1 to 3 and one context element gets 4, and their
   * root copies then continue at 5 to 8. Root copies are added before lifting, so liftKeyword sees
   * them and skips them by their root path.
   */
  public KeywordFeatureElement[] getKeywordFeatureElement(JCas jCas) throws MilneException {
    List result = new ArrayList();
    // With this flag, derived copies inherit the source span and take a fresh occurrence ID.
    boolean RETURN_POSITION = true;

    int occId = 0;
    occId = setTAKMIWordAnnotation(occId, jCas, result);
    occId = setContiguousContextAnnotation(occId, jCas, result);
    occId = setAllKeywordCategory(result, RETURN_POSITION, occId);
    occId = liftKeyword(result, RETURN_POSITION, occId);
    return (KeywordFeatureElement[]) result.toArray(new KeywordFeatureElement[result.size()]);
  }

  /**
   * Metadata elements carry no span or occurrence ID, so the root and lifted copies are built with
   * the flag off and get none set either.
   */
  public KeywordFeatureElement[] getStandardFeatureElement(JCas jCas) throws MilneException {
    List result = new ArrayList();

    setMetaDataAnnotation(jCas, result);
    if (isStandardFeatureIndexedInRootCategory) {
      setAllKeywordCategory(result);
    }
    liftKeyword(result);
    return (KeywordFeatureElement[]) result.toArray(new KeywordFeatureElement[result.size()]);
  }

  /**
   * Date elements come only from keywordFeatureElements, which must not be null when a date
   * category is configured. Integer-category elements come from both arrays, and a null
   * targetDateElements is simply skipped.
   */
  public IntegerFeatureElement[] getIntegerFeatureElements(KeywordFeatureElement[] keywordFeatureElements,
      KeywordFeatureElement[] targetDateElements) {
    List resultList = new ArrayList();
    setDateElement(keywordFeatureElements, resultList);
    setIntegerCategory(keywordFeatureElements, resultList);
    setIntegerCategory(targetDateElements, resultList);
    return (IntegerFeatureElement[]) resultList.toArray(new IntegerFeatureElement[resultList.size()]);
  }

  private int setAllKeywordCategory(List result) {
    return setAllKeywordCategory(result, false, 0);
  }

  /**
   * The loop bound is fixed at the starting size, so copies appended here are not copied again.
   * Any entry that is not a KeywordFeatureElement throws IllegalStateException. The returned occId
   * has grown by one per copy when IDs are set, and is unchanged otherwise.
   */
  private int setAllKeywordCategory(List result, boolean setOccurenceId, int occId) {
    int initialSize = result.size();
    KeywordFeatureElement feature = null;
    KeywordFeatureElement te = null;
    for (int i = 0; i < initialSize; i++) {
      if (!(result.get(i) instanceof KeywordFeatureElement)) {
        throw new IllegalStateException("Unknown class:" + result.get(i).getClass().getName());
      }
      feature = (KeywordFeatureElement) result.get(i);
      te = new KeywordFeatureElement(allKeywordCategory.getPath(), feature.getValue());
      if (setOccurenceId) {
        te.setBegin(feature.getBegin());
        te.setEnd(feature.getEnd());
        occId++;
        te.setOccurrenceID(occId);
      }
      result.add(te);
    }
    return occId;
  }

  private int liftKeyword(List result) throws MilneException {
    return liftKeyword(result, false, 0);
  }

  /**
   * For each original element outside the root, adds one copy per ancestor strictly between its
   * category and the root. For a chain c → b → a → root, an element in c gains copies in b and a
   * but not in the root. Because the bound is the starting size, these new copies are never lifted
   * again.
   */
  private int liftKeyword(List result, boolean setOccurenceId, int occId) throws MilneException {
    int initialSize = result.size();
    KeywordFeatureElement feature = null;
    for (int i = 0; i < initialSize; i++) {
      if (!(result.get(i) instanceof KeywordFeatureElement)) {
        throw new IllegalStateException("Unknown class:" + result.get(i).getClass().getName());
      }
      feature = (KeywordFeatureElement) result.get(i);
      final String catPath = feature.getCategory();
      if (catPath.equals(allKeywordCategory.getPath())) {
        continue;
      }
      try {
        final String rootCatPath = CategoryUtils.getSubRootCategoryPath(catPath);

        // A category with no sub-root path, or one under a configured non-lifted subtree, keeps
        // only its own element.
        if (rootCatPath == null || notLiftedCategoryPathSet.contains(rootCatPath)) {
          continue;
        }
        Category currentCategory = categoryTree.getCategory(catPath);
        // The walk stops at a null parent or at the root, so the root never receives a lifted
        // copy.
        while ((currentCategory = categoryTree.getParent(currentCategory)) != null
            && !categoryTree.isRootCategory(currentCategory)) {

          KeywordFeatureElement te = new KeywordFeatureElement(currentCategory.getPath(), feature.getValue());

          if (setOccurenceId) {
            te.setBegin(feature.getBegin());
            te.setEnd(feature.getEnd());
            occId++;
            te.setOccurrenceID(occId);
          }
          result.add(te);
        }
      } catch (InternalMilneException e) {
        throw new MilneException(e);
      }
    }
    return occId;
  }
  /**
   * Emits one element for each category of each word sense, all sharing the word's span, with the
   * lex passed through the converter. A word with two senses in two categories each yields four
   * elements numbered tmpofst+1 to tmpofst+4.
   */
  private int setTAKMIWordAnnotation(int tmpofst, JCas jCas, List result) {
    FSIndex fsIndex =
        jCas.getJFSIndexRepository().getAnnotationIndex(com.ibm.takmi.nlp.annotation_type.TAKMIWord.type);
    int begin = 0;
    int end = 0;
    TAKMIWord word = null;
    KeywordFeatureElement keyword = null;
    for (FSIterator iter = fsIndex.iterator(); iter.hasNext(); ) {
      word = (TAKMIWord) iter.next();
      FSArray wordSenseArray = word.getWordSenseList();
      begin = word.getBegin();
      end = word.getEnd();
      for (int j = 0; j < wordSenseArray.size(); j++) {
        WordSense wordSense = (WordSense) wordSenseArray.get(j);
        String lex = wordSense.getLex();
        lex = stringConvert(lex);
        StringArray cat = wordSense.getCategories();
        for (int i = 0; i < cat.size(); i++) {
          String path = wordSense.getCategories(i);
          keyword = new KeywordFeatureElement(path, lex);
          keyword.setBegin(begin);
          keyword.setEnd(end);
          tmpofst++;
          keyword.setOccurrenceID(tmpofst);
          result.add(keyword);
        }
      }
    }
    return tmpofst;
  }
  /**
   * Emits one element per context annotation, using its converted representation as the value and
   * its own category and span.
   */
  private int setContiguousContextAnnotation(int tmpofst, JCas jCas, List result) {
    FSIndex fsIndex =
        jCas.getJFSIndexRepository().getAnnotationIndex(com.ibm.takmi.nlp.annotation_type.ContiguousContext.type);
    int begin = 0;
    int end = 0;
    ContiguousContext conContext = null;
    KeywordFeatureElement keyword = null;
    for (FSIterator iter = fsIndex.iterator(); iter.hasNext(); ) {
      conContext = (ContiguousContext) iter.next();
      begin = conContext.getBegin();
      end = conContext.getEnd();
      String category = conContext.getCategory();
      String value = conContext.getRepresentation();
      value = stringConvert(value);
      keyword = new KeywordFeatureElement(category, value);
      keyword.setBegin(begin);
      keyword.setEnd(end);
      tmpofst++;
      keyword.setOccurrenceID(tmpofst);
      result.add(keyword);
    }
    return tmpofst;
  }

  /**
   * Annotations whose pair list is null are skipped; each pair becomes one element with no span or
   * occurrence ID.
   */
  private void setMetaDataAnnotation(JCas jCas, List result) {
    FSIndex fsIndex =
        jCas.getJFSIndexRepository().getAnnotationIndex(com.ibm.takmi.nlp.annotation_type.TAKMIMetaData.type);
    TAKMIMetaData metaData = null;
    for (FSIterator iter = fsIndex.iterator(); iter.hasNext(); ) {
      metaData = (TAKMIMetaData) iter.next();
      FSArray fsArray = metaData.getItemCategoryValuePairList();
      if (fsArray == null) {
        continue;
      }

      for (int i = 0; i < fsArray.size(); i++) {
        TAKMICategoryValuePair value = (TAKMICategoryValuePair) fsArray.get(i);
        String category = value.getCategory();
        String string = value.getValue();
        if (isStandardFeatureStringConvert) {
          string = stringConvert(string);
        }
        result.add(new KeywordFeatureElement(category, string));
      }
    }
  }

  /**
   * Only the first element under the date category is parsed, and more than one logs a warning.
   * When none is found or parsing fails, a default DateFeature is used. So once dateCategory is
   * set, exactly six elements are always added.
   */
  private void setDateElement(KeywordFeatureElement[] keywordFeatureElement, List resultList) {

    if (dateCategory == null) {
      return;
    }
    List dateElementList = new ArrayList();
    for (int i = 0; i < keywordFeatureElement.length; i++) {
      if (keywordFeatureElement[i].getCategory().equals(dateCategory.getPath())) {
        dateElementList.add(keywordFeatureElement[i]);
      }
    }
    String date = null;
    TAKMIDate takmiDate = null;
    if (dateElementList.size() > 0) {
      if (dateElementList.size() > 1) {
        logger.log(Level.WARNING, "IUSC0481W", dateCategory.getPath());
      }
      date = ((KeywordFeatureElement) dateElementList.get(0)).getValue();
      takmiDate = parseDateString(date);

      if (takmiDate == null) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, "IUSC0482I", date);
        }
      }
    }

    DateFeature dateFeature = null;
    if (takmiDate != null) {
      dateFeature = new DateFeature(takmiDate);
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "IUSC0483I", new Object[] { date, dateFeature });
      }
    } else {
      dateFeature = new DateFeature();
    }
    // IntegerFeatureElement rejects a null category, so each of the six date kinds must be present
    // in dateTypeToCategoryPathMap here.
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_yyyy"),
            dateFeature.getYyyy()));
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_yyyymm"),
            dateFeature.getYyyymm()));
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_yyyymmdd"),
            dateFeature.getYyyymmdd()));
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_yyyyww"),
            dateFeature.getYyyyww()));
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_day_of_month"),
            dateFeature.getDayOfMonth()));
    resultList.add(
        new IntegerFeatureElement(
            (String) dateTypeToCategoryPathMap.get("date_category_day_of_week"),
            dateFeature.getDayOfWeek()));
  }

  /**
   * Tries the parsers in order and the first non-null result wins. An exception from one parser is
   * ignored and the next is tried, and null is returned if all of them fail.
   */
  private TAKMIDate parseDateString(String dateString) {
    TAKMIDate takmiDate = null;
    for (int i = 0; i < dateParsers.length; i++) {
      try {
        takmiDate = dateParsers[i].parse(dateString);
        if (takmiDate != null) {
          break;
        }
      } catch (Exception e) {
      }
    }
    return takmiDate;
  }

  /**
   * Only elements whose category the tree reports as integer are converted. A null value is
   * skipped, "42" yields value 42, and a non-integer such as "12.5" is logged and skipped.
   */
  private void setIntegerCategory(KeywordFeatureElement[] keywordFeatureElements, List resultList) {
    if (keywordFeatureElements == null) {
      return;
    }
    for (int i = 0; i < keywordFeatureElements.length; i++) {
      String category = keywordFeatureElements[i].getCategory();
      if (categoryTree.isIntegerCategory(category)) {
        String value = keywordFeatureElements[i].getValue();
        int min = Integer.MIN_VALUE;
        if (value == null) {
          continue;
        }
        int minvalue;
        try {
          minvalue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          logger.log(Level.WARNING, "IUSC0484W Illegal value format : [" + value + "]", e);
          continue;
        }
        resultList.add(new IntegerFeatureElement(category, minvalue));
      }
    }
  }
}
