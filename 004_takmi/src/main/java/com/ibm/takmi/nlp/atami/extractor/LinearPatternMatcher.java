/*
 * Compiles patterns into a trie of states, one transition per pattern element, and runs a word
 * stream from a LinearWordProducer through it, adding MatchedResults to a list the caller
 * supplies. addPattern has to be called before match. Each pattern's last state gets an end state
 * that holds its category and value. setIsDFA chooses between two walks: DFA moves one state per
 * word over a sliding window, and TRIE starts again at every word and explores every branch
 * depth-first, pushing lookahead words back. In both walks, reaching a state with an end predicate
 * lets that predicate write results for the current window.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.List;

public class LinearPatternMatcher {

  private static final String COPYRIGHT = "Acme Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright Acme Ltd. 2006, 2008. All Rights Reserved." +
	"The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been" +
	" deposited with the U.S. Copyright Office.";

  private final PatternMatcherLogger logger = PatternMatcherLogger.getLogger();

  /**
   * Root of the trie at level 0; a state's level is the number of words consumed to reach it.
   */
  private State initState = new State(0);
  /**
   * Grows only when addTransition hands back the newly built transition, that is, when an element
   * did not reuse an existing path.
   */
  private int size = 0;
  /**
   * Defaults to false, so match uses the TRIE walk unless setIsDFA(true) is called.
   */
  private boolean isDFA;

  public State getInitState() {
    return initState;
  }

  public int size() {
    return size;
  }

  public void setIsDFA(boolean isDFA) {
    this.isDFA = isDFA;
  }

  public void addPattern(Pattern pattern) throws PatternMatcherException {
    List<PatternElement> patternElementList = pattern.getPatternElementList();
    // A pattern with a null element list adds nothing. An empty list skips the loop and attaches a
    // level-0 end state to the root.
    if (patternElementList == null)
      return;

    // add one transition per pattern element, sharing existing ones
    State state = initState;
    int level = 0;
    for (PatternElement patternElement : patternElementList) {
      LALPattern wp = patternElement.getWordPattern();
      // The nth element leads to a state of level n, so a 3-element pattern ends at level 3.
      Transition tr = new Transition(new State(++level), wp);
      state = state.addTransition(tr).getState();
      if (state == tr.getState())
        ++size;
    }

    // The end state carries the pattern length and turns the category and value into templates
    // using the pattern's reference names.
    EndState endState = new EndState(level);
    endState.setCategory(pattern.getCategory(), pattern.getRefNames());
    endState.setValue(pattern.getValue(), pattern.getRefNames());
    state.addEndState(endState);
  }

  public void match(List<MatchedResult> matchedResultList, LinearWordProducer wordProducer) {
    if (logger.isLoggable()) {
      PatternMatcherLogger.setLogger(logger);
    }
    if (isDFA)
      matchDFA(matchedResultList, wordProducer);
    else
      matchTRIE(matchedResultList, wordProducer);
    if (logger.isLoggable()) {
      logger.writeResult(matchedResultList);
    }
  }
  

  /**
   * Keeps a single current state and a window of recent words in the producer, and feeds it one
   * word per loop.
   */
  private void matchDFA(List<MatchedResult> matchedResultList, LinearWordProducer wordProducer) {
    logger.log("DFA");

    State state = initState;

    LALWord word;
    while ((word = wordProducer.getNextWord()) != null) {
      wordProducer.addWord(word);
      logger.log("add", word, "w:", wordProducer.getWordList());

      // take the first transition that accepts the current words
      State newState = null;
      if (state.getPredicateList() != null) {
        // Predicates are tried in list order, and the first one that returns a state for the whole
        // window wins.
        for (Predicate p : state.getPredicateList()) {
          if ((newState = p.retrieve(wordProducer.getWordList())) != null) {
            break;
          }
        }
      }

      if (newState == null) {
        logger.log("fail", word, state);

        // Outside the root, the failing word is pushed back so the next loop reads it again from
        // the root. Earlier words in the window are not retried. At the root the word is simply
        // dropped.
        if (state != initState) {
          // restart from the initial state and retry this word
          state = initState;
          wordProducer.pushBack(word);
        }

        // The state is now the root at level 0, so the window is emptied.
        wordProducer.evictWords(state.getLevel());
        
      } else {
        state = newState;
        // keep only as many words as the state's depth
        wordProducer.evictWords(state.getLevel());

        logger.log("move", state, "w:", wordProducer.getWordList());

        if (state.getEndPredicate() != null) {
          state.getEndPredicate().retrieveResults(wordProducer.getWordList(), matchedResultList);
        }

      }
    }
  }


  /**
   * Every word becomes a start position. Lookahead words are pushed back inside matchNextState, so
   * the next getNextWord returns the word right after this start.
   */
  private void matchTRIE(List<MatchedResult> matchedResultList, LinearWordProducer wordProducer) {
    logger.log("TRIE");

    LALWord word;
    while ((word = wordProducer.getNextWord()) != null) {

      wordProducer.addWord(word);
      logger.log("add:", word);

      // search all paths starting at this word
      matchNextState(matchedResultList, wordProducer, initState);

      // Drops the start word so the window is empty before the next start.
      wordProducer.removeWord();
    }
  }

  
  /**
   * Depth-first search in which the window always holds the path from the start word to the
   * current depth. For each state reached, results are reported, then one more word is read and
   * the search recurses.
   */
  private void matchNextState(List<MatchedResult> matchedResultList, LinearWordProducer wordProducer, State prevState) {
    if (prevState.getPredicateList() == null)
      return;

    logger.log("w:", wordProducer.getWordList());

    for (Predicate p : prevState.getPredicateList()) {
      for (State state : p.retrieveAll(wordProducer.getWordList())) {

        if (state.getEndPredicate() != null) {
          state.getEndPredicate().retrieveResults(wordProducer.getWordList(), matchedResultList);
        }

        {
          // At the end of input no word is read, and this branch stops after reporting its end
          // results.
          LALWord word = wordProducer.getNextWord();
          if (word != null) {

            logger.addIndent();

            wordProducer.addWord(word);
            logger.log("add:", word);

            matchNextState(matchedResultList, wordProducer, state);

            // give the word back so other branches can read it again
            wordProducer.pushBack(wordProducer.removeWord());

            logger.backIndent();
          }
        }

      }
    }
  }

  @Override
  public String toString() {
    // Formatting of the whole state graph is delegated to PatternCompiler.
    return PatternCompiler.toString(initState);
  }


}
