package com.ibm.takmi.nlp.atami.extractor;

import com.ibm.lal.Base;
import com.ibm.lal.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.tcas.Annotation;

// Producer class is responsible for giving rule matching trees to extractor.
public class TreeWordProducer{
  static final private String COPYRIGHT = "Example Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
   "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

  /**
   * Slots are reused across matches; only the first wordStackPos entries are live, the rest are
   * stale and get overwritten by pushWord.
   */
  private List<MatchedWord> wordStack;
  private int wordStackPos;   // represents empty position in wordStack
  private int begin = -1;
  /**
   * Default range accepts every word; setRange narrows it so only words lying wholly inside
   * begin..end become roots.
   */
  private int end = Integer.MAX_VALUE;
  private PushBackIterator<Annotation> wordPbIt;
  private LALWordFactory wordFactory;
  private List<LALWord> wordCache;
  /**
   * Only the constructor without a word list pools words; with a cache the pool stays null, so
   * evicted words are never recycled.
   */
  private List<LALWord> wordPool = null;

  public TreeWordProducer(Iterator<Annotation> wordIt, LALWordFactory wordFactory){
    this.wordPbIt = new PushBackIterator<Annotation>(wordIt);
    this.wordFactory = wordFactory;
    this.wordStack = new ArrayList<MatchedWord>();
    this.wordStackPos = 0;
    this.wordPool = new ArrayList<LALWord>();
    this.wordCache = null;
  }

  /**
   * Every LALWord created is also inserted into wordList, kept sorted by ANNOTATION_ORDER, so the
   * list must already be sorted that way.
   */
  public TreeWordProducer(Iterator<Annotation> wordIt, LALWordFactory wordFactory, List<LALWord> wordList){
    this.wordPbIt = new PushBackIterator<Annotation>(wordIt);
    this.wordFactory = wordFactory;
    this.wordStack = new ArrayList<MatchedWord>();
    this.wordStackPos = 0;
    this.wordPool = null;
    this.wordCache = wordList;
  }

  public void setRange(int begin, int end){
    this.begin = begin;
    this.end = end;
  }

  private LALWord getPooledLALWord(){
    if ( wordPool != null && wordPool.size() > 0 ){
      return wordPool.remove( wordPool.size() - 1 );
    }
    return null;
  }

  private void poolLALWord( LALWord lalWord ){
    // A matched word is still referenced by match results, so it must not be handed out again by
    // getPooledLALWord.
    if ( wordPool == null || lalWord == null || lalWord.isMatched() == true ){
      return;
    }
    wordPool.add(lalWord);
  }

  // push lalWord onto wordStack at wordStackPos
  public void pushWord(LALWord lalWord, int candidate){
    // Grow the stack only when every existing slot is in use; otherwise overwrite the slot at
    // wordStackPos.
    if ( wordStackPos > (wordStack.size()-1) ){
      wordStack.add( new MatchedWord(lalWord, candidate) );
    } else {
      MatchedWord matchedWord = wordStack.get(wordStackPos);
      matchedWord.setWord(lalWord);
      matchedWord.setCandidate(candidate);
    }
    wordStackPos++;
  }

  public void popWord(){
    // Popping an empty stack is ignored rather than going negative.
    if ( wordStackPos >0 ){
      wordStackPos--;
    }
  }

  // Returns copies of the words pushed so far. Entries of wordStack are reused
  // by pushWord instead of being allocated each time, so the caller must not
  // keep references to them.
  public List<MatchedWord> getMatchedWordList(){
    List<MatchedWord> matchedList = new ArrayList<MatchedWord>(wordStackPos);
    // Walks from the start of the list, so the copies come out in push order, bottom of the stack
    // first.
    Iterator<MatchedWord> itr = wordStack.iterator();
    for ( int i=0; i<wordStackPos; i++ ){
      MatchedWord word = itr.next();
      matchedList.add(word.clone());
    }
    return matchedList;
  }

  public void clearWordStack(){
    wordStackPos = 0;
  }

