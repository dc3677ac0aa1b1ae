package com.ibm.takmi.nlp.annotator;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.nlp.annotation_type.ContiguousContext;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.categorizer.Categorizer;
import com.ibm.takmi.nlp.categorizer.CategorizerReader;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.IntKeyHashTable;

import java.io.File;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.JTextAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

/**
 * A UIMA annotator to categorize documents using the
 * <code>Categorizer</code> class.
 */
public class DocumentCategorizer extends JTextAnnotator_ImplBase {

	private static final String COPYRIGHT = "IBM Confidential"
			+ " OCO Source Materials"
			+ " Program Number: 5724-V36"
			+ " (c) Copyright IBM Corp. 2006, 2008."
			+ " All Rights Reserved."
			+ "The source code for this program is not"
			+ " published or otherwise divested of its trade"
			+ " secrets, irrespective of what has been"
			+ " deposited with the U.S. Copyright Office.";

	private static final String ANNOTATOR_NAME =
		"DocumentCategorizer";

	public static final String PARAM_CATEGORY_ASSIGN_NUMBER_LIMIT =
		"CategoryAssignNumberLimit";

	// The Categorizer instance used to categorize documents.
	private Categorizer categorizer = null;

	// A table to keep mapping of categorizable category IDs to category
	// names.
	private IntKeyHashTable categoryIdToName =
		new IntKeyHashTable();

	// A table to keep mapping of categorizable category IDs to category paths.
	private IntKeyHashTable categoryIdToCategoryPath =
		new IntKeyHashTable();

	// The UIMA logger for this annotator.
	private Logger logger;
///////////////////////////////////////////////////////////////////////////////
//!!	METHODS
///////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns whether this annotator instance is active or not. It is inactive
	 * when no categorizer has been loaded.
	 * 
	 * @return the state of this annotator.
	 */
	private boolean isActive() {
		if (categorizer != null) {
			return true;
		} else
			return false;

	}

