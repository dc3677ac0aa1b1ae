/*
 * Turns token annotations into LALWord objects, taking lex and POS from each token's lemma and
 * mapping the POS through an optional POSMap. It also tags words with categories drawn from a
 * second annotation stream, read through a push-back iterator that advances in step with the
 * tokens. createLALWord must therefore be called on tokens in ascending begin order; an annotation
 * that has been passed over is never revisited.
 */
package com.ibm.takmi.nlp.annotator.patternmatcher;

import com.ibm.takmi.base.nlp.model.POSFeatures;
import com.ibm.takmi.base.nlp.model.POSMap;
import com.ibm.takmi.nlp.atami.extractor.LALWord;
import com.ibm.takmi.nlp.atami.extractor.LALWordFactory;
import com.ibm.takmi.nlp.atami.extractor.PushBackIterator;

import java.util.Iterator;

import org.apache.uima.cas.Feature;
import org.apache.uima.jcas.tcas.Annotation;

import uima.tt.Lemma;
import uima.tt.TokenAnnotation;

public class KisoWordFactory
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
	
    /**
     * Cursor shared across calls; null when no stream was given, which turns category tagging off.
     */
    private PushBackIterator<Annotation> possibleTakmiWordPbIt;
	
	private final POSMap posMap;
	private final Feature pCatFeature;
	private final Feature pPosFeature;
	
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public KisoWordFactory(
			final Iterator<Annotation> possibleTakmiWordPbIt
			,final POSMap posMap
			,final Feature pCatFeature
			,final Feature pPosFeature) {
		this.possibleTakmiWordPbIt = possibleTakmiWordPbIt == null ? null : new PushBackIterator(possibleTakmiWordPbIt);
		this.posMap = posMap;
		this.pCatFeature = pCatFeature;
		this.pPosFeature = pPosFeature;
	}

    public LALWord createLALWord(Annotation annotation, LALWord lalWord) {
        
        // A fresh LALWord is built on every call, and the one passed in is not reused.
        lalWord = new LALWord();
        
        lalWord.setBase(annotation);
        lalWord.setStr(annotation.getCoveredText());
        
        Lemma lemma = ((TokenAnnotation)(Object)annotation).getLemma();
        String lex = null;
        String pos = null;
        if (lemma != null) {
            lex = lemma.getKey();
            pos = lemma.getTag();
        } else {
            // Without a lemma, the surface text serves as lex and the POS falls back to SYM, which
            // may still be mapped below.
            lex = annotation.getCoveredText();
            pos = "SYM"; //$NON-NLS-1$
        }
        
        // With no POSMap, the raw tag is kept and the feature set is left untouched; an unmapped
        // tag clears the feature set to null.
        if (posMap != null) {
            POSFeatures pf = posMap.getUIMAPOS(pos);
            if (pf != null) {
                pos = pf.getPosString();
                lalWord.setFeatureSet(pf.getFeatures());
            } else {
                lalWord.setFeatureSet(null);
            }
        }

        lalWord.setLex(lex);
        lalWord.setPos(pos);
        
        // Runs after setPos because the category check compares against the mapped POS.
        if (this.possibleTakmiWordPbIt != null) {
			this.setTAKMIWord(lalWord);
        }
        
        return lalWord;
    }

	private void setTAKMIWord(
			final LALWord lalWord) {

		while (this.possibleTakmiWordPbIt.hasNext()) {
			final Annotation possibleWord = this.possibleTakmiWordPbIt.next();
			final Annotation base = lalWord.getBase();
			// For a token at offset 10 and candidates at 5, 10, 10 and 14, the one at 5 is
			// dropped, both at 10 are checked, and the one at 14 is pushed back for the next
			// token.
			if (possibleWord.getBegin() < base.getBegin()) {
				continue;
			}
			if (possibleWord.getBegin() > base.getBegin()) {
				this.possibleTakmiWordPbIt.pushBack(possibleWord);
				break;
			}
			// A candidate adds its category only if it names a POS equal to the word's, ignoring
			// case; a candidate with no POS is consumed and ignored.
			final String requiredPos = possibleWord.getStringValue(pPosFeature);
			if (requiredPos != null) {
				if (requiredPos.equalsIgnoreCase(lalWord.getPos())) {
					lalWord.addCategory(possibleWord.getStringValue(pCatFeature));
				}
			}
		}
	}
}
