/*
 * Merges index data for document id intervals given on the command line, either for one from-to
 * range or for a contiguous series of intervals. getopt reads the arguments into minMaxList and
 * isForce and checks that the intervals are non-negative, increasing and adjacent. main then loads
 * the configuration and category tree. For one range it calls mergeSingleIntervals, which picks
 * the configured data entries lying inside the range, orders them by min id and merges them. For
 * several intervals it calls mergeMultipleIntervals, which needs an intermediate (non-final)
 * directory matching each interval, builds missing ones through mergeSingleIntervals only under
 * -force, and merges them into one covering the first min to the last max. Unless -force is given,
 * an existing output directory named firstMin_lastMax stops the merge.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.config.DataEntryList;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileMidMergerBatch
 */
public class FileMidMergerBatch {
	/**
	 * Success
	 */
	public static final int SUCCESS = 0;

	/**
	 * Failure
	 */
	public static final int FAIL = 1;
	
  /**
   * Option tokens are matched exactly and case-sensitively by getopt.
   */
  public static final String OPTION_FORCE     = "-force";
  public static final String OPTION_FROM      = "-from";
  public static final String OPTION_TO        = "-to";
  public static final String OPTION_INTERVALS = "-intervals";

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(FileMidMergerBatch.class.getName());

  /**
   * Three-valued: null means -force has not been seen yet, which lets getopt detect a repeated
   * -force; a successful getopt turns null into FALSE.
   */
  private Boolean isForce; 
  /**
   * One row per interval as {min, max}, in command-line order; getopt fills it and both merge
   * methods read it.
   */
  private int[][] minMaxList;

  public Boolean getForce() {
    return isForce;
  }

  public int[][] getMinMaxList() {
    return minMaxList;
  }

  /**
   * Lets a caller supply intervals without getopt; mergeMultipleIntervals validates the list again
   * before using it.
   */
  public void setMinMaxList(int[][] minMaxList) {
    this.minMaxList = minMaxList;
  }

  public static final void printUsage() {
    System.err.println("Usage : java FileMidMergerBatch database_directory -from id1 -to id2  [-force]");
    System.err.println(" or");
    System.err.println("java FileMidMergerBatch database_directory -intervals from1-to1 from2-to2 ... [-force]");
    System.err.println("===== Example =====");
    System.err.println("1) java FileMidMergerBatch /takmi/databases/sample -from 100000 -to 399999");
    System.err.println("2) java FileMidMergerBatch /takmi/databases/sample -intervals 0-99999 100000-399999 400000-699999");
    System.err.println("===== NOTICE  =====");
    System.err.println("Before using this tool, please check that database_config.xml under database_directory/conf/ is described appropriately.");
  }

  /**
   * args[0] is the database directory and is skipped; the remaining tokens are parsed in order.
   * Syntax errors throw, a rule violation found by isValidFromToList returns FAIL, and success
   * returns SUCCESS.
   */
  public int getopt(String[] args) throws Throwable {

    String value = null;
    List intervals = null; // List<int[]>
    int[] fromTo = null;
    String arg;

    for (int i = 1; i < args.length; i++) {
      arg = args[i];
      if (OPTION_FORCE.equals(arg)) {
        if (isForce != null) {
          throw new Exception("-force is duplicated.");
        }
        isForce = Boolean.TRUE;
      } else if (OPTION_FROM.equals(arg)) {
        if (intervals != null) {
          throw new Exception("-from cannot be specified with -intervals");
        }
        if (fromTo != null) {
          throw new Exception("-from is duplicated.");
        }
        // The value is read with ++i, so it is consumed and not parsed as an option; a trailing
        // -from with no value makes args[++i] throw, and main reports that as an argument failure.
        fromTo = new int[2];
        value = args[++i];
        try {
          fromTo[0] = Integer.parseInt(value);
        } catch (Exception e) {
          throw new Exception("Illegal -from : " + value, e);
        }
      } else if (OPTION_TO.equals(arg)) {
        if (intervals != null) {
          throw new Exception("-to cannot be specified with -intervals");
        }
        // -to needs a preceding -from; if -to never comes, fromTo[1] stays 0, so "-from 100" alone
        // gives {100,0}, which fails the max-greater-than-min rule.
        if (fromTo == null) {
          throw new Exception("-from must be specified before -to");
        }
        value = args[++i];
        try {
          fromTo[1] = Integer.parseInt(value);
        } catch (Exception e) {
          throw new Exception("Illegal -to : " + value, e);
        }
      } else if (OPTION_INTERVALS.equals(arg)) {
        if (fromTo != null) {
          throw new Exception("-intervals cannot be specified with -from");
        }
        if (intervals != null) {
          throw new Exception("-intervals is duplicated.");
        }
        // -intervals only opens the list; each following bare token is read as one interval by the
        // else branch below.
        intervals = new ArrayList();
      } else {
        //arg will be like number1-number2
        if (intervals == null) {
          throw new Exception("Unexpected option : " + arg);
        }
        // With '-' as the delimiter, "100000-399999" yields the tokens "100000" and "399999"; any
        // other token count is rejected.
        StringTokenizer st = new StringTokenizer(arg, "-");
        if (st.countTokens() != 2) {
          throw new Exception("Invalid interval : " + arg);
        }
        String fromStr = st.nextToken();
        String toStr = st.nextToken();
        int fromInt;
        int toInt;
        try {
          fromInt = Integer.parseInt(fromStr);
        } catch (Exception e) {
          throw new Exception("Illegal -from : " + fromStr, e);
        }
        try {
          toInt = Integer.parseInt(toStr);
        } catch (Exception e) {
          throw new Exception("Illegal -to : " + toStr);
        }
        intervals.add(new int[]{fromInt, toInt});
      }
    }
    if (fromTo == null && intervals == null) {
      throw new Exception("No information about id is specified.");
    }

    if (fromTo != null && intervals != null) {
      throw new Exception("Cannot specify both from-to and intervals.");
    }

    if (fromTo != null) {
      minMaxList = new int[1][];
      minMaxList[0] = fromTo;
    } else {
      // -intervals needs at least two entries: zero or one throws, and a single range must use
      // -from and -to instead.
      minMaxList = new int[intervals.size()][];
      if (minMaxList.length <= 1) {
        throw new Exception("When you specify -intervals, more than one intervals must be given.");
      }
      for (int i = 0; i < minMaxList.length; i++) {
        minMaxList[i] = (int[])intervals.get(i);
        if (minMaxList[i].length != 2) {
          throw new Exception("Internal error : min-max list broken.");
        }
      }
    }

    // Rule violations are logged inside isValidFromToList and reported by return value, not by an
    // exception.
    if (!isValidFromToList()) {
      return FAIL;
    }

    if (isForce == null) {
      isForce = Boolean.FALSE;
    }

    return SUCCESS;
  }
  
