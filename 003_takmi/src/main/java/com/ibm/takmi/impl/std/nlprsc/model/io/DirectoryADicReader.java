/*
 * Collects adic dictionary entries from every ".adic.xml" file in a set of directories into one
 * list, which it returns as an iterator. init(File[], CategoryTree) must run first. Each file is
 * parsed by its own StandardADicFileReader, which appends into the shared list, and the count it
 * returns is logged.
 */
package com.ibm.takmi.impl.std.nlprsc.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.nlprsc.model.ADicReader;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

//reads the adic files of the given directories into memory
public class DirectoryADicReader implements ADicReader {

	private File[] directories = null;
	private CategoryTree category = null;

	private static final String EXT = ".adic.xml";

	/**
	 * This overload always throws, so only the File[] form of init can prepare this reader.
	 */
	public void init(DatabaseConfiguration _dc, CategoryTree _ct) throws InternalMilneException {
		throw new InternalMilneException("method not supported");
	}

	public void init(File[] _directories, CategoryTree _ct) {
		// The array is stored as given and not copied, so later changes to it by the caller affect
		// the next read.
		this.directories = _directories;
		this.category = _ct;
	}

	public Iterator getADicEntryIterator() throws InternalMilneException {
		if (this.directories == null || this.category == null) {
			throw new InternalMilneException("Reader not initialized. Call init() first.");
		}
		ArrayList entryList = new ArrayList();
		FileNameSuffixFilter filter = new FileNameSuffixFilter(EXT);
		for (int directoryIndex=0; directoryIndex<this.directories.length; directoryIndex++) {
			// A path that is not a directory aborts the whole read, and entries gathered from
			// earlier directories are discarded with the local list.
			if (!this.directories[directoryIndex].isDirectory()) {
				throw new InternalMilneException(new FileNotFoundException(directories[directoryIndex].toString()));
			}
			File[] files = directories[directoryIndex].listFiles(filter);
			// listFiles returns null on an I/O error, and that directory is then skipped without
			// notice.
			if (files == null) continue;
			for (int fileIndex=0; fileIndex<files.length; fileIndex++) {
				// Any file that fails to parse throws out of this loop, so one bad file loses
				// every entry gathered so far.
				int count = new StandardADicFileReader().read(files[fileIndex], this.category, entryList);
				try{
					Logger l = Logger.getLogger(this.getClass().getName());
					// getCanonicalPath may throw IOException, which is swallowed, so only the log
					// line is lost and the entries stay.
					l.log(Level.INFO, "IUSS0679I Read "+count+" entries from "+files[fileIndex].getCanonicalPath());
				} catch(IOException e) {}
			}
		}
		return entryList.iterator();
	}
}
