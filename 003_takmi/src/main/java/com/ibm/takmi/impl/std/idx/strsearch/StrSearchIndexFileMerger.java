package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a implementation of <code>IndexFileMergerComponent</code> in order to merge bigram index files.
 */
public class StrSearchIndexFileMerger implements IndexFileMergerComponent {
	/** The reference to DatabaseConfiguration */
	private DatabaseConfiguration dbConfig;
	/** The path of directory for ouput index file */
	private File outDirectory;
	/** The logger */
	private static final Logger logger = Logger.getLogger(StrSearchIndexFileMerger.class.getName());
	/** The group number; only group 0 merges */
	private int groupId;
	/** The text entry names */
	String[] textEntries;

	/**
	 * Initializes the instance of this class.
	 * 
	 * @param config
	 *            the reference to DatabaseConfiguration
	 * @param fileMerger
	 *            the reference to <code>IndexFileMerger</code>
	 * @param ct
	 *            the reference to <code>CategoryTree</code>
	 * @param group
	 *            the group number
	 * @throws InternalMilneException
	 *             if it has been fatal error in processing
	 */
	public void init(DatabaseConfiguration config, IndexFileMerger fileMerger, CategoryTree ct, int group)
			throws InternalMilneException {
		this.groupId = group;
		if (groupId == 0) {
			dbConfig = config;
			outDirectory = new File(fileMerger.getOutDocIdIntervalDirectory(), config
					.getPathProperty("str_search"));
			textEntries = config.getTextEntries();
		}
	}

	/**
	 * Merges bigram index files.
	 * 
	 * @param iEntrys
	 *            the <code>DataEntry</code> objects which represents index's data source.
	 * @throws InternalMilneException
	 *             if it has been fatal error in processing
	 */
	public void merge(DataEntry[] iEntrys) throws InternalMilneException {
		// The plain index is merged first and then one index per text entry, each as a separate
		// open-merge-close cycle; a failure in one stops the remaining ones.
		merge(iEntrys, null);
		if (textEntries != null) {
			for (int j = 0; j < textEntries.length; j++) {
				merge(iEntrys, textEntries[j]);
			}
		}
	}

