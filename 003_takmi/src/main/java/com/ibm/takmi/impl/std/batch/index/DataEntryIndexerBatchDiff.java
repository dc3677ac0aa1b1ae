/*
 * Command-line batch that indexes only the data entries that have no index directory yet. A first
 * phase resolves each entry's file and derives its per-entry directory name under the index
 * directory. Entries whose directory is absent are collected, and an existing one must be a
 * writable directory. A second phase indexes the collected entries the same way as
 * DataEntryIndexerBatch: one indexer per entry, one processEntry call per group, and a shared
 * CategoryTree. Progress goes to stderr. A run with nothing to index ends with SUCCESS before the
 * category tree is loaded.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.StandardDataEntryIndexer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class indexes those DataEntries of a database that do not yet have an
 * index directory.
 *
 */
@SuppressWarnings("all")
public class DataEntryIndexerBatchDiff
{
  public static final int SUCCESS = 0;
  public static final int FAIL = 1;
  private static final Logger logger = Logger.getLogger(DataEntryIndexerBatchDiff.class.getName());

  public static void printUsage()
  {
    System.err.println("Usage : java DataEntryIndexerBatchDiff database_directory ");
    System.err.println("Example 1: java DataEntryIndexerBatchDiff C:/takmi/databases/test ");
  }

  @SuppressWarnings("ConstantConditions")
  public static void main(String[] args)
  {
    // Exactly one argument, the database directory, is accepted.
    if((args.length == 0) || (args.length >= 2)) {
      printUsage();
      System.exit(FAIL);
    }
    File databaseDir = new File(args[0]);
    DatabaseConfiguration conf = null;
    DataEntry[] datas = null;
    try {
      // Generates DB conf object
      conf = new DatabaseConfiguration(databaseDir, "");
      conf.initFactory();
      // Gets the index directory
      File indexDir = FileIndexer.getIndexDirectory(conf);
      DataEntry[] confDatas = conf.getDataEntries();
      // Lists the data entries that have no index directory yet
      List diffList = new ArrayList();
      // Input files directly inside this folder under the database directory get short index
      // directory names.
      final File rootInputDir = new File(conf.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
      for(int i=0; i<confDatas.length; ++i) {
        File confFile = null;
        // Only the path type "relative" is resolved against the database directory; any other
        // value is treated as an absolute path.
        if("relative".equals(confDatas[i].getPathType())) {
          confFile = new File(conf.getDirectory(), confDatas[i].getPath());
        } else { // "absolute" case
          confFile = new File(confDatas[i].getPath());
        }
        String fileName = null;
        // Canonical paths are compared so that "." or ".." segments do not change the result. A
        // file directly in the input folder, such as a.txt, maps to indexDir/a.txt. Any other file
        // uses its whole canonical path, URL-encoded as UTF-8, so separators become %2F and the
        // name stays one directory level. The empty catch relies on UTF-8 being a standard
        // charset.
        if(rootInputDir.getCanonicalPath().equals(confFile.getCanonicalFile().getParent())) {
          fileName = confFile.getName();
        } else {
          fileName = confFile.getCanonicalPath();
          try { fileName  = URLEncoder.encode(fileName, "UTF-8"); } catch (UnsupportedEncodingException e) { /* Do nothing */}
        }
        File dir = new File(indexDir, fileName);
        // An existing directory marks the entry as already indexed. If it is not a writable
        // directory, the MilneException goes to the catch below and the whole run exits with FAIL.
        if(dir.exists()) {
          if(!dir.isDirectory() || !dir.canWrite()) {
            throw new MilneException("Unable to write to the directory : "+dir.getAbsolutePath());
          }
        } else {
          diffList.add(confDatas[i]);
        }
      }
      datas = (DataEntry[]) diffList.toArray(new DataEntry[0]);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0122E Throwable occurred.", e);
      System.exit(FAIL);
    }
    // A null list means the scan did not finish. An empty list means every entry already has an
    // index directory, so the run ends with SUCCESS at this point.
    if(datas == null) {
      logger.log(Level.SEVERE, "IUSS0123E Failed to get a list of data entries.");
      System.exit(FAIL);
    } else if(datas.length == 0) {
      logger.log(Level.INFO, "IUSS0124I No diff data entries were found.");
      System.exit(SUCCESS);
    }
    logger.log(Level.INFO, "IUSS0125I DataEntry processing start.");
    try {
      logger.log(Level.INFO, "IUSS0126I Loading DatabaseConfiguration done.");
      final int MIN_DOCID = conf.getMinDocId();
      final int MAX_DOCID = conf.getMaxDocId();
      // The index directory is resolved again in this phase and created if absent; a failed mkdirs
      // exits with FAIL.
      File indexDir = FileIndexer.getIndexDirectory(conf);
      if(!indexDir.exists()) {
        boolean result = indexDir.mkdirs();
        if(!result) {
          logger.log(Level.SEVERE, "IUSS0127E Directory cannot be created : [" + indexDir.getAbsolutePath() + "]");
          System.exit(FAIL);
        }
      }

      long start = System.currentTimeMillis();
      CategoryTree categoryTree = ((IndexerFactory)conf.getFactory("Indexer")).newCategoryTree(conf);
      logger.log(Level.INFO, "IUSS0128I Loading CategoryTree done.");
      int numberOfGroups = conf.getIntegerParam("standard", "number_of_groups");
      // Only the collected entries are indexed, each once per group id from 0 to number_of_groups
      // - 1, with one star per group written to stderr.
      for(int i=0; i<datas.length; i++) {
        StandardDataEntryIndexer indexer = new StandardDataEntryIndexer(conf, categoryTree);
        logger.log(Level.INFO, "IUSS0129I DataEntry[" + datas[i].getPath() + "] processing start.");
        System.err.println("DataEntry["+datas[i].getPath()+"] processing start.");
        for (int startId = 0; startId < numberOfGroups; startId++) {
          System.err.print("*");
          indexer.processEntry(datas[i], startId);
        }
        logger.log(Level.INFO, "IUSS0130I DataEntry["+datas[i].getPath()+"] processing done.");
        System.err.println();
        System.err.println("DataEntry["+datas[i].getPath()+"] processing done.");
      }
      long end = System.currentTimeMillis();

      logger.log(Level.INFO, "IUSS0131I DataEntry processing done.");
      logger.log(Level.INFO, "IUSS0132I Time : "+((end - start) / 1000.0)+" sec.");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "IUSS0133E Exception occurred.", e);
      System.exit(FAIL);

    } catch (Error e) {
      logger.log(Level.SEVERE, "IUSS0134E Error occurred.", e);
      System.exit(FAIL);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "IUSS0135E Throwable occurred.", e);
      System.exit(FAIL);
    }
    System.exit(SUCCESS);
  }

}
