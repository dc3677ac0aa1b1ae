/*
 * Converts token and sentence annotations into LAL Word and Sentence annotations over the same
 * text spans in the same CAS. initialize must run first: it sets the logger, loads the POS mapping
 * resource from the classpath and reads the removal flag, all of which process uses. process
 * builds Words from token annotations, mapping each lemma tag through posMap. It then builds
 * Sentences, and indexes each batch only after its loop over the source index ends. If the flag is
 * set, it finally removes the source annotations from the indexes.
 */
package com.ibm.takmi.nlp.annotator;

import com.ibm.lal.Sentence;
import com.ibm.lal.Word;
import com.ibm.takmi.base.nlp.model.POSFeatures;
import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.util.CasUtil;
import com.ibm.takmi.nlp.util.MsgCat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

import uima.tt.Lemma;
import uima.tt.SentenceAnnotation;
import uima.tt.TokenLikeAnnotation;

/**
 * 
 *  A UIMA annotator to convert 
 *  <code>TokenLikeAnnotation</code> and <code>SentenceAnnotation</code>
 *  to LAL sentence and word objects.
 *
 */
public class LWToLALConverter extends JTextAnnotator_ImplBase {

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

	// Name of an option to set removal of 
	// LW annotations after converting to LAL.
	public static final String PARAM_REMOVE_LW_ANNOTATION = 
		"RemoveLWAnnotation";
		
	// Name of a resource file to perform POS mapping.
	public static final String PARAM_POSMAP = "POSMAP";

	private static final String ANNOTATOR_NAME = "LWToLALConverter";

	// An option to removing LW annotations after converting to LAL
	// or not. Setting this to true removes them.
	private boolean removeLWAnnotation = false;

	// The object to map POS tags to the LAL tag set.
	private POSMap posMap = null;

	/**
	 * Stays null until initialize runs, and process calls it on its first line.
	 */
	private Logger logger = null;

