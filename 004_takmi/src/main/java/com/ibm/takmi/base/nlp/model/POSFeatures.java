/*
 * Describes one part-of-speech reading as a major category name plus a map of feature names to
 * values, and compares such readings. The category is kept as a free string. The static methods
 * convert between the thirteen category numbers and their lowercase names, and accept names in any
 * case. POSMap creates instances from dictionary lines and installs each parsed feature map
 * through setFeatures(Map).
 */
package com.ibm.takmi.base.nlp.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class POSFeatures {

  private static final String COPYRIGHT =
    "Sample Vendor Confidential OCO Source Materials " 
    + "Program Number: 5724-V36 "
    + "(c) Copyright Sample Vendor Ltd. 2006, 2008. All Rights Reserved."
    + "The source code for "
    + "this program is not published or otherwise divested of its trade secrets, "
    + "irrespective of what has been deposited with the U.S. Copyright Office.";

  /**
   * The numbers run from 0 to 12 without gaps and must stay in line with the cases of
   * getMajorCategoryString(int) and the branches of getPosNumber, which convert between them and
   * the lowercase names below.
   */
  public final static int NOUN         =  0;
  public final static int VERB         =  1;
  public final static int ADJECTIVE    =  2;
  public final static int PRONOUN      =  3;
  public final static int DETERMINER   =  4;
  public final static int ARTICLE      =  5;
  public final static int ADVERB       =  6;
  public final static int ADPOSITION   =  7;
  public final static int CONJUNCTION  =  8;
  public final static int NUMERAL      =  9;
  public final static int INTERJECTION = 10;
  public final static int UNIQUE       = 11;
  public final static int RESIDUAL     = 12;

  public final static String UNKNOWN_STRING      = "unk";
  public final static String NOUN_STRING         = "noun";
  public final static String VERB_STRING         = "verb";
  public final static String ADJECTIVE_STRING    = "adjective";
  public final static String PRONOUN_STRING      = "pronoun";
  public final static String DETERMINER_STRING   = "determiner";
  public final static String ARTICLE_STRING      = "article";
  public final static String ADVERB_STRING       = "adverb";
  public final static String ADPOSITION_STRING   = "adposition";
  public final static String CONJUNCTION_STRING  = "conjunction";
  public final static String NUMERAL_STRING      = "numeral";
  public final static String INTERJECTION_STRING = "interjection";
  public final static String UNIQUE_STRING       = "unique";
  public final static String RESIDUAL_STRING     = "residual";

  /**
   * Holds the category exactly as given to a constructor; nothing checks it against the constant
   * names, so it may be in any case.
   */
  String majorCotegory = null;

  private Map<String, String> featureHash;

  /**
   * Keeps the caller's map itself rather than a copy, so a later change made through either
   * reference is seen through both.
   */
  public POSFeatures(String pos, Map<String, String> features) {
    majorCotegory = pos;
    this.featureHash = features;
  }

  public POSFeatures(String pos) {
    majorCotegory = pos;
    this.featureHash = new HashMap<String, String>();
  }

  /**
   * Compares the category ignoring case, then requires every given key to be among this object's
   * feature keys; values are not compared, and a null set gives false. Example: category "Noun"
   * with keys {num, gender} matches ("noun", {num}) but not ("noun", {case}).
   */
  public boolean match(String pos, Set<String> features) {
    if(getMajorCategoryString().equalsIgnoreCase(pos) && features != null && getFeatures().containsAll(features)) {
      return true;
    }
    return false;
  }

  public String getMajorCategoryString() throws UnsupportedOperationException {
    return majorCotegory;
  }

  public String getPosString() {
    return majorCotegory;
  }

  public void setFeature(String key, String value) {
    featureHash.put(key, value);
  }

  public void setFeatures(String key, String value) {
    featureHash.put(key, value);
  }

  /**
   * Replaces the whole map by reference and discards features set earlier.
   */
  public void setFeatures(Map<String, String> hm) {
    featureHash = hm;
  }

  /**
   * A missing key yields the literal "UNKNOWN", not UNKNOWN_STRING; a key stored with a null value
   * returns null, because containsKey is true for it.
   */
  public String getFeature(String key) {
    if(featureHash.containsKey(key)) {
      return (String)featureHash.get(key);
    }
    return "UNKNOWN";
  }

  public String getFeaturesValue(String key) {
    return getFeature(key);
  }

  /**
   * Gets all the feature keys as a set.
   */
  public Set<String> getFeatures() {
    return featureHash.keySet();
  }

  /**
   * Gets all the features as a Map.
   */
  public Map<String, String> getFeaturesAsMap() {
    return featureHash;
  }

  /**
   * Checks whether or not a feature set is exactly matched with the given feature set.
   */
  public boolean match(POSFeatures posFtrs) { 
    // Unlike match(String, Set), the category comparison here is case-sensitive, and only the key
    // sets must be equal; values may differ.
    if(getMajorCategoryString().equals(posFtrs.getMajorCategoryString())) {
      return getFeatures().equals(posFtrs.getFeatures()); 
    }
    return false; 
  }

  /**
   * Checks whether or not a feature set includes the give feature set.
   */
  public boolean include(POSFeatures posFtrs) {
    // Uses the same category check as match(POSFeatures), but the argument's keys need only be a
    // subset of this object's keys.
    if(getMajorCategoryString().equals(posFtrs.getMajorCategoryString())) {
      return getFeatures().containsAll(posFtrs.getFeatures()); 
    }
    return false;
  }

  @Override
  public String toString() {
    // Produces the category followed by each feature key after a comma, e.g. "noun,num,gender";
    // values are left out, and key order follows the map's iteration order.
    StringBuffer sb = new StringBuffer();
    sb.append(getMajorCategoryString());
    if(featureHash != null && featureHash.size() > 0) {
      Iterator<String> iter = (featureHash.keySet()).iterator();
      while(iter.hasNext()) {
        sb.append(",");
        sb.append((String)iter.next());
      }
    }
    return new String(sb); 
  }
 
  /**
   * Example: 7 returns "adposition"; any number outside 0 to 12 throws
   * UnsupportedOperationException.
   */
  public static String getMajorCategoryString(int majorCategory) {
    switch (majorCategory) {
    case  0: return NOUN_STRING; 
    case  1: return VERB_STRING; 
    case  2: return ADJECTIVE_STRING; 
    case  3: return PRONOUN_STRING; 
    case  4: return DETERMINER_STRING; 
    case  5: return ARTICLE_STRING; 
    case  6: return ADVERB_STRING; 
    case  7: return ADPOSITION_STRING; 
    case  8: return CONJUNCTION_STRING; 
    case  9: return NUMERAL_STRING; 
    case 10: return INTERJECTION_STRING; 
    case 11: return UNIQUE_STRING; 
    case 12: return RESIDUAL_STRING; 
    default: throw new UnsupportedOperationException("This major category is not valid.\n"); 
    }
  }

  /**
   * Matching ignores case, so "Verb" gives 1; any other name, including "unk", throws
   * UnsupportedOperationException, and a null argument fails at the first equalsIgnoreCase call.
   */
  public static int getPosNumber(String majorCotegory) {
    int majorCategoryNumber; 
    if(majorCotegory.equalsIgnoreCase(NOUN_STRING)) {
      majorCategoryNumber = NOUN;
    } else if(majorCotegory.equalsIgnoreCase(VERB_STRING)) {
      majorCategoryNumber = VERB;
    } else if(majorCotegory.equalsIgnoreCase(ADJECTIVE_STRING)) {
      majorCategoryNumber = ADJECTIVE;
    } else if(majorCotegory.equalsIgnoreCase(PRONOUN_STRING)) {
      majorCategoryNumber = PRONOUN;
    } else if(majorCotegory.equalsIgnoreCase(DETERMINER_STRING)) {
      majorCategoryNumber = DETERMINER;
    } else if(majorCotegory.equalsIgnoreCase(ARTICLE_STRING)) {
      majorCategoryNumber = ARTICLE;
    } else if(majorCotegory.equalsIgnoreCase(ADVERB_STRING)) {
      majorCategoryNumber = ADVERB;
    } else if(majorCotegory.equalsIgnoreCase(ADPOSITION_STRING)) {
      majorCategoryNumber = ADPOSITION;
    } else if(majorCotegory.equalsIgnoreCase(CONJUNCTION_STRING)) {
      majorCategoryNumber = CONJUNCTION;
    } else if(majorCotegory.equalsIgnoreCase(NUMERAL_STRING)) {
      majorCategoryNumber = NUMERAL;
    } else if(majorCotegory.equalsIgnoreCase(INTERJECTION_STRING)) {
      majorCategoryNumber = INTERJECTION;
    } else if(majorCotegory.equalsIgnoreCase(UNIQUE_STRING)) {
      majorCategoryNumber = UNIQUE;
    } else if(majorCotegory.equalsIgnoreCase(RESIDUAL_STRING)) {
      majorCategoryNumber = RESIDUAL;
    } else {
      throw new UnsupportedOperationException(majorCotegory + " : This major category is not valid.\n");
    }
    return majorCategoryNumber;
  }
}