  /**
   * Checks the rules both entry points rely on: every min is zero or above, every max is strictly
   * greater than its min, and each min equals the previous max plus one. For example 0-99999
   * followed by 100000-399999 passes, while 0-99999 followed by 100001-399999 fails.
   */
  private boolean isValidFromToList() {

    if (minMaxList == null || minMaxList.length == 0) {
      logger.log(Level.SEVERE, "IUSS0152E No intervals are specified.");
      return false;
    }

    int prevMax = -1;

    for (int i = 0; i < minMaxList.length; i++) {
      int min = minMaxList[i][0];
      int max = minMaxList[i][1];
      if (min < 0) {
        logger.log(Level.SEVERE, "IUSS0153E Illegal min id : " + min);
        return false;
      }
      if (max <= min) {
        logger.log(Level.SEVERE, "IUSS0154E min id must be smaller than max id : " 
                                  + "min=" + min + ",max=" + max);
        return false;
      }
      if (i > 0) {
        if (min != prevMax + 1) {
          logger.log(Level.SEVERE, "IUSS0155E Illegal min id and max id : " 
                                    + "min=" + min + ",max before the min=" + prevMax);
          return false;
        }
      }
      prevMax = max;
    }

    return true;
  }

	/**
	 * main()
	 * @param args argument format is {database_home, -from id1 -to id2, [-force]}
	 */
	public static void main(String[] args) {

		// At least the database directory and one option are required.
		if (args.length < 2) {
      printUsage();
			System.exit(FAIL);
		}

    int returnCode;
    FileMidMergerBatch midMergerBatch = new FileMidMergerBatch();

    try {
      returnCode = midMergerBatch.getopt(args);
      // A FAIL return is turned into an exception so that it is logged and exits through the same
      // catch as parse errors.
      if (returnCode != SUCCESS) {
        throw new Exception("return code=" + returnCode);
      }
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "IUSS0156E Failed to parse the arguments. ", t);
      System.exit(FAIL);
    }

    int minMaxList[][] = midMergerBatch.getMinMaxList();

