/*
 * Command-line batch that merges the index group for the configured document ID range into one
 * merged result. It reads the database directory and an optional `-force` flag, then loads the
 * database configuration and its factories. It checks that the input directory named `min_max`
 * under the index directory is usable. Unless forced, it also refuses to run when the matching
 * `final_min_max` output already exists. It then builds the category tree through the indexer
 * factory, runs `IndexGroupMerger.merge` and logs the time taken. The process exits with `SUCCESS`
 * only when every step completes, and with `FAIL` or 1 otherwise.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupMergerBatch{

	/**
	 * Exit statuses handed to `System.exit`; the directory checks below exit with the literal 1,
	 * which equals `FAIL`.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;


	private static final Logger logger = Logger.getLogger(GroupMergerBatch.class
			.getName());


	public GroupMergerBatch(){
	}

	
	public static void main(String args[]) {
		// Accepts exactly the database directory, optionally followed by one option, which must be
		// `-force`.
		if(args.length != 1 && args.length != 2){
			System.err.println("Usage : java GroupMergerBatch database_directory [-force]");
			System.exit(FAIL);
		}
		
		boolean force = false;
		if(args.length == 2){//handling additional option
			String option = args[1];
			// Trimming lets an argument such as " -force " still be accepted.
			option = option.trim();
			
			if(!"-force".equals(option)){
				System.err.println("Illegal option is specified : " + option);
				System.err.println("Usage : java GroupMergerBatch database_directory [-force]");
				System.exit(FAIL);
			}else{
				force = true;
			}
		}
	
		logger.log(Level.INFO, "IUSS0175I Group Merge start.");

		Exception ex = null;

		try{
			DatabaseConfiguration dbConf = new DatabaseConfiguration(
					new File(args[0]), "");
			
			//Factory
			dbConf.initFactory();
			logger.log(Level.INFO, "IUSS0176I Loading DatabaseConfiguration done.");
			
			// The range comes from the configuration; with min 1 and max 500 the input directory
			// is "1_500" and the output checked below is "final_1_500".
			int[] minmax = new int[]{dbConf.getMinDocId(), dbConf.getMaxDocId()};

			File indexDir = FileIndexer.getIndexDirectory(dbConf);
			String dirName = minmax[0] + "_" + minmax[1];
			File nameDir = new File(indexDir, dirName);
			
			// Each of the three failures exits before any category tree is loaded or merge work
			// starts.
			if(!nameDir.exists()){
				logger.log(Level.SEVERE, "IUSS0177E Input directory does not exist : ["+nameDir.getAbsolutePath()+"]");
				System.exit(1);
			}else if(!nameDir.isDirectory()){
				logger.log(Level.SEVERE, "IUSS0178E Input directory does not exist : ["+nameDir.getAbsolutePath()+"]");
				System.exit(1);
			}else if(!nameDir.canRead()){
				logger.log(Level.SEVERE, "IUSS0179E Input directory cannot be read : ["+nameDir.getAbsolutePath()+"]");
				System.exit(1);
			}
			
			
			// With `-force` this check is skipped, so the merge runs even when an output directory
			// for the same range is present.
			if(!force){
				String targetDirName = IndexFileUtil.PREFIX_FINAL_DIR + "_" + minmax[0] + "_" + minmax[1];			
				File targetDir = new File(indexDir, targetDirName);
				if(targetDir.exists()){
					logger.log(Level.SEVERE, "IUSS0180E Output directory already exists : ["+targetDir.getAbsolutePath()+"]");
					System.exit(1);
				}
			}
			

			//Category
			CategoryTree categoryTree = ((IndexerFactory)dbConf.getFactory("Indexer")).newCategoryTree(dbConf);
			logger.log(Level.INFO, "IUSS0181I Loading CategoryTree done.");
			
			IndexGroupMerger groupMerger = new IndexGroupMerger(dbConf, categoryTree);

			// Only the merge call is timed; 2500 ms elapsed is logged as "2.5 sec.".
			long start = System.currentTimeMillis();

			groupMerger.merge(minmax);

			long stop = System.currentTimeMillis();

			logger.log(Level.INFO, "IUSS0182I Group Merge done.");
			
			logger.log(Level.INFO, "IUSS0183I Time : " + (((double)(stop-start))/1000.0) + " sec.");

		}catch(Exception e){
			// Exceptions, errors and any other throwables are logged under separate message codes,
			// and each ends the process with `FAIL`.
			ex = e;
			logger.log(Level.SEVERE, "IUSS0184E Exception occurred.", ex);
			System.exit(FAIL);

		}catch(Error er){
			logger.log(Level.SEVERE, "IUSS0185E Error occurred.", er);
			System.exit(FAIL);

		}catch(Throwable t){
			logger.log(Level.SEVERE, "IUSS0186E Throwable occurred.", t);
			System.exit(FAIL);
		}

		// Reached only when no check or catch block has already exited the process.
		System.exit(SUCCESS);
	}

}
