/*
 * Finds the index subdirectories under "db/index" in the database root and parses their names into
 * document ID ranges. Two naming forms exist: a plain `min_max` directory and a `final_min_max`
 * directory. Each parser returns `{min, max}` or null, and each listing method keeps only the
 * entries its matching parser accepts. Listing requires the index directory to be a writable
 * directory, otherwise `MilneException` is thrown.
 */
package com.ibm.takmi.impl.std.batch.index;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DatabaseConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class provides utility methods for handling index files.
 */
public class IndexFileUtil {
	
	/**
	 * Resolved against `DatabaseConfiguration.getDirectory()`, not against the working directory.
	 */
	public static final String INDEX_DIR_RELATIVE_PATH = "db/index";
	
	public static final String DIR_KEYWORD_ID = "keyword_id";
	
	public static final String PREFIX_FINAL_DIR = "final";
	
	
	public static File[] getNonFinalIndexDirectories(DatabaseConfiguration dbConf) throws MilneException{
		if(dbConf == null)
			throw new MilneException("Null DatabaseConfiguration.");
		
		File rootDir = dbConf.getDirectory();
		File indexDir = new File(rootDir, INDEX_DIR_RELATIVE_PATH);
		
		// A missing path, a non-directory and a non-writable directory all raise the same
		// exception carrying the absolute path.
		if(!indexDir.isDirectory() || !indexDir.canWrite())
			throw new MilneException("Unable to write to the directory : " + indexDir.getAbsolutePath());
		
		File[] allFiles = indexDir.listFiles();
		
		List list = new ArrayList();
		// The parsed range is used only as a filter; plain files and names that don't fit the
		// format are skipped silently.
		for(int i = 0; i < allFiles.length; i++){
			int[] minmax = getMinMaxFromNonFinalDirectory(allFiles[i]);
			if(minmax != null){
				list.add(allFiles[i]);
			}
		}
		
		return (File[])list.toArray(new File[0]);
	}
	

	public static File[] getFinalIndexDirectories(DatabaseConfiguration dbConf) throws MilneException{
		if(dbConf == null)
			throw new MilneException("Null DatabaseConfiguration.");
		
		File rootDir = dbConf.getDirectory();
		File indexDir = new File(rootDir, INDEX_DIR_RELATIVE_PATH);
		
		if(!indexDir.isDirectory() || !indexDir.canWrite())
			throw new MilneException("Unable to write to the directory : " + indexDir.getAbsolutePath());
		
		File[] allFiles = indexDir.listFiles();
		
		
		List list = new ArrayList();
		for(int i = 0; i < allFiles.length; i++){
			int[] minmax = getMinMaxFromFinalDirectory(allFiles[i]);
			if(minmax != null){
				list.add(allFiles[i]);
			}
		}
		
		return (File[])list.toArray(new File[0]);
	}
	
	/**
	 * Returns {10, 250} for a directory named "10_250", and null for null, a non-directory, a
	 * token count other than two, or a non-integer token.
	 */
	public static int[] getMinMaxFromNonFinalDirectory(File file){
		if(file == null){
			return null;
		}
		if(!file.isDirectory()){
			return null;
		}
		
		String name = file.getName();
		// `StringTokenizer` yields no empty tokens, so "10__250" or "_10_250" also split into two
		// tokens.
		StringTokenizer st = new StringTokenizer(name, "_");
		
		int[] ret = new int[2];
		
		if(st.countTokens() != 2){
			return null;
		}
		
		// Catching `Throwable` turns a parse failure, such as "a_b", into null instead of an
		// exception.
		try{
			ret[0] = Integer.parseInt(st.nextToken());
			ret[1] = Integer.parseInt(st.nextToken());
			
			return ret;

		}catch(Throwable t){
			return null;
		}

	}
	

	/**
	 * Parses names such as "final_10_250" into {10, 250}; needing three tokens keeps it disjoint
	 * from the two-token non-final form.
	 */
	public static int[] getMinMaxFromFinalDirectory(File file){
		if(file == null){
			return null;
		}
		if(!file.isDirectory()){
			return null;
		}
		
		String name = file.getName();
		StringTokenizer st = new StringTokenizer(name, "_");
		
		int[] ret = new int[2];
		
		if(st.countTokens() != 3){
			return null;
		}
		
		try{
			// The first token must equal `PREFIX_FINAL_DIR`, so "other_10_250" gives null.
			if(!PREFIX_FINAL_DIR.equals(st.nextToken())){
				return null;
			}
			
			ret[0] = Integer.parseInt(st.nextToken());
			ret[1] = Integer.parseInt(st.nextToken());
			
			return ret;
			
		}catch(Throwable t){
			return null;
		}

	}


	
}
