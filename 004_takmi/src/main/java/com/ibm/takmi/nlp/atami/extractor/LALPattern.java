/*
 * Represents one word-level pattern as optional expressions on a word's surface string, part of
 * speech, relation and lexical form, plus feature and category expression lists that are each
 * split into simple and regular kinds as they are added. matchBody tests a word and matchCandidate
 * tests one of its candidates against these expressions, and an absent expression accepts
 * anything. compareTo and getInclusionPattern relate two patterns by set inclusion, combining
 * per-attribute relations with a bitwise AND over the relation constants. Patterns can be interned
 * in a static map keyed by equals and a cached hash that every mutator resets, written out as XML
 * attributes or a "<w ...>" tag, and chained into a predicate trie.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public class LALPattern{

  /**
   * The constants are bit sets: bit 0 means the two sides overlap, bit 1 means this side lies
   * inside the other, and bit 2 means this side contains the other. ANDing two relations keeps
   * only what holds for both, so INCLUDES (101) & INCLUDED (011) gives INTERSECTS (001), and
   * EQUALS (111) leaves any value unchanged.
   */
  public final static int INTERSECTS = 0x01;
  public final static int INCLUDED = 0x03;
  public final static int INCLUDES = 0x05;
  public final static int EQUALS = 0x07;
  public final static int EXCLUDES = 0x00;

  /**
   * Shared by every instance and created lazily on the first intern call; each pattern is stored
   * as both key and value, so a lookup returns the first equal pattern that was registered.
   */
  private static Map<LALPattern, LALPattern> internMap = null;

  
  /**
   * Zero means "not yet computed"; each setter and add method puts it back to zero.
   */
  private int hashCode = 0;

  
  private StringExpression strEx;

  
  private StringExpression posEx;

  
  private StringExpression relationEx;

  
  /**
   * Feature and category expressions are kept in separate simple and regular lists. Each list
   * stays null until the first expression of that kind is added.
   */
  private List<StringExpression> simpleFeatureExList;

  private List<StringExpression> regularFeatureExList;

  private StringExpression lexEx;

  private List<StringExpression> simpleCategoryExList;

  private List<StringExpression> regularCategoryExList;

  public StringExpression getStrEx() {
    return strEx;
  }

  public StringExpression getPosEx() {
    return posEx;
  }

  public StringExpression getRelationEx() {
    return relationEx;
  }

  /**
   * A pattern already held in the intern map should not be changed afterwards, because its stored
   * key would then hash differently from the one it was filed under.
   */
  void setStrEx(StringExpression strEx) {
    this.strEx = strEx;
    hashCode = 0;
  }

  
  void setPosEx(StringExpression posEx) {
    this.posEx = posEx;
    hashCode = 0;
  }

  void setRelationEx(StringExpression relationEx) {
    this.relationEx = relationEx;
    hashCode = 0;
  }

  void addFeatureEx(StringExpression featureEx) {
    // A null expression is ignored, so callers may pass the result of getInclusionEx directly.
    // Otherwise isRegularEx decides which of the two lists receives it.
    if (featureEx == null) return;

    if (featureEx.isRegularEx()) {
      if (regularFeatureExList == null) {
        regularFeatureExList = new ArrayList<StringExpression>();
      }
      regularFeatureExList.add(featureEx);

    } else {
      if (simpleFeatureExList == null) {
        simpleFeatureExList = new ArrayList<StringExpression>();
      }
      simpleFeatureExList.add(featureEx);
    }
    hashCode = 0;
  }

  List<StringExpression> getSimpleFeatureExList() {
    return simpleFeatureExList;
  }

  List<StringExpression> getRegularFeatureExList() {
    return regularFeatureExList;
  }

  public StringExpression getLexEx() {
    return lexEx;
  }

  void setLexEx(StringExpression lexEx) {
    this.lexEx = lexEx;
    hashCode = 0;
  }

  void addCategoryEx(StringExpression categoryEx) {
    if (categoryEx == null) return;

    if (categoryEx.isRegularEx()) {
      if (regularCategoryExList == null) {
        regularCategoryExList = new ArrayList<StringExpression>();
      }
      regularCategoryExList.add(categoryEx);

    } else {
      if (simpleCategoryExList == null) {
        simpleCategoryExList = new ArrayList<StringExpression>();
      }
      simpleCategoryExList.add(categoryEx);
    }
    hashCode = 0;
  }

  List<StringExpression> getSimpleCategoryExList() {
    return simpleCategoryExList;
  }

  List<StringExpression> getRegularCategoryExList() {
    return regularCategoryExList;
  }

  /**
   * Runs every simple test on pos, relation, features and string before any regular test, stopping
   * at the first failure. matchSimple and matchRegular each skip an expression that is not of
   * their kind.
   */
  public boolean matchBody(LALWord word) {

    // simple
    if (!matchSimple(posEx, word.getPos())) return false;
    if (!matchSimple(relationEx, word.getRelation())) return false;
    if (!matchList(simpleFeatureExList, word.getFeatureSet())) return false;
    if (!matchSimple(strEx, word.getStr())) return false;

    // regular
    if (!matchRegular(posEx, word.getPos())) return false;
    if (!matchRegular(relationEx, word.getRelation())) return false;
    if (!matchList(regularFeatureExList, word.getFeatureSet())) return false;
    if (!matchRegular(strEx, word.getStr())) return false;

    return true;
  }

  public boolean matchCandidate(LALWord word, int candidateIndex) {
    // The candidate index selects which lex and category set of the word are tested; only lex and
    // category expressions take part here.
    String lex = word.getLex(candidateIndex);
    Set<String> categories = word.getCategorySet(candidateIndex);

    // simple

    if (!matchSimple(lexEx, lex)) return false;
    if (!matchList(simpleCategoryExList, categories)) return false;

    // regular

    if (!matchRegular(lexEx, lex)) return false;
    if (!matchList(regularCategoryExList, categories)) return false;

    return true;
  }

  private boolean matchSimple(StringExpression ex, String str) {
    // Returns true when there is no expression or it is not simple, so this pass only rejects on a
    // simple expression that fails to match.
    if (ex == null || !ex.isSimpleEx()) return true;
    if (!ex.match(str)) return false;

    return true;
  }

  private boolean matchRegular(StringExpression ex, String str) {
    // The regular counterpart of matchSimple: a null or non-regular expression passes.
    if (ex == null || !ex.isRegularEx()) return true;

    if (!ex.match(str)) return false;

    return true;
  }

  private boolean matchList(List<StringExpression> exList, Set<String> set) {
    // Every expression in the list must match the set; a null list imposes no constraint.
    if (exList == null) return true;
    for (StringExpression ex : exList) {
      if (!ex.match(set)) return false;
    }

    return true;
  }

  ////////////////////////////////////////////////////
  // Comporator

  public boolean equals(Object obj) {
    // Compares all eight expression slots. Lists are compared through the helper that treats null
    // and empty lists alike, and single expressions through a null-safe equals.
    if (obj == null) return false;
    if (this == obj) return true;
    if (!(obj instanceof LALPattern)) return false; // same class expected

    LALPattern other = (LALPattern) obj;

    if (!equals(posEx, other.posEx)) return false;
    if (!equals(relationEx, other.relationEx)) return false;
    if (!equals(lexEx, other.lexEx)) return false;
    if (!equals(strEx, other.strEx)) return false;
    if (!equals(simpleFeatureExList, other.simpleFeatureExList)) return false;
    if (!equals(simpleCategoryExList, other.simpleCategoryExList)) return false;
    if (!equals(regularFeatureExList, other.regularFeatureExList)) return false;
    if (!equals(regularCategoryExList, other.regularCategoryExList)) return false;

    return true;
  }

  private boolean equals(StringExpression self, StringExpression other) {
    return (self != null ? self.equals(other) : other == null);
  }

  /**
   * Null and empty lists count as equal here. Otherwise the lists must hold equal elements in the
   * same order.
   */
  private boolean equals(List<StringExpression> self,
                         List<StringExpression> other) {
    if (self == null || self.isEmpty()) {
      if (other == null || other.isEmpty()) return true;
      return false;
    }
    if (other == null) return false;
    return self.equals(other);
  }

  public int compareTo(LALPattern other) {
    // A null other is treated as unconstrained on this side, which is reported as INCLUDED. The
    // result is the AND of the relations of all six attributes.
    if (other == null) return INCLUDED;
    if (this == other) return EQUALS;

    // Starting at EQUALS, the identity for AND, leaves the result unchanged until some attribute
    // narrows it. For example, pos INCLUDES (5) and str INCLUDED (3) give 5 & 3 = 1, which is
    // INTERSECTS.
    int matched = EQUALS;
    int interim = EQUALS;

    // compare single expressions

    if ((interim = compare(posEx, other.posEx)) == EXCLUDES) return EXCLUDES;
    matched &= interim;

    if ((interim = compare(lexEx, other.lexEx)) == EXCLUDES) return EXCLUDES;
    matched &= interim;

    if ((interim = compare(relationEx, other.relationEx)) == EXCLUDES) return EXCLUDES;
    matched &= interim;

    if ((interim = compare(strEx, other.strEx)) == EXCLUDES) return EXCLUDES;
    matched &= interim;

    // features

    interim = compare(getFeatureExList(), other.getFeatureExList());
    // Feature and category results are not checked for EXCLUDES because compare0 turns an
    // element's EXCLUDES into INTERSECTS.
    matched &= interim;

    // categories

    interim = compare(getCategoryExList(), other.getCategoryExList());
    matched &= interim;

    return matched;
  }

  private int compare(StringExpression selfEx, StringExpression otherEx) {
    // A missing expression accepts everything, so it equals another missing one and includes any
    // present one. Otherwise the relation comes from StringExpression.compareTo.
    if (selfEx == null) return (otherEx == null ? EQUALS : INCLUDES);

    return selfEx.compareTo(otherEx);
  }

  private int compare(List<StringExpression> self, List<StringExpression> other) {
    // An empty or null list has no constraints, so it includes any non-empty list; in the reverse
    // case this side is INCLUDED.
    if (self == null || self.isEmpty()) {
      return (other == null || other.isEmpty() ? EQUALS : INCLUDES);
    }
    if (other == null || other.isEmpty()) return INCLUDED;

    int result;
    // compare0 always receives the shorter list first. When the lists were swapped, an INCLUDES
    // result describes the other side, so it is turned into INCLUDED for this side.
    if (self.size() <= other.size()) {
      result = compare0(self, other);

    } else {
      result = compare0(other, self);
      if (result == INCLUDES) result = INCLUDED;
    }

    return result;
  }

  private int compare0(List<StringExpression> shorter, List<StringExpression> longer) {
    // Equal sizes start from EQUALS and unequal sizes start from INCLUDES, because the shorter
    // list carries fewer constraints. Each element's relation to the whole longer list is then
    // ANDed in. For example, [a] against [a, b] with a giving EQUALS stays at 5 & 7 = 5, which is
    // INCLUDES.
    int result = shorter.size() == longer.size() ? EQUALS : INCLUDES;

    for (StringExpression ex : shorter) {
      int interim = ex.compareTo(longer);
      // A single element excluding the other list only lowers the result to overlap, so a list
      // comparison never ends in EXCLUDES through this step.
      if (interim == EXCLUDES) interim = INTERSECTS;

      result &= interim;
    }

    return result;
  }

  // returns the part of this pattern that the other pattern does not include
  public LALPattern getInclusionPattern(LALPattern other) {
    // With no other pattern, nothing is covered and the whole pattern remains. The same instance
    // covers everything, which is reported as null.
    if (other == null) return this;
    if (this == other) return null;

    LALPattern diff = new LALPattern();
    diff.setPosEx(getInclusionEx(posEx, other.posEx));
    diff.setStrEx(getInclusionEx(strEx, other.strEx));
    diff.setLexEx(getInclusionEx(lexEx, other.lexEx));
    diff.setRelationEx(getInclusionEx(relationEx, other.relationEx));

    // A feature is dropped when it includes or equals any feature of the other pattern. The null
    // returned for it is ignored by addFeatureEx.
    List<StringExpression> featureExList = getFeatureExList();
    if (featureExList != null) {
      for (StringExpression featureEx : featureExList) {
        diff.addFeatureEx(getInclusionEx(featureEx, other.getFeatureExList()));
      }
    }

    List<StringExpression> categryExList = getCategoryExList();
    if (categryExList != null) {
      for (StringExpression categoryEx : categryExList) {
        diff.addCategoryEx(getInclusionEx(categoryEx, other.getCategoryExList()));
      }
    }

    // The result is interned, so equal differences computed repeatedly resolve to one shared
    // instance.
    return diff.intern();
  }

  private StringExpression getInclusionEx(StringExpression self,
                                          List<StringExpression> list) {
    // Keeps self unless some element of the list is equal to it or included by it; a null list
    // keeps self.
    if (list == null) return self;

    for (StringExpression other : list) {
      switch (compare(self, other)) {
        case INCLUDES:
        case EQUALS:
          return null;
      }
    }

    return self;
  }

  private StringExpression getInclusionEx(StringExpression self,
                                          StringExpression other) {
    // When self is null, compare yields EQUALS or INCLUDES, so an absent expression stays absent
    // in the result.
    switch (compare(self, other)) {
      case INCLUDES:
      case EQUALS:
        return null;

      default:
        return self;
    }

  }

  ///////////////////////////////////////////////
  // predicate trie

  // type -> 1: pos, 2: relation, 3: feature, 4: str, 5: lex, 6: category

  public Predicate addToPredicateTrie(Predicate predicate, int index) {
    // Appends one Predicate per expression, always in the order pos, relation, features (simple
    // then regular), string, lex, categories (simple then regular), using the type codes 1 to 6.
    // Each addNextPredicate result becomes the node the next predicate hangs from, and the last
    // node is returned.
    if (posEx != null) {
      Predicate p = new Predicate(1, posEx, index);
      predicate = predicate.addNextPredicate(p);
    }

    if (relationEx != null) {
      Predicate p = new Predicate(2, relationEx, index);
      predicate = predicate.addNextPredicate(p);
    }

    if (simpleFeatureExList != null) {
      for (StringExpression ex : simpleFeatureExList) {
        Predicate p = new Predicate(3, ex, index);
        predicate = predicate.addNextPredicate(p);
      }
    }
    if (regularFeatureExList != null) {
      for (StringExpression ex : regularFeatureExList) {
        Predicate p = new Predicate(3, ex, index);
        predicate = predicate.addNextPredicate(p);
      }
    }

    if (strEx != null) {
      Predicate p = new Predicate(4, strEx, index);
      predicate = predicate.addNextPredicate(p);
    }

    if (lexEx != null) {
      Predicate p = new Predicate(5, lexEx, index);
      predicate = predicate.addNextPredicate(p);
    }

    if (simpleCategoryExList != null) {
      for (StringExpression ex : simpleCategoryExList) {
        Predicate p = new Predicate(6, ex, index);
        predicate = predicate.addNextPredicate(p);
      }
    }

    if (regularCategoryExList != null) {
      for (StringExpression ex : regularCategoryExList) {
        Predicate p = new Predicate(6, ex, index);
        predicate = predicate.addNextPredicate(p);
      }
    }

    return predicate;
  }

  //////////////////////////////////////////////
  // overrider

  public int hashCode() {
    // Folds the present fields with a multiplier of 31 in a fixed order and skips null ones. A
    // result that happens to be zero is recomputed on every call, since zero marks the cache as
    // empty.
    if (hashCode == 0) {

      if (posEx != null) hashCode = hashCode * 31 + posEx.hashCode();
      if (strEx != null) hashCode = hashCode * 31 + strEx.hashCode();
      if (lexEx != null) hashCode = hashCode * 31 + lexEx.hashCode();
      if (relationEx != null) hashCode = hashCode * 31 + relationEx.hashCode();

      if (simpleFeatureExList != null) {
        hashCode = hashCode * 31 + simpleFeatureExList.hashCode();
      }
      if (simpleCategoryExList != null) {
        hashCode = hashCode * 31 + simpleCategoryExList.hashCode();
      }
      if (regularFeatureExList != null) {
        hashCode = hashCode * 31 + regularFeatureExList.hashCode();
      }
      if (regularCategoryExList != null) {
        hashCode = hashCode * 31 + regularCategoryExList.hashCode();
      }
    }

    return hashCode;
  }

  //////////////////////////////////////////////
  // accessors

  public AttributesImpl getXMLAttributes() {
    // Attributes go into the PatternWriter.PATTERN_NS namespace with a null qualified name and
    // type. Features and categories are each written as one attribute joined by StringUtils,
    // simple entries before regular ones.
    AttributesImpl attrs = new AttributesImpl();
    addAttribute(attrs, strEx == null ? null : strEx.toString(), PatternWriter.PATTERN_NS, "str");
    addAttribute(attrs, lexEx == null ? null : lexEx.toString(), PatternWriter.PATTERN_NS, "lex");
    addAttribute(attrs, posEx == null ? null : posEx.toString(), PatternWriter.PATTERN_NS, "pos");
    addAttribute(attrs, relationEx == null ? null : relationEx.toString(), PatternWriter.PATTERN_NS, "rel");
    addAttribute(attrs, toString(getFeatureExList()), PatternWriter.PATTERN_NS,
                 "ftrs");
    addAttribute(attrs, toString(getCategoryExList()),
                 PatternWriter.PATTERN_NS, "category");

    return attrs;
  }

  private String toString(List<StringExpression> list) {
    return StringUtils.serializeIntoCommaSeparatedString(list);
  }

  private void addAttribute(AttributesImpl attrs, String value, String namespaceURI,
                            String attrName) {
    // Absent or empty values produce no attribute at all.
    if (value == null || value.length() <= 0) return;

    attrs.addAttribute(namespaceURI, (String) null, attrName, (String) null,
                       value);
  }

  private List<StringExpression> join(List<StringExpression> list1,
                                      List<StringExpression> list2) {
    // When one list is null, the other list itself is returned rather than a copy. Only when both
    // exist is a new list built, with list1's entries first.
    if (list2 == null) return list1;
    if (list1 == null) return list2;

    List<StringExpression> list = new ArrayList<StringExpression>(list1.size() +
                                                                  list2.size());
    list.addAll(list1);
    list.addAll(list2);
    return list;
  }

  private List<StringExpression> getFeatureExList() {
    return join(simpleFeatureExList, regularFeatureExList);
  }

  private List<StringExpression> getCategoryExList() {
    return join(simpleCategoryExList, regularCategoryExList);
  }

  ///////////////////////////////////////////////
  // output

  public String toString() {
    // Produces an opening tag such as <w pos="noun" ftrs="a, b">, with attributes in the order
    // pos, rel, str, lex, ftrs, category, and nothing for absent ones.
    StringBuffer buf = new StringBuffer();

    buf.append("<w");

    if (posEx != null) buf.append(" pos=\"").append(posEx).append("\"");
    if (relationEx != null) buf.append(" rel=\"").append(relationEx).append("\"");
    if (strEx != null) buf.append(" str=\"").append(strEx).append("\"");
    if (lexEx != null) buf.append(" lex=\"").append(lexEx).append("\"");

    appendList(buf, getFeatureExList(), "ftrs");
    appendList(buf, getCategoryExList(), "category");

    buf.append(">");

    return buf.toString();
  }

  public LALPattern intern() {
    // Returns the already registered equal pattern if there is one; otherwise this instance is
    // registered and returned.
    if (internMap == null) internMap = new HashMap<LALPattern, LALPattern>();

    LALPattern pattern = internMap.get(this);
    if (pattern == null) {
      internMap.put(this, this);
      return (LALPattern) this;
    }

    return pattern;
  }

  public static void clearInternMap() {
    // Dropping the map releases every interned pattern. The next intern call starts a new, empty
    // map.
    internMap = null;
  }

  /////////////////////////////////////////////////
  // utility

  private void appendList(StringBuffer buf, List<StringExpression> list,
                          String attrName) {
    if (list == null) return;

    // The list's toString gives "[a, b]"; cutting the first and last characters leaves "a, b" as
    // the attribute value.
    String listStr = list.toString();

    buf.append(" ").append(attrName).append("=\"");
    buf.append(listStr.substring(1, listStr.length() - 1));
    buf.append("\"");
  }

  ////////////////////////////////////////////////
