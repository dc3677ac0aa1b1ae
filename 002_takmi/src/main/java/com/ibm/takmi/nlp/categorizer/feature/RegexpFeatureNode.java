/*
 * Tests strings against a compiled regular expression, either over the whole string (matches) or
 * anywhere inside it (find).
 */
package com.ibm.takmi.nlp.categorizer.feature;

import java.util.regex.Pattern;

public class RegexpFeatureNode extends FeatureNode {
  private final Pattern pattern;

  public RegexpFeatureNode(String regexp) {
    this.pattern = Pattern.compile(regexp);
  }
  
  public RegexpFeatureNode(Pattern p) {
    this.pattern = p;
  }

  /**
   * Null is never a match; otherwise the whole string must fit the pattern.
   */
  public boolean matches(String str) {
    return (str != null && this.pattern.matcher(str).matches());
  }
  
  /**
   * Unlike matches, this succeeds when the pattern occurs anywhere in the string.
   */
  public boolean find(String str) {
    return (str != null && this.pattern.matcher(str).find());
  }
  
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o != null && o.getClass() == getClass()) {
      RegexpFeatureNode fn = (RegexpFeatureNode)o;
      if (!fn.pattern.equals(this.pattern))
        return false; 
      return super.equals(fn);
    } 
    return false;
  }

  /**
   * Orders first by node class via compareClass, then by the pattern's source text, ignoring
   * children.
   */
  public int compareToWithoutChild(Object obj) {
    int ret = compareClass(obj);
    if (ret != 0)
      return ret; 
    RegexpFeatureNode fn = (RegexpFeatureNode)obj;
    return this.pattern.pattern().compareTo(fn.pattern.pattern());
  }
  
  /**
   * Shares the Pattern, which is immutable, and drops the children.
   */
  public FeatureNode copyWithoutChild() {
    return new RegexpFeatureNode(this.pattern);
  }

  /**
   * Renders as /pattern/, followed by the children in brackets when there are any.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("/").append(this.pattern.pattern()).append("/");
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
    return this.pattern.pattern();
  }
}
