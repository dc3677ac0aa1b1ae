package com.ibm.takmi.nlp.annotator;

import com.ibm.lal.Word;
import com.ibm.takmi.base.nlp.model.POSFeatures;
import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.analysis_engine.annotator.JTextAnnotator_ImplBase;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

/**
 * 
 * A UIMA annotator to map the part-of-speech tags of LAL word objects
 * using a POS mapping resource and to add the mapped features to them.
 * 
 */
public class JSAToLALConverter extends JTextAnnotator_ImplBase {

	private static final String COPYRIGHT =
		"IBM Confidential"
			+ " OCO Source Materials"
			+ " Program Number: 5724-V36"
			+ " (c) Copyright IBM Corp. 2006, 2008."
			+ " All Rights Reserved."
			+ "The source code for this program is not"
			+ " published or otherwise divested of its trade"
			+ " secrets, irrespective of what has been"
			+ " deposited with the U.S. Copyright Office.";

	// Name of a resource file to perform POS mapping.
	public static final String PARAM_POSMAP = "POSMAP";

	private static final String ANNOTATOR_NAME = "JSAToLALConverter";
	
	private POSMap posMap = null;

	private Logger logger = null;

	/** 
	 * Initializes this annotator.
	 */
	public void initialize(AnnotatorContext context)
			throws AnnotatorInitializationException,
			AnnotatorConfigurationException {
		super.initialize(context);
		try {
			logger = context.getLogger();
		} catch (AnnotatorContextException e) {
			throw new AnnotatorInitializationException(e);
		}
		logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME,
				"initialize"));
		try {
			// Initialize POS mapping resource.
			String mf = (String)
				context.getConfigParameterValue(PARAM_POSMAP);
			logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I",
				PARAM_POSMAP, mf));
			// The parameter value is resolved as a classpath resource relative to this class's
			// package unless it starts with a slash.
			InputStream st = getClass().getResourceAsStream(mf);
			if (null == st) {
				throw new AnnotatorConfigurationException(
					"annotator_resource_not_found", new Object[] { mf });
			}
			// The mapping is loaded once per annotator instance and shared by every document it
			// processes.
			posMap = new POSMap(st);
		} catch (Exception e) {
			logger.log(Level.SEVERE, MsgCat.getMsg(e));
			throw new AnnotatorInitializationException(e);
		} finally {
			logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME,
					"initialize"));
		}
	}

	/**
	 * Maps the part-of-speech tag of each LAL <code>Word</code> in the CAS
	 * object and adds the mapped features to it. Stops at the first word
	 * whose tag cannot be mapped.
	 * 
	 * @param jcas
	 *            the CAS object.
	 * @param rs
	 *            the <code>ResultSpecification</code> object. Note: This input
	 *            parameter will be ignored by this annotator.
	 * @exception AnnotatorProcessException
	 *                if an error occurrs in processing.
	 */
	public void process(JCas jcas, ResultSpecification rs)
			throws AnnotatorProcessException {
		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, MsgCat.traceEntry(ANNOTATOR_NAME,
					"process"));
		}
		String docID = null;
		try {
			TAKMIMetaData md = CasUtil.getTAKMIMetaData(jcas, logger);
			// Declared outside the try so an exception message can include the document ID.
			docID = md.getId();

			FSIterator iter = null;

			// map the POS of each Word
			iter = jcas.getJFSIndexRepository().getAnnotationIndex(
					Word.type).iterator();
			while (iter.hasNext()) {
				Word wd = (Word) iter.next();
				POSFeatures pf =
					posMap.getUIMAPOS(wd.getPos());
				// An unmappable tag ends processing of the whole document: earlier words stay
				// mapped and later words keep their original tags.
				if (pf == null) {
					logger.log(Level.INFO, MsgCat.getMsg(
							"IUSN8068I", wd.getPos(), wd
									.getCoveredText()));
					return;
				}
				// The mapped features are appended to the word's existing features, so running
				// this twice on the same word duplicates them.
				wd.setPos(pf.getPosString());
				wd.setFtrs(
					addToStringArray(jcas, wd.getFtrs(), pf.getFeatures()));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, MsgCat.getMsg(e, docID));
			throw new AnnotatorProcessException(e);
		} finally {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, MsgCat.traceExit(ANNOTATOR_NAME,
						"process"));
			}
		}
	}

	/**
	 * Adds the elements of a set to a string array.
	 * @param aJCas the CAS object.
	 * @param original the original string array.
	 * @param addings the elements to be added.
	 * @return a new string array containing all the elements
	 * in the original string array and new ones.
	 */
	private static StringArray addToStringArray(
		JCas aJCas,
		StringArray original,
		Set addings) {
		// A new array is allocated because a UIMA StringArray has a fixed size; for example 2
		// original entries plus 3 additions gives a size-5 array.
		StringArray newSA =
			new StringArray(aJCas, original.size() + addings.size());
		for (int i = 0; i < original.size(); i++) {
			newSA.set(i, original.get(i));
		}
		Iterator it = addings.iterator();
		int i = 0;
		while (it.hasNext()) {
			// Added elements start right after the copied ones, in the set's iteration order.
			newSA.set(i + original.size(), (String) it.next());
			i++;
		}
		return newSA;
	}
}
