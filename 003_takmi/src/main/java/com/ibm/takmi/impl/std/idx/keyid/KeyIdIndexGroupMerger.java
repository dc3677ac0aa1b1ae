/*
 * Carries the keyword-id index of one doc-id interval from the input interval directory to the
 * output interval directory that IndexGroupMerger gives. It copies each file under its own name
 * and does not merge file contents. init must run first: it works out both directories and creates
 * the output one.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class KeyIdIndexGroupMerger 
    implements IndexGroupMergerComponent
{
    private DatabaseConfiguration dbConfig;

    private IndexGroupMerger indexGroupMerger;

    private CategoryTree categoryTree;

    private File inputDir;

    private File outputDir;

    public KeyIdIndexGroupMerger()
    {
	super();
    }

    public void init(DatabaseConfiguration dbConfig,
		     IndexGroupMerger indexGroupMerger,
		     CategoryTree categoryTree)
	throws InternalMilneException
    {
	this.dbConfig = dbConfig;
	this.indexGroupMerger = indexGroupMerger;
	this.categoryTree = categoryTree;

	this.inputDir = new File(indexGroupMerger.getInDocIdIntervalDirectory(),
				 dbConfig.getPathProperty("keyword_id"));

	this.outputDir = new File(indexGroupMerger.getOutDocIdIntervalDirectory(),
				  dbConfig.getPathProperty("keyword_id"));

	// mkdir creates only the last level, so the output interval directory must already exist.
	if ((this.outputDir.exists() == false) && (this.outputDir.mkdir() == false)) {
	    throw new InternalMilneException("Failed to create the directory : "
					     + this.outputDir.getAbsolutePath());
	}
    }

    /**
     * allowedCategoryIds is not read. inputDir must exist, because listFiles gives null otherwise.
     * Files are sorted by path before copying.
     */
    public void merge(int[] allowedCategoryIds)
	throws InternalMilneException
    {
	File[] files = this.inputDir.listFiles();

	Arrays.sort(files);

	for (int i = 0; i < files.length; i++) {
	    try {
		FileUtil.copy(files[i], new File(this.outputDir, files[i].getName()));
	    } catch (IOException e) {
		throw new InternalMilneException("Failed to copy the file " + files[i].getAbsolutePath(),
						 e);
	    }
	}
    }

    public static void main(String[] args)
    {
    }
}
