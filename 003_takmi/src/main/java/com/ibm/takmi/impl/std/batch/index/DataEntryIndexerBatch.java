/*
 * Command-line batch that indexes a database's data entries, optionally limited to an inclusive
 * range of 1-based entry positions. main checks the argument count, gets the range from
 * parseRange, then validates it. It then loads the DatabaseConfiguration, makes sure the index
 * directory exists and builds one CategoryTree. The tree is shared by a fresh
 * StandardDataEntryIndexer for each selected entry, which runs processEntry once per group id.
 * Every failure is logged and ends the JVM with FAIL; a normal run ends with SUCCESS.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.StandardDataEntryIndexer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class indexes the DataEntries of a database, optionally restricted to a
 * range of entries given by their line numbers.
 *
 */
@SuppressWarnings("all")
public class DataEntryIndexerBatch
{
  public static final int SUCCESS = 0;
  public static final int FAIL = 1;
  private static final Logger logger = Logger.getLogger(DataEntryIndexerBatch.class.getName());

  /**
   * Parses the optional -from and -to arguments following the database directory.
   *
   * @param args command line arguments
   * @return {from, to}, or null if the arguments are invalid
   */
  private static int[] parseRange(String[] args)
  {
    // Defaults are 1..Integer.MAX_VALUE, so with only the database directory every entry is
    // selected. Null means invalid: no arguments, a repeated flag, a flag with no value, a
    // non-integer value or any unknown token. Example: {"db","-from","3"} yields {3, MAX_VALUE}.
    // Checking that values are positive is left to main.
    int[] range = new int[] {1, Integer.MAX_VALUE};
    if((args == null) || (args.length == 0)) return null;
    if(args.length == 1) return range;

    boolean isFromSpecified = false;
    boolean isToSpecified = false;
    // Starts at 1 because args[0] is the database directory; i is advanced an extra step inside
    // each branch to consume the flag's value.
    for(int i=1; i<args.length; i++) {
      String arg = args[i];
      if("-from".equals(arg)) {
        if(isFromSpecified) return null;
        isFromSpecified = true;
        i++;
        if(i == args.length) return null;
        arg = args[i];
        try { range[0] = Integer.parseInt(arg); } catch(Exception e) { return null; }

      } else if("-to".equals(arg)) {
        if(isToSpecified) return null;
        isToSpecified = true;
        i++;
        if(i == args.length) return null;
        arg = args[i];
        try { range[1] = Integer.parseInt(arg); } catch(Exception e) { return null; }
      } else {
        return null;
      }
    }
    return range;
  }

  public static void printUsage()
  {
    System.err.println("Usage : java DataEntryIndexerBatch database_directory [-from data_entry_linenumber] [-to data_entry_linenumber]");
    System.err.println("Example 1: java DataEntryIndexerBatch C:/takmi/databases/test ");
    System.err.println("Example 2: java DataEntryIndexerBatch C:/takmi/databases/test -from 1 -to 4");
    System.err.println("-from and -to are optional:");
    System.err.println("\t-from [number] : begin of the range to process by linenumber of the entry in data entries.");
    System.err.println("\t-to [number]   : end of the range to process by linenumber of the entry in data entries.");
    System.err.println("Both -from and -to must be positive (1, 2, 3, ...)");
    System.err.println("\nIf you want to process only one entry, equalize -from and -to.");
  }

