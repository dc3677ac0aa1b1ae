/*
 * Reads pattern definitions through PatternReader and sorts each one into a tree matcher or a
 * linear matcher, then turns the linear matcher's state network into its runtime form. When the
 * linear pattern count is within maxCompilationSize, compile() first expands that network
 * breadth-first with a failure function, so states also carry DFA transitions and end states
 * copied from the states they fall back to; above the limit the TRIE is kept as is. In both cases
 * it then folds each state's condition chains into predicate tries and drops the lists those tries
 * replace. All readPatterns calls belong before compile().
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

/*
 * パターンを読み込み、パターンマッチング用の状態遷移ネットワークを構築する。
 */
public class PatternCompiler {
	
	private static final String COPYRIGHT =
		"Example Confidential OCO Source Materials Program Number: 5724-V36 " +
		"(c) Copyright Example Corp. 2006, 2008. All Rights Reserved." +
		"The source code for this program is not published or otherwise " + 
		"divested of its trade secrets, irrespective of what has been " +
		"deposited with the U.S. Copyright Office.";
	
	/**
	 * Taken from the current thread when the compiler is constructed, so a file logger has to be
	 * registered on that thread first, as main does; otherwise every log call here does nothing.
	 */
	PatternMatcherLogger logger = PatternMatcherLogger.getLogger();
	
	/**
	 * getMatchType picks one of these codes from which matchers hold patterns: for example 5
	 * linear and 0 tree patterns give LINEAR_MATCH, and both non-empty give HYBRID_MATCH.
	 */
	public static final int NONE_MATCH = 0;
	public static final int LINEAR_MATCH = 1;
	public static final int TREE_MATCH = 2;
	public static final int HYBRID_MATCH = 3;

	// 線形パターン一式
	LinearPatternMatcher linearPatternMatcher = null;
	// 木形構造のパターン一式
	TreePatternMatcher treePatternMatcher = null;
	// パターンコンパイル処理の上限値
	int maxCompilationSize;

	/**
	 * Both matchers start empty; with a limit of 1000, exactly 1000 linear patterns are compiled
	 * to DFA form and 1001 are not.
	 */
	public PatternCompiler(int maxCompilationSize) throws PatternMatcherException {
		this.linearPatternMatcher = new LinearPatternMatcher();
		this.treePatternMatcher = new TreePatternMatcher();
		
		this.maxCompilationSize = maxCompilationSize;
	}
	
	public int getMatchType() {
		if (treePatternMatcher.size() == 0) {
			return (linearPatternMatcher.size() == 0)? NONE_MATCH: LINEAR_MATCH;
		}
		return (linearPatternMatcher.size() == 0)? TREE_MATCH: HYBRID_MATCH;
	}
	
	public String getMatchTypeName() {
		switch (getMatchType()) {
		case NONE_MATCH:
			return "no-pattern";
		case LINEAR_MATCH:
			return "linear-match";
		case TREE_MATCH:
			return "tree-match";
		case HYBRID_MATCH:
			return "hybrid-match";
		default:
		}
		return null;
	}

	public LinearPatternMatcher getLinearPatternMatcher() {
		return linearPatternMatcher;
	}

	public TreePatternMatcher getTreePatternMatcher() {
		return treePatternMatcher;
	}

	/**
	 * Files are read in list order and their patterns accumulate; the first failure ends the loop,
	 * and patterns from earlier files stay added.
	 */
	public void readPatterns(List<String> patternFileNameList) throws PatternMatcherException {
		for (int i = 0; i < patternFileNameList.size(); i++) {
			readPatterns(patternFileNameList.get(i));
		}
	}
	
	public void readPatterns(String patternFileName) throws PatternMatcherException {
		InputSource inputSource = new InputSource(patternFileName);
		
		readPatterns(inputSource);
	}
	
	/**
	 * Tree patterns go to the tree matcher and all others to the linear one. Errors from read()
	 * pass through unchanged, while a failure adding one pattern is rethrown with that pattern's
	 * text, leaving the patterns before it added.
	 */
	public void readPatterns(InputSource inputSource) throws PatternMatcherException {
		PatternReader reader = new PatternReader(inputSource);
		
		List<Pattern> patternList = reader.read();
		for (int i = 0; i < patternList.size(); i++) {
			Pattern pattern = patternList.get(i);
			logger.log(pattern);
			try {
				if (pattern.isTree()) {
					treePatternMatcher.addPattern(pattern);
				} else {
					linearPatternMatcher.addPattern(pattern);
				}
			} catch (PatternMatcherException e) {
				throw new PatternMatcherException(
						"Exception occurred in parsing:" + System.getProperty("line.separator") + pattern, e);	
			}
		}
	}

