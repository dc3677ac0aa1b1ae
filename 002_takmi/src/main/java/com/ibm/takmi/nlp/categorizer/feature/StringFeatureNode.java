/*
 * Tests strings against a literal text: matches requires equality, and find requires a substring.
 */
package com.ibm.takmi.nlp.categorizer.feature;

public class StringFeatureNode extends FeatureNode {
  private final String pattern;
  
  public StringFeatureNode(String regexp) {
    // Interns the text, so equal patterns share one String instance.
    this.pattern = regexp.intern();
  }
  
  public boolean matches(String str) {
    return str.equals(this.pattern);
  }

  /**
   * Null yields false; an occurrence anywhere in str counts.
   */
  public boolean find(String str) {
    return (str != null && str.indexOf(this.pattern) > -1);
  }
  
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o != null && o.getClass() == getClass()) {
      StringFeatureNode fn = (StringFeatureNode)o;
      if (!fn.pattern.equals(this.pattern))
        return false; 
      return super.equals(fn);
    } 
    return false;
  }

  /**
   * Orders first by node class, then lexicographically by the literal text; children are ignored.
   */
  public int compareToWithoutChild(Object obj) {
    int ret = compareClass(obj);
    if (ret != 0)
      return ret; 
    StringFeatureNode fn = (StringFeatureNode)obj;
    return this.pattern.compareTo(fn.pattern);
  }
  
  public FeatureNode copyWithoutChild() {
    return new StringFeatureNode(this.pattern);
  }
  
  /**
   * Renders as the quoted text, followed by any children in brackets.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\"").append(this.pattern).append("\"");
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

  public String getPattern() {
    return this.pattern;
  }
}
