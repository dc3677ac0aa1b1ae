/*
 * Merges the index files of the data entries listed in a database directory's configuration into
 * one output, limited to entries whose document id ranges fall inside the database's configured
 * min and max ids. main checks the arguments, loads the DatabaseConfiguration and rejects entries
 * whose id ranges overlap. It then keeps only the in-range entries, requires each one's original
 * file and refuses an existing output directory unless -force is given. Finally it builds a
 * CategoryTree and passes the kept entries to IndexFileMerger. Each failure path logs and exits
 * with status 1, and a completed run exits with 0.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationUtil;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileMergerBatch
 */
public class FileMergerBatch {
  /**
   * Success
   */
  public static final int SUCCESS = 0;

  /**
   * Failure
   */
  public static final int FAIL = 1;

  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(FileMergerBatch.class.getName());

  /**
   * main()
   * @param args arguments : {database_directory, -force(option)}
   */
  public static void main(String[] args) {
    // Only one argument (the database directory) or two (the directory plus an option) are
    // accepted; any other count prints usage and exits.
    if (args.length != 1 && args.length != 2) {
      System.err.println("Usage : java FileMergerBatch database_directory [-force]");
      System.exit(1);
    }

    boolean isForce = false;

    int len = args.length;
    // The second argument is trimmed and must equal "-force" exactly, so "-Force" or "force" is
    // rejected with exit status 1.
    if (len == 2) {
      String opt = args[1].trim();
      if (!"-force".equals(opt)) {
        System.err.println("Illegal option is specified : " + opt);
        System.err.println("Usage : java FileMergerBatch database_directory [-force]");
        System.exit(1);
      } else {
        isForce = true;
      }
    }

    logger.log(Level.INFO, "IUSS0136I File Merge start.");

    DatabaseConfiguration dbConf = null;
    try {
      // initFactory must run before getFactory("Indexer") further down, since the category tree is
      // obtained through that factory.
      dbConf = new DatabaseConfiguration(new File(args[0]) /*database_home*/, ""/*repositoryName*/);
      dbConf.initFactory();
      logger.log(Level.INFO, "IUSS0137I Loading DatabaseConfiguration done.");
      File indexDir = FileIndexer.getIndexDirectory(dbConf);

      int from = dbConf.getMinDocId();
      int to = dbConf.getMaxDocId();
      // The database-wide range must start at zero or above and must not be reversed, for example
      // (0,999) passes but (1000,999) exits.
      if (from < 0 || from > to) {
        logger.log(Level.SEVERE, "IUSS0138E Invalid minId and maxId : (minId,maxId)="
                              +"(" + from + ","+ to +")");
        System.exit(1);
      }
      List lst = new ArrayList();

      DataEntry entArr[] = dbConf.getDataEntries();
      List existingIntervals = new ArrayList();
      // Each entry's interval is compared with every earlier one, and the run stops if either
      // endpoint lies inside an earlier interval, for example (50,150) against an earlier (0,99)
      // exits because 50 is in 0..99.
      for (int i = 0; i < entArr.length; i++) {
        int min = entArr[i].getMinDocId();
        int max = entArr[i].getMaxDocId();

        Interval interval = new Interval(min, max);

        int intervalNum = existingIntervals.size();
        for (int j = 0; j < intervalNum; j++) {
          Interval exInterval = (Interval)existingIntervals.get(j);
          if (exInterval.isBetween(min) || exInterval.isBetween(max)) {
            logger.log(Level.SEVERE, "IUSS0139E Duplicate id interval is found : "
                                     +"(minId, maxId)=(" + min + "," + max + ")"
                                     +" and " 
                                     +"(" + exInterval.getMinId() + "," + exInterval.getMaxId() + ")");
            System.exit(1);
          }
        }

        // The interval is recorded before the range filter, so entries that are later dropped
        // still take part in the overlap check.
        existingIntervals.add(interval);

        // An entry is kept only when it lies wholly inside from..to; with from=0 and to=999, an
        // entry 900..1100 is skipped.
        if (from > min || max > to) {
          continue;
        }

        lst.add(entArr[i]);
      }
      entArr = (DataEntry[])lst.toArray(new DataEntry[0]);
      // The run stops when no entry falls inside the configured range.
      if (entArr == null || entArr.length == 0) {
        logger.log(Level.SEVERE, "IUSS0140E No valid DataEntries are registered in the database_config.xml.");
        System.exit(1);
      }
      // Every kept entry must have its original file, as judged by DatabaseConfigurationUtil
      // against the database directory; the first missing one stops the run.
      for (int i = 0; i < entArr.length; i++) {
        if (!DatabaseConfigurationUtil.isExistOriginalFile(dbConf.getDirectory(), entArr[i])) {
          logger.log(Level.SEVERE, "IUSS0141E Original file ["
                                  + entArr[i].getPath() 
                                  + "] does not exist.");
          System.exit(1);
        }
      }

      if (!isForce) {
        // The output directory is named from_to under the index directory, for example "0_999";
        // with -force this check is skipped.
        String dirName = from + "_" + to;
        File dir = new File(indexDir, dirName);
        if (dir.exists()) {
          logger.log(Level.SEVERE, "IUSS0145E Output directory already exists : ["
                                   + dir.getAbsolutePath()
                                   + "]");
          System.exit(1);
        }
      }

      // The category tree comes from the factory registered under "Indexer" and is handed to the
      // merger with the configuration.
      IndexerFactory idxFct = (IndexerFactory)dbConf.getFactory("Indexer");
      CategoryTree tree = idxFct.newCategoryTree(dbConf);
      logger.log(Level.INFO, "IUSS0146I Loading CategoryTree done.");
      IndexFileMerger merger = new IndexFileMerger(dbConf, tree);

      long sTime = System.currentTimeMillis();
      merger.merge(entArr);
      long eTime = System.currentTimeMillis();
      logger.log(Level.INFO, "IUSS0147I File Merge done.");
      logger.log(Level.INFO, "IUSS0148I Time : " + ((eTime - sTime)/1000.0) + " sec.");

    } catch (Exception e) {
      logger.log(Level.SEVERE, "IUSS0149E Exception occurred.", e);
      System.exit(1);
    } catch (Error e) {
      logger.log(Level.SEVERE, "IUSS0150E Error occurred.", e);
      System.exit(1);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0151E Throwable occurred.", e);
      System.exit(1);
    }

    System.exit(0);
  }

  /**
   * Inclusive id range used only for the overlap check; isBetween counts both ends, so
   * (0,99).isBetween(99) is true and isBetween(100) is false.
   */
  static class Interval {
    final int minId;
    final int maxId;
    public Interval(int minId, int maxId) {
      this.minId = minId;
      this.maxId = maxId;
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
  }

}