  /**
   *
   * @param args A directory name which contains database data, optionally followed by -from and -to.
   */
  @SuppressWarnings("ConstantConditions")
  public static void main(String[] args)
  {
    // Five is the most a valid call can have: the directory plus two flag/value pairs.
    if((args.length == 0) || (args.length > 5)) {
      printUsage();
      System.exit(FAIL);
    }
    File databaseDir = new File(args[0]);
    int[] range = parseRange(args);
    if(range != null) {
      if((range[0] <= 0) || (range[1] <= 0)) {
        logger.log(Level.SEVERE, "IUSS0097E Invalid range : -from["+range[0]+"],-to["+range[1]+"]");
        System.exit(FAIL);
      }
      // An empty range is not an error: the loop below then skips every entry and the run still
      // exits with SUCCESS.
      if(range[0] > range[1]) {
        logger.log(Level.WARNING, "IUSS0098W -from["+range[0]+"] is greater than -to["+range[1]+"], no entries will be processed.");
      }
    } else {
      System.err.println("Invalid argument : ");
      for(int i=0; i<args.length; i++) {
        System.err.println(i+":"+args[i]);
      }
      printUsage();
      System.exit(FAIL);
    }
    logger.log(Level.INFO, "IUSS0099I DataEntry processing start.");
    try {
      DatabaseConfiguration conf = new DatabaseConfiguration(databaseDir, "");
      conf.initFactory();
      logger.log(Level.INFO, "IUSS0100I Loading DatabaseConfiguration done.");
      final int MIN_DOCID = conf.getMinDocId();
      final int MAX_DOCID = conf.getMaxDocId();
      // The index directory is created before any indexing; if mkdirs fails the run stops with
      // FAIL.
      File indexDir = FileIndexer.getIndexDirectory(conf);
      if(!indexDir.exists()) {
        boolean result = indexDir.mkdirs();
        if(!result) {
          logger.log(Level.SEVERE, "IUSS0101E Directory cannot be created : [" + indexDir.getAbsolutePath() + "]");
          System.exit(FAIL);
        }
      }

      long start = System.currentTimeMillis();
      CategoryTree categoryTree = ((IndexerFactory)conf.getFactory("Indexer")).newCategoryTree(conf);
      logger.log(Level.INFO, "IUSS0102I Loading CategoryTree done.");
      DataEntry[] datas = conf.getDataEntries();
      int numberOfGroups = conf.getIntegerParam("standard", "number_of_groups");
      // lineNumber is the 1-based position in getDataEntries order. Example: -from 2 -to 3 over
      // five entries processes datas[1] and datas[2] only and logs the other three as skipped.
      for(int i=0; i<datas.length; i++) {
        int lineNumber = i+1;
        if((lineNumber >= range[0]) && (lineNumber <= range[1])) {
          // One indexer per selected entry, reused for all its groups; the category tree is built
          // once and shared.
          StandardDataEntryIndexer indexer = new StandardDataEntryIndexer(conf, categoryTree);
          logger.log(Level.INFO, "IUSS0104I DataEntry[" + datas[i].getPath() + "] processing start.");
          System.out.println("DataEntry["+datas[i].getPath()+"] processing start.");
          // Each entry is processed once per group id, 0 through number_of_groups - 1, printing
          // one star per group to stdout. A group count of 0 makes no processEntry call.
          for (int startId = 0; startId < numberOfGroups; startId++) {
            System.out.print("*");
            indexer.processEntry(datas[i], startId);
          }
          logger.log(Level.INFO, "IUSS0105I DataEntry["+datas[i].getPath()+"] processing done.");
          System.out.println();
          System.out.println("DataEntry["+datas[i].getPath()+"] processing done.");
        } else {
          logger.log(Level.INFO, "IUSS0103I "+lineNumber+"-th DataEntry["+datas[i].getPath()+"] is skipped.");
        }
      }
      long end = System.currentTimeMillis();

      logger.log(Level.INFO, "IUSS0106I DataEntry processing done.");
      logger.log(Level.INFO, "IUSS0107I Time : "+((end - start) / 1000.0)+" sec.");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "IUSS0108E Exception occurred.", e);
      System.exit(FAIL);

    } catch (Error e) {
      logger.log(Level.SEVERE, "IUSS0109E Error occurred.", e);
      System.exit(FAIL);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0110E Throwable occurred.", e);
      System.exit(FAIL);
    }
    System.exit(SUCCESS);
  }

}
