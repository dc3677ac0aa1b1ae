/*
 * Merges one keyword group's keyword-id indexes from several inputs into a single index in a
 * directory named "min_max" after the overall doc-id range, with StringIdWriter assigning each
 * keyword its global id. For the input at position i, it writes a temp file of 4-byte global ids
 * in local-id order, and getLocalKeyIdToGlobalKeyIdMap(..., i) reads that file back as an array.
 * init must run before either merge method, because it sets dbConfig and groupID. A merge method
 * must run before the map reader and postProcess, because it sets tempDir, which both use.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.util.ByteUtil;
import com.ibm.takmi.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

public class KeyIdIndexFileMerger 
    implements IndexFileMergerComponent
{
    private static final Logger logger = Logger.getLogger(KeyIdIndexFileMerger.class.getName());

    /**
     * Temp map files are named from this prefix, the input position and the group, e.g.
     * "local_to_global.3.g2.bin" for position 3 in group 2.
     */
    private static final String TEMP_LOCAL_TO_GLOBAL_FILE_PREFIX = "local_to_global";

    private DatabaseConfiguration dbConfig;
	
    /**
     * Only this group's files are read and written, since every reader, writer and temp file name
     * is given this id.
     */
    private int groupID;
	
    /**
     * Set in init from the "standard" section; each merge method reads the same parameter again
     * into a local of the same name.
     */
    private int numberOfKeywordsPerGroup;

    /**
     * Set by a merge method to the "temp" directory under the output directory, and cleared by
     * postProcess.
     */
    private File tempDir;

    public KeyIdIndexFileMerger()
    {
	super();
    }

    /**
     * Keeps only the configuration and the group id; the merger and category tree arguments are
     * not stored.
     */
    public void init(DatabaseConfiguration dbConfig,
		     IndexFileMerger indexFileMerger,
		     CategoryTree categoryTree,
		     int groupID)
	throws InternalMilneException
    {
	this.dbConfig = dbConfig;
	
	this.groupID = groupID;
	
	numberOfKeywordsPerGroup
	    = dbConfig.getIntegerParam("standard",
				       "number_of_keywords_per_group");
    }

    /**
     * Entry k of the result is the global id given to local keyword id k of the input at position
     * index. docIdIntervals is not read, and index must match the position used when the merge
     * wrote the file.
     */
    public int[] getLocalKeyIdToGlobalKeyIdMap(int[][] docIdIntervals,
					       int index)
	throws InternalMilneException
    {
	File tempFile = getTempFile(tempDir, index, groupID);
	
	// The entry count is the file length divided by 4, since each entry read below takes 4 bytes,
	// so the loop runs once for each entry written.
	int[] map = new int[(int)(tempFile.length() / 4L)];
	
	BufferedInputStream random = null;
	try {
	    random = new BufferedInputStream(new FileInputStream(tempFile));
	    
	    byte[] inb = new byte[4];

	    // Each pass fills the 4-byte buffer and decodes it from offset 0, the same layout the
	    // merge writes with ByteUtil.intToBytes.
	    for (int i = 0, len = map.length; i < len; i++) {
		random.read(inb);
		map[i] = ByteUtil.bytesToInt(inb, 0);
	    }
	} catch (IOException e) {
	    throw new InternalMilneException(e);
	} finally {
	    if (random != null) {
		try {
		    random.close();
		} catch (IOException e) {
		    // A failure to close is rethrown too, and the inner finally still clears the local.
		    throw new InternalMilneException(e);
		} finally {
		    random = null;
		}
	    }
	}

	return map;
    }

    /**
     * Deletes the temp directory with all its map files, then clears the field, so a second call
     * does nothing.
     */
    public void postProcess()
	throws InternalMilneException
    {
	if (tempDir != null) {
	    FileUtil.removeDirRecursive(tempDir);
	    tempDir = null;
	}
    }

    private static final File getTempFile(File tempDir, int index, int groupID)
    {
	return new File(tempDir, TEMP_LOCAL_TO_GLOBAL_FILE_PREFIX
			+ "." + index
			+ ".g" + groupID
			+ ".bin");
    }
    
    /**
     * Finds each input's keyword-id directory from its data entry's path rather than from a doc-id
     * interval; otherwise it follows the same steps as the interval-based merge below.
     */
    public void merge(DataEntry[] dataEntries) 
	throws InternalMilneException
    {
	File indexDir = FileIndexer.getIndexDirectory(dbConfig);
	
	if ((indexDir == null) || (indexDir.exists() == false) || (indexDir.isDirectory() == false)) {
	    throw new InternalMilneException("Invalid index directory specified:"
					     + ((indexDir == null) ? "null" : indexDir.getAbsolutePath()));
	}

	// The minimum comes from the first entry and the maximum from the last, so entries are
	// expected in doc-id order. For example, entries covering 0–99 and 100–249 give "0_249". An
	// empty array fails here with an index exception.
	int docIdMin = dataEntries[0].getMinDocId();
	int docIdMax = dataEntries[dataEntries.length - 1].getMaxDocId();
	
	File groupOutDir = new File(indexDir,
				    docIdMin + "_" + docIdMax
				    + "/" + dbConfig.getPathProperty("keyword_id"));
	
	// mkdirs also creates missing parents; an existing directory is reused.
	if ((groupOutDir.exists() == false) && (groupOutDir.mkdirs() == false)) {
	    throw new InternalMilneException("Failed to create the directory:"
					     + groupOutDir.getAbsolutePath());
	}

	tempDir = new File(groupOutDir, "temp");
	if ((tempDir.exists() == false) && (tempDir.mkdirs() == false)) {
	    throw new InternalMilneException("Failed to create the directory:"
					     + tempDir.getAbsolutePath());
	}
	
	StringIdWriter keywordIdWriter = null;
	BufferedOutputStream localToGlobalMapWriter = null;
	try {
	    int numberOfKeywordsPerGroup
		= dbConfig.getIntegerParam("standard",
					   "number_of_keywords_per_group");
	    
	    // One writer collects the keywords of all inputs for this group into the output directory;
	    // put returns the global id that is written to the map.
	    keywordIdWriter
		= new StringIdWriter(numberOfKeywordsPerGroup,
				     groupID,
				     groupOutDir, KeyIdIndexWriter.FILE_NAME, true);

	    File defaultInputDirectory = new File(this.dbConfig.getDirectory(),
						  DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
      
	    for(int i=0, len=dataEntries.length; i<len; i++) {
		File inputDirectory = null;
		// A "relative" path type is resolved against the configuration directory; any other type
		// uses the path as given.
		if("relative".equals(dataEntries[i].getPathType())) {
		    inputDirectory = new File( this.dbConfig.getDirectory(), dataEntries[i].getPath());
		} else {
		    inputDirectory = new File( dataEntries[i].getPath() );
		}
		String inputDirectoryId = null;
		try {
		    // entries directly under the default input directory are identified by their name only
		    if(defaultInputDirectory.getCanonicalPath().equals( inputDirectory.getCanonicalFile().getParent() )) {
			inputDirectoryId = inputDirectory.getName();
		    } else {
			inputDirectoryId = inputDirectory.getCanonicalPath();
			try {
			    // UTF-8 is a charset every Java platform must support, so this encoding does not
			    // fail in practice.
			    inputDirectoryId = URLEncoder.encode(inputDirectoryId, "UTF-8");
			} catch ( UnsupportedEncodingException e) {
			    // DO NOTHING
			}
		    }
		} catch ( IOException e) {
		    throw new InternalMilneException( e );
		}
		// Each input's keyword-id index sits under the index directory in a folder named by
		// inputDirectoryId.
		File inputEntryDir = new File(indexDir,
					      inputDirectoryId + File.separator
					      + dbConfig.getPathProperty("keyword_id"));
		
		// The map file is opened before the existence check below; if that check throws, the outer
		// finally closes the file.
		localToGlobalMapWriter
		    = new BufferedOutputStream(new FileOutputStream(getTempFile(tempDir, i, groupID)));
		
		if (inputEntryDir.exists() == false) {
		    throw new InternalMilneException("Directory does not exist:"
						     + inputEntryDir.getAbsolutePath());
		}
		
		IntStringMapReader keywordIdReader = null;
		try {
		    keywordIdReader
			= new IntStringMapReader(inputEntryDir, KeyIdIndexWriter.FILE_NAME, groupID);
		    
		    int size = keywordIdReader.getSize();
		    
		    // 一致確認
		    for (int localKeyId = 0; localKeyId < size; localKeyId++) {
			String keyword = keywordIdReader.get(localKeyId);
			
			// Any local id below the reader's size must resolve to a keyword; a gap aborts the
			// whole merge.
			if (keyword == null) {
			    throw new InternalMilneException("KeyIdIndex is broken."
							     + " localKeyId=" + localKeyId
							     + " does not exist in global id list");
			}
			
			int globalKeyId = keywordIdWriter.put(keyword);
			
			localToGlobalMapWriter.write(ByteUtil.intToBytes(globalKeyId));
		    }
		} finally {
		    if (keywordIdReader != null) {
			keywordIdReader.close();
			keywordIdReader = null;
		    }
		}
		
		// Closing after each input flushes its file; the null stops the outer finally from closing
		// it again.
		localToGlobalMapWriter.close();
		localToGlobalMapWriter = null;
	    }
	} catch (IOException e) {
	    throw new InternalMilneException(e);
	} finally {
	    // The nested finally closes the keyword writer even when closing a leftover map writer
	    // throws.
	    try {
		if (localToGlobalMapWriter != null) {
		    localToGlobalMapWriter.close();
		    localToGlobalMapWriter = null;
		}
	    } catch (IOException e) {
		throw new InternalMilneException(e);
	    } finally {
		if (keywordIdWriter != null) {
		    keywordIdWriter.close();
		    keywordIdWriter = null;
		}
	    }
	}
     }

    /**
     * Inputs are named by doc-id intervals, each {min, max}. For example, {{0,99},{100,249}} reads
     * "0_99" and "100_249" and writes "0_249". The overall range uses the first interval's start
     * and the last interval's end, so the intervals are expected in ascending order.
     */
    public void merge(int[][] docIdIntervals)
	throws InternalMilneException
    {
	File indexDir = FileIndexer.getIndexDirectory(dbConfig);
	
	if ((indexDir == null) || (indexDir.exists() == false) || (indexDir.isDirectory() == false)) {
	    throw new InternalMilneException("Invalid index directory specified:"
					     + ((indexDir == null) ? "null" : indexDir.getAbsolutePath()));
	}

	int docIdMin = docIdIntervals[0][0];
	int docIdMax = docIdIntervals[docIdIntervals.length - 1][1];
	
	File groupOutDir = new File(indexDir,
				    docIdMin + "_" + docIdMax
				    + "/" + dbConfig.getPathProperty("keyword_id"));
	
	if ((groupOutDir.exists() == false) && (groupOutDir.mkdirs() == false)) {
	    throw new InternalMilneException("Failed to create the directory:"
					     + groupOutDir.getAbsolutePath());
	}

	tempDir = new File(groupOutDir, "temp");
	if ((tempDir.exists() == false) && (tempDir.mkdirs() == false)) {
	    throw new InternalMilneException("Failed to create the directory:"
					     + tempDir.getAbsolutePath());
	}
	
	StringIdWriter keywordIdWriter = null;
	BufferedOutputStream localToGlobalMapWriter = null;
	try {
	    int numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
	    
	    keywordIdWriter = new StringIdWriter(numberOfKeywordsPerGroup,
						 groupID,
						 groupOutDir, KeyIdIndexWriter.FILE_NAME, true);
      
	    for(int i=0, len=docIdIntervals.length; i<len; i++) {
		File inputEntryDir = new File(indexDir, docIdIntervals[i][0] + "_" + docIdIntervals[i][1]
					      + "/" + dbConfig.getPathProperty("keyword_id"));
		
		// The temp file position i is the interval's position, so
		// getLocalKeyIdToGlobalKeyIdMap(..., i) returns the map for docIdIntervals[i].
		localToGlobalMapWriter = new BufferedOutputStream(new FileOutputStream(getTempFile(tempDir, i, groupID)));
		
		if (inputEntryDir.exists() == false) {
		    throw new InternalMilneException("Directory does not exist:"
						     + inputEntryDir.getAbsolutePath());
		}
		
		IntStringMapReader keywordIdReader = null;
		try {
		    keywordIdReader = new IntStringMapReader(inputEntryDir, KeyIdIndexWriter.FILE_NAME, groupID);
		    
		    int size = keywordIdReader.getSize();
		    
		    // 一致確認
		    for (int localKeyId = 0; localKeyId < size; localKeyId++) {
			String keyword = keywordIdReader.get(localKeyId);
			
			if (keyword == null) {
			    throw new InternalMilneException("KeyIdIndex is broken."
							     + " localKeyId=" + localKeyId
							     + " does not exist in global id list");
			}
			
			int globalKeyId = keywordIdWriter.put(keyword);
			
			localToGlobalMapWriter.write(ByteUtil.intToBytes(globalKeyId));
		    }
		} finally {
		    if (keywordIdReader != null) {
			keywordIdReader.close();
			keywordIdReader = null;
		    }
		}
		
		localToGlobalMapWriter.close();
		localToGlobalMapWriter = null;
	    }
	} catch (IOException e) {
	    throw new InternalMilneException(e);
	} finally {
	    try {
		if (localToGlobalMapWriter != null) {
		    localToGlobalMapWriter.close();
		    localToGlobalMapWriter = null;
		}
	    } catch (IOException e) {
		throw new InternalMilneException(e);
	    } finally {
		if (keywordIdWriter != null) {
		    keywordIdWriter.close();
		    keywordIdWriter = null;
		}
	    }
	}
     }
}
