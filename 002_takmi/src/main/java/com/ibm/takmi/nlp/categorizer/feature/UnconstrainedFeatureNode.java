/*
 * Accepts every string, so only its children, if any, constrain a match.
 */
package com.ibm.takmi.nlp.categorizer.feature;

public class UnconstrainedFeatureNode extends FeatureNode {
  public boolean matches(String str) {
    return true;
  }

  public boolean find(String str) {
    return true;
  }

  /**
   * Any two nodes of this class compare equal when children are ignored, so compile puts adjacent
   * unconstrained roots in one group.
   */
  public int compareToWithoutChild(Object o) {
    int ret = compareClass(o);
    if (ret != 0)
      return ret; 
    return 0;
  }
  
  public FeatureNode copyWithoutChild() {
    return new UnconstrainedFeatureNode();
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Unconstrained");
    if (hasChild()) {
      sb.append("[");
      for (int i = 0; i < getChildren().length; i++) {
        if (i != 0)
          sb.append(","); 
        sb.append(getChildren()[i]);
      } 
      sb.append("]");
    } 
    return new String(sb);
  }
}
