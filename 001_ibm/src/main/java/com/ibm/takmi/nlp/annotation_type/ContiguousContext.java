package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** <!--
	・ID:ContiguousContext
	・Purpose:ContiguousContextを表すアノテーション
--> */

public class ContiguousContext extends Annotation {
	@SuppressWarnings ("hiding")
	public final static int typeIndexID = JCasRegistry.register(com.ibm.takmi.nlp.annotation_type.ContiguousContext.class);
	/** @generated
	 * @ordered */
	@SuppressWarnings ("hiding")
	public final static int type = typeIndexID;
	/**  @generated */
	public int getTypeIndexID() {return typeIndexID;}
	/** Never called.  Disable default constructor
	 * @generated */
	protected ContiguousContext() {/* intentionally empty block */}

	/** Internal - constructor used by generator
	 * @generated */
	public ContiguousContext(int addr, TOP_Type type) {
		super(addr, type);
		readObject();
	}

	public ContiguousContext(JCas jcas) {
		super(jcas);
		readObject();
	}

	public ContiguousContext (JCas jcas, int begin, int end) {
		super(jcas);
		setBegin(begin);
		setEnd(end);
		readObject();
	}

	/**
	 * <!-- begin-user-doc -->
	 * Write your own initialization here
	 * <!-- end-user-doc -->
	 * @generated modifiable
	 */
	private void readObject() {/*default - does nothing empty block */}

//*--------------*
//* Feature: category

	/** getter for category - gets ・カテゴリ＋’：’＋カテゴリ値<br>
     ・例”gengo:nihongo”
	 * @generated
	 * @return value of the feature
	 */
	public String getCategory() {
		if (ContiguousContext_Type.featOkTst && ((ContiguousContext_Type)jcasType).casFeat_category == null)
			jcasType.jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ContiguousContext_Type)jcasType).casFeatCode_category);}
    
	/** setter for category - sets ・カテゴリ＋’：’＋カテゴリ値<br>
     ・例”gengo:nihongo” 
	 * @generated
	 * @param v value to set into the feature
	 */
	public void setCategory(String v) {
		if (ContiguousContext_Type.featOkTst && ((ContiguousContext_Type)jcasType).casFeat_category == null)
			jcasType.jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		jcasType.ll_cas.ll_setStringValue(addr, ((ContiguousContext_Type)jcasType).casFeatCode_category, v);}
    
   
  
//*--------------*
//* Feature: representation

	/** getter for representation - gets ・必要な場合も考慮して、文字列で
	 * @generated
	 * @return value of the feature 
	 */
	public String getRepresentation() {
		if (ContiguousContext_Type.featOkTst && ((ContiguousContext_Type)jcasType).casFeat_representation == null)
			jcasType.jcas.throwFeatMissing("representation", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		return jcasType.ll_cas.ll_getStringValue(addr, ((ContiguousContext_Type)jcasType).casFeatCode_representation);}
    
	/** setter for representation - sets ・必要な場合も考慮して、文字列で 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setRepresentation(String v) {
		if (ContiguousContext_Type.featOkTst && ((ContiguousContext_Type)jcasType).casFeat_representation == null)
			jcasType.jcas.throwFeatMissing("representation", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		jcasType.ll_cas.ll_setStringValue(addr, ((ContiguousContext_Type)jcasType).casFeatCode_representation, v);}	
}
