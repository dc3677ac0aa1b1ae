package com.ibm.takmi.impl.std.mining.topicview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocFunction;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocFunction;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdFunction;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryIdToStr;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocFunction;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.topicview.TopicViewFunction;
import com.ibm.takmi.mining.topicview.TopicViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.util.AlertGenerator;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.QuickSort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In this class, the topic view function is implemented.
 * The basic algorithm is as follows.
 * (0) Parameter validation: already done by {@link StandardTopicViewQuery}
 * (1) Get the set of ids to be counted. (Query to search engine)
 * (2) Get all the doc ids for each key. (Query to index read engine)
 * (3) Get the frequency distribution according to each time.
 *     (Query to index read engine)
 * (4) For each key and timestamp, calculate the indicator
 *     (the co-occurrence count for the key and timestamp is needed.)
 * (5) Sort the entries according to the specified sort mode.
 * (6) Output the result
 */
public class StandardTopicViewFunction extends TopicViewFunction {

  private static final Logger logger = Logger.getLogger(StandardTopicViewFunction.class.getName());

  private static final int DEFAULT_DISPLAY_SIZE = 20;
  private static final int WARNING_DISPLAY_SIZE = 1000;

  private DatabaseConfiguration dbConfig = null;
  private CategoryTree categoryTree = null;
  protected SearchEngine searchEngine = null;
  protected IndexReader indexReader = null;

  private Map typeStringToCategoryPathMap;

  protected TopicViewQuery newTopicViewQuery(){
    return new StandardTopicViewQuery();
  }

