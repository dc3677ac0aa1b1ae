package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.DocumentWrapperForIndexers;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.FileIndexerComponent;
import com.ibm.takmi.impl.std.idx.IntToIntSetIndexWriter;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.keyid.CatIdFeature;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexWriter;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntKeyHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * create category-to-documents index for the specified category tree.
 * 
 */
 public class CatToDocIndexWriter implements FileIndexerComponent {

	/**
	 * logger for this class
	 */
	private static final Logger logger = Logger.getLogger(CatToDocIndexWriter.class.getName());

	/**
	 * category id - documents id set map (temporary)
	 */
	private HashMap catToDocSetMap;

	/**
	 * category tree
	 */
	private CategoryTree categoryTree;

	/**
	 * category to doc index path
	 */
	public static final String PATH_CAT_TO_DOC = "cat_to_doc";

	/**
	 * flie name
	 */
	public static final String FILE_NAME = "cat_to_doc";

	/**
	 * category to doc index directory
	 */
	private File directory;

	/**
	 * feature group id
	 */
	private int groupId;

	/**
	 * text index directory name.
	 */
	public static final String TEXT_DIRECTORY_NAME = "text";
	
	/**
	 * text entries
	 */
	private String[] textEntries;

	/**
	 * initialize the writer
	 */
	public void init(DatabaseConfiguration configuration, FileIndexer indexer, CategoryTree tree, DataEntry dataEntry, int group) throws InternalMilneException {

		// Tree and group are stored before the group check, so every group keeps them; only group
		// 0 builds the map and directory below.
		this.categoryTree = tree;
		groupId = group;
		textEntries = configuration.getTextEntries();

		// only once for each group
		if (groupId != 0) {
			return;
		}

		// Keyed by text entry name; the null key holds the body text, so one category-to-document
		// table exists per entry plus one for the body.
		catToDocSetMap = new HashMap();
		catToDocSetMap.put(null, new IntKeyHashTable());
		if(textEntries != null){
			for(int i = 0; i < textEntries.length; i++){
				catToDocSetMap.put(textEntries[i], new IntKeyHashTable());
			}
		}

		File inputPath = new File(configuration.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);

		File p;
		if ("relative".equals(dataEntry.getPathType())) {
			p = new File(configuration.getDirectory(), dataEntry.getPath());
		}
		else {
			p = new File(dataEntry.getPath());
		}

		String dirName;

		try {
			// An input that sits directly under the default input path is indexed under its bare
			// name; any other path uses its full canonical path, URL-encoded so it forms a single
			// directory name.
			if (inputPath.getCanonicalPath().equals(p.getCanonicalFile().getParent())) {
				dirName = p.getName();
			}
			else {
				dirName = p.getCanonicalPath();
				try {
					dirName = URLEncoder.encode(dirName, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					// never occurs
				}
			}
		}
		catch (IOException e) {
			// Canonical path resolution touches the file system, so an I/O failure here aborts
			// init.
			throw new InternalMilneException(e);
		}

		File indexDir = new File(FileIndexer.getIndexDirectory(configuration), dirName);

		directory = new File(indexDir, configuration.getPathProperty(PATH_CAT_TO_DOC));
	}

	/**
	 * @see com.ibm.takmi.impl.std.idx.FileIndexerComponent#requiredIndexers()
	 *  */
	public Class[] requiredIndexers() {
		return new Class[] { KeyIdIndexWriter.class };
	}

	/**
	 * Only the score of the body pass is returned; the per-entry passes run for their side effect
	 * on the map.
	 */
	public int processDocument(DocumentWrapperForIndexers document) throws InternalMilneException {

		// for all text entry
		int score = processDocument(document, null);
		if(textEntries != null){
			for(int i = 0; i < textEntries.length; i++){
				processDocument(document, textEntries[i]);
			}
		}
		
		return score;
	}
	
	private int processDocument(DocumentWrapperForIndexers document, String textEntry) throws InternalMilneException {

		// for only 1st group
		if (groupId != 0) {
			return 0;
		}

		IntKeyHashTable catToSetMap = (IntKeyHashTable) catToDocSetMap.get(textEntry);

		// store the category to document relationship to the map
		CatIdFeature catIdFeature = (CatIdFeature) document.getIndexerFeature(CatIdFeature.class, 0, textEntry);
		// A document is added under each category it carries directly; ancestors receive it later
		// in addUpSubcategories, before writing.
		int[] categoryIds = catIdFeature.getCidSet().values();

		int documentId = document.getInnerDocument().getID();

		for (int line = 0; line < categoryIds.length; line++) {

			IntHashSet set = (IntHashSet) catToSetMap.get(categoryIds[line]);
			if (set == null) {
				set = new IntHashSet();
				catToSetMap.put(categoryIds[line], set);
			}
			// The set ignores duplicates, so a document carrying a category twice is stored once.
			set.add(documentId);
		}
		
		catToDocSetMap.put(textEntry, catToSetMap);
		
		return 0;
	}

	public void postProcess() throws InternalMilneException {

	}

	public void serialize() throws InternalMilneException {
		serialize(null);
		
		if(textEntries != null){
			for(int i = 0; i < textEntries.length; i++){
				serialize(textEntries[i]);
			}
		}
	}
	
	private void serialize(String textEntry) throws InternalMilneException {

		// only once for each group
		if (groupId != 0) {
			return;
		}
		
		IntKeyHashTable catToSetMap = (IntKeyHashTable) catToDocSetMap.get(textEntry);
		
		File dir = directory;
		if(textEntry != null){
			// Text entries are written to text/<URL-encoded entry> under the index directory,
			// keeping each entry's file apart from the body index.
			dir = new File(directory, TEXT_DIRECTORY_NAME);
			try {
				dir = new File(dir, URLEncoder.encode(textEntry, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
			}
		}

		// create the index directory if not exist
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				logger.log(Level.SEVERE, "IUSS0295E failed to create the index directory: " + dir.getAbsolutePath());
				throw new InternalMilneException("failed to create the index directory: " + dir.getAbsolutePath());
			}
			logger.log(Level.INFO, "IUSS0294I the index directory is created: " + dir.getAbsolutePath());
		}

		VirtualFileWriter file = null;
		try {
			file = new VirtualFileWriter(dir, FILE_NAME, ".int_to_ints", true);
			// The first 4 bytes are reserved for the entry count, which is only known after all
			// categories are written; it is filled in at the end by seeking back to 0.
			file.seek(4L);

			// add up all the documents id from the sub categories
			addUpSubcategories(categoryTree.getRootCategory(), textEntry);

			IntToIntSetIndexWriter indexWriter = new IntToIntSetIndexWriter();

			int numberOfEntries = 0;

			// index for root category
			IntHashSet set = (IntHashSet) catToSetMap.get(categoryTree.getRootCategory().getCategoryId());
			if (set != null) {
				int[] value = set.values();
				indexWriter.writeSourceToDestinationsEntry(categoryTree.getRootCategory().getCategoryId(), value, file);
				numberOfEntries++;
			}

			// index for sub categories
			numberOfEntries += writeIndexForSubcategories(categoryTree.getRootCategory(), file, indexWriter, 0, textEntry);

			file.seek(0L);
			indexWriter.writeNumberOfSources(numberOfEntries, file);

		}
		catch (IOException e) {
			// file is still null if the writer constructor failed, so this message would itself
			// throw.
			logger.log(Level.SEVERE, "IUSS0296E IO error: failed to write int_to_ints index file: " + file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to write int_to_ints index file: " + file.getAbsolutePath(), e);
		}
		finally {
			if (file != null) {
				try {
					file.close();
				}
				catch (IOException e) {
					logger.log(Level.SEVERE, "IUSS0297E IO error: failed to close int_to_ints index file: " + file.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to close int_to_ints index file: " + file.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * register all child category ids below the parent category and commit them
	 * to the parent category in the set
	 */
	private void addUpSubcategories(Category parentCategory, String textEntry) throws InternalMilneException {

		// Null or empty children mark a leaf; there is nothing to merge.
		Category[] children = categoryTree.getChildren(parentCategory);
		if (children == null) {
			return;
		}
		if (children.length <= 0) {
			return;
		}
		
		IntKeyHashTable catToSetMap = (IntKeyHashTable) catToDocSetMap.get(textEntry);

		// get current document id set for the parent category
		IntHashSet set = (IntHashSet) catToSetMap.get(parentCategory.getCategoryId());

		for (int i = 0; i < children.length; i++) {

			// add up the sub categories of the child
			addUpSubcategories(children[i], textEntry);

			// add the child's document id to the parent category
			IntHashSet childSet = (IntHashSet) catToSetMap.get(children[i].getCategoryId());

			if (childSet != null) {
				int[] child = childSet.values();
				for (int j = 0; j < child.length; j++) {
					// initialize the set of the parent category if not exist
					if (set == null) {
						set = new IntHashSet();
						catToSetMap.put(parentCategory.getCategoryId(), set);
					}
					// store to the set
					set.add(child[j]);
				}
			}
		}
		catToDocSetMap.put(textEntry, catToSetMap);
	}

	/**
	 * write index entries for sub categories using the specified writer
	 */
	private int writeIndexForSubcategories(Category parentCategory, VirtualFileWriter file, IntToIntSetIndexWriter indexWriter, int numberOfEntries, String textEntry)
	    throws InternalMilneException {

		Category[] children = categoryTree.getChildren(parentCategory);
		if (children == null) {
			return numberOfEntries;
		}
		if (children.length <= 0) {
			return numberOfEntries;
		}
		
		IntKeyHashTable catToSetMap = (IntKeyHashTable) catToDocSetMap.get(textEntry);

		// sort the children by category ID ascending
		int[] childrenCatId = new int[children.length];
		for (int i = 0; i < children.length; i++) {
			childrenCatId[i] = children[i].getCategoryId();
		}
		// sorted holds indexes into childrenCatId, in ascending id order; e.g. ids {7,3,5} give
		// {1,2,0}.
		int[] sorted = QuickSort.sort(childrenCatId);

		// write index for child categories having at least one document
		for (int child = 0; child < children.length; child++) {
			IntHashSet set = (IntHashSet) catToSetMap.get(childrenCatId[sorted[child]]);
			if (set != null) {
				int[] value = set.values();
				indexWriter.writeSourceToDestinationsEntry(childrenCatId[sorted[child]], value, file);
				numberOfEntries++;
			}
		}

		// call this method for each child
		for (int child = 0; child < children.length; child++) {
			IntHashSet set = (IntHashSet) catToSetMap.get(childrenCatId[sorted[child]]);
			// write index for only nodes having at least one document
			if (set != null) {
				numberOfEntries = writeIndexForSubcategories(children[sorted[child]], file, indexWriter, numberOfEntries, textEntry);
			}
		}

		return numberOfEntries;
	}

	public void close() throws InternalMilneException {

		// Only group 0 ever owns the map; other groups have nothing to release.
		if (groupId == 0 && catToDocSetMap != null) {
			catToDocSetMap.clear();
			catToDocSetMap = null;
		}
	}

}
