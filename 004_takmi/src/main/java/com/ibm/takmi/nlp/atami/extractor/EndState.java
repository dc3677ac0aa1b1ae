/*
 * An end state of the matcher that holds the category and value templates used to build a
 * MatchedResult, plus the chain of conditions collected through addPattern. The templates come
 * from setCategory and setValue, which must run before setSeparator or hashCode. The copy
 * constructor derives a DFA end state from another one, keeping its id, level and templates.
 * Equality and hashing look only at the two templates, so states that differ only in conditions,
 * id or level compare equal.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.List;

/**
 * 末端状態を表すStateで、おなじ末端状態でもいくつかのLALPatternをマージして表す場合がある
 */
public class EndState extends State {
  private static final String COPYRIGHT = "Examplesoft Confidential " +
  "OCO Source Materials " +
  "Program Number: 5724-V36 " +
  "(c) Copyright Examplesoft Ltd. 2006, 2008." +
  " All Rights Reserved." +
  "The source code for this program is not published or otherwise divested of " +
  "its trade secrets, " +
  "irrespective of what has been deposited with the U.S. Copyright Office.";

  
  protected StringTemplate categoryTemplate;
  protected StringTemplate valueTemplate;
  protected Condition condition;
  protected boolean isDFAEndState;

  public EndState(int level) {
    super(level);
    condition = null;
    isDFAEndState = false;
  }

  public EndState(EndState e, Condition c) {
    super(e.level);
    id = e.id;
    categoryTemplate = e.categoryTemplate;
    valueTemplate = e.valueTemplate;
    // Condition.merge returns its receiver, so a non-null c replaces the source's chain, while a
    // null c keeps the source's chain.
    condition = (c == null) ? e.condition : c.merge(e.condition);
    isDFAEndState = true;
  }
  
  public boolean isDFAEndState() { return isDFAEndState; }
  
  @Override
  public int getLevel() {
    return level;
  }
  
  public Condition getCondition() {
    return condition;
  }

  public void addPattern(LALPattern pattern, int index) {
    // Pushes onto the head of the chain, so the most recently added pattern becomes the condition
    // that match starts from.
    this.condition = new Condition(condition, pattern, index);
  }
  
  public void setSeparator(String separator) {
    // Both templates must already be set, or this throws NullPointerException.
    categoryTemplate.setSeparator(separator);
    valueTemplate.setSeparator(separator);
  }
  
  public MatchedResult getMatchedResult(List<MatchedWord> matchedWordList) {
    MatchedResult matchedResult = new MatchedResult(matchedWordList);
    matchedResult.setCategory(categoryTemplate);
    matchedResult.setValue(valueTemplate);
    return matchedResult;
  }

  /**
   * 抽出したときに生成する抽出名のテンプレートを設定する
   * 
   * @param value ?1/$2とかの書式の指定
   * @param labels 書式内で参照されるラベル名のリスト
   * @throws PatternMatcherException 
   */
  public void setCategory(String value, List<String> labels) throws PatternMatcherException {
    categoryTemplate = new StringTemplate(value, labels);
  }

  /**
   * 抽出したときに生成する抽出値のテンプレートを設定する
   * 
   * @param value ?1/$2とかの書式の指定
   * @param labels 書式内で参照されるラベル名のリスト
   * @throws PatternMatcherException 
   */
  public void setValue(String value, List<String> labels) throws PatternMatcherException {
    valueTemplate = new StringTemplate(value, labels);
  }
  
  @Override
  public int hashCode() {
    // Dereferences both templates, unlike equals, which accepts nulls.
    return categoryTemplate.hashCode() * 31 + valueTemplate.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true; 
    if (obj == null || obj.getClass() != getClass())
      return false; 
    EndState e = (EndState) obj; 

    if (categoryTemplate == null) {
      if (e.categoryTemplate != null) return false;
    } else if (!categoryTemplate.equals(e.categoryTemplate)) return false;
    if (valueTemplate == null) {
      if (e.valueTemplate != null) return false;
    } else if (!valueTemplate.equals(e.valueTemplate)) return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Produces, for example, End3(2) followed by the category template, the quoted value template,
    // then the condition chain.
    sb.append("End").append(id).append("(").append(level).append(")");
    sb.append(categoryTemplate);
    sb.append(" \"").append(valueTemplate).append("\"");
    sb.append(condition);
    return sb.toString();
  }

}
