/*
 * Builds LALWord objects from Word annotations, copying text, lex, relation and features, and
 * mapping the POS through an optional POSMap. For TAKMIWord instances, it also turns word senses
 * into categories or alternative candidates. A LALWord passed in is emptied and refilled rather
 * than replaced, so a caller can reuse one object across words.
 */
package com.ibm.takmi.nlp.annotator.patternmatcher;

import com.ibm.lal.Word;
import com.ibm.takmi.base.nlp.model.POSFeatures;
import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.nlp.atami.extractor.LALWord;
import com.ibm.takmi.nlp.atami.extractor.LALWordFactory;

import java.util.HashSet;
import java.util.Set;

import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.tcas.Annotation;

public class OAEWordFactory
	implements LALWordFactory {
	
	private static final String COPYRIGHT =
    	"Acme Confidential " +
        "OCO Source Materials "+
        "Program Number: 5724-V36 " +
        "(c) Copyright Acme Corp. 2006, 2008. " +
        "All Rights Reserved." +
        "The source code for this program is not published or otherwise " +
        "divested of its trade secrets, irrespective of what has been " +
        "deposited with the U.S. Copyright Office.";

	private final POSMap posMap;
	
	public OAEWordFactory(
			final POSMap posMap) {
		this.posMap = posMap;
	}

	public LALWord createLALWord(
			final Annotation annotation
			,LALWord lalWord) {
		
		final Word word = (Word)annotation;

	    // Don't create a new LALWord object if we don't have to.
		if(lalWord != null) {
			// Categories, features and candidates left from the previous word are cleared here;
			// lex, text, relation, base and POS are overwritten below.
			Set<String> categorySet = lalWord.getCategorySet();
			
	        if(categorySet != null) {
	            categorySet.clear(); // reuse the set
	        }
	        
			Set<String> featureSet = lalWord.getFeatureSet();
			
	        if(featureSet != null) {
	            featureSet.clear(); // reuse the set
	        }
	        
			lalWord.clearCandidtes();
			
		} else {
			lalWord = new LALWord();
		}
		
		lalWord.setBase(word);
		lalWord.setStr(word.getCoveredText());
		lalWord.setLex(word.getLex());
		lalWord.setRelation(word.getRel());
		
		// The annotation's own features go in first, and mapped POS features are merged into the
		// same set afterwards.
		for (int i = 0; i < word.getFtrs().size(); i++) {
			lalWord.addFeature(word.getFtrs(i));
		}
		
		String pos = word.getPos();
		
		// check if we have a mapping table 
		if (this.posMap != null) {
			// get the mapped POS information
			final POSFeatures pf = this.posMap.getUIMAPOS(pos);
			
			// An unmapped tag keeps the raw POS and leaves the features exactly as copied.
			if (pf != null) {
				pos = pf.getPosString();
				// merge new feature into the features list
				
				if(lalWord.getFeatureSet() == null) {
					// Created here when still null so the mapped features have a set to merge
					// into.
					lalWord.setFeatureSet(new HashSet<String>());
				}
				
				lalWord.getFeatureSet().addAll(pf.getFeatures());
			}
		}
		
		lalWord.setPos(pos);
		
		// Only TAKMIWord annotations carry word senses, so other words get no categories or
		// candidates.
		if ((Object) word instanceof TAKMIWord) {
			this.processCategory(lalWord, (TAKMIWord) (Object) word);
		}
		
		return lalWord;
	}

	private void processCategory(
			final LALWord takmiLALWord
			,final TAKMIWord takmiWord) {
		
		final FSArray wordSenceArray = takmiWord.getWordSenseList();
		
		for (int i = 0; i < wordSenceArray.size(); i++) {
			final WordSense wordSense = (WordSense) wordSenceArray.get(i);
			final String lex = wordSense.getLex();
			final StringArray categoryArray = wordSense.getCategories();
			
			// With word lex bank and senses bank{FIN} and banking{ACT}, FIN becomes a category of
			// the word, while banking is added as a candidate with its POS and {ACT}.
			if (lex.equals(takmiWord.getLex())) {
				if (categoryArray != null) {
					for (int j = 0; j < categoryArray.size(); j++) {
						takmiLALWord.addCategory(wordSense.getCategories(j));
					}
				}
			} else {
				// Stays null when the sense has no category array, so a candidate can carry no
				// category set.
				Set<String> categorySet = null;
				if (categoryArray != null) {
					categorySet = new HashSet<String>();
					for (int j = 0; j < categoryArray.size(); j++) {
						categorySet.add(wordSense.getCategories(j));
					}
				}
				String pos = wordSense.getPos();
				takmiLALWord.addCandidate(lex, pos, categorySet);
			}
		}
	}
}