  public synchronized void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader) throws InternalMilneException{

    this.dbConfig = dbConfig;
    this.categoryTree = categoryTree;
    this.searchEngine = searchEngine;
    this.indexReader = indexReader;

    typeStringToCategoryPathMap = new HashMap();
    // Each time scale name maps to a category path read from the "common" section of the
    // configuration; a missing parameter is caught in execute when the path does not resolve to a
    // category.
    typeStringToCategoryPathMap.put( "date_category_yyyy",
				     this.dbConfig.getParam("common", "date_category_yyyy"));
    typeStringToCategoryPathMap.put( "date_category_yyyymm",
				     this.dbConfig.getParam("common", "date_category_yyyymm"));
    typeStringToCategoryPathMap.put( "date_category_yyyyww",
				     this.dbConfig.getParam("common", "date_category_yyyyww"));
    typeStringToCategoryPathMap.put( "date_category_yyyymmdd",
				     this.dbConfig.getParam("common", "date_category_yyyymmdd"));
    typeStringToCategoryPathMap.put( "date_category_day_of_week",
				     this.dbConfig.getParam("common", "date_category_day_of_week"));
    typeStringToCategoryPathMap.put( "date_category_day_of_month",
				     this.dbConfig.getParam("common", "date_category_day_of_month"));
  }

  public Class[] getRequiredIndexReaderFunctions(){
    return new Class[]{ NumToDocFunction.class,
			KeyAndDocFunction.class,
			KeyIdFunction.class,
			CatToDocFunction.class };
  }

  public Class getQueryClass(){
    return StandardTopicViewQuery.class;
  }

  /**
   * Executes a topic view based on the given query.
   *
   * For each key (or child category) and each time point, the co-occurrence
   * count is computed, the indicator selected by the query is calculated from
   * these counts, and the entries are sorted according to the sort mode.
   *
   * @param query The query to be processed.
   * @return The result of processing the query.
   */
  public MiningResult execute(final MiningQuery query) throws InternalMilneException{

    if(query==null){

      logger.log( Level.SEVERE,
		  "IUSS0636E Invalid query: query=null" );
      throw new InternalMilneException("Invalid query: query=null");
    }

    TopicViewQuery topicViewQuery = null;

    try{
      topicViewQuery = (TopicViewQuery)query;
    }
    catch(ClassCastException e){
      throw new InternalMilneException("Invalid type of query.", e);
    }

    Category category = topicViewQuery.getCategory();
    boolean subcategoryFlag = topicViewQuery.isSubcategoryFlag();
    SearchQuery searchQuery = topicViewQuery.getSearchQuery();

    String timeScale = topicViewQuery.getTimeScale();

    Category timeCategory = null;

    // Only the six time scales registered in init are accepted; any other value means the query
    // did not validate its parameter.
    if(!typeStringToCategoryPathMap.containsKey(timeScale)){

      logger.log( Level.SEVERE,
		  "IUSS0637E Internal error: the parameter is not validated by the query." +
		  " time_scale=" + timeScale );
      throw new InternalMilneException("Internal error: the parameter is not validated by the query." +
				       " time_scale=" + timeScale);
    }

    timeCategory = categoryTree.getCategory((String)typeStringToCategoryPathMap.get(timeScale));

    if(timeCategory==null){
      logger.log( Level.SEVERE,
		  "IUSS0638E Configuration error: time category not solved." +
		  " time_scale=" + timeScale +
		  " time_category_path=" + (String)typeStringToCategoryPathMap.get(timeScale));
      throw new InternalMilneException("Configuration error: time category not solved." +
				       " time_scale=" + timeScale +
				       " time_category_path=" + (String)typeStringToCategoryPathMap.get(timeScale));
    }

    int maxLinesToDisplay = topicViewQuery.getMaxLinesToDisplay();
    // A value of zero or less means no limit was given, so the default of 20 lines is used; values
    // of 1000 or more are allowed but logged.
    if(maxLinesToDisplay<=0){
      maxLinesToDisplay = DEFAULT_DISPLAY_SIZE;
    }
    else if(maxLinesToDisplay>=WARNING_DISPLAY_SIZE){
      logger.log( Level.WARNING,
		  "IUSS0639W Big display size : " + maxLinesToDisplay );
    }


    //////////////////////////////////////////////////////////////////////
    // Step (1)
    //////////////////////////////////////////////////////////////////////

    int[] searchIds = null;
    SearchResult searchResult = null;
    // searchIds stays null when there is no search query, which the index queries below treat as
    // the whole record set.
    if(searchQuery!=null){ // if the query is null, all the records are searched.

      searchResult = searchEngine.search( searchQuery );
      int[] idsUnsorted = searchResult.getIdList();
      searchIds = new int[idsUnsorted.length];

      // QuickSort.sort returns an index permutation, not sorted values; for ids {7,2,5} the order
      // is {1,2,0}, giving {2,5,7}.
      int[] order = QuickSort.sort(idsUnsorted);
      for(int i=0;i<order.length;i++){ // sort
	searchIds[i] = idsUnsorted[order[i]];
      }
    }

    int[][] docsByGroupedKey = null; // gouped key
    Object d = null;
    Category[] categories = null;
    String[] keyStrs = null;
    int[] keyFreqs = null;

    if(subcategoryFlag){
      /* category indicates the parent category */

      Category[] children = categoryTree.getChildren(category);
      int[] categoryIds = new int[children.length];
      for(int i=0;i<categoryIds.length;i++){
	categoryIds[i] = children[i].getCategoryId();
      }

      CatToDocQueryDocSetArray catToDocQuery = new CatToDocQueryDocSetArray(categoryIds,
									    searchIds,
									    maxLinesToDisplay);
      catToDocQuery.setTextEntry(topicViewQuery.getTextEntry());
      DocSetArray docSetArray = (DocSetArray)indexReader.execute(catToDocQuery);

      // The index reader may return fewer entries than there are children, for example when it is
      // capped by maxLinesToDisplay, so array sizes follow docSetArray and not children.
      keyStrs = new String[docSetArray.getSize()];
      docsByGroupedKey = docSetArray.getDocs();
      int[] categoryIdsSorted = docSetArray.getIds();
      categories = new Category[categoryIdsSorted.length];

      keyFreqs = docSetArray.getFreqs();

      for(int i=0;i<keyStrs.length;i++){
	categories[i] = categoryTree.getCategory(categoryIdsSorted[i]);
	keyStrs[i] = categories[i].getName();
      }
    }
    else{ // All the keys are derived from the descendants of the category.

      KeyAndDocQueryDocSetArray keyAndDocQuery = new KeyAndDocQueryDocSetArray( category.getCategoryId(),
										searchIds,
										maxLinesToDisplay );
      keyAndDocQuery.setTextEntry(topicViewQuery.getTextEntry());
      DocSetArray docSetArray = (DocSetArray)indexReader.execute(keyAndDocQuery);
      docsByGroupedKey = docSetArray.getDocs(); //groped by key
      String keyStrsUnsorted[] = new String[docSetArray.getSize()];
      keyFreqs = docSetArray.getFreqs();

      KeyIdQueryIdToStr keyIdQuery = new KeyIdQueryIdToStr(docSetArray.getIds());
      // The key strings come back in the same order as the ids passed in, so keyStrs[i] lines up
      // with docsByGroupedKey[i] and keyFreqs[i].
      keyStrs = ((KeyStrArray)indexReader.execute(keyIdQuery)).getKeyStrs();
      // sorting is not needed here (done later)
    }

    // for returning the key, the last sorting is performed for keys.

    //////////////////////////////////////////////////////////////////////
    // Step (3)
    //////////////////////////////////////////////////////////////////////

    int[] times = null;
    int[][] docsByTime = null;

    NumToDocQueryDocSetArray numToDoc = new NumToDocQueryDocSetArray(timeCategory.getCategoryId(), searchIds);
    numToDoc.setTextEntry(topicViewQuery.getTextEntry());
    NumberDocSetArray numberDocSet = (NumberDocSetArray)indexReader.execute(numToDoc);
    times = numberDocSet.getNumbers();
    docsByTime = numberDocSet.getDocs();

    // power[j] is the number of matching documents at time point j, which is the total the
    // indicators are normalized against.
    int[] power = new int[docsByTime.length]; // counts for each time point
    for(int i=0;i<docsByTime.length;i++){
      power[i] = docsByTime[i].length;
    }

    // intersections[i][j] counts documents that have key i and time point j; andNum works on
    // sorted id lists, which is why searchIds was sorted in step (1).
    int[][] intersections = new int[docsByGroupedKey.length][docsByTime.length];
    for(int i=0;i<docsByGroupedKey.length;i++){
      for(int j=0;j<docsByTime.length;j++){
	intersections[i][j] = IdSetOperationUtil.andNum(docsByGroupedKey[i], docsByTime[j]);
      }
    }
    // Co-occurrence count of each key and each time point.

    //////////////////////////////////////////////////////////////////////
    // Step (4)
    ///////////////////////////////////////////////////////////////////////

    float[][] matrix = null;
    // If the indicator matches none of these names, matrix stays null, and the "sort_alert" branch
    // or the reordering below would then fail with a NullPointerException.
    if("topic".equals(topicViewQuery.getIndicator())){
      matrix = getTopicIndicatorMatrixTopic(intersections, keyFreqs, power);
    }
    else if("diff".equals(topicViewQuery.getIndicator())){
      matrix = getTopicIndicatorMatrixDiff(intersections, keyFreqs, power);
    }
    else if("alert".equals(topicViewQuery.getIndicator())){
      matrix = getTopicIndicatorMatrixAlert(intersections, keyFreqs, power);
    }

    //////////////////////////////////////////////////////////////////////
    // Step (5) Sort
    //////////////////////////////////////////////////////////////////////

    String[] keyStrsSorted = null;
    int[] keyFreqsSorted = null;
    int[][] intersectionsSorted = null;
    float[][] topicMatrixSorted = null;

    final String sort = topicViewQuery.getSort();

    // sort conditions of query are according to the category or group contents
    if(!categoryTree.isIntegerCategory(category) &&
       "sort_intval".equals(sort)){

      logger.log( Level.SEVERE,
		  "IUSS0640E Inconsistent sort mode: category!=integer, sort=intval" );
      throw new InternalMilneException("Inconsistent sort mode: category!=integer, sort=intval");
    }

    int[] order = null;

    if("sort_freq".equals(sort)){
      // QuickSort.sort gives ascending order; reversing the pointers lists the most frequent keys
      // first.
      order = QuickSort.reversePointers( QuickSort.sort(keyFreqs) );
    }
    else if("sort_alpha".equals(sort)){
      order = QuickSort.sort(keyStrs);
    }
    else if("sort_intval".equals(sort)){

      int[] elements = new int[keyStrs.length];
      for(int i=0;i<keyStrs.length;i++){
	try{
	  // A key that does not parse as an integer keeps the element value 0, so it sorts among
	  // zero-valued keys and is not dropped.
	  elements[i] = Integer.valueOf(keyStrs[i]);
	}
	catch(Exception e){
	  logger.log( Level.WARNING,
		      "IUSS0641W Not int value (skipped): " + keyStrs[i] );
	}
      }
      order = QuickSort.sort(elements);
    }
    else if("sort_alert".equals(sort)){

      // With no time points, each matrix row is empty and no pivot column exists, so keys are
      // ordered by descending frequency instead.
      if(docsByTime.length==0)
	order = QuickSort.reversePointers( QuickSort.sort(keyFreqs) );
      else{
	// times is searched with binarySearch, so it must be in ascending order; if the pivot time is
	// not among the time points, the last time point is used instead.
	int pivot = Arrays.binarySearch(times, topicViewQuery.getSortPivotTime());
	double[] pivotedArray = new double[matrix.length];

	if(pivot>=0){
	  for(int i=0;i<matrix.length;i++){
	    pivotedArray[i] = matrix[i][pivot];
	  }
	}
	else{
	  for(int i=0;i<matrix.length;i++){
	    pivotedArray[i] = matrix[i][matrix[i].length-1];
	  }
	}
	order = QuickSort.reversePointers(QuickSort.sort(pivotedArray));
      }
    }
    else { // should not happen

      logger.log( Level.SEVERE,
		  "IUSS0642E Internal error: parameter not validated. sort=" + topicViewQuery.getSort() );
      throw new InternalMilneException("Internal error: parameter not validated. sort=" + topicViewQuery.getSort());
    }

    // categories is only filled in the subcategory branch, so it is reordered only here; every
    // parallel array below must use the same order to keep rows aligned.
    if(topicViewQuery.isSubcategoryFlag()){
      Category[] categoriesSorted = new Category[categories.length];
      for(int i=0;i<order.length;i++){
	categoriesSorted[i] = categories[order[i]];
      }
      categories = categoriesSorted;
    }

    keyStrsSorted = new String[keyStrs.length];
    for(int i=0;i<order.length;i++){
      keyStrsSorted[i] = keyStrs[order[i]];
    }

    keyFreqsSorted = new int[keyFreqs.length];
    for(int i=0;i<order.length;i++){
      keyFreqsSorted[i] = keyFreqs[order[i]];
    }

    // Each sorted row keeps the reference to the original row array rather than a copy; the row
    // arrays allocated here are replaced.
    intersectionsSorted = new int[docsByGroupedKey.length][docsByTime.length];
    for(int i=0;i<order.length;i++){
      intersectionsSorted[i] = intersections[order[i]];
    }

    topicMatrixSorted = new float[docsByGroupedKey.length][docsByTime.length];
    for(int i=0;i<order.length;i++){
      topicMatrixSorted[i] = matrix[order[i]];
    }

    StandardTopicViewResult singleResult = null;

    if(subcategoryFlag){
      // if a parent category is specified for the query

      singleResult = new StandardTopicViewResult( searchResult,
						  category,
						  categories,
						  keyFreqsSorted,
						  timeCategory,
						  times,
						  power,
						  intersectionsSorted,
						  topicMatrixSorted );
    }
    else{
      singleResult = new StandardTopicViewResult( searchResult,
						  category,
						  keyStrsSorted,
						  keyFreqsSorted,
						  timeCategory,
						  times,
						  power,
						  intersectionsSorted,
						  topicMatrixSorted );
    }
    return singleResult;
  }

  /**
   * Topic indicator: for each key, measures how closely the counts from the
   * maximum time point down to the following minimum time point follow an
   * ideal decay.
   * @param intersections
   *   co-occurrence counts per key and time point
   * @param keyFreqs
   *   frequency of each key
   * @param power
   *   document count of each time point
   * @return topic indicator matrix
   */
  public static float[][] getTopicIndicatorMatrixTopic(int[][] intersections, int[] keyFreqs, int[] power){

    float[][] topicIndicator = new float[keyFreqs.length][power.length];

    final boolean ascending = true;

    if(ascending){
      for(int i=0;i<intersections.length;i++){

	int max = Integer.MIN_VALUE;
	int maxTime = 0;
	int min = Integer.MAX_VALUE;
	int minTime = 0;

	for(int j=0;j<intersections[i].length;j++){

	  if(max<intersections[i][j]){
	    max = intersections[i][j];
	    maxTime = j;
	  }
	}

	// The minimum is searched only from the peak onward, so minTime is always at or after maxTime.
	for(int j=maxTime;j<intersections[i].length;j++){

	  if(min>intersections[i][j]){
	    min = intersections[i][j];
	    minTime = j;
	  }
	}

	int delta = max - min;
	// When every count is equal, delta is 0 and the whole row stays 0, which avoids dividing by
	// zero.
	if(delta>0){

	  for(int k=maxTime;k<=minTime;k++){
	    // from max to min is divided to minTime-maxTime+1

            // indicator is the deviation from ideal value.
	    double ideal = (double)1/(double)(k-maxTime+1);
	    double actual = (double)((double)intersections[i][k]-(double)min) / (double)delta;

	    // The square root of a square is the absolute deviation, so cells in the range get
	    // 1-|ideal-actual|, and cells outside it stay 0.
	    float dev = (float)
	      Math.sqrt( (ideal-actual) * (ideal-actual) );

	    topicIndicator[i][k] = 1 - dev;
	  }
	}
      }
    }

    return topicIndicator;
  }


  /**
   * Difference indicator defined by the difference between real and expected value.
   *
   * ((a_i*b_i)-(tf*pp))/sqrt(tf*pp)
   *
   * @param intersections
   *   co-occurrence counts per key and time point
   * @param keyFreqs
   *   frequency of each key
   * @param power
   *   document count of each time point
   * @return indicator matrix
   */
  public static float[][] getTopicIndicatorMatrixDiff(int[][] intersections, int[] keyFreqs, int[] power){

    float[][] topicIndicator = new float[keyFreqs.length][power.length];

    if(keyFreqs.length==0||power.length==0){
      return topicIndicator;
    }

    float constForNormalization = 0;
    for(int i=0;i<power.length;i++){
      constForNormalization += power[i];
    }

    float[] distribution = new float[power.length];

    if(constForNormalization==0){

      for(int i=0;i<keyFreqs.length;i++){
	for(int j=0;j<power.length;j++){
	  topicIndicator[i][j] = 0;
	}
      }
      return topicIndicator;
    }

    for(int i=0;i<power.length;i++){
      // The distribution gives each time point's share of all documents. For example, with power
      // {30,70} a key of frequency 10 is expected 3 times at the first point; if it really occurs
      // 6 times, the value is (6-3)/sqrt(3), about 1.73.
      distribution[i] = (float)power[i]/(float)constForNormalization;
    }

    for(int i=0;i<keyFreqs.length;i++){
      for(int j=0;j<power.length;j++){

	// Time points with no documents, or keys with frequency 0, have an expected count of 0 and get
	// 0 instead of a division by zero.
	if(distribution[j]==0){
	  topicIndicator[i][j] = 0;
	}
	else{
	  float numerator = (float)intersections[i][j] - (float)((float)keyFreqs[i]*distribution[j]);
	  float denominator = (float)Math.sqrt( (float)((float)keyFreqs[i]*distribution[j]) );

	  if(denominator==0){
	    topicIndicator[i][j] = 0;
	  }
	  else{
	    topicIndicator[i][j] = numerator / denominator;
	  }
	}
      }
    }

    return topicIndicator;
  }

  public static float[][] getTopicIndicatorMatrixAlert(int[][] intersections, int[] keyFreqs, int[] power){

    float[][] topicIndicator = new float[keyFreqs.length][power.length];

    if(keyFreqs.length==0||power.length==0){
      return topicIndicator;
    }

    final float decayFactor = 0.85f;
    AlertGenerator alertGenerator = new AlertGenerator(power, decayFactor);

    for(int i=0;i<keyFreqs.length;i++){
      // The generator keeps state from earlier values, so it is reset for each key to keep one
      // key's series from affecting the next.
      alertGenerator.reset();
      for(int j=0;j<power.length;j++){
	topicIndicator[i][j] = alertGenerator.putValue(intersections[i][j]);
      }
    }

    return topicIndicator;
  }
}
