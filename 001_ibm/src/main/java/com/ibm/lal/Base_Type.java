package com.ibm.lal;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.tcas.Annotation_Type;

public class Base_Type extends Annotation_Type {

  @Override
  protected FSGenerator getFSGenerator() {
    return fsGenerator;
  }

  private final FSGenerator fsGenerator = new FSGenerator() {
    @Override
    public FeatureStructure createFS(int addr, CASImpl cas) {
      if (Base_Type.this.useExistingInstance) {
        // Return eq fs instance if already created
        TOP fs = Base_Type.this.jcas.getJfsFromCaddr(addr);
        if (null == fs) {
          fs = new Base(addr, Base_Type.this);
          Base_Type.this.jcas.putJfsFromCaddr(addr, fs);
          return fs;
        }
        return fs;
      } else
        return new Base(addr, Base_Type.this);
    }
  };

  /** @generated */
  public final static int typeIndexID = Base.typeIndexID;

  /**
   * Whether feature presence is checked on access.
   *
   * @generated
   */
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.lal.Base");

  /** @generated */
  final Feature casFeat_lang;

  /** @generated */
  final int casFeatCode_lang;

  /** @generated */
  public String getLang(int addr) {
    if (Base_Type.featOkTst && this.casFeat_lang == null)
      this.jcas.throwFeatMissing("lang", "com.ibm.lal.Base");
    return this.ll_cas.ll_getStringValue(addr, this.casFeatCode_lang);
  }

  /** @generated */
  public void setLang(int addr, String v) {
    if (Base_Type.featOkTst && this.casFeat_lang == null)
      this.jcas.throwFeatMissing("lang", "com.ibm.lal.Base");
    this.ll_cas.ll_setStringValue(addr, this.casFeatCode_lang, v);
  }

  /** @generated */
  final Feature casFeat_mod;

  /** @generated */
  final int casFeatCode_mod;

  /** @generated */
  public int getMod(int addr) {
    if (Base_Type.featOkTst && this.casFeat_mod == null)
      this.jcas.throwFeatMissing("mod", "com.ibm.lal.Base");
    return this.ll_cas.ll_getRefValue(addr, this.casFeatCode_mod);
  }

  /** @generated */
  public void setMod(int addr, int v) {
    if (Base_Type.featOkTst && this.casFeat_mod == null)
      this.jcas.throwFeatMissing("mod", "com.ibm.lal.Base");
    this.ll_cas.ll_setRefValue(addr, this.casFeatCode_mod, v);
  }

  /** @generated */
  final Feature casFeat_modifiers;

  /** @generated */
  final int casFeatCode_modifiers;