	/**
	 * The DFA step and the trie step both walk the linear network, and the trie step clears each
	 * state's end-state list (and its transition list when logging is off), so a later compile
	 * finds those lists gone.
	 */
	public void compile() {
		try {
			logger.log("linearPatternMatcher:", linearPatternMatcher.size());
			logger.log("treePatternMatcher:", treePatternMatcher.size());
			if (linearPatternMatcher.size() <= maxCompilationSize) {
				// 閾値以下はコンパイルする
				logger.log("Execute DFA compilation");
				
				State initState = linearPatternMatcher.getInitState();
				// 線形パターンマッチング用に状態遷移ネットワークを展開する
				makeDFATransitions(initState);
				
				linearPatternMatcher.setIsDFA(true);
			} else {
				// 閾値を超える場合は、コンパイルせずにTRIEで構成する
				logger.log("Use TRIE, no compilation");
				linearPatternMatcher.setIsDFA(false);
			}
			logger.log("buildPredicateTrieOf");
			
			// Runs on both paths and must follow the DFA expansion, because it discards the lists
			// that expansion reads.
			buildPredicateTrieOf(linearPatternMatcher.getInitState());
			
			logger.log("linearPatternMatcher", System.getProperty("line.separator"), linearPatternMatcher);
			logger.log("treePatternMatcher", System.getProperty("line.separator"), treePatternMatcher);

			LALPattern.clearInternMap();
		} catch (Exception e) {
			// Exceptions are only printed: compile() returns normally and the matchers keep
			// whatever was built before the failure.
			e.printStackTrace();
		}
	}
	
	/*
	 * 失敗射影：以下の情報を管理する
	 *  ・ source state => destination transitionのリスト
	 */
	private static class FailureFunction {
		/**
		 * Failure targets per state in insertion order; duplicates are kept.
		 */
		Map<State, List<Transition>> map = new HashMap<State, List<Transition>>();
		
		public FailureFunction() {
		}
		
		public void add(State state, Transition tr) {
			List<Transition> list = (List<Transition>)map.get(state);
			if (list == null) {
				list = new ArrayList<Transition>();
				map.put(state, list);
			}
			list.add(tr);
		}
		
		public List<Transition> get(State state) {
			return (List<Transition>)map.get(state);			
		}
	}
	
	/**
	 * Breadth-first, in the manner of Aho–Corasick: the root fails to itself, and each child first
	 * inherits transitions through every failure target of its parent, then fails back to the
	 * root. Each state gets at least the root entry before it leaves the queue, so ff.get(state)
	 * is not null below.
	 */
	private void makeDFATransitions(State initState) {
		FailureFunction ff = new FailureFunction();
		
		List<State> queue = new LinkedList<State>();
		
		// 初期状態の失敗射影を追加
		Transition initTr = new Transition(initState);
		ff.add(initState, initTr);
		logger.log("f:", initState, "to", initTr);

		queue.add(initState);
		while (!queue.isEmpty()) {
			// オープンリストから、親状態を取り出す
			State state = queue.remove(0);
			logger.log("parent:", state);

			if (state.getTransitionList() != null) {
				for (Transition srcTr: state.getTransitionList()) {
					// Stops at the first DFA transition, so it relies on original transitions
					// preceding the DFA ones this expansion appends.
					if (srcTr.isDFATransition()) break;
					logger.log("src-tr:", srcTr);
			
					// オープンリストへ、次の子状態を追加
					queue.add(srcTr.getState());
					
					List<Transition> failureTrList = ff.get(state);
					for (Transition failureTr: failureTrList) {
						// 親状態(s)から子状態(r)への遷移に対して、
						// 親状態(s)への失敗射影(d)にある遷移全てに対して、遷移を追加する。
						makeDFATransition(failureTr, srcTr, ff);
					}
					
					// 子状態の失敗射影に初期状態への遷移を追加
					ff.add(srcTr.getState(), initTr);
					logger.log("f:", srcTr.getState(), "to", initTr);
				}
			}
		}
	}

