/*
 * Represents one analysed word: its surface string, lexical form, part of speech, relation,
 * feature and category sets, a list of dictionary candidates, and links into a parent/children
 * tree. Candidate index 0 stands for the word's own lex and categories, and index n above 0 stands
 * for the (n-1)th added dictionary entry, whose term is built as "lex:pos". MatchedWord reads lex
 * and categories through the indexed getters, so both sides must agree on this numbering. The sets
 * and the candidate list are created lazily, so their getters return null until something is added
 * or set.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.jcas.tcas.Annotation;

public class LALWord {

  private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
  	"The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
  	" deposited with the U.S. Copyright Office.";


  /**
   * Annotation the word was built from; it is stored and returned but not read by this class.
   */
  private Annotation base = null;

  private String str = null;

  private String lex = null;
  private String pos = null;
  private String relation = null;

  private Set<String> featureSet = null;
  private Set<String> categorySet = null;
  private List<DicEntry> dicEntryList = null;

  private LALWord parent = null; 
  private List<LALWord> children = null;
  private int childIndex = 0;

  /**
   * Stays -1 until a caller sets it; nothing in this class reads it.
   */
  private int matchedCandidate = -1;

  /**
   * Set to true by the MatchedResult constructor for every word that takes part in a match.
   */
  private boolean isMatched = false;
  
  public void setBase(Annotation base) {
    this.base = base;
  }
  public Annotation getBase() {
    return base;
  }

  public void setMatchedCandidate(int candidate) {
    matchedCandidate = candidate;
  }
  public int getMatchedCandidate() {
    return matchedCandidate;
  }

  public boolean isMatched() {
    return isMatched;
  }
  public void setMatched(boolean isMatched) {
    this.isMatched = isMatched;
  }

  public void setStr(String str) {
    this.str = str;
  }
  public String getStr() {
    return str;
  }

  public void setLex(String lex) {
    this.lex = lex;
  }
  public String getLex() {
    return lex;
  }
  public void setPos(String pos) {
    this.pos = pos;
  }
  public String getPos() {
    return pos;
  }

  public String getRelation() {
    return relation;
  }
  public void setRelation(String relation) {
    this.relation = relation;
  }

  public void setFeatureSet(Set<String> featureSet) {
    this.featureSet = featureSet;
  }
  public Set<String> getFeatureSet() {
    return featureSet;
  }
  public void addFeature(String feature) {
    // A set handed in through setFeatureSet is kept by reference, so later additions go into the
    // caller's set.
    if (featureSet == null) featureSet = new HashSet<String>();
    featureSet.add(feature);  
  }
  
  public void setCategorySet(Set<String> categorySet) {
    this.categorySet = categorySet;
  }
  public Set<String> getCategorySet() {
    return categorySet;
  }
  public void addCategory(String category) {
    if (categorySet == null) categorySet = new HashSet<String>();
    categorySet.add(category);  
  }

  /**
   * Each call appends one entry, so the first added entry is candidate 1. For example, after two
   * calls getCandidateSize() returns 3.
   */
  public void addCandidate(String lex, String pos, Set<String> category) {
    if (dicEntryList == null)
      dicEntryList = new ArrayList<DicEntry>();
    dicEntryList.add(new DicEntry(lex, pos, category));
  }
  // candidate 0 is the word itself, the others are dictionary entries
  public int getCandidateSize() {
    return dicEntryList == null ? 1 : dicEntryList.size() + 1;
  }

  /**
   * The candidate must be below getCandidateSize(). Any index above 0 reads dicEntryList, which
   * stays null until addCandidate has run.
   */
  public String getLex(int candidate) {
    if (candidate == 0)
      return lex;
    DicEntry dicEntry = dicEntryList.get(candidate - 1);
    return dicEntry.getCanonicalTerm();
  }
  /**
   * Same numbering as getLex(int): 0 gives this word's own set, and n gives the category set of
   * entry n-1, kept by reference.
   */
  public Set<String> getCategorySet(int candidate) {
    if (candidate == 0)
      return categorySet;
    DicEntry dicEntry = dicEntryList.get(candidate - 1);
    return dicEntry.getCagetorySet();
  }
  
  /**
   * The list is emptied but kept, so getCandidateSize() drops back to 1.
   */
  public void clearCandidtes() {
    if (dicEntryList != null)
      dicEntryList.clear();
  }

  public LALWord getParent() {
    return parent;
  }
  public int getChildIndex() {
    return childIndex;
  }
  public List<LALWord> getChildren() {
    return children;
  }
  /**
   * Finds the entry at childIndex + 1 in the parent's children list and returns null for a root or
   * a last child. For example, with childIndex 2 and three children, 3 - 1 > 2 is false, so the
   * result is null. The parent's children list must be set once a parent exists.
   */
  public LALWord getNextSibling() {
    if (parent == null)
      return null;
    LALWord nextSibling = null;
    List<LALWord> childrenLocal = parent.getChildren(); 
    if (childrenLocal.size() - 1 > childIndex)
      nextSibling = childrenLocal.get(childIndex + 1);
    return nextSibling;
  }
  /**
   * Parent, child index and children are set independently; nothing here keeps them consistent
   * with each other.
   */
  public void setParent(LALWord parent) {
    this.parent = parent;
  }
  public void setChildIndex(int childIndex) {
    this.childIndex = childIndex;
  }
  public void setChildren(List<LALWord> children) {
    this.children = children;
  }

  @Override
  public String toString() {
    // Emits an empty "lal:w" element and adds only the attributes whose values are non-null;
    // features, dictionary entries and categories are formatted by StringUtils.
    StringBuffer sb = new StringBuffer();
    sb.append("<lal:w");
    if (str != null)
      sb.append(" str=\"" + str + "\"");
    if (pos != null)
      sb.append(" pos=\"" + pos + "\"");
    if (lex != null)
      sb.append(" lex=\"" + lex + "\"");
    if (relation != null)
      sb.append(" rel=\"" + relation + "\"");
    sb.append(StringUtils.listToAttributeString(featureSet, "ftrs"));
    sb.append(StringUtils.listToAttributeString(dicEntryList, "dicEnt"));
    sb.append(StringUtils.listToAttributeString(categorySet, "category"));
    sb.append("/>");
    return sb.toString(); 
  }

  /**
   * One dictionary candidate: the term built from lex and pos, plus its category set kept by
   * reference.
   */
  private static class DicEntry {
    
    String canonicalTerm;
    Set<String> categorySet;

    DicEntry(String lex, String pos, Set<String> categorySet) {
      canonicalTerm = createCanonicalTerm(lex, pos);
      this.categorySet = categorySet;
    }

    String getCanonicalTerm() {
      return canonicalTerm;
    }
    Set<String> getCagetorySet() {
      return categorySet;
    }

    // builds "lex:pos" with any ':' inside lex or pos escaped
    private String createCanonicalTerm(String lex, String pos) {
      final String SEPARATOR = ":";
      final String ESCAPED_SEPARATOR = "\\:";
      StringBuffer buf = new StringBuffer();
      // For lex "a:b" and pos "N" the result is a\:b:N. When only one of the two is non-null, no
      // separator is added, and when both are null the result is empty.
      if (lex != null)
        buf.append(lex.replace(SEPARATOR, ESCAPED_SEPARATOR));
      if (lex != null && pos != null)
        buf.append(SEPARATOR);
      if (pos != null)
        buf.append(pos.replace(SEPARATOR, ESCAPED_SEPARATOR));
      return buf.toString();
    }
  }

}