//   Test Code

  public static String getRelationName(int relation) {
    // Maps only the five exact constants to names; any other value, such as 2, gets the fallback
    // phrase.
    switch (relation) {
      case INTERSECTS:
        return "INTERSECTS-WITH";
      case INCLUDED:
        return "IS-INCLUDED-IN";
      case INCLUDES:
        return "INCLUDES";
      case EQUALS:
        return "EQUALS-TO";
      case EXCLUDES:
        return "EXCLUDES";
    }

    return "is declared no relation with";
  }

  //pos=/ADJ. + ADJ/ pos=!adj ftrs=!proper category=/jp.atami.(soap|truck)/

  
  private static LALPattern getPattern(String pattern) throws Exception {
    // Wraps the attribute text in a minimal pattern-list document with one mi element and a single
    // w element. It then parses that document and returns the word pattern of the first element of
    // the first pattern.
    String header = "<?xml version=\"1.0\"?>";
    String open = "<pattern-list>" +
                  "<mi category=\"\" value=\"\">" +
                  "<w id=\"1\" ";

    String close = " /></mi></pattern-list>";

    String xml = header + open + quote(pattern) + close;

    InputSource is = new InputSource(new StringReader(xml));
    PatternReader pr = new PatternReader(is);

    return ((PatternElement) ((Pattern) pr.read().get(0)).getPatternElementList().get(0)).getWordPattern();
  }
  
  private static String quote(String pattern) {
    StringBuffer buf = new StringBuffer();

    // Splits on spaces, so a value cannot contain a space. A value without quotes is wrapped,
    // turning pos=noun into pos="noun", while tokens with no "=" or an already quoted value are
    // copied unchanged.
    StringTokenizer tk = new StringTokenizer(pattern, " ");
    while (tk.hasMoreTokens()) {
      String token = tk.nextToken();
      int i = token.indexOf("=");

      if (i >= 0) {
        String name = token.substring(0, i);
        String value = token.substring(i + 1);
        if (value.startsWith("\"") || value.endsWith("\"")) {
          buf.append(token).append(" ");
        } else {
          buf.append(name).append("=\"").append(value).append("\" ");
        }

      } else {
        buf.append(token).append(" ");
      }
    }

    return buf.toString();
  }

  private static void printRelation(int relation, String title, Object self,
                                    Object other) {
    // Null sides print as the word null and others are wrapped in double quotes around the
    // relation name.
    self = (self == null ? "null " : ("\"" + self + "\" "));
    other = (other == null ? " null" : (" \"" + other + "\""));

    System.out.println(title + self + getRelationName(relation) + other);
  }

  public static void main(String[] args) throws Exception {

    // Builds two sample patterns from attribute text. It prints the relation of each attribute,
    // the overall compareTo result and the inclusion pattern of p1 with respect to p2.
    LALPattern p2 = getPattern("str=/^\\p{L}+$/ pos=noun ftrs=!proper category=.commonStopword");
    LALPattern p1 = getPattern("str=/^\\p{L}*\\p{Lower}{2,}\\p{L}*$/ pos=noun ftrs=!proper category=!/(\\.stopword|\\.startStopword|\\.commonStopword)/");
    System.out.println("p1=" + p1);
    System.out.println("p2=" + p2);

    printRelation(p1.compare(p1.posEx, p2.posEx), "pos: ", p1.posEx, p2.posEx);
    printRelation(p1.compare(p1.strEx, p2.strEx), "str: ", p1.strEx, p2.strEx);
    printRelation(p1.compare(p1.lexEx, p2.lexEx), "lex: ", p1.lexEx, p2.lexEx);
    printRelation(p1.compare(p1.relationEx, p2.relationEx), "rel: ",
                  p1.relationEx, p2.relationEx);
    printRelation(p1.compare(p1.getFeatureExList(), p2.getFeatureExList()),
                  "features: ", p1.getFeatureExList(), p2.getFeatureExList());
    printRelation(p1.compare(p1.getCategoryExList(), p2.getCategoryExList()),
                  "categories: ", p1.getCategoryExList(),
                  p2.getCategoryExList());

    System.out.println("p1 " + getRelationName(p1.compareTo(p2)) + " p2");
    System.out.println("p2 & " + p1.getInclusionPattern(p2) + " -> p1");
  }

}
