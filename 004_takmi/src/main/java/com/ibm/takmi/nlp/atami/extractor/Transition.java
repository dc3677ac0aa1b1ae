package com.ibm.takmi.nlp.atami.extractor;

/**
 * 状態遷移ネットワークの遷移。遷移先の状態と、遷移するための条件（フレーズ）の連鎖を持つ。
 * <p>
 * An ordinary transition carries one condition, the pattern of the word it consumes. A DFA
 * (failure) transition starts from the condition chain of the failure transition it is built on
 * and gets further patterns through addPattern, so the whole chain has to hold for the move.
 */
public class Transition {

  private State state;
  /**
   * Head of the condition chain; null only for the initial failure transition.
   */
  private Condition condition;
  private boolean isDFATransition;

  /**
   * 条件なしの遷移。初期状態への失敗遷移として使う。
   *
   * @param state 遷移先の状態
   */
  public Transition(State state) {
    this.state = state;
    this.condition = null;
    this.isDFATransition = false;
  }

  /**
   * 通常の遷移。patternは遷移先の状態の一つ手前の語（index = level - 1）に対する条件になる。
   *
   * @param state 遷移先の状態
   * @param pattern 語の条件
   */
  public Transition(State state, LALPattern pattern) {
    this.state = state;
    // Example: a target at level 3 gets a condition on word index 2, the word consumed to reach
    // it.
    this.condition = new Condition(null, pattern, state.getLevel() - 1);
    this.isDFATransition = false;
  }

  /**
   * DFA遷移。baseの条件の連鎖をそのまま引き継ぐ（連鎖は共有され、コピーはしない）。
   *
   * @param state 遷移先の状態
   * @param base 元になる失敗遷移
   */
  public Transition(State state, Transition base) {
    this.state = state;
    // The chain is shared with base, but addPattern only puts a new head in front, so adding to
    // one transition never changes the other's chain.
    this.condition = base.getCondition();
    this.isDFATransition = true;
  }

  public State getState() {
    return state;
  }

  /**
   * The next branch level of the target feeds hashCode and equals, so do not change the target
   * while this transition is held in a hashed collection.
   */
  public void setState(State state) {
    this.state = state;
  }

  public Condition getCondition() {
    return condition;
  }

  public boolean isDFATransition() {
    return isDFATransition;
  }

  /**
   * Adds a pattern at the head of the condition chain, in the same way as EndState.addPattern. The
   * pattern may be null, which adds a condition that places no constraint.
   */
  public void addPattern(LALPattern pattern, int index) {
    this.condition = new Condition(condition, pattern, index);
  }

  /**
   * Computed over the condition chain (pattern and index of each node), the DFA flag and the
   * next branch level of the target, to agree with equals. Condition.hashCode is not used because
   * it does not accept a null pattern.
   */
  @Override
  public int hashCode() {
    int h = isDFATransition ? 1 : 0;
    h = h * 31 + getNextBranchLevel(state);
    // The walk starts at the head, so the same patterns at other indexes or in another order give
    // a different hash.
    for (Condition c = condition; c != null; c = c.getPrevious()) {
      LALPattern p = c.getPattern();
      h = h * 31 + (p == null ? 0 : p.hashCode());
      h = h * 31 + c.getIndex();
    }
    return h;
  }

  /**
   * Identity is the condition chain and the DFA flag, so that State.addTransition finds an
   * existing transition with the same condition and the patterns share that prefix. The target
   * state itself is not compared. Only its kind is: in a tree pattern, a transition whose target
   * is a NextBranchState goes on with the siblings, while one with a plain target goes down to the
   * children, so the two must not be merged (the next branch level also has to agree). Linear
   * patterns only have plain targets, so for them this changes nothing.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || obj.getClass() != getClass())
      return false;
    Transition tr = (Transition) obj;

    if (isDFATransition != tr.isDFATransition) return false;
    // A plain target gives 0, so it never equals a transition whose target is a NextBranchState.
    if (getNextBranchLevel(state) != getNextBranchLevel(tr.state)) return false;
    if (condition == null) {
      if (tr.condition != null) return false;
    } else if (!condition.equals(tr.condition)) return false;
    return true;
  }

  /**
   * 0 for an ordinary state, the next branch level (1 or more) for a NextBranchState.
   */
  private static int getNextBranchLevel(State state) {
    return (state instanceof NextBranchState) ? ((NextBranchState) state).getNextBranchLevel() : 0;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(condition);
    sb.append(" -> ").append(state);
    return sb.toString();
  }

}