	/**
	 * Initializes this annotator.
	 */
	public void initialize(AnnotatorContext context)
			throws AnnotatorInitializationException,
			AnnotatorConfigurationException {
		super.initialize(context);
		try {
			// The logger is fetched before anything else so that later failures can be logged; a
			// failure here is rethrown without logging, since there is no logger yet.
			logger = context.getLogger();
		} catch (AnnotatorContextException e) {
			throw new AnnotatorInitializationException(e);
		}
		logger.log(Level.INFO, MsgCat.traceEntry(ANNOTATOR_NAME,
				"initialize"));
		try {
			String mf = (String)
				context.getConfigParameterValue(
						PARAM_POSMAP);
			logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I",
				PARAM_POSMAP, mf));
			// Without a leading slash the path is resolved relative to this class's package. A
			// null stream means the resource was not found, and the configuration exception thrown
			// for it is wrapped again by the catch below.
			InputStream st = getClass().getResourceAsStream(mf);
			if (null == st) {
				throw new AnnotatorConfigurationException(
					"annotator_resource_not_found", new Object[] { mf });
			}
			posMap = new POSMap(st);
			// The parameter must be set, because a missing value gives null, whose unboxing throws
			// and fails initialization.
			removeLWAnnotation = ((Boolean)
				context.getConfigParameterValue(
					PARAM_REMOVE_LW_ANNOTATION)).booleanValue();
			logger.log(Level.INFO, MsgCat.getMsg("IUSN0031I",
				PARAM_REMOVE_LW_ANNOTATION, new Boolean(removeLWAnnotation)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, MsgCat.getMsg(e));
			throw new AnnotatorInitializationException(e);
		} finally {
			logger.log(Level.INFO, MsgCat.traceExit(ANNOTATOR_NAME,
					"initialize"));
		}
	}

	/**
	 * Converts <code>TokenLikeAnnotation</code> and
	 * 	<code>SentenceAnnotation</code> to LAL <code>Word</code> and 
	 * 	<code>Sentence</code> in a CAS object.
	 * 
	 * @param jcas the CAS object.
	 * @param rs the <code>ResultSpecification</code> object.
	 *		Note: This input parameter will be ignored by this annotator.
	 * @exception AnnotatorProcessException if an error occurs in processing.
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
			docID = md.getId();
			FSIterator iter = null;
			List annotList = null;
			Iterator it = null;
			List removeList = null;

			// The list exists only when removal is enabled, and each use of it below is guarded by
			// the same flag.
			if (removeLWAnnotation) {
				removeList = new ArrayList();
			}
			// convert TokenLikeAnnotation to Word
			annotList = new ArrayList();
			iter =
				jcas.getJFSIndexRepository().getAnnotationIndex(
					TokenLikeAnnotation.type).iterator();
			while (iter.hasNext()) {
				TokenLikeAnnotation ta = (TokenLikeAnnotation) iter.next();
				if (removeLWAnnotation) {
					removeList.add(ta);
				}
				// The Word covers exactly the begin and end offsets of its source token.
				Word wd = new Word(jcas, ta.getBegin(), ta.getEnd());
				Lemma lemma = ta.getLemma();
				String key;
				String pos;
				// A token without a lemma uses its covered text as the lexical form and "SYM" as
				// its tag, which still goes through the mapping below.
				if (lemma == null) {
					key = ta.getCoveredText();
					pos = "SYM";
				} else {
					key = lemma.getKey();
					pos = lemma.getTag();
				}
				wd.setLex(key);
				POSFeatures pf = posMap.getUIMAPOS(pos);
				// Unlike JSAToLALConverter, an unmapped tag does not stop processing. The Word
				// keeps the raw tag and gets the CAS's shared empty string array as features.
				if (pf == null) {
					logger.log(Level.INFO, MsgCat.getMsg(
							"IUSN8068I", pos, ta
									.getCoveredText()));
					wd.setPos(pos);
					wd.setFtrs(jcas.getStringArray0L());
				} else {
					wd.setPos(pf.getPosString());
					// Features are copied in the set's iteration order, so a set of two features
					// fills indexes 0 and 1 of a two-element array. An empty set reuses the shared
					// empty array instead of allocating one.
					if (pf.getFeatures().size() != 0) {
						StringArray ftrs = new StringArray(jcas,
								pf.getFeatures().size());
						Iterator itFtr = pf.getFeatures().iterator();
						int i = 0;
						while (itFtr.hasNext()) {
							ftrs.set(i++, (String) itFtr.next());
						}
						wd.setFtrs(ftrs);
					} else {
						wd.setFtrs(jcas.getStringArray0L());
					}
				}
				annotList.add(wd);
			}
			// Words are indexed only after the token loop has ended, so the index being iterated
			// is not changed during that loop.
			for (it = annotList.iterator(); it.hasNext();) {
				Word w = (Word) it.next();
				w.addToIndexes(jcas);
			}
			// convert SentenceAnnotation to Sentence
			annotList = new ArrayList();
			iter =
				jcas.getJFSIndexRepository().getAnnotationIndex(
					SentenceAnnotation.type).iterator();
			while (iter.hasNext()) {
				SentenceAnnotation sa = (SentenceAnnotation) iter.next();
				if (removeLWAnnotation) {
					removeList.add(sa);
				}
				// Each Sentence copies the span of its source sentence annotation and nothing
				// else.
				Sentence s = new Sentence(jcas, sa.getBegin(), sa.getEnd());
				annotList.add(s);
			}
			for (it = annotList.iterator(); it.hasNext();) {
				Sentence s = (Sentence) it.next();
				s.addToIndexes(jcas);
			}
			// remove the original annotations
			if (removeLWAnnotation) {
				// Removal comes last, after both loops, so neither iteration sees its index
				// shrink; the new Word and Sentence annotations stay indexed.
				for (it = removeList.iterator(); it.hasNext();) {
					Annotation an = (Annotation) it.next();
					an.removeFromIndexes(jcas);
				}
			}
		} catch (Exception e) {
			// docID is still null here if the failure happened before the metadata was read.
			logger.log(Level.SEVERE, MsgCat.getMsg(e, docID));
			throw new AnnotatorProcessException(e);
		} finally {
			if (logger.isLoggable(Level.CONFIG)) {
				logger.log(Level.CONFIG, MsgCat.traceExit(ANNOTATOR_NAME,
						"process"));
			}
		}
	}

}