  /** @generated */
  public int getModifiers(int addr) {
    if (Base_Type.featOkTst && this.casFeat_modifiers == null)
      this.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    return this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers);
  }

  /** @generated */
  public void setModifiers(int addr, int v) {
    if (Base_Type.featOkTst && this.casFeat_modifiers == null)
      this.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    this.ll_cas.ll_setRefValue(addr, this.casFeatCode_modifiers, v);
  }

  /**
   * @generated
   * @param addr
   *          low level Feature Structure reference
   * @param i
   *          index of item in the array
   * @return value at index i in the array
   */
  public int getModifiers(int addr, int i) {
    if (Base_Type.featOkTst && this.casFeat_modifiers == null)
      this.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    if (this.lowLevelTypeChecks)
      return this.ll_cas.ll_getRefArrayValue(
              this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i, true);
    this.jcas.checkArrayBounds(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i);
    return this.ll_cas.ll_getRefArrayValue(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i);
  }

  /**
   * @generated
   * @param addr
   *          low level Feature Structure reference
   * @param i
   *          index of item in the array
   * @param v
   *          value to set
   */
  public void setModifiers(int addr, int i, int v) {
    if (Base_Type.featOkTst && this.casFeat_modifiers == null)
      this.jcas.throwFeatMissing("modifiers", "com.ibm.lal.Base");
    if (this.lowLevelTypeChecks)
      this.ll_cas.ll_setRefArrayValue(
              this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i, v, true);
    this.jcas.checkArrayBounds(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i);
    this.ll_cas.ll_setRefArrayValue(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_modifiers), i, v);
  }

  /** @generated */
  final Feature casFeat_parent;

  /** @generated */
  final int casFeatCode_parent;

  /** @generated */
  public int getParent(int addr) {
    if (Base_Type.featOkTst && this.casFeat_parent == null)
      this.jcas.throwFeatMissing("parent", "com.ibm.lal.Base");
    return this.ll_cas.ll_getRefValue(addr, this.casFeatCode_parent);
  }

  /** @generated */
  public void setParent(int addr, int v) {
    if (Base_Type.featOkTst && this.casFeat_parent == null)
      this.jcas.throwFeatMissing("parent", "com.ibm.lal.Base");
    this.ll_cas.ll_setRefValue(addr, this.casFeatCode_parent, v);
  }

  /** @generated */
  final Feature casFeat_children;

  /** @generated */
  final int casFeatCode_children;

  /** @generated */
  public int getChildren(int addr) {
    if (Base_Type.featOkTst && this.casFeat_children == null)
      this.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    return this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children);
  }

  /** @generated */
  public void setChildren(int addr, int v) {
    if (Base_Type.featOkTst && this.casFeat_children == null)
      this.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    this.ll_cas.ll_setRefValue(addr, this.casFeatCode_children, v);
  }

  /**
   * @generated
   * @param addr
   *          low level Feature Structure reference
   * @param i
   *          index of item in the array
   * @return value at index i in the array
   */
  public int getChildren(int addr, int i) {
    if (Base_Type.featOkTst && this.casFeat_children == null)
      this.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    if (this.lowLevelTypeChecks)
      return this.ll_cas.ll_getRefArrayValue(
              this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i, true);
    this.jcas.checkArrayBounds(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i);
    return this.ll_cas.ll_getRefArrayValue(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i);
  }

  /**
   * @generated
   * @param addr
   *          low level Feature Structure reference
   * @param i
   *          index of item in the array
   * @param v
   *          value to set
   */
  public void setChildren(int addr, int i, int v) {
    if (Base_Type.featOkTst && this.casFeat_children == null)
      this.jcas.throwFeatMissing("children", "com.ibm.lal.Base");
    if (this.lowLevelTypeChecks)
      this.ll_cas.ll_setRefArrayValue(
              this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i, v, true);
    this.jcas.checkArrayBounds(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i);
    this.ll_cas.ll_setRefArrayValue(this.ll_cas.ll_getRefValue(addr, this.casFeatCode_children), i, v);
  }

  /** @generated */
  final Feature casFeat_head;

  /** @generated */
  final int casFeatCode_head;

  /** @generated */
  public int getHead(int addr) {
    if (Base_Type.featOkTst && this.casFeat_head == null)
      this.jcas.throwFeatMissing("head", "com.ibm.lal.Base");
    return this.ll_cas.ll_getRefValue(addr, this.casFeatCode_head);
  }

  /** @generated */
  public void setHead(int addr, int v) {
    if (Base_Type.featOkTst && this.casFeat_head == null)
      this.jcas.throwFeatMissing("head", "com.ibm.lal.Base");
    this.ll_cas.ll_setRefValue(addr, this.casFeatCode_head, v);
  }

  /**
   * initialize variables to correspond with Cas Type and Features
   *
   * @generated
   * @param jcas
   *          JCas
   * @param casType
   *          Type
   */
  public Base_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    this.casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl) this.casType, getFSGenerator());

    this.casFeat_lang = jcas.getRequiredFeatureDE(casType, "lang", "uima.cas.String",
            Base_Type.featOkTst);
    this.casFeatCode_lang = (null == this.casFeat_lang) ? -1
            : ((FeatureImpl) this.casFeat_lang).getCode();

    this.casFeat_mod = jcas.getRequiredFeatureDE(casType, "mod", "com.ibm.lal.Base",
            Base_Type.featOkTst);
    this.casFeatCode_mod = (null == this.casFeat_mod) ? -1
            : ((FeatureImpl) this.casFeat_mod).getCode();

    this.casFeat_modifiers = jcas.getRequiredFeatureDE(casType, "modifiers", "uima.cas.FSArray",
            Base_Type.featOkTst);
    this.casFeatCode_modifiers = (null == this.casFeat_modifiers) ? -1
            : ((FeatureImpl) this.casFeat_modifiers).getCode();

    this.casFeat_parent = jcas.getRequiredFeatureDE(casType, "parent", "com.ibm.lal.Base",
            Base_Type.featOkTst);
    this.casFeatCode_parent = (null == this.casFeat_parent) ? -1
            : ((FeatureImpl) this.casFeat_parent).getCode();

    this.casFeat_children = jcas.getRequiredFeatureDE(casType, "children", "uima.cas.FSArray",
            Base_Type.featOkTst);
    this.casFeatCode_children = (null == this.casFeat_children) ? -1
            : ((FeatureImpl) this.casFeat_children).getCode();

    this.casFeat_head = jcas.getRequiredFeatureDE(casType, "head", "com.ibm.lal.Base",
            Base_Type.featOkTst);
    this.casFeatCode_head = (null == this.casFeat_head) ? -1
            : ((FeatureImpl) this.casFeat_head).getCode();

  }
}
