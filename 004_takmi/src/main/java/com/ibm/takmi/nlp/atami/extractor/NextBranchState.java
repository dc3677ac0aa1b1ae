package com.ibm.takmi.nlp.atami.extractor;

/**
 * 木構造パターンで、ある要素の部分木の最後に到達した状態。
 * <p>
 * After this state the matcher goes on with a following sibling instead of the children. The
 * next branch level tells how far up: a level of n climbs n-1 parents before scanning the
 * siblings. It starts at 1 (siblings of the current word), and every enclosing element whose
 * subtree also ends here adds one.
 */
public class NextBranchState extends State {

  private int nextBranchLevel;

  public NextBranchState(int level) {
    super(level);
    nextBranchLevel = 1;
  }

  public void incrementNextBranchLevel() {
    // Example: two calls after construction give level 3, so the matcher climbs two parents before
    // scanning.
    ++nextBranchLevel;
  }

  public int getNextBranchLevel() {
    return nextBranchLevel;
  }

}
