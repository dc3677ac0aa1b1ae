/*
 * Feeds LALWords to the matcher and holds the current window of MatchedWords. getNextWord first
 * returns pushed-back words in last-in, first-out order. After that, in iterator mode, it converts
 * annotations through the factory, limited to the offset range set by setRange. Words enter the
 * window through addWord, leave through removeWord from the end or evictWords from the front, and
 * go back to the input through pushBack.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public class LinearWordProducer {

  private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
  	"The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
  	" deposited with the U.S. Copyright Office.";


  private PushBackIterator<Annotation> wordPbIt = null;
  private LALWordFactory wordFactory = null;

  /**
   * With these defaults every token is accepted until setRange is called.
   */
  private int begin = -1, end = Integer.MAX_VALUE;

  private List<MatchedWord> wordList = null;

  private List<LALWord> wordCache = null;

  public LinearWordProducer(Iterator<Annotation> wordIterator, LALWordFactory wordFactory) {
    this.wordPbIt = new PushBackIterator<Annotation>(wordIterator);
    this.wordFactory = wordFactory;
    this.wordList = new LinkedList<MatchedWord>();
    this.wordCache = new LinkedList<LALWord>();
  }

  /**
   * The given list itself becomes the cache and is emptied as words are read; with no iterator,
   * input ends when it runs out.
   */
  public LinearWordProducer(List<LALWord> wordList) {
    this.wordList = new LinkedList<MatchedWord>();
    this.wordCache = wordList;
  }


  public void setRange(int begin, int end) {
    this.begin = begin;
    this.end = end;
  }

  public void clear() {
    wordCache.clear();
    wordList.clear();
  }

  public void addWord(LALWord word) {
    // Candidate 0, so the window entry reads the word's own lex and categories.
    wordList.add(new MatchedWord(word, 0));
  }

  public LALWord removeWord() {
    return wordList.remove(wordList.size() - 1).getWord();
  }

  public void evictWords(int level) {
    // For example, a window of 4 with level 2 loses its first two words.
    while (wordList.size() > level)
      wordList.remove(0);
  }

  public List<MatchedWord> getWordList() {
    return wordList;
  }
  // copies of the last 'level' words
  public List<MatchedWord> getMatchedWordList(int level) {
    List<MatchedWord> matchedWordList = new ArrayList<MatchedWord>(level);
    Iterator<MatchedWord> it = wordList.iterator();
    // For a window of 5 and level 2, three entries are skipped and the last two are cloned; the
    // clones share their LALWords. If level is larger than the window, everything is copied.
    for (int i = 0; i < wordList.size() - level; ++i)
      it.next();
    while (it.hasNext())
      matchedWordList.add(it.next().clone());
    return matchedWordList;
  }

  public void pushBack(LALWord word) {
    if (wordCache == null)
      wordCache = new LinkedList<LALWord>();
    // Inserting at the front makes the last word pushed back the first one returned.
    wordCache.add(0, word);
  }

  public LALWord getNextWord() {
    if (wordCache != null && wordCache.size() > 0) {
      // pushed-back words come first
      return wordCache.remove(0);

    } else if (wordPbIt != null && wordFactory != null) {
      // next token inside the range [begin, end]
      LALWord w = null;
      while (wordPbIt.hasNext()) {
        Annotation token = wordPbIt.next();
        // For begin 10 and end 50, a token at 5–8 is skipped for good, a token at 12–20 is
        // returned, and a token at 45–55 is pushed back so that null is returned.
        if (token.getEnd() > end) {
          wordPbIt.pushBack(token);
          break;
        }
        if (begin <= token.getBegin()) {
          w = wordFactory.createLALWord(token, null);
          break;
        }
      }
      return w;
    }
    return null;
  }

}
