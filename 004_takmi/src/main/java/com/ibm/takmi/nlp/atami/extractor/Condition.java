/*
 * Represents a chain of pattern conditions as a backward-linked list, where each node holds one
 * LALPattern, the word position it must match (index), and the condition before it. Chains are
 * built newest-first, so the node you hold is the last condition. getConditionList and toString
 * walk the prev links from it. match walks the chain and the word list together from their ends,
 * and only after every condition has matched does it write the chosen candidate into each word.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * 条件（フレーズ）を、前の条件からの接続も含めて表したクラス
 */
public class Condition {
  private static final String COPYRIGHT = "Examplesoft Confidential " +
  "OCO Source Materials " +
  "Program Number: 5724-V36 " +
  "(c) Copyright Examplesoft Ltd. 2006, 2008." +
  " All Rights Reserved." +
  "The source code for this program is not published or otherwise divested of " +
  "its trade secrets, " +
  "irrespective of what has been deposited with the U.S. Copyright Office.";
  
  /**
   * Preceding condition in the chain, or null for the first one; match, toString and
   * getConditionList follow this link back to the start.
   */
  private Condition prev;
  private LALPattern pattern;
  /**
   * Position in the matched word list that this pattern must line up with; match compares it with
   * the reverse iterator's position.
   */
  private int index;

  public Condition(Condition prev, LALPattern pattern, int index) {
    this.prev = prev;
    this.pattern = pattern;
    this.index = index;
  }

  public LALPattern getPattern() {
    return pattern;
  }
  
  public Condition getPrevious() {
    return prev;
  }
  
  public int getIndex() {
    return index;
  }
  
  
  /**
   * Recurses through the whole prev chain and expects a non-null pattern. Leaving index out still
   * agrees with equals, because equal conditions also share pattern and prev; conditions differing
   * only in index merely collide.
   */
  @Override
  public int hashCode() {
    // patternと、直前の条件（=prev）だけを使い、indexは使わない
    return (prev == null) ? pattern.hashCode() : prev.hashCode()*31 + pattern.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true; 
    if (obj == null || obj.getClass() != getClass())
        return false; 
    Condition c = (Condition) obj;
    
    if (this.index != c.index) return false;
    if (pattern == null) {
      if (c.pattern != null) return false;
    } else if (!pattern.equals(c.pattern)) return false;
    if (prev == null) {
        if (c.prev != null) return false;
      } else if (!prev.equals(c.prev)) return false;
    
    return true;
  }
  
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Condition cnd = this;
    while (cnd != null) {
      // index付きででてくる
      sb.append("@").append(cnd.index).append(cnd.pattern);
      cnd = cnd.prev;
    }
    return sb.toString();
  }

  /**
   * このConditionのpatternを、indexとともにTrieに追加する。
   * 
   * @param trie 先頭の述語
   * @return Predicate
   */
  public Predicate addToPredicateTrie(Predicate trie) {
    if (pattern != null) {
      return pattern.addToPredicateTrie(trie, index);
    }
    else
      return trie;
  }
  
  public List<Condition> getConditionList() {
    List<Condition> list = new LinkedList<Condition>();
    Condition cur = this;
    while (cur != null) {
      // Inserting at the front reverses the newest-first walk, so the result runs from the first
      // condition to this one.
      list.add(0, cur);
      cur = cur.prev;
    }
    return list;
  }

  /**
   * Returns this condition unchanged; the argument is not used.
   */
  public Condition merge(Condition cond) {
    return this;
  }

  /**
   * すべてのパターンが飲み込まれ、マッチが完了していると仮定し、パターンとwordListのマッチングを取る
   * indexというセレクタが付いているので、一意にマッチはとれると仮定。  
   * 
   * マッチの際に、wordListに選択された候補がsetされる。
   *
   * @param wordList マッチさせる単語列
   * @return マッチが成功した場合true
   */
  public boolean match (List<MatchedWord> wordList) {
    // マッチの際に、候補から選択された結果を、直接wordに埋め込む。
    MatchedWord[] matched = new MatchedWord[wordList.size()];
    // Choices are buffered per word position and written back only after the whole chain has
    // matched, so a failed match leaves the words untouched.
    int[] selectedIndexes = new int[wordList.size()]; 
    Condition cnd = this;
    ReverseIterator<MatchedWord> iter = new ReverseIterator<MatchedWord>(wordList);
    // Puts the iterator on the last word; with an empty wordList this call throws.
    MatchedWord w = iter.next();
    while (cnd != null) {
      // Example: three words and a chain with indexes 2 then 0. Index 2 matches word 2, then the
      // iterator steps back twice to reach word 0 for the earlier condition.
      if (cnd.index < iter.getIndex()) {
        // cnd.index < iter.getIndex()なら、wordListをさらに手前へ進める
        if (iter.hasNext()) 
          w = iter.next();
        else
          return false;   // wordListをすべて消費した
      } else if (cnd.index == iter.getIndex()) {
        LALWord word = w.getWord();
        // match基本
        if (!cnd.pattern.matchBody(word))
          return false;
        // すべての候補に対して試す
        for (int i = 0; i < word.getCandidateSize(); ++i) {
          // The first candidate the pattern accepts is chosen, and later ones are not tried.
          if (cnd.pattern.matchCandidate(word, i)) {
            selectedIndexes[iter.getIndex()] = i;
            matched[iter.getIndex()] = w;
            break;
          }
        }
        if (matched[iter.getIndex()] == null)
          return false;
        else
          cnd = cnd.prev;
      } else {
        // A condition indexed past the current word can never be reached, since the iterator only
        // moves backwards.
        return false;
      }
    }
    // match成功なので、elementにも選択された候補を埋め込んでおく
    for (int i = 0; i < matched.length; ++i) {
      if (matched[i] != null)
        matched[i].setCandidate(selectedIndexes[i]);
    }
    return true;
  }

  
  
  /**
   * Walks a list from its end. getIndex gives the position of the element last returned by next,
   * and equals the list size before any call.
   */
  static class ReverseIterator<E> implements Iterator<E> {
    private ListIterator<E> it;
    private int index;
    public ReverseIterator(List<E> list) {
      index = list.size();
      it = list.listIterator(index);
    }
    public boolean hasNext() { return it.hasPrevious(); }
    public E next() { --index; return it.previous(); }
    public void remove() { it.remove(); }
    public int getIndex() {return index;}
  }

}
