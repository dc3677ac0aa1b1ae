/*
 * Builds a time-series frequency view: init reads date-category paths and the fiscal start month
 * from the database configuration, and execute turns a time-series query into per-period document
 * counts. execute picks a date category for the requested time scale, optionally narrows documents
 * with the search engine, and asks the index reader for number/frequency pairs in that category.
 * For date_half and date_quarter it folds monthly yyyymm values into fiscal halves or quarters.
 * The pairs are then ordered by time value, ascending or descending, and wrapped in a
 * StandardTimeSeriesViewResult. init must run before execute, which reads the map, category tree,
 * engines and startMonth that init sets.
 */
package com.ibm.takmi.impl.std.mining.timeseriesview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocFunction;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryFreqArray;
import com.ibm.takmi.impl.std.idx.result.NumberFreqArray;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewFunction;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewQuery;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewResult;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.QuickSort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardTimeSeriesViewFunction extends TimeSeriesViewFunction {
  /**
   * Config key name, reused in the range error messages; init reads the same key through a literal
   * string.
   */
  public static final String DATE_YEAR_HALF_START_MONTH =
      "date_year_start_month";

  private static final int MONTHS_IN_YEAR = 12;
  private static final int MONTHS_IN_HALF = MONTHS_IN_YEAR / 2;
  private static final int MONTHS_IN_QUARTER = MONTHS_IN_YEAR / 4;

  private static final Logger logger = Logger.getLogger(
      StandardTimeSeriesViewFunction.class.getName()
      );

  private DatabaseConfiguration dbConfig;
  private CategoryTree categoryTree;
  protected SearchEngine searchEngine;
  protected IndexReader indexReader;
  /**
   * Maps each supported time-scale name to the configured category path whose id execute queries;
   * it is filled only by init, so execute needs init first.
   */
  private Map typeStringToCategoryPathMap;

  /**
   * 選択肢の起始月を設定
   * 1:January,2:February,3:March,4:April,5:May,6:June
   * 7:July,8:August,9:September,10:October,11:November,12:December
   */
  private int startMonth = 0;
  
  /**
   * Stores the collaborators, then fills the path map and validates startMonth; on a bad start
   * month it throws InternalMilneException before date_quarter and date_half are added to the map.
   */
  public synchronized void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree,
      SearchEngine searchEngine, IndexReader indexReader)
      throws InternalMilneException {
    this.dbConfig = dbConfig;
    this.categoryTree = categoryTree;
    this.searchEngine = searchEngine;
    this.indexReader = indexReader;

    /**
     * マップへ種類のキーと対応するカテゴリーパスを設定
     * キー ：　XMLと同様のタイムスケールのタイプ
     * バリュー：　頻度取得で使用するベースのカテゴリのidを持つパス
     * データベースコンフィグから取得
     */
    typeStringToCategoryPathMap = new HashMap();
    typeStringToCategoryPathMap.put("date_category_yyyy",
        this.dbConfig.getParam("common",
            "date_category_yyyy"));
    typeStringToCategoryPathMap.put(
        "date_category_yyyymm",
        this.dbConfig.getParam("common",
            "date_category_yyyymm"));
    typeStringToCategoryPathMap.put(
        "date_category_yyyyww",
        this.dbConfig.getParam("common",
            "date_category_yyyyww"));
    typeStringToCategoryPathMap.put(
        "date_category_yyyymmdd",
        this.dbConfig.getParam("common",
            "date_category_yyyymmdd"));
    typeStringToCategoryPathMap.put(
        "date_category_day_of_week",
        this.dbConfig.getParam("common",
            "date_category_day_of_week"));
    typeStringToCategoryPathMap.put(
        "date_category_day_of_month",
        this.dbConfig.getParam("common",
            "date_category_day_of_month"));

    /*
     * Xmlの"date_year_start_month"から 選択肢の起始月を取得
     */
    String startStr = this.dbConfig.getParam("common",
        "date_year_start_month");
    // A missing key leaves startMonth at 0, which the range check below rejects, so the key is in
    // effect required.
    if (startStr != null) {
      try {
        startMonth = Integer.parseInt(startStr);
      } catch (Throwable e) {
        throw new InternalMilneException("Failed to parse startMonth : " +
            startStr, e);
      }
    }
    // Only 1 to 12 passes; for example 0 (from a missing key) or 13 is logged as SEVERE and then
    // thrown.
    if ((startMonth < 1) || (startMonth > MONTHS_IN_YEAR)) {
      String message = new StringBuffer()
          .append("IUSS0633E ")
          .append(DATE_YEAR_HALF_START_MONTH)
          .append(" must be between 1 and ")
          .append(MONTHS_IN_YEAR)
          .append(" : [")
          .append(startMonth)
          .append("]")
          .toString();

      logger.log(Level.SEVERE, message);
      throw new InternalMilneException(
          DATE_YEAR_HALF_START_MONTH + " must be between 1 and " +
          MONTHS_IN_YEAR + " : [" + startMonth + "]");
    }
    // Half and quarter views have no category of their own: they read the monthly yyyymm category,
    // and execute regroups its values using startMonth, which has passed the check by this point.
    typeStringToCategoryPathMap.put(
        "date_quarter",
        this.dbConfig.getParam("common",
            "date_category_yyyymm"));
    typeStringToCategoryPathMap.put(
        "date_half",
        this.dbConfig.getParam("common",
            "date_category_yyyymm"));
  }

  /**
   * Needs init first. A null time scale or sort falls back to date_category_yyyy or sort_asc,
   * while an unknown sort is rejected.
   */
  public MiningResult execute(MiningQuery miningQuery)
      throws InternalMilneException {
    if (miningQuery == null) {
      throw new InternalMilneException("Null MiningQuery.");
    }

    TimeSeriesViewQuery timeSeriesViewQuery;
    try {
      timeSeriesViewQuery = (TimeSeriesViewQuery)miningQuery;
    } catch (ClassCastException e) {
      throw new InternalMilneException("Invalid type of query.", e);
    }

    String type = timeSeriesViewQuery.getTimeScale();
    
    //入力された時間のタイプによって処理を切り替え
    if (type == null) {
        type = "date_category_yyyy";
    }
    // Resolves the configured path for the type; a null category means the type is not supported
    // here.
    Category typeCategory =
        categoryTree.getCategory((String)typeStringToCategoryPathMap.get(type));
    if (typeCategory == null) {
      throw new InternalMilneException("Type " + type + " is not supported.");
    }

    String sort = timeSeriesViewQuery.getSort();
    
    //入力されたソート順をチェック
    if (sort == null) {
        sort = "sort_asc";
    }
    if (!("sort_asc".equals(sort)
        || "sort_desc".equals(sort))) {
      throw new InternalMilneException("Sort " + sort + " is not supported.");
    }

    SearchQuery searchQuery = timeSeriesViewQuery.getSearchQuery();
    SearchResult searchResult = null;
    // Without a search query searchResult stays null, and the index query gets only the category
    // id, with no id list.
    if (searchQuery != null) {
      searchResult = searchEngine.search(searchQuery);
    }

    NumToDocQueryFreqArray numToDocQuery = null;
    if (searchResult != null) {
      int[] idList = searchResult.getIdList();
      // Sorting a copy leaves the array returned by getIdList untouched.
      int[] sortedIdList = new int[idList.length];
      System.arraycopy(idList, 0, sortedIdList, 0, idList.length);
      // Ids must be sorted ascending.
      Arrays.sort(sortedIdList);
      numToDocQuery = new NumToDocQueryFreqArray(typeCategory.getCategoryId(),
          sortedIdList);
      numToDocQuery.setTextEntry(timeSeriesViewQuery.getTextEntry());
    } else {
      numToDocQuery = new NumToDocQueryFreqArray(typeCategory.getCategoryId());
      numToDocQuery.setTextEntry(timeSeriesViewQuery.getTextEntry());
    }
    NumberFreqArray nfa = (NumberFreqArray)indexReader.execute(numToDocQuery);

    // Default result pairs each number from the index with its frequency; the half and quarter
    // branches below replace it.
    TimeSeriesViewResult tempResult =
        new StandardTimeSeriesViewResult(searchResult,
            nfa.getNumbers(),
            nfa.getFreqs(),
            typeCategory);

    /* 半期ごとに集計する (キー: 年度 * 10 + 半期番号、-1 はそのまま集計) */
    if ("date_half".equals(type)) {
      // Worked example with startMonth 4, so secondHalfStart is 10: 202402 has month 2 < 4, so it
      // becomes month 14 of fiscal year 2023 and, being at least 10, gets key 20232; 202405 stays
      // in 2024 with month 5 < 10 and gets key 20241.
      IntIntHashTable table = new IntIntHashTable();
      int[] numbers = nfa.getNumbers();
      int[] numberFreqs = nfa.getFreqs();
      int secondHalfStart = startMonth + MONTHS_IN_HALF;
      for (int i = 0; i < numbers.length; i++) {
        // -1 goes to its own bucket and is never split as yyyymm.
        if (numbers[i] == -1) {
          table.add(-1, numberFreqs[i]);
        } else {
          /* yyyymm を年度と起始月からの月に分ける */
          int year = numbers[i] / 100;
          int month = numbers[i] % 100;
          // Months before the start month belong to the previous fiscal year and are shifted to 13
          // and up, so every month of a fiscal year lies in startMonth to startMonth + 11.
          if (month < startMonth) {
            month += MONTHS_IN_YEAR;
            year--;
          }
          if (month < secondHalfStart) {
            table.add(year * 10 + 1, numberFreqs[i]);
          } else {
            table.add(year * 10 + 2, numberFreqs[i]);
          }
        }
      }
      // Row 0 holds the keys and row 1 the matching values, index by index, which become the time
      // values and frequencies.
      int[][] keysAndValues = table.keysAndValues();
      tempResult = new StandardTimeSeriesViewResult(searchResult,
          keysAndValues[0],
          keysAndValues[1],
          typeCategory);
    } else if ("date_quarter".equals(type)) {
      /* 四半期ごとに集計する (キー: 年度 * 10 + 四半期番号、-1 はそのまま集計) */
      IntIntHashTable table = new IntIntHashTable();
      int[] numbers = nfa.getNumbers();
      int[] numberFreqs = nfa.getFreqs();
      // With startMonth 4 the quarter boundaries are 7, 10 and 13, so 202402 (shifted to month 14
      // of fiscal 2023) gets key 20234 and 202408 gets key 20242.
      int secondQuarterStart = startMonth + MONTHS_IN_QUARTER;
      int thirdQuarterStart = secondQuarterStart + MONTHS_IN_QUARTER;
      int fourthQuarterStart = thirdQuarterStart + MONTHS_IN_QUARTER;
      for (int i = 0; i < numbers.length; i++) {
        if (numbers[i] == -1) {
          table.add(-1, numberFreqs[i]);
        } else {
          /* yyyymm を年度と起始月からの月に分ける */
          int year = numbers[i] / 100;
          int month = numbers[i] % 100;
          if (month < startMonth) {
            month += MONTHS_IN_YEAR;
            year--;
          }
          if (month < secondQuarterStart) {
            table.add(year * 10 + 1, numberFreqs[i]);
          } else if (month < thirdQuarterStart) {
            table.add(year * 10 + 2, numberFreqs[i]);
          } else if (month < fourthQuarterStart) {
            table.add(year * 10 + 3, numberFreqs[i]);
          } else {
            table.add(year * 10 + 4, numberFreqs[i]);
          }
        }
      }
      int[][] keysAndValues = table.keysAndValues();
      tempResult = new StandardTimeSeriesViewResult(searchResult,
          keysAndValues[0],
          keysAndValues[1],
          typeCategory);
    }

    /* TimeValueとfreqsの値を取得する */
    int[] timeValues = tempResult.getTimeValues();
    int[] freqs = tempResult.getFreqs();

    /* その前にTimeValueとfreqs分配列を作っておく(ソートでも用意しとく) */
    int[] sortedTimeValues = new int[timeValues.length];
    int[] sortedFreqs = new int[freqs.length];

    /* TimeValueをQuickSortする(その際idxの順番もソートしてあげなくてはいけない) */
    int[] idx = null;
    // idx is used as an index permutation in ascending time order; freqs are read through the same
    // indexes so each frequency stays with its time value.
    idx = QuickSort.sort(timeValues);

    /* 実際にTimeValueとfreqsに値を設定していく昇順と降順はここで対応 */
    if ("sort_asc".equals(sort)) {
      for (int i = 0, n = idx.length; i < n; i++) {
        sortedTimeValues[i] = timeValues[idx[i]];
        sortedFreqs[i] = freqs[idx[i]];
      }
    } else {
      // Descending reads idx from the back: with three values, i = 0 takes idx[2].
      for (int i = 0, n = idx.length; i < n; i++) {
        sortedTimeValues[i] = timeValues[idx[idx.length - i - 1]];
        sortedFreqs[i] = freqs[idx[idx.length - i - 1]];
      }
    }

    // The final result carries the reordered arrays and the chosen category; searchResult is null
    // when the query had no search query.
    TimeSeriesViewResult result = new StandardTimeSeriesViewResult(searchResult,
        sortedTimeValues,
        sortedFreqs,
        typeCategory);

    return result;
  }

  /**
   * Declares NumToDocFunction as the index-reader function this mining function needs; execute
   * sends the index reader a NumToDocQueryFreqArray.
   */
  public Class[] getRequiredIndexReaderFunctions() {
    Class[] resultClasses = {NumToDocFunction.class};
    return resultClasses;
  }

  /**
   * Query type for this function; execute itself only casts to the TimeSeriesViewQuery interface.
   */
  public Class getQueryClass() {
    return StandardTimeSeriesViewQuery.class;
  }

  /**
   * Creates an empty query whose getters return null until setParameters runs, so execute would
   * apply its defaults.
   */
  protected TimeSeriesViewQuery newTimeSeriesViewQuery() {
    return new StandardTimeSeriesViewQuery();
  }
}
