/*
 * Pairs an LALWord with a candidate index. Lex and categories come from that candidate, while pos,
 * features, relation and str always come from the word itself. A clone copies the pair and shares
 * the LALWord, so changing the candidate on a clone leaves the original unchanged.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.Set;

public class MatchedWord implements Cloneable {

  private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
  	"The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
  	" deposited with the U.S. Copyright Office.";


	private LALWord word;

	// index of the word's candidate (0 is the word itself)
	private int candidate;

	public MatchedWord(LALWord word, int candidate) {
		this.word = word;
		this.candidate = candidate;
	}

	@Override
	public MatchedWord clone() {
		return new MatchedWord(word, candidate);
	}

	@Override
	public String toString() {
		// For example, "dog:0" for the word's own reading.
		return word.getStr() + ":" + candidate;
	}

	public LALWord getWord() {
		return word;
	}

	public void setWord(LALWord word) {
		this.word = word;
	}

	public int getCandidate() {
		return candidate;
	}

	public void setCandidate(int candidate) {
		this.candidate = candidate;
	}

	public String getPos() {
		return word.getPos();
	}

	public Set<String> getFeatures() {
		return word.getFeatureSet();
	}

	public String getLex() {
	  return word.getLex(candidate);
	}

	public Set<String> getCategories() {
	  return word.getCategorySet(candidate);
	}

	public String getRelation() {
		return word.getRelation();
	}

	public String getStr() {
	  return word.getStr();
	}

}
