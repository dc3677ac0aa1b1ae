/*
 * Records one match: the matched words, plus the category and value strings expanded from
 * StringTemplates over those words, each with the word list the template returns. The category and
 * value stay null until their setters run.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.List;

public class MatchedResult {

  private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
  	"The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
  	" deposited with the U.S. Copyright Office.";


	private final List<MatchedWord> matchedWordList;
	private String category;
  private List<MatchedWord> categoryWordList;
	private String value;
  private List<MatchedWord> valueWordList;

	/**
	 * The list is kept by reference, and every word's LALWord is marked as matched right away.
	 */
	public MatchedResult(List<MatchedWord> matchedWordList) {
    for (int i = 0; i < matchedWordList.size(); ++i) {
      matchedWordList.get(i).getWord().setMatched(true);
    }
		this.matchedWordList = matchedWordList;
		category = null;
    categoryWordList = null;
		value = null;
    valueWordList = null;
	}
	
	public List<MatchedWord> getMatchedWordList() {
		return matchedWordList;
	}

	public String getCategory() {
		return category;
	}
  public List<MatchedWord> getCategoryWordList() {
    return categoryWordList;
  }
	public void setCategory(StringTemplate categoryTemplate) {
		// The expanded string is interned, so equal categories share one String instance.
		category = categoryTemplate.toString(matchedWordList).intern();
    categoryWordList = categoryTemplate.toWordList(matchedWordList);
	}
	
	public String getValue() {
		return value;
	}
  public List<MatchedWord> getValueWordList() {
    return valueWordList;
  }
	public void setValue(StringTemplate valueTemplate) {
		value = valueTemplate.toString(matchedWordList).intern();
    valueWordList = valueTemplate.toWordList(matchedWordList);
	}


	
}
