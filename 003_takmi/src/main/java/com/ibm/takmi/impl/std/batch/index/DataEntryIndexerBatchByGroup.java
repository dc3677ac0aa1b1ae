/*
 * Command-line batch that indexes every data entry of a database for one group id given on the
 * command line. The id is parsed first. The configuration is loaded and the index directory is
 * created if absent. The id is then checked against number_of_groups before a shared CategoryTree
 * is built. Each entry then gets its own StandardDataEntryIndexer and a single processEntry call
 * for that group. Failures are logged and exit with FAIL.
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
 * This class indexes all DataEntries of a database for a single group.
 *
 */
@SuppressWarnings("all")
public class DataEntryIndexerBatchByGroup
{
  public static final int SUCCESS = 0;
  public static final int FAIL = 1;
  private static final Logger logger = Logger.getLogger(DataEntryIndexerBatchByGroup.class.getName());

  /**
   *
   * @param args The database directory as args[0] and the group id as args[1].
   */
  public static void main(String[] args)
  {
    // Exactly two arguments are accepted: the database directory and the group id.
    if(args.length != 2) {
     System.err.println("Usage : java DataEntryIndexerBatchByGroup database_directory groupId");
     System.err.println("groupId must be between 0 and (groupNum - 1) where groupNum is registered in conf/database_config.xml");
     System.exit(FAIL);
    }
    logger.log(Level.INFO, "IUSS0111I DataEntry processing start.");
    int groupId = -1;
    try {
      // A non-numeric id exits with FAIL before any configuration is loaded.
      try {
       groupId = Integer.parseInt(args[1]);
      } catch(Throwable e) {
        System.err.println("Illegal groupId : "+args[1]);
        System.exit(FAIL);
      }
      DatabaseConfiguration conf = new DatabaseConfiguration(new File(args[0]), "");
      conf.initFactory();
      logger.log(Level.INFO, "IUSS0112I Loading DatabaseConfiguration done.");
      final int MIN_DOCID = conf.getMinDocId();
      final int MAX_DOCID = conf.getMaxDocId();
      File indexDir = FileIndexer.getIndexDirectory(conf);
      if(!indexDir.exists()) {
        boolean result = indexDir.mkdirs();
        if(!result) {
          logger.log(Level.SEVERE, "IUSS0113E Directory cannot be created : [" + indexDir.getAbsolutePath() + "]");
          System.exit(FAIL);
        }
      }
      int numberOfGroups = conf.getIntegerParam("standard", "number_of_groups");
      // The bounds check needs the configured group count, so it runs only after loading. The
      // index directory may therefore already have been created when an id is rejected. Example:
      // with 4 groups, ids 0 to 3 pass and 4 or -1 fail.
      if((groupId < 0) || (groupId >= numberOfGroups)) {
        System.err.println("Illegal groupId : "+groupId);
        System.exit(FAIL);
      }

      long start = System.currentTimeMillis();
      CategoryTree categoryTree = ((IndexerFactory)conf.getFactory("Indexer")).newCategoryTree(conf);
      logger.log(Level.INFO, "IUSS0114I Loading CategoryTree done.");
      DataEntry[] datas = conf.getDataEntries();
      for(int i=0; i<datas.length; i++) {
        // A fresh indexer per entry shares the single category tree; this overload is passed the
        // entry's path rather than the DataEntry.
        StandardDataEntryIndexer indexer = new StandardDataEntryIndexer(conf, categoryTree);
        logger.log(Level.INFO, "IUSS0115I DataEntry[" + datas[i].getPath()+"] processing start.");
        indexer.processEntry(datas[i].getPath(), groupId);
        logger.log(Level.INFO, "IUSS0116I DataEntry[" + datas[i].getPath()+"] processing done.");
      }
      long end = System.currentTimeMillis();
      logger.log(Level.INFO, "IUSS0117I DataEntry processing done.");
      logger.log(Level.INFO, "IUSS0118I Time : "+((end - start) / 1000.0)+" sec.");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "IUSS0119E Exception occurred.", e);
      System.exit(FAIL);

    } catch (Error e) {
      logger.log(Level.SEVERE, "IUSS0120E Error occurred.", e);
      System.exit(FAIL);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0121E Throwable occurred.", e);
      System.exit(FAIL);
    }
    System.exit(SUCCESS);
  }

}