	/**
	 * For one failure target d of the parent, compares each original outgoing pattern of d with
	 * the child's incoming pattern; a qualifying relation makes d's successor another failure
	 * target of the child and copies that successor's transitions and end states onto the child.
	 */
	private void makeDFATransition(Transition parentFTr, Transition srcTr, FailureFunction ff) {
		// 親状態(s)からの失敗(d)遷移先に、同じ遷移を追加する
		logger.log("parent-ftr:", parentFTr);
		if (parentFTr.getState().getTransitionList() == null) {
			// dに遷移はない
			return;
		}
		
		LALPattern srcPattern = srcTr.getCondition().getPattern();
		
		for (Transition destTr: parentFTr.getState().getTransitionList()) {
			if (destTr.isDFATransition()) break;

			LALPattern destPattern = destTr.getCondition().getPattern();

			Transition newFTr = null;
			int relation = destPattern.compareTo(srcPattern);
			if (logger.isLoggable()) {
				logger.log("dest-tr:", destTr, LALPattern.getRelationName(relation));
			}
			// Relations 1 and 3 add the inclusion pattern of the two at the child's level minus
			// one (child level 3 gives 2); 5 and 7 add no condition; any other result creates no
			// failure transition.
			switch (relation) {
			case 1:
			case 3:
				newFTr = new Transition(destTr.getState(), parentFTr);
				// destPatternとsrcPatternから求めたパターンを条件として付加する
				LALPattern diffPattern = destPattern.getInclusionPattern(srcPattern);
				newFTr.addPattern(diffPattern, srcTr.getState().getLevel() - 1);
				break;
			case 5:
			case 7:
				// 条件を付加せずに失敗遷移を作成する
				newFTr = new Transition(destTr.getState(), parentFTr);
				break;
			default:
				break;
			}
			if (newFTr != null) {
				// 子状態の失敗射影として追加
				ff.add(srcTr.getState(), newFTr);
				logger.log("f:", srcTr.getState(), "to", newFTr);

				// dからの遷移先をsからの遷移に追加 
				addDFATransitions(srcTr.getState(), destTr.getState(), newFTr);
			}
		}
	}

	/*
	 * destStateからの次の遷移パターンをsrcStateに追加する。
	 * 同じ遷移がある場合、srcStateの方を優先する。
	 */
	private void addDFATransitions(State srcState, State destState, Transition fTr) {
		// Each original transition of destState is copied onto srcState as a DFA transition built
		// from fTr, with destPattern added at srcState's level, unless isIncludedIn finds an
		// equivalent original one there. Non-DFA end states of destState are added to srcState,
		// carrying fTr's condition.
		if (destState.getTransitionList() != null) {
			for (Transition tr: destState.getTransitionList()) {
				if (tr.isDFATransition()) break;

				LALPattern destPattern = tr.getCondition().getPattern();
				// srcから同じ条件の遷移があるか?
				boolean isIncludedIn = isIncludedIn(destPattern, srcState);
				if (!isIncludedIn) {
					Transition newTr = new Transition(tr.getState(), fTr);
					// 条件を付加
					newTr.addPattern(destPattern, srcState.getLevel());
					srcState.addDFATransition(newTr);
					logger.log("d:", srcState, "to", newTr);
				} else {
					// 同じ遷移の場合、srcStateの方を優先し何もしない
					logger.log("included in ", srcState);
				}
			}
		}
		if (destState.getEndStateList() != null) {
			for (EndState endState: destState.getEndStateList()) {
				if (!endState.isDFAEndState()) {
					// DFA遷移の終着状態ではない時、終着状態にする
					srcState.addEndState(new EndState(endState, fTr.getCondition()));
				}
			}
		}
	}
	
