/*
 * Wraps one CAS feature structure as a Java object with two string features, lex and pos, and two
 * string-array features, ftrs and categories. Every accessor first checks, when
 * WordSense_Type.featOkTst is set, that the feature exists in the loaded type system. It then
 * reads or writes the low-level CAS at this object's addr, using the feature codes kept by the
 * WordSense_Type instance reached through jcasType. The indexed accessors follow the array
 * reference, check the index against that array and then touch one element.
 */
package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;

public class WordSense extends TOP {

  // Registers this JCas class and keeps its index in the JCas type table.
  public static final int typeIndexID = JCasRegistry.register(WordSense.class);
  
  // This type's type index ID.
  public static final int type = typeIndexID;
  
  /**
   * Hands back the shared registry index, so the JCas can locate the WordSense_Type that serves
   * this instance.
   */
  public int getTypeIndexID() {
    return typeIndexID;
  }

  protected WordSense() {
    /* do nothing */
  }
  
  // 'addr' is a reference to an instance in the low-level CAS.
  // 'type' is the UIMA type for this instance.
  public WordSense(int addr, TOP_Type type) {
		// readObject runs only after the superclass has bound addr and jcasType, so any setup
		// placed there can already use the accessors.
		super(addr, type);
		readObject();
  }

  public WordSense(JCas jcas) {
    // The superclass constructor allocates a new feature structure of this type in the CAS behind
    // jcas; readObject then runs on it.
    super(jcas);
		readObject();
  }
  
  // No custom initialization.
  private void readObject() {
  }
  
  // Field getter.
  public String getLex() {
    // If the type system lacks lex, casFeat_lex is null, and throwFeatMissing raises an exception
    // instead of reading with an invalid feature code.
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_lex == null) {
  		jcasType.jcas.throwFeatMissing("lex", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    return jcasType.ll_cas.ll_getStringValue(addr, ((WordSense_Type)jcasType).casFeatCode_lex);}
    
  // Field setter.
  public void setLex(String v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_lex == null) {
  		jcasType.jcas.throwFeatMissing("lex", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    jcasType.ll_cas.ll_setStringValue(addr, ((WordSense_Type)jcasType).casFeatCode_lex, v);}    
   
    
  
  // Field getter.
  public String getPos() {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_pos == null) {
  		jcasType.jcas.throwFeatMissing("pos", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    return jcasType.ll_cas.ll_getStringValue(addr, ((WordSense_Type)jcasType).casFeatCode_pos);}
    
  // Field setter.
  public void setPos(String v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_pos == null) {
  		jcasType.jcas.throwFeatMissing("pos", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    jcasType.ll_cas.ll_setStringValue(addr, ((WordSense_Type)jcasType).casFeatCode_pos, v);}    
   
    
  
  // Field getter.
  public StringArray getFtrs() {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_ftrs == null) {
  		jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    // The slot holds an int reference; ll_getFSForRef turns it into its Java object, which is cast
    // to StringArray.
    return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs)));}
    
  // Field setter.
  public void setFtrs(StringArray v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_ftrs == null) {
  		jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    // ll_getFSRef converts v to its CAS address and only that reference is stored, so the array is
    // shared and later element writes through either holder are seen by both.
    jcasType.ll_cas.ll_setRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  
  // Array element getter.
  public String getFtrs(int i) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_ftrs == null) {
  		jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    // The bounds check runs against the referenced array before the read, so for an array of
    // length 3, i = 2 returns the last element and i = 3 raises an exception.
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs), i);
    return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs), i);
  }
  
  // Array element setter.
  public void setFtrs(int i, String v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_ftrs == null) {
  		jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs), i);
    // Changes one element inside the shared array; the ftrs reference itself stays the same.
    jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_ftrs), i, v);
  }
   
    
  
  // Field getter.
  public StringArray getCategories() {
    // Same reference handling as getFtrs, applied to the categories feature.
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_categories == null) {
  		jcasType.jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories)));}
    
  // Field setter.
  public void setCategories(StringArray v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_categories == null) {
  		jcasType.jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    // Stores only v's CAS reference, so the StringArray is shared rather than copied.
    jcasType.ll_cas.ll_setRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  
  // Array element getter.
  public String getCategories(int i) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_categories == null) {
  		jcasType.jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    // Bounds check against the categories array, done before any element is read.
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories), i);
    return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories), i);
  }
  
  // Array element setter.
  public void setCategories(int i, String v) {
    if (WordSense_Type.featOkTst && ((WordSense_Type)jcasType).casFeat_categories == null) {
  		jcasType.jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories), i);
    // Writes the element in place; other holders of the same StringArray see the change.
    jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((WordSense_Type)jcasType).casFeatCode_categories), i, v);
  }
   
    
}
