/*
 * Compiles tree-shaped patterns into one shared state machine and runs it over a word tree.
 * addPattern flattens each pattern's element tree depth-first into a chain of transitions, merges
 * that chain into the machine from initState onward, and hangs an EndState on the last state.
 * match tries every word of the tree as a starting point. matchNextState and matchNextWord then
 * call each other: the first tests a word against each outgoing transition, and the second records
 * results and picks the next words to try. The producer's word stack holds the words matched on
 * the current path, so pushes and pops must stay paired.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.List;

public class TreePatternMatcher {

    private static final String COPYRIGHT =
		"IBM Confidential "
		+"OCO Source Materials "
		+"Program Number: 5724-V36 "
		+"(c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade "
			+ "secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
    
    PatternMatcherLogger logger = PatternMatcherLogger.getLogger();
    
	private State initState;
	/**
	 * Counts only states newly added by addPattern; initState is not counted.
	 */
	private int size = 0;
	
	
	/**
	 * constructs an empty TreePatternMatcher with only an initial state.
	 * @throws PatternMatcherException if the initial state cannot be created.
	 */
	public TreePatternMatcher() throws PatternMatcherException {
        this.initState = new State(0);
	}


	/**
	 * get the initial state of this Pattern.
	 * @return the initial state of this Pattern.
	 */
	public State getInitState() {
		return this.initState;
	}

	/**
	 * get the number of States in this Pattern.
	 * @return the number of States in this Pattern.
	 */
	public int size() {
		return size;
	}
	
	
	/**
	 * add the states of a Pattern to this matcher's state machine.
	 * @param pattern
	 * @throws PatternMatcherException
	 */
	public void addPattern(Pattern pattern) throws PatternMatcherException {
	    List<Transition> trList = new ArrayList<Transition>();
	    unfoldPatternTree(pattern.getPatternElementList(), trList);
		
	    State state = this.initState;
		for (Transition tr: trList) {
		    // addTransition may hand back an existing transition, so patterns with the same
		    // leading transitions share states. Only a new state (the one we passed in) increases
		    // size.
		    State nextState = state.addTransition(tr).getState();
		    if (nextState == tr.getState()) {
		        //update total number of state  
		        size++;
		    }
		    state = nextState;
		}
		// The end state's argument is the number of transitions in this pattern.
		EndState endState = new EndState(trList.size());
		endState.setCategory(pattern.getCategory(), pattern.getRefNames());
		endState.setValue(pattern.getValue(), pattern.getRefNames());
		state.addEndState(endState);
	}
	
	/*
	 * unfold a Pattern element tree into a sequence of transitions
	 */
    private void unfoldPatternTree(List<PatternElement> patternElementList, List<Transition> trList) throws PatternMatcherException {
        if (patternElementList == null) return;
        
        for (PatternElement patternElement: patternElementList) {
            // Each new state's level is its index in trList, which is the element's depth-first
            // position.
            Transition tr = new Transition(new State(trList.size()), patternElement.getWordPattern());
            trList.add(tr);
            
            unfoldPatternTree(patternElement.getChildren(), trList);
            
           
            // After the children are unfolded, the last transition closes this element's subtree.
            // For A(B,C), B's and C's states are wrapped. C's state is then incremented once more
            // when A's own iteration ends, because C also closes A.
            Transition prevTr = trList.get(trList.size()-1);
            if (prevTr.getState() instanceof NextBranchState) {
                ((NextBranchState) prevTr.getState()).incrementNextBranchLevel(); 
            } else {
                prevTr.setState(new NextBranchState(prevTr.getState().getLevel()));
            }
        }
    }

    /*
	 * match the word tree against the patterns and add the results to matchedResultList
	 */
	public void match(List<MatchedResult> matchedResultList, TreeWordProducer wordProducer) throws PatternMatcherException {
	    LALWord rootWord = wordProducer.getNextRoot();
	    if (rootWord != null) {
	        match(matchedResultList, wordProducer, rootWord); 
	    }
        logger.writeResult(matchedResultList);
	}

    private void match(List<MatchedResult> matchedResultList, TreeWordProducer wordProducer, LALWord word) throws PatternMatcherException {
        // Every word, not only the root, is tried as the start of a pattern.
        matchNextState(matchedResultList, wordProducer, word, this.initState);
        
        List<LALWord> children = wordProducer.getChildrenOf(word);
        if (children == null) return;
        
        for (int i=0; i<children.size(); i++) {
            // The stack is cleared before each child so that a new start does not inherit words
            // left by the previous subtree.
            wordProducer.clearWordStack();
            LALWord childWord = children.get(i);
            match(matchedResultList, wordProducer, childWord);
            wordProducer.evictWord(childWord);
        }
    }
	
	private void matchNextState(List<MatchedResult> matchedResultList, TreeWordProducer wordProducer, LALWord word, State prevState) 
			throws PatternMatcherException {
	    logger.log("W", word, "");
		
		if (prevState.getTransitionList() == null) return;
		
		for (Transition tr : prevState.getTransitionList()) {
			LALPattern pattern = tr.getCondition().getPattern();
			
			// The body is checked once per transition, before any of the word's candidates are
			// tested.
			if (!pattern.matchBody(word)) {
			    logger.log("P", pattern, "miss body");
				continue;
			}
			logger.log("P", pattern, "match body");
			
			for (int candidate=0; candidate<word.getCandidateSize(); candidate++) {
			    if (!pattern.matchCandidate(word, candidate)) {
			        logger.log("P", pattern, "miss cand", candidate);
					continue;
			    }
			    
				logger.log("P", pattern, "match cand", candidate);
				// The push and pop around the descent keep the stack equal to the matched path.
				// Each matching candidate opens its own branch of the search.
				wordProducer.pushWord(word, candidate);
				logger.addIndent();
				matchNextWord(matchedResultList, wordProducer, word, tr.getState());
				logger.backIndent();
				wordProducer.popWord();
			}
		}
	}

	private void matchNextWord(List<MatchedResult> matchedResultList, TreeWordProducer wordProducer, LALWord word, State state) 
	    throws PatternMatcherException {

		// Results are recorded before moving on, so a pattern that ends here still matches even
		// when longer patterns continue from this state.
		if (state.getEndStateList() != null) {
			for (EndState endState: state.getEndStateList()) {
				List<MatchedWord> matchedWordList = wordProducer.getMatchedWordList();
				MatchedResult matchedResult = endState.getMatchedResult(matchedWordList); 
				matchedResultList.add(matchedResult);
				logger.log("MATCHED", matchedWordList, matchedResult.getCategory());
			}
		}
		
		if (state instanceof NextBranchState) {
		    // This climbs nextBranchLevel minus one parents to reach the subtree whose element
		    // comes next. If the climb runs past the root, that branch has no continuation.
		    for (int i=0; i<((NextBranchState) state).getNextBranchLevel()-1; i++) {
		        word = word.getParent();
		        if (word == null) return;
		    }
		    
		    // Only siblings after the current word are tried, which keeps sibling elements in
		    // left-to-right order. Children are not descended here.
		    for (word = word.getNextSibling(); word != null; word = word.getNextSibling()) {
		        matchNextState(matchedResultList, wordProducer, word, state);
		    }
		    return;
		} 

		// A state that does not close a subtree continues with the current word's children.
		if (wordProducer.hasChild(word)) {
            List<LALWord> children = wordProducer.getChildrenOf(word);
            for(int i=0; i<children.size(); i++) {
                LALWord childWord = children.get(i);
                matchNextState(matchedResultList, wordProducer, childWord, state);
            }
		    return;
		} 
	}
	
	public String toString() {
		return PatternCompiler.toString(this.initState);
	}
	
}