	/*
	 * srcStateからの遷移に、destPatternと同等のパターンのものがあるか.
	 */
	private boolean isIncludedIn(LALPattern destPattern, State srcState) {
		// Skips DFA transitions with continue and scans the whole list; only relations 3 and 7
		// count as present, and a state without transitions gives false.
		if (srcState.getTransitionList() != null) {
			for (Transition srcTr: srcState.getTransitionList()) {
				if (srcTr.isDFATransition()) continue;

				LALPattern srcPattern = srcTr.getCondition().getPattern();
				int relation = destPattern.compareTo(srcPattern);
				if (relation == 3 || relation == 7) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * パターンマッチング実行時に走査対象領域を絞り込むための
	 * Predicate Trieを構築する。
	 */
	private void buildPredicateTrieOf(State state) {
		// Each transition's condition chain, followed through getPrevious, becomes a path from a
		// root Predicate whose leaf records the target state. A new root is made whenever a
		// target's level is lower than any seen so far, and later transitions hang under the
		// newest root: levels 3, 3, 2 give a root at 3 for the first two and one at 2 for the
		// third, while levels 2, 3 share one root. End states share one root at the state's own
		// level.
		logger.log("buildPredicateTrieOf", state);
		if (state.getTransitionList() != null) {
			int level = Integer.MAX_VALUE;
			Predicate initPredicate = null;
			for (Transition tr: state.getTransitionList()) {
				if (tr.getState().getLevel() < level) {
					level = tr.getState().getLevel();
					logger.log(" level = ", level);
					initPredicate = new Predicate(0, null, level);
					state.addPredicate(initPredicate);
				}

				logger.log(" ", tr);
				// 条件の連鎖をTrie化する
				// predicateはTrieの根に相当
				Predicate predicate = initPredicate;

				Condition condition = tr.getCondition();
				while (condition != null) {
					predicate = condition.addToPredicateTrie(predicate);
					condition = condition.getPrevious();
				}
				predicate.addResult(tr.getState());
			}
		}
		if (state.getEndStateList() != null) {
			Predicate initPredicate = new Predicate(0, null, state.getLevel());

			for (EndState endState: state.getEndStateList()) {
				logger.log(" ", endState);
				// 条件の連鎖をTrie化する
				// predicateはTrieの根に相当
				Predicate predicate = initPredicate;

				Condition condition = endState.getCondition();
				while (condition != null) {
					predicate = condition.addToPredicateTrie(predicate);
					condition = condition.getPrevious();
				}
				predicate.addResult(endState);
			}
			state.setEndPredicate(initPredicate);
		}
		// Children are built before this state's lists are cleared below; DFA targets are not
		// recursed into.
		if (state.getTransitionList() != null) {
			// このstateからの遷移に対してTrieを構築
			for (Transition tr: state.getTransitionList()) {
				if (!tr.isDFATransition()) {
					buildPredicateTrieOf(tr.getState());
				}
			}
		}
		// Trie化が完了したstateのTransition, EndStateは
		// (loggerな実行時以外は)不要なので参照をnullにする
		if (!logger.isLoggable()) {
			// Kept while logging so transitions can still be printed; the end-state list is
			// dropped either way, since the end predicate replaces it.
			state.transitionList = null;
		}
		state.endStateList = null;
	}
	
	/**
	 * 状態遷移ネットワークのstateを可読なテキスト形式に変換する
	 * translate a state to a string.
	 */
	public static String toString(State state) {
		// Prefers the compiled forms and falls back to the raw lists, marking DFA transitions F
		// and original ones I, then recurses along original transitions. After compile() with
		// logging off, the transition lists are null, so only the given state is printed.
		StringBuffer sb = new StringBuffer();
		sb.append(state).append("&").append(System.getProperty("line.separator"));
		if (state.getEndPredicate() != null) {
			sb.append("end-").append(state.getEndPredicate().toString("")).append(System.getProperty("line.separator"));
		} else if (state.getEndStateList() != null) {
			for (EndState endState: state.getEndStateList()) {
				sb.append(" E ").append(endState).append(System.getProperty("line.separator"));
			}
		}
		if (state.getPredicateList() != null) {
			for (Predicate p: state.getPredicateList()) {
				sb.append("tr-").append(p.toString("")).append(System.getProperty("line.separator"));
			}
		} else if (state.getTransitionList() != null) {
			for (Transition tr: state.getTransitionList()) {
				sb.append(tr.isDFATransition()? " F ": " I ").append(tr).append(System.getProperty("line.separator"));
			}
		}
		if (state.getTransitionList() != null) {
			for (Transition tr: state.getTransitionList()) {
				if (tr.isDFATransition()) continue;
				String str = toString(tr.getState());
				if (str != null) sb.append(str);
			}
		}
		return sb.toString();
	}
	
	public static void main(String[] args) throws Exception {
		String file = args[0];
		InputSource is = new InputSource(new FileInputStream(file));
		is.setSystemId(file);

		// Registered before the compiler is constructed, since the constructor captures the
		// thread's logger.
		PatternMatcherLogger.registerLogger("debug.log");

		PatternCompiler compiler = new PatternCompiler(1000);
		// The elapsed time covers reading and compiling, not printing.
		long start = System.currentTimeMillis();
		compiler.readPatterns(is);
		compiler.compile();
		long elapsed = System.currentTimeMillis() - start;
		
		System.out.print(compiler.getLinearPatternMatcher());
		System.out.println("size=" + compiler.getLinearPatternMatcher().size());
		
		System.out.print(compiler.getTreePatternMatcher());
		System.out.println("size=" + compiler.getTreePatternMatcher().size());
		
		System.out.println("elapsed: " + elapsed + "ms");
	}
}