	/**
	 * Main method of this annotator. Categorizes a document and adds
	 * <code>ContiguousContext</code> objects as categorization results to the
	 * CAS object.
	 * 
	 * @param jcas
	 *            the CAS object.
	 * @param rs
	 *            the <code>ResultSpecification</code> object. Note: This input
	 *            parameter will be ignored by this annotator.
	 */
	public void process(JCas jcas, ResultSpecification rs)
			throws AnnotatorProcessException {
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, MsgCat.traceEntry(
					ANNOTATOR_NAME, "process"));
		}
		// Declared outside the try so the catch block can include the document ID in its log
		// message; it stays null if reading the metadata fails.
		String docID = null;
		try {
			// When initialization loaded no categorizer, every document passes through unchanged
			// and no ContiguousContext is added.
			if (!isActive()) {
				return;
			} else {
				// Get the document ID of the document to be categorized from
				// the UIMA meta data annotation.
				TAKMIMetaData md = CasUtil.getTAKMIMetaData(jcas, logger);
				docID = md.getId();
				// Categorize the document and get an array of the IDs that
				// correspond to the categories the document is categorized
				// into.
				int[] catIDs = null;
				catIDs = categorizer.categorize(jcas);

				// Create one ContiguousContext object for each category
				// ID in the array and add them to the CAS index.
				for (int i = 0; i < catIDs.length; i++) {
					// Each category ID yields exactly one ContiguousContext; an empty ID array
					// adds nothing to the CAS.
					ContiguousContext cc = new ContiguousContext(jcas);
					// Set begin and end with 0 so that they won't be
					// used in extracting categories from a document
					// regardless of when it is executed.
					cc.setBegin(0);
					cc.setEnd(0);
					// An ID absent from the table gives a null category path; only IDs returned by
					// getCategorizableIds at initialization are present.
					cc.setCategory((String) categoryIdToCategoryPath
							.get(catIDs[i]));
					cc.setRepresentation((String) categoryIdToName
									.get(catIDs[i]));
					cc.addToIndexes();
				}
			}
		} catch (Exception e) {
			// Every failure, including a missing metadata annotation, is logged with the document
			// ID and rethrown so the pipeline sees the error.
			logger
					.log(Level.SEVERE, MsgCat.getMsg(e, docID));
			throw new AnnotatorProcessException(e);
		} finally {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG,
						MsgCat.traceExit(ANNOTATOR_NAME,
								"process"));
			}
		}
	}

	/**
	 * Initializes this annotator.
	 * 
	 * @param context
	 *            The <code>AnnotatorContext</code> object.
	 * 
	 * @exception AnnotatorInitializationException
	 *                if an error occurs in initializing this annotator.
	 * @exception AnnotatorConfigurationException
	 *                if an error occurs in the configuration of this annotator.
	 */
	public void initialize(AnnotatorContext context)
			throws AnnotatorInitializationException,
			AnnotatorConfigurationException {
		super.initialize(context);
		try {
			logger = context.getLogger();
		} catch (AnnotatorContextException e1) {
			throw new AnnotatorInitializationException(e1);
		}
		logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME,
				"initialize"));
		try {
			// Get a database directory from the system property.
			String dbdr = System.getProperty("takmi.database.directory");
			// Without the system property the annotator stays inactive instead of failing
			// initialization; process then returns early for every document.
			if (dbdr == null) {
				logger.log(Level.SEVERE, MsgCat.getMsg("IUSN2011E"));
				return;
			}
			// A missing or unreadable "ie/categorization" directory also leaves the annotator
			// inactive without an error.
			File ied = getCategorizationDirectory(dbdr);
			if (ied == null)
				return;
			// Get a CategoryTree instance.
			File dbd = new File(dbdr);
			CategoryTree ct = getCategoryTree(dbd);

			// Get a new Categorizer instance.
			CategorizerReader cr = new CategorizerReader(ct, dbd);
			// A false result means no categorizer model is available; this is reported at INFO
			// level and is not treated as an error.
			boolean st = cr.read(ied);

			// If the Categorizer instance is not available, display
			// an informational message and returns without throwing
			// an exception.
			if (!st) {
				logger.log(Level.INFO, MsgCat
								.getMsg("IUSN8031I"));
				return;
			}
			// From here on the annotator is active, so an exception thrown later still leaves the
			// categorizer set even though initialization fails.
			categorizer = cr.getCategorizer();
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, MsgCat
								.getMsg("IUSN8032I"));
			}
			// Get a list of categorizable category IDs from the Categorizer
			// and store them in a table with category names and category paths
			// for future use.
			int[] ids = categorizer.getCategorizableIds();
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.CONFIG, MsgCat
								.getMsg("IUSN8033I"));
			}
			// Names and paths are cached once here so process only does table lookups per category
			// ID.
			for (int i = 0; i < ids.length; i++) {
				Category c = ct.getCategory(ids[i]);
				categoryIdToName.put(ids[i], c.getName());
				categoryIdToCategoryPath.put(ids[i], c
						.getPath());
				if (logger.isLoggable(Level.CONFIG)) {
					logger.log(Level.CONFIG, MsgCat
									.getMsg("IUSN0052I", ANNOTATOR_NAME,
									"initialize", "categorizableIds[" + i + 
									"]", new Integer(ids[i])));
				}
			}
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, MsgCat
								.getMsg("IUSN8034I", new Integer(ids.length)));
			}
			// Handle configuration parameters.
			Integer catAssignLimit = (Integer) context
					.getConfigParameterValue(PARAM_CATEGORY_ASSIGN_NUMBER_LIMIT);
			logger.log(Level.INFO, MsgCat
					.getMsg("IUSN0031I", PARAM_CATEGORY_ASSIGN_NUMBER_LIMIT,
							catAssignLimit));
			// When the parameter is not configured, the categorizer keeps its own default
			// assignment limit.
			if (catAssignLimit != null) {
				categorizer.setCategoryAssignNumberLimit(catAssignLimit);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, MsgCat.getMsg(e));
			throw new AnnotatorInitializationException(e);
		} finally {
			logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME,
					"initialize"));
		}
	}

	/**
	 * Returns the instance of <code>CategoryTree</code> used by the
	 * <code>Categorizer</code> to manage the category hierarchy.
	 * 
	 * @param dbdir
	 *            the database directory.
	 * @return an instance of <code>CategoryTree</code> used by the
	 *         <code>Categorizer</code> to manage the category hierarchy.
	 * @exception InternalMilneException
	 *                If an error in getting the <code>CategoryTree</code>
	 *                occurs.
	 */
	private CategoryTree getCategoryTree(File dbdir)
			throws InternalMilneException {
		DatabaseConfigurationReader dreader;
		DatabaseConfiguration databaseConfig;
		dreader = new DatabaseConfigurationReader(dbdir);
		// The configuration is created for the database directory and then filled by the reader;
		// the factory lookup depends on that read having run first.
		databaseConfig = new DatabaseConfiguration(dbdir, "");
		dreader.read(databaseConfig);
		NLPResourceFactory nlpResourceFactory =
			(NLPResourceFactory) databaseConfig
				.getFactory("NLPResource");
		CategoryTree categoryTree =
			nlpResourceFactory.newCategoryTree(databaseConfig);
		return categoryTree;
	}

	/**
	 * Returns the categorization directory ("ie/categorization") under the
	 * given database directory.
	 * 
	 * @param dbdr
	 *            the path of the database directory.
	 * @return the categorization directory, or null if it is not a readable
	 *         directory.
	 */
	public static File getCategorizationDirectory(String dbdr) {
		File dbd = new File(dbdr);
		File ied = new File(dbd, "ie");
		// Both "ie" and its "categorization" subdirectory must exist, be directories and be
		// readable; any failing check returns null.
		if (ied.exists() && ied.isDirectory() && ied.canRead()) {
			ied = new File(ied, "categorization");
		} else
			return null;
		if (ied.exists() && ied.isDirectory()) {
			if (ied.canRead())
				return ied;
		}
		return null;
	}
}
