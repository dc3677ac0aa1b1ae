/*
 * Command-line cleanup that reads `database_config.xml` into a configuration and sorts its data
 * entries by minimum ID. It requires the entry ranges to be contiguous. It then deletes every
 * final index directory whose range differs from the configuration's overall min and max, followed
 * by every plain range directory. Any removal failure or thrown problem exits with `FAIL`. When
 * nothing was deleted, an informational message is logged.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationUtil;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoveInactiveIndex{

  private static final Logger logger = Logger.getLogger(RemoveInactiveIndex.class.getName());

	public static final int SUCCESS = 0;
	public static final int FAIL = 1;

	public static void printUsage(){
		System.out.println("Usage : RemoveInactiveIndex database_directory");
	}
	
	
	public static void main(String[] args){
		// Exactly one argument, the database directory, is accepted.
		if(args.length != 1){
			printUsage();
			System.exit(FAIL);
		}
		File dir = new File(args[0]);
		
		try{
			DatabaseConfiguration conf = new DatabaseConfiguration(
					dir, "");
			
			//Read database_config.xml
			new DatabaseConfigurationReader(dir).read(conf);
			
			
			DataEntry[] entries = conf.getDataEntries();

			//Sort DataEntry
			DatabaseConfigurationUtil.sortByMinId(entries);

			
			//Check Entries in database_config.xml are valid
			if(entries.length >= 2){
				// Each entry must start right after the previous one ends: [1..100] then
				// [101..250] passes, while a gap or overlap such as [1..100] then [100..250] exits
				// with `FAIL`.
				for(int i=1; i<entries.length; i++){
					if(entries[i-1].getMaxDocId() + 1 != entries[i].getMinDocId()){
						logger.log(Level.SEVERE, "IUSS0187E Illegal entries in database_config.xml.");
						System.exit(FAIL);
					}
				}
			}
			
			// These bounds, read after the configuration file has been loaded, define the one
			// active range.
			int min = conf.getMinDocId();
			int max = conf.getMaxDocId();

			
			boolean removeOccurred = false;
			File[] dirs = IndexFileUtil.getFinalIndexDirectories(conf);
			
			// Only a final directory matching both bounds survives; with active range 1..250,
			// "final_1_250" stays and "final_1_100" is removed.
			for(int i=0; i<dirs.length; i++){
				int[] minmax = IndexFileUtil.getMinMaxFromFinalDirectory(dirs[i]);
				if(min != minmax[0] || max != minmax[1]){ //not active range
					//remove
					if(!FileUtil.removeDirRecursive(dirs[i])){
						logger.log(Level.SEVERE, "IUSS0188E Failed to remove directory ["+dirs[i].getAbsolutePath()+"].");
						System.exit(FAIL);
					}else{
						removeOccurred = true;
						logger.log(Level.INFO, "IUSS0189I inactive directory ["+dirs[i]+"] has been removed.");
					}
				
				}
				//else active
			}
		
			dirs = IndexFileUtil.getNonFinalIndexDirectories(conf);
			
			for(int i=0; i<dirs.length; i++){
				int[] minmax = IndexFileUtil.getMinMaxFromNonFinalDirectory(dirs[i]);
				
				// Every plain range directory is removed, whatever its range.
				boolean remove = true;
				
				if(remove){
					if(!FileUtil.removeDirRecursive(dirs[i])){
						logger.log(Level.SEVERE, "IUSS0190E Failed to remove directory ["+dirs[i].getAbsolutePath()+"].");
						System.exit(FAIL);
					}else{
						removeOccurred = true;
						logger.log(Level.INFO, "IUSS0191I inactive directory ["+dirs[i]+"] has been removed.");
					}
				}
			}
		
			if(!removeOccurred){
				logger.log(Level.INFO, "IUSS0192I No directories were removed.");
			}

		}catch(Throwable t){
			// Any throwable, including a read or listing failure from the configuration, ends up
			// here.
			logger.log(Level.SEVERE, "IUSS0193E Failed to remove inactive index files/directories.", t);
			System.exit(FAIL);
		}
		
		
		System.exit(SUCCESS);
	}
	
}
