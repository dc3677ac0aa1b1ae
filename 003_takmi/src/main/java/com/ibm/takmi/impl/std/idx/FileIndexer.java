/*
 * Drives a configured list of file indexer components over a stream of documents. The constructor
 * creates the index directory, instantiates each component class named in the database
 * configuration, checks that every component's required indexers are listed before it, and then
 * calls init on each. Each document is wrapped once and handed to every component in configuration
 * order, so a component can read features stored by the ones before it. serialize, postProcess and
 * close are forwarded to all components, and getIndexerComponent lets a component reach another
 * one it declared as required.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileIndexer {
	private static final Logger logger = Logger.getLogger(FileIndexer.class.getName());

	public static final String PATH_INDEX_ROOT = "index_root";

	private File indexDirectory;

	private DatabaseConfiguration dbConfig;

	private int groupId;

	private String[] indexerComponentNames;

	private FileIndexerComponent[] indexerComponents = null;

	public FileIndexer(DatabaseConfiguration config, CategoryTree categoryTree, DataEntry dataEntry, int groupId) throws InternalMilneException {
		// initialize indexers
		this.dbConfig = config;
		// The order of these names is the order of construction, dependency checking and
		// processing.
		indexerComponentNames = this.dbConfig.getFileIndexerEntries();
		this.groupId = groupId;
		indexDirectory = getIndexDirectory(this.dbConfig);
		// mkdirs also creates missing parents. A failure stops construction before any component
		// is loaded.
		if (!indexDirectory.exists()) {
			if (indexDirectory.mkdirs()) {
				logger.log(Level.INFO, "IUSS0338I the index directory is created: " + indexDirectory.getAbsolutePath());
			} else {
				logger.log(Level.SEVERE, "IUSS0339E failed to create the index directory: " + indexDirectory.getAbsolutePath());
				throw new InternalMilneException("failed to create the index directory: " + indexDirectory.getAbsolutePath());
			}
		}
		indexerComponents = new FileIndexerComponent[indexerComponentNames.length];

		// Check indexer dependencies
		HashSet componentNames = new HashSet();
		for (int i = 0; i < indexerComponentNames.length; i++) {
			if (indexerComponentNames[i] == null || indexerComponentNames[i].equals("")) {
				throw new InternalMilneException("Indexer component name is null or empty. Please check the database configuration.");
			}
			try {
				Class cl = Class.forName(indexerComponentNames[i]);
				// Needs a public no-argument constructor. The three reflection failures below are
				// wrapped together with the configuration file path.
				indexerComponents[i] = (FileIndexerComponent) cl.newInstance();

				Class[] requiredIndexers = indexerComponents[i]
						.requiredIndexers();
				for (int j = 0; j < requiredIndexers.length; j++) {
					if (!componentNames.contains(requiredIndexers[j])) {
						throw new InternalMilneException("Required indexer not found: Indexer " + cl + " requires " + requiredIndexers[j]);
					}
				}
				componentNames.add(cl);
			} catch (IllegalAccessException e) {
				throw new InternalMilneException("IllegalAccessException in instantiating: indexer=" + indexerComponentNames[i] + " Please confirm the indexer_entries of the database configuration: " + dbConfig.getFilePath(), e);
			} catch (ClassNotFoundException e) {
				throw new InternalMilneException("ClassNotFoundException in instantiating: indexer=" + indexerComponentNames[i] + " Please confirm the indexer_entries of the database configuration: " + dbConfig.getFilePath(), e);
			} catch (InstantiationException e) {
				throw new InternalMilneException("InstantiationException in instantiating: indexer=" + indexerComponentNames[i] + " Please confirm the indexer_entries of the database configuration: " + this.dbConfig.getFilePath(), e);
			}
		}
		// init runs in a separate pass after all components exist, so during init a component can
		// already obtain any required indexer through getIndexerComponent.
		for ( int i=0; i<indexerComponents.length; i++ ) {
			indexerComponents[i].init(this.dbConfig, this, categoryTree, dataEntry, this.groupId);
		}
	}

	/**
	 * 
	 * @param doc
	 * @return always 0; the ids returned by the components are not used.
	 * @throws InternalMilneException
	 * @throws IOException
	 */
	public int processDocument(Document doc) throws InternalMilneException, IOException {
		// Builds a fresh wrapper for each document, with one feature map per group, as many as the
		// number_of_groups parameter of the standard section.
		DocumentWrapperForIndexers docWrapper = new DocumentWrapperForIndexers(doc, this.dbConfig.getIntegerParam("standard", "number_of_groups"));
		int docId = 0;
		for ( int i=0; i<indexerComponents.length; i++ ) {
			indexerComponents[i].processDocument(docWrapper);
		}
		return docId;				
	}

	/**
	 * Synchronized on this FileIndexer, so concurrent serialize calls run one at a time.
	 */
	public synchronized void serialize() throws InternalMilneException {
		for ( int i=0; i<indexerComponents.length; i++ ) {
			indexerComponents[i].serialize();
		}
	}

	public void postProcess() throws InternalMilneException {
		InternalMilneException exception = null;
		// Every component gets postProcess even if an earlier one fails. Only the first exception
		// is rethrown after the loop; the rest are just logged.
		for ( int i=0; i<indexerComponents.length; i++ ) {
			try {
				indexerComponents[i].postProcess();
			} catch ( InternalMilneException e ) {
				logger.log(Level.SEVERE, "IUSS0340E An error occurs in postprocess: indexer=" + indexerComponentNames[i]);
				if ( exception == null ) {
					exception = e;
				}
			}
		}
		if ( exception != null ) {
			throw exception;
		}
	}

	public void close() throws InternalMilneException {
		InternalMilneException exception = null;
		// Same policy as postProcess: all components are closed, and the first failure is rethrown
		// at the end.
		for ( int i=0; i<indexerComponents.length; i++ ) {
			try {
				indexerComponents[i].close();
			} catch ( InternalMilneException e ) {
				logger.log(Level.SEVERE, "IUSS0341E An error occurs in closing indexer: indexer=" + indexerComponentNames[i]);
				if ( exception == null ) {
					exception = e;
				}
			}
		}
		if ( exception != null ) {
			throw exception;
		}
	}
	
	/**
	 * Resolves the index_root path property against the configuration's directory; the constructor
	 * creates this directory if it is missing.
	 */
	public static File getIndexDirectory(DatabaseConfiguration configuration) throws InternalMilneException {
		return new File(configuration.getDirectory(), configuration
				.getPathProperty(PATH_INDEX_ROOT));
	}

	/**
	 * Throws a RuntimeException when the requestor's requiredIndexers list is non-empty and lacks
	 * the class. It then returns the component whose configured class name equals the class's
	 * name, or null if none matches.
	 */
	public FileIndexerComponent getIndexerComponent(FileIndexerComponent requestor, Class indexerClass) {
		Class[] requiredIndexers = requestor.requiredIndexers();
		for ( int i=0; i<requiredIndexers.length; i++ ) {
			if ( requiredIndexers[i].equals(indexerClass) ) {
				break;
			}
			if ( i == requiredIndexers.length - 1 ) {
				throw new RuntimeException(
					"The file indexer component not in the required indexers list was requested: " + 
					"reqestor=" + requestor.getClass().getName() + 
					" requested_indexer=" + indexerClass.getName()
				);
			}
		}
		for ( int i=0; i<indexerComponentNames.length; i++ ) {
			if ( indexerComponentNames[i].equals(indexerClass.getName()) ) {
				return indexerComponents[i];
			}
		}
		return null;
	}

	public static void main ( String[] args ) throws Exception {

}
}