		try {

			DatabaseConfiguration dbConf = new DatabaseConfiguration(new File(args[0]) /*database_home*/, ""/*repositoryName*/);
			dbConf.initFactory();
			logger.log(Level.INFO, "IUSS0157I Loading DatabaseConfiguration done.");

			IndexerFactory idxFct = (IndexerFactory)dbConf.getFactory("Indexer");

			CategoryTree tree = idxFct.newCategoryTree(dbConf);
			logger.log(Level.INFO, "IUSS0158I Loading CategoryTree done.");

			long sTime = System.currentTimeMillis();

      // A single row goes straight to the data-entry merge; several rows are combined from
      // intermediate directories.
      if (minMaxList.length == 1) {
        midMergerBatch.mergeSingleIntervals(dbConf, tree, minMaxList[0][0], minMaxList[0][1]);
      } else {
        // With -force, every interval is first rebuilt from its data entries, and only then are
        // the results combined.
        if (midMergerBatch.getForce() != null && midMergerBatch.getForce().booleanValue() == true) {
          for (int i = 0; i < minMaxList.length; i++) {
            midMergerBatch.mergeSingleIntervals(dbConf, tree, minMaxList[i][0], minMaxList[i][1]);
          }
        }
        midMergerBatch.mergeMultipleIntervals(dbConf, tree);
      }

      long eTime = System.currentTimeMillis();
      logger.log(Level.INFO, "IUSS0159I Total merging process done.");
      logger.log(Level.INFO, "IUSS0160I Time : " + ((eTime - sTime)/1000.0) + " sec.");

    } catch (Exception e) {
      logger.log(Level.SEVERE, "IUSS0161E Exception occurred.", e);
      System.exit(FAIL);
    } catch (Error e) {
      logger.log(Level.SEVERE, "IUSS0162E Error occurred.", e);
      System.exit(FAIL);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0163E Throwable occurred.", e);
      System.exit(FAIL);
    }