	/**
	 * Merges one bigram index: the plain one when key is null, otherwise the one for the text
	 * entry named by key, stored under "text/<URL-encoded key>" on both the input and output side.
	 */
	private void merge(DataEntry[] iEntrys, String key) throws InternalMilneException {
		// Instances created with a group other than 0 never set dbConfig or outDirectory in init,
		// so this guard must stay in front of every use of them; for those groups the merge does
		// nothing.
		if (groupId == 0) {
			File outDir = outDirectory;
			// Create the reference to input index files directory of MILNE Engine
			File inputDirectory = FileIndexer.getIndexDirectory(dbConfig);
			// The reader of index file (string search file)
			VirtualFileReader[] reader = new VirtualFileReader[iEntrys.length];
			File[] searchFiles = new File[iEntrys.length];
			// The writer of index file (string search file)
			VirtualFileWriter writer = null;
			try {
				// Create input searchFile object and outputFile object
				File relInDirectory = new File(dbConfig.getDirectory(),
						DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
				for (int i = 0; i < iEntrys.length; i++) {
					// Get the reference to data source as File
					File inputDataEntry = null;
					if ("relative".equals(iEntrys[i].getPathType())) {
						// relative
						inputDataEntry = new File(dbConfig.getDirectory(), iEntrys[i].getPath());
					} else {
						// absolute
						inputDataEntry = new File(iEntrys[i].getPath());
					}
					String dEntry = null;
					try {
						// Check whether the data entry lies directly in the relative input path or not
						if (relInDirectory.getCanonicalPath().equals(inputDataEntry.getCanonicalFile().getParent())) {
							// data entry
							dEntry = inputDataEntry.getName();
						} else {
							// absolute path
							dEntry = inputDataEntry.getCanonicalPath();
							try {
								// UTF-8 is always supported by the JVM, so the empty catch is
								// never reached and dEntry keeps the encoded value.
								dEntry = URLEncoder.encode(dEntry, "UTF-8");
							} catch (UnsupportedEncodingException ex) {
							}
						}
					} catch (IOException ex) {
						// Canonical paths touch the file system, so a failure here ends the merge
						// before any reader is opened.
						throw new InternalMilneException(ex);
					}
					// Create the reference to input index files
					File inFile = new File(inputDirectory, dEntry);
					searchFiles[i] = new File(inFile, dbConfig.getPathProperty("str_search"));
					if (key != null) {
						searchFiles[i] = new File(searchFiles[i], "text");
						try {
							// The key is URL-encoded so that separators or other characters in an
							// entry name cannot make extra directory levels.
							searchFiles[i] = new File(searchFiles[i], URLEncoder.encode(key, "UTF-8"));
						} catch (UnsupportedEncodingException ex) {
						}
					}
					try {
						// Open the search file as a file of VirtualFileReader format
						reader[i] = new VirtualFileReader(searchFiles[i], "str_search", ".bigram");
					} catch (IOException ex) {
						// Fail to open the search file
						logger.log(Level.SEVERE, "IUSS0570E IO error: failed to open the virtual file: "
								+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search", ".bigram"));
						throw new InternalMilneException(
								"IO error: failed to open the virtual file: "
										+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search",
												".bigram"), ex);
					}
				}
				// Create outputFile object
				if (key != null) {
					outDir = new File(outDir, "text");
					try {
						// Must be encoded the same way as the input side so that the output lands
						// in the matching "text/<key>" directory.
						outDir = new File(outDir, URLEncoder.encode(key, "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
					}
				}
				// exists() is checked first because mkdirs() returns false for a directory that is
				// already there.
				if (!outDir.exists() && !outDir.mkdirs()) {
					logger.log(Level.SEVERE, "IUSS0571E IO error: failed to create the directory: directory="
							+ outDir.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to create the directory: directory="
							+ outDir.getAbsolutePath());
				}
				try {
					writer = new VirtualFileWriter(outDir, "str_search", ".bigram", true);
				} catch (IOException ioe) {
					// Fail to open the search file
					logger.log(Level.SEVERE, "IUSS0572E IO error: failed to open the virtual file: "
							+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"));
					throw new InternalMilneException(
							"IO error: failed to open the virtual file: "
									+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"), ioe);
				}
				// Merge the search file
				try {
					// Every reader must be open before this call; reader[i] lines up with
					// iEntrys[i].
					InternalFileMerger.merge(iEntrys, reader, writer);
				} catch (IOException eF) {
					// The in_file shown in the message is a "str_search?" pattern under
					// DOC_INTERVALS rather than any one input, since the failing file is not known
					// here.
					File file = new File(new File(inputDirectory, "DOC_INTERVALS"), "str_search");
					logger.log(Level.SEVERE, "IUSS0573E IO error: failed to read or write the index file: in_file="
							+ VirtualFileWriter.getAbsolutePath(file, "str_search?", ".bigram") + " out_file="
							+ writer.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to read or write the index file: in_file="
							+ VirtualFileWriter.getAbsolutePath(file, "str_search?", ".bigram") + " out_file"
							+ writer.getAbsolutePath(), eF);
				}
			} finally {
				// The finally block closes every opened reader and then the writer even when an
				// earlier step threw, so no file handle is left open. A close failure is logged
				// and remembered, and only the last one is rethrown after all closes.
				InternalMilneException eInt = null;
				for (int i = 0; i < reader.length; i++) {
					if (reader[i] != null) {
						try {
							reader[i].close();
							// Nulling the slot marks the reader as closed, so it is never closed
							// twice.
							reader[i] = null;
						} catch (IOException e) {
							// Fail to close the reader
							logger.log(Level.SEVERE, "IUSS0574E IO error: failed to close the virtual file: "
									+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search", ".bigram"));
							eInt = new InternalMilneException(
									"IO error: failed to close the virtual file: "
											+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search",
													".bigram"), e);
						}
					}
				}
				if (writer != null) {
					try {
						writer.close();
						writer = null;
					} catch (IOException ex) {
						// Fail to close
						logger.log(Level.SEVERE, "IUSS0575E IO error: failed to close the virtual file: "
								+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"));
						eInt = new InternalMilneException(
								"IO error: failed to close the virtual file: "
										+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"), ex);
					}
				}
				if (eInt != null) {
					// If the try block already threw, this replaces that exception with the close
					// failure.
					throw eInt;
				}
			}
		}
	}

	/**
	 * Merges bigram index files.
	 * 
	 * @param dLists
	 *            pairs of numbers naming the input index directories
	 * @throws InternalMilneException
	 *             if it has been fatal error in processing
	 */
	public void merge(int[][] dLists) throws InternalMilneException {
		// The plain index is merged first and then one index per text entry, as in the DataEntry
		// variant.
		merge(dLists, null);
		if (textEntries != null) {
			for (int j = 0; j < textEntries.length; j++) {
				merge(dLists, textEntries[j]);
			}
		}
	}

	/**
	 * Same steps as the DataEntry variant, except each input directory is named "<first>_<second>"
	 * from a pair, for example {3, 7} gives "3_7", and no entries are passed to the merger.
	 */
	private void merge(int[][] dLists, String key) throws InternalMilneException {
		if (groupId == 0) {
			File outDir = outDirectory;
			// Create the reference to input index files directory of MILNE Engine
			File inputDirectory = FileIndexer.getIndexDirectory(dbConfig);
			// The reader of index file (string search file)
			VirtualFileReader[] reader = new VirtualFileReader[dLists.length];
			File[] searchFiles = new File[dLists.length];
			// The writer of index file (string search file)
			VirtualFileWriter writer = null;
			try {
				// Create input searchFile object and outputFile object
				for (int i = 0; i < dLists.length; i++) {
					// Create the reference to input entry
					String name = new StringBuffer().append(dLists[i][0]).append("_").append(dLists[i][1]).toString();
					File inFile = new File(inputDirectory, name);
					// Create the reference to input index files
					searchFiles[i] = new File(inFile, dbConfig.getPathProperty("str_search"));
					if (key != null) {
						searchFiles[i] = new File(searchFiles[i], "text");
						try {
							searchFiles[i] = new File(searchFiles[i], URLEncoder.encode(key, "UTF-8"));
						} catch (UnsupportedEncodingException ex) {
						}
					}
					try {
						// Open the search file as a file of VirtualFileReader format
						reader[i] = new VirtualFileReader(searchFiles[i], "str_search", ".bigram");
					} catch (IOException ex) {
						// Fail to open the search file
						logger.log(Level.SEVERE, "IUSS0570E IO error: failed to open the virtual file: "
								+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search", ".bigram"));
						throw new InternalMilneException(
								"IO error: failed to open the virtual file: "
										+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search",
												".bigram"), ex);
					}
				}
				// Create outputFile object
				if (key != null) {
					outDir = new File(outDir, "text");
					try {
						outDir = new File(outDir, URLEncoder.encode(key, "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
					}
				}
				if (!outDir.exists() && !outDir.mkdirs()) {
					logger.log(Level.SEVERE, "IUSS0571E IO error: failed to create the directory: directory="
							+ outDir.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to create the directory: directory="
							+ outDir.getAbsolutePath());
				}
				try {
					writer = new VirtualFileWriter(outDir, "str_search", ".bigram", true);
				} catch (IOException ioe) {
					// Fail to open the search file
					logger.log(Level.SEVERE, "IUSS0572E IO error: failed to open the virtual file: "
							+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"));
					throw new InternalMilneException(
							"IO error: failed to open the virtual file: "
									+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"), ioe);
				}
				// Merge the search file
				try {
					// Null entries are passed because directories named by pairs have no DataEntry
					// objects.
					InternalFileMerger.merge(null, reader, writer);
				} catch (IOException eF) {
					File file = new File(new File(inputDirectory, "DOC_INTERVALS"), "str_search");
					logger.log(Level.SEVERE, "IUSS0573E IO error: failed to read or write the index file: in_file="
							+ VirtualFileWriter.getAbsolutePath(file, "str_search?", ".bigram") + " out_file="
							+ writer.getAbsolutePath());
					throw new InternalMilneException("IO error: failed to read or write the index file: in_file="
							+ VirtualFileWriter.getAbsolutePath(file, "str_search?", ".bigram") + " out_file"
							+ writer.getAbsolutePath(), eF);
				}
			} finally {
				// Readers are closed first and then the writer, collecting close failures in the
				// same way as the DataEntry variant.
				InternalMilneException eInt = null;
				for (int i = 0; i < reader.length; i++) {
					if (reader[i] != null) {
						try {
							reader[i].close();
							reader[i] = null;
						} catch (IOException e) {
							// Fail to close the reader
							logger.log(Level.SEVERE, "IUSS0574E IO error: failed to close the virtual file: "
									+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search", ".bigram"));
							eInt = new InternalMilneException(
									"IO error: failed to close the virtual file: "
											+ VirtualFileWriter.getAbsolutePath(searchFiles[i], "str_search",
													".bigram"), e);
						}
					}
				}
				if (writer != null) {
					try {
						writer.close();
						writer = null;
					} catch (IOException ex) {
						// Fail to close
						logger.log(Level.SEVERE, "IUSS0575E IO error: failed to close the virtual file: "
								+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"));
						eInt = new InternalMilneException(
								"IO error: failed to close the virtual file: "
										+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram"), ex);
					}
				}
				if (eInt != null) {
					throw eInt;
				}
			}
		}
	}

	/**
	 * Nothing is left to do after merging, so this is empty.
	 */
	public void postProcess() throws InternalMilneException {
	}

}
