package com.ibm.lal;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class Base extends Annotation {
  /** @generated The type code for this JCas class */

  @SuppressWarnings("hiding")
  public final static int typeIndexID = JCasRegistry.register(Base.class);

  /** @generated The type code for this JCas class */

  @SuppressWarnings("hiding")
  public final static int type = typeIndexID;

  /** @generated */
  @Override
  public int getTypeIndexID() {
    return typeIndexID;
  }

  /**
   * Never called. Disable default constructor
   *
   * @generated
   */
  protected Base() {/* intentionally empty block */
  }

  /**
   * Internal - constructor used by generator
   *
   * @param addr
   *          low level Feature Structure reference
   * @param type
   *          the type of this Feature Structure
   * @generated
   */
  public Base(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }

  /** @generated */
  public Base(JCas jcas) {
    super(jcas);
    readObject();
  }

  /** @generated */
  public Base(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
    readObject();
  }

  /**
   * <!-- begin-user-doc --> Write your own initialization here <!--
   * end-user-doc -->
   *
   * @generated modifiable
   */
  private void readObject() {
	  /*default - does nothing empty block */
  }

  // *--------------*
  // * Feature: lang

  /**
   * getter for lang - gets
   *
   * @generated
   * @return value of the feature
   */
  public String getLang() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_lang == null){ 
      jcasType.jcas.throwFeatMissing("lang", "com.ibm.lal.Base");
    }
    return jcasType.ll_cas.ll_getStringValue(addr, ((Base_Type) jcasType).casFeatCode_lang);
  }

  /**
   * setter for lang - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setLang(String v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_lang == null){ 
      jcasType.jcas.throwFeatMissing("lang", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setStringValue(addr, ((Base_Type) jcasType).casFeatCode_lang, v);
  }

  // *--------------*
  // * Feature: mod

  /**
   * getter for mod - gets
   *
   * @generated
   * @return value of the feature
   */
  public Base getMod() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_mod == null){ 
      jcasType.jcas.throwFeatMissing("mod", "com.ibm.lal.Base");
    }
    return (Base) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
        ((Base_Type) jcasType).casFeatCode_mod)));
  }

  /**
   * setter for mod - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setMod(Base v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_mod == null){ 
      jcasType.jcas.throwFeatMissing("mod", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setRefValue(addr, ((Base_Type) jcasType).casFeatCode_mod, jcasType.ll_cas.ll_getFSRef(v));
  }

  // *--------------*
  // * Feature: modifiers

  /**
   * getter for modifiers - gets
   *
   * @generated
   * @return value of the feature
   */
  public FSArray getModifiers() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_modifiers == null){ 
      jcasType.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    }
    return (FSArray) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
        ((Base_Type) jcasType).casFeatCode_modifiers)));
  }

  /**
   * setter for modifiers - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setModifiers(FSArray v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_modifiers == null){ 
      jcasType.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setRefValue(addr, ((Base_Type) jcasType).casFeatCode_modifiers, jcasType.ll_cas
        .ll_getFSRef(v));
  }

  /**
   * indexed getter for modifiers - gets an indexed value -
   *
   * @generated
   * @param i
   *          index in the array to get
   * @return value of the element at index i
   */
  public TOP getModifiers(int i) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_modifiers == null){ 
      jcasType.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_modifiers), i);
    return (TOP) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(
        addr, ((Base_Type) jcasType).casFeatCode_modifiers), i)));
  }

  /**
   * indexed setter for modifiers - sets an indexed value -
   *
   * @generated
   * @param i
   *          index in the array to set
   * @param v
   *          value to set into the array
   */
  public void setModifiers(int i, TOP v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_modifiers == null){ 
      jcasType.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_modifiers), i);
    jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_modifiers), i,
        jcasType.ll_cas.ll_getFSRef(v));
  }

  // *--------------*
  // * Feature: parent

  /**
   * getter for parent - gets
   *
   * @generated
   * @return value of the feature
   */
  public Base getParent() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_parent == null){
      jcasType.jcas.throwFeatMissing("parent", "com.ibm.lal.Base");
    }
    return (Base) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
        ((Base_Type) jcasType).casFeatCode_parent)));
  }

  /**
   * setter for parent - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setParent(Base v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_parent == null){ 
      jcasType.jcas.throwFeatMissing("parent", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setRefValue(addr, ((Base_Type) jcasType).casFeatCode_parent, jcasType.ll_cas.ll_getFSRef(v));
  }

  // *--------------*
  // * Feature: children

  /**
   * getter for children - gets
   *
   * @generated
   * @return value of the feature
   */
  public FSArray getChildren() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_children == null){ 
      jcasType.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    }
    return (FSArray) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
        ((Base_Type) jcasType).casFeatCode_children)));
  }

  /**
   * setter for children - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setChildren(FSArray v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_children == null){ 
      jcasType.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setRefValue(addr, ((Base_Type) jcasType).casFeatCode_children, jcasType.ll_cas
        .ll_getFSRef(v));
  }

  /**
   * indexed getter for children - gets an indexed value -
   *
   * @generated
   * @param i
   *          index in the array to get
   * @return value of the element at index i
   */
  public TOP getChildren(int i) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_children == null){ 
      jcasType.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_children), i);
    return (TOP) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(
        addr, ((Base_Type) jcasType).casFeatCode_children), i)));
  }

  /**
   * indexed setter for children - sets an indexed value -
   *
   * @generated
   * @param i
   *          index in the array to set
   * @param v
   *          value to set into the array
   */
  public void setChildren(int i, TOP v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_children == null){ 
      jcasType.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    }
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_children), i);
    jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Base_Type) jcasType).casFeatCode_children), i,
        jcasType.ll_cas.ll_getFSRef(v));
  }

  // *--------------*
  // * Feature: head

  /**
   * getter for head - gets
   *
   * @generated
   * @return value of the feature
   */
  public Base getHead() {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_head == null){ 
      jcasType.jcas.throwFeatMissing("head", "com.ibm.lal.Base");
    }
    return (Base) (jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr,
        ((Base_Type) jcasType).casFeatCode_head)));
  }

  /**
   * setter for head - sets
   *
   * @generated
   * @param v
   *          value to set into the feature
   */
  public void setHead(Base v) {
    if (Base_Type.featOkTst && ((Base_Type) jcasType).casFeat_head == null){ 
      jcasType.jcas.throwFeatMissing("head", "com.ibm.lal.Base");
    }
    jcasType.ll_cas.ll_setRefValue(addr, ((Base_Type) jcasType).casFeatCode_head, jcasType.ll_cas.ll_getFSRef(v));
  }
}