  /**
   * A root word has no parent and is left untouched; otherwise its slot in the parent's children
   * becomes null, so later readers of that list must expect null entries.
   */
  public void evictWord(LALWord lalWord){
    LALWord parent = lalWord.getParent();
    if ( parent != null ){
      List<LALWord> children = parent.getChildren();
      int index = lalWord.getChildIndex();
      poolLALWord(children.get(index));
      children.set( index, null );
    }
  }

  public boolean hasChild(LALWord lalWord){
    // lalWord has children list the result of the matching at CircularFSA.
    if ( lalWord.getChildren() != null && lalWord.getChildren().size() > 0 ){
     return true;
    } else if ( ((Word)lalWord.getBase()).getModifiers() != null && ((Word)lalWord.getBase()).getModifiers().size() > 0 ){
     // CAS Word object has children list, which must be mapped to List<LALWord>
     return true;
    }
    return false;
 }

  public List<LALWord> getChildrenOf(LALWord lalWord) {
    List<LALWord> children = lalWord.getChildren();
    if ( children != null ) {
     // lalWord has children list the result of the matching at CircularFSA.
    } else {
      FSArray modifiers = ((Word)lalWord.getBase()).getModifiers();
      if (modifiers == null) {
        // no modifiers, no children
      } else {
        // Null modifier slots are skipped, so a child's childIndex is its position in this list,
        // not in the modifier array; e.g. modifiers [a, null, b] give b index 1.
        children = new ArrayList<LALWord>( modifiers.size() );
        for (int i=0; i<modifiers.size(); i++){
          Word modifier = (Word)modifiers.get(i);
          if (modifier != null) { // skip empty modifier slots
            LALWord child = createLALWord(modifier);
            child.setParent(lalWord);
            child.setChildIndex(children.size());
            children.add( child );
          }
        }
        // Cache the mapped list so the next call returns the same LALWord objects instead of
        // creating new ones.
        lalWord.setChildren(children);
      }
    }
    return children;
  }

  public LALWord getNextRoot() {
   if ( this.wordPbIt == null ) {
    return null;
   }
   Word base = null;
   while ( true ) {
    if ( wordPbIt.hasNext() ){
       base = (Word)wordPbIt.next();
       // A word ending past the range is pushed back and ends this round, so a later call after
       // setRange can still return it. Words ending inside but starting before begin are dropped.
       if ( base.getEnd() <= end ) {
        if ( begin <= base.getBegin() ) {
         break;
        }
       } else {
        wordPbIt.pushBack( base );
        return null;
       }
    } else {
      // reached to the end of the tree iterator.
      return null;
    }
   }
   // make base to point the root of tree pointed by base.
   Base baseMod;
   // Climb getMod links to the top of the tree so the whole tree is produced from its root.
   while ( (baseMod=base.getMod()) != null  ) {
     base = (Word)baseMod;
   }
   // create LALWord at top of word tree.
   return createLALWord( base );
  }

  private LALWord createLALWord( Annotation base ) {
    LALWord lalWord = wordFactory.createLALWord(base, getPooledLALWord());
    if ( wordCache != null ) {
      int index = Collections.binarySearch( wordCache, lalWord, ANNOTATION_ORDER );
      // binarySearch gives -(insertion point)-1 when absent; -index-1 recovers the insertion
      // point, keeping the list sorted.
      wordCache.add( index<0 ? -index-1 : index, lalWord );
    }
    return lalWord;
  }

  private static final Comparator<LALWord> ANNOTATION_ORDER = new Comparator<LALWord>() {
    public int compare(LALWord o1, LALWord o2) {
      int begin1 = o1.getBase().getBegin();
      int begin2 = o2.getBase().getBegin();
      if ( begin1 == begin2 ){  // same begin: longer span comes first
        int end1 = o1.getBase().getEnd();
        int end2 = o2.getBase().getEnd();
        // Subtraction is safe here because annotation offsets are non-negative; e.g. ends 10 and 7
        // give 3, so the longer span sorts first.
        return end2-end1;
      } else {
        return begin1-begin2;
      }
    }
  };

 }