    System.exit(SUCCESS);

	}

  /**
   * Combines the intermediate directories for all rows of minMaxList into one merge. Before
   * IndexFileMerger runs, each row must match a non-final directory or, under -force, be built
   * first. Any failure is logged and rethrown to the caller.
   */
  public void mergeMultipleIntervals(DatabaseConfiguration dbConf, CategoryTree tree) 
                                                                            throws Throwable {

    File indexDir = null;
    try {
      indexDir = FileIndexer.getIndexDirectory(dbConf);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "IUSS0164E Failed to access the index directory.");
      throw t;
    }

    // The list is validated again because it may have been set through setMinMaxList and not by
    // getopt.
    if (!isValidFromToList()) {
      throw new Exception("from-to list is invalid.");
    }

    // A one-row list has nothing to combine, so it is merged from data entries instead.
    if (minMaxList.length == 1) {
      mergeSingleIntervals(dbConf, tree, minMaxList[0][0], minMaxList[0][1]);
      return;
    }

    File[] notFinalDirectories = IndexFileUtil.getNonFinalIndexDirectories(dbConf);

    for (int i = 0; i < minMaxList.length; i++) {
      int intvlMin = minMaxList[i][0];
      int intvlMax = minMaxList[i][1];
      boolean matched = false;
      // An interval matches only a non-final directory whose parsed min and max both equal the
      // interval's bounds exactly.
      for (int j = 0; j < notFinalDirectories.length; j++) {
        int[] dirMinMax = IndexFileUtil.getMinMaxFromNonFinalDirectory(notFinalDirectories[j]);
        if (intvlMin == dirMinMax[0] && intvlMax == dirMinMax[1]) {
          matched = true;
          break;
        }
      }
      if (matched == false) {
        // Without -force a missing intermediate directory stops the merge; with -force it is built
        // from data entries before the combined merge.
        if (isForce == null || isForce != Boolean.TRUE) {
          throw new Exception("Intermediate index directory "
                                    + intvlMin + "_" + intvlMax 
                                    + " is not found."
                                    );
        } else {
          mergeSingleIntervals(dbConf, tree, intvlMin, intvlMax);
        }
      }
    }

    if (getForce() == null || getForce().booleanValue() == false) {
      // The combined output spans the first min to the last max, for example intervals 0-99999,
      // 100000-399999 and 400000-699999 give "0_699999".
      String dirName = minMaxList[0][0] + "_" + minMaxList[minMaxList.length-1][1];
      File dir = new File(indexDir, dirName);
      if (dir.exists()) {
        throw new Exception(    "Output directory already exists : ["
                                  + dir.getAbsolutePath()
                                  + "]");
      }
    }

    IndexFileMerger merger = new IndexFileMerger(dbConf, tree);

    long sTime = System.currentTimeMillis();
    try {
      // This merge is given the id ranges, not DataEntry objects, unlike the single-interval path.
      merger.merge(minMaxList);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "IUSS0165E Error occurred during merge process.", t);
      throw t;
    }
    long eTime = System.currentTimeMillis();
    logger.log(Level.INFO, "IUSS0166I File Merge done for multiple intervals.");
    logger.log(Level.INFO, "IUSS0167I Time : " + ((eTime - sTime)/1000.0) + " sec.");

  }

  /**
   * Merges every configured data entry whose id range lies wholly within from..to. The entries are
   * ordered by min id, the output directory name is checked unless forced, and the sorted entries
   * are passed to IndexFileMerger.
   */
  public void mergeSingleIntervals(
                                    DatabaseConfiguration dbConf, 
                                    CategoryTree tree,
                                    int from,
                                    int to 
      ) throws Throwable {

    File indexDir = null;
    try {
      indexDir = FileIndexer.getIndexDirectory(dbConf);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "IUSS0168E Failed to access the index directory.");
      throw t;
    }

    DataEntry[] entArr = dbConf.getDataEntries();
    if (entArr.length == 0) {
      throw new Exception("No data entries are registered in database_config.xml");
    }

    // The Hashtable uses Interval's equals and hashCode, so two in-range entries with the same min
    // and max are reported as a duplicate; entries that only partly overlap the range are left
    // out.
    Map intervalMap = new Hashtable();
    for (int i = 0; i < entArr.length; i++) {
      DataEntry curDataEntry = entArr[i];
      Interval interval = new Interval(curDataEntry.getMinDocId(), curDataEntry.getMaxDocId());
      if (from <= interval.getMinId() && interval.getMaxId() <= to) {
        if (intervalMap.containsKey(interval)) {
          throw new Exception("Duplicate interval in database_config.xml : "
                              + interval 
              );
        }
        intervalMap.put(interval, curDataEntry);
      }
    }

    Interval[] intervals = (Interval[])intervalMap.keySet().toArray(new Interval[0]);
    // compareTo orders by min id, so the entries are added to the DataEntryList in ascending id
    // order.
    Arrays.sort(intervals);

    DataEntryList dataEntryList = new DataEntryList();
    try {
      for (int i = 0; i < intervals.length; i++) {
        dataEntryList.addEntryToLast((DataEntry)intervalMap.get(intervals[i]));
      }
    } catch (Exception e) {
      throw e;
    }

    DataEntry[] dataEntries = dataEntryList.getEntries();
    if (dataEntries.length == 0) {
      throw new Exception("No data entry is registered in database_config.xml within "
                                + "min=" + from + ","
                                + "max=" + to 
                                );
    }

    // This local array hides the field of the same name and is used only for logging and for the
    // output directory name.
    int minMaxList[][] = new int[dataEntries.length][2];

    for (int i = 0; i < dataEntries.length; i++) {
      DataEntry curEntry = dataEntries[i];
      minMaxList[i][0] = curEntry.getMinDocId();
      minMaxList[i][1] = curEntry.getMaxDocId();
      logger.log(Level.INFO, "IUSS0170I Merge target : " + curEntry.getPath() 
                             +",minId=" + curEntry.getMinDocId() 
                             +",maxId=" + curEntry.getMaxDocId());
    }

    if (getForce() == null || getForce().booleanValue() == false) {
      // The name comes from the lowest selected min and highest selected max, for example entries
      // 0-99999 and 100000-199999 give "0_199999".
      String dirName = minMaxList[0][0] + "_" + minMaxList[minMaxList.length-1][1];
      File dir = new File(indexDir, dirName);
      if (dir.exists()) {
        logger.log(Level.SEVERE, "IUSS0171E Output directory already exists : ["
                                  + dir.getAbsolutePath()
                                  + "]");
        throw new Exception(    "Output directory already exists : ["
                                  + dir.getAbsolutePath()
                                  + "]");
      }
    }

    IndexFileMerger merger = new IndexFileMerger(dbConf, tree);

    long sTime = System.currentTimeMillis();
    try {
      merger.merge(dataEntries);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "IUSS0172E Error occurred during merge process.", t);
      throw t;
    }
    long eTime = System.currentTimeMillis();
    logger.log(Level.INFO, "IUSS0173I File Merge done for single intervals.");
    logger.log(Level.INFO, "IUSS0174I Time : " + ((eTime - sTime)/1000.0) + " sec.");
  }

  /**
   * Inclusive id range that serves as a Hashtable key and is sorted by its min id alone.
   */
  static class Interval implements Comparable {
    final int minId;
    final int maxId;
    public String toString() {
      return "(" + minId + "," + maxId + ")";
    }
    public Interval(int minId, int maxId) {
      this.minId = minId;
      this.maxId = maxId;
    }
    public int compareTo(Object obj) {
      Interval interval = (Interval)obj;
      // The sign of the difference orders intervals by min id, for example (0,99) before (100,199)
      // because 0 - 100 is negative.
      return this.minId - interval.minId;
    }
    public int getMinId() {
      return minId;
    }
    public int getMaxId() {
      return maxId;
    }
    public boolean isBetween(int i) {
      return minId <= i && i <= maxId;
    }
    public boolean equals(Object obj) {
      if ((obj instanceof Interval) == false) {
        return false;
      }
      Interval interval = (Interval)obj;
      return this.getMinId() == interval.getMinId() && this.getMaxId() == interval.getMaxId();
    }
    // consistent with equals, so equal intervals are found as Hashtable keys
    public int hashCode() {
      return 31 * minId + maxId;
    }
  }
}
