/*
 * Loads every ".adic.xml" file in the "dic/category" folder of the configured database directory
 * into one list of entries and returns it as an iterator. init must come before
 * getADicEntryIterator. One StandardADicFileReader is reused for each file in turn, and main
 * prints the loaded entries to standard error.
 */
package com.ibm.takmi.impl.std.nlprsc.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.nlprsc.model.ADicEntry;
import com.ibm.takmi.nlprsc.model.ADicReader;
import com.ibm.takmi.util.FileNameSuffixFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class StandardADicReader implements ADicReader{

	/**
	 * Dictionary directory path. Relative path from the database directory.
	 */
	private static final String DIC_DIR_PATH = "dic/category";
	/**
	 * File name extension for adic dictionary files.
	 */
	private static final String EXT = ".adic.xml";

	private DatabaseConfiguration dbConfig;
	private CategoryTree categoryTree;

	public void init(DatabaseConfiguration _dc, CategoryTree _ct) throws InternalMilneException {
		this.dbConfig = _dc;
		this.categoryTree = _ct;
	}

	public Iterator getADicEntryIterator() throws InternalMilneException {
		if (this.dbConfig == null || this.categoryTree == null) {
			throw new InternalMilneException("Reader not initialized. Call init() first.");
		}
		// listFiles returns null when the folder is missing or is not a directory, and that case
		// is turned into an exception.
		File[] files = new File(this.dbConfig.getDirectory(), DIC_DIR_PATH).listFiles(new FileNameSuffixFilter(EXT));
		if (files == null) {
			throw new InternalMilneException("Cannot list dictionary directory: " + DIC_DIR_PATH);
		}
		// The reader resets its id map for each file, so an entryC cannot refer to an entry in a
		// different file.
		StandardADicFileReader reader = new StandardADicFileReader();
		ArrayList entryList = new ArrayList();
		// The first file that fails stops the loop with an exception. Entry order follows
		// listFiles, which is not sorted.
		for (int count=0; count<files.length; count++) {
			reader.read(files[count], this.categoryTree, entryList);
		}
		return entryList.iterator();
	}

	/**
	 * Takes the database directory as args[0], then reads its configuration and category tree
	 * before dumping the entries.
	 */
	public static void main(String[] args) throws Exception {
		File dbDirectory = new File(args[0]);
		DatabaseConfiguration dbConfig = new DatabaseConfiguration(dbDirectory, "");
		DatabaseConfigurationReader configReader = new DatabaseConfigurationReader(dbDirectory);
		configReader.read(dbConfig);
		CategoryTree categoryTree = new StandardCategoryTreeReader(dbDirectory).read();
		StandardADicReader reader = new StandardADicReader();
		reader.init(dbConfig, categoryTree);
		for (Iterator i=reader.getADicEntryIterator(); i.hasNext();) {
			ADicEntry entry = (ADicEntry)i.next();
			System.err.println(entry);
		}
	}
}
