package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

/** <!--
	・ID:TAKMIMetaData
	・Purpose:文書や部分文書の所属カテゴリやカテゴリの組を提供するアノテーション
--> */

public class TAKMIMetaData extends Annotation {
	@SuppressWarnings ("hiding")
	public final static int typeIndexID = JCasRegistry.register(com.ibm.takmi.nlp.annotation_type.TAKMIMetaData.class);
	/** @generated
	 * @ordered */
	@SuppressWarnings ("hiding")
	public final static int type = typeIndexID;
	/**  @generated */
	public int getTypeIndexID() {return typeIndexID;}
	/** Never called.  Disable default constructor
	 * @generated */
	protected TAKMIMetaData() {/* intentionally empty block */}

	/** Internal - constructor used by generator
	 * @generated */
	public TAKMIMetaData(int addr, TOP_Type type) {
		super(addr, type);
		readObject();
	}

	public TAKMIMetaData(JCas jcas) {
		super(jcas);
		readObject();
	}

	public TAKMIMetaData (JCas jcas, int begin, int end) {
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
//* Feature: id

	/** getter for id - gets ・文書のID
	 * @generated
	 * @return value of the feature
	 */
	public String getId() {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_id == null)
			jcasType.jcas.throwFeatMissing("id", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		return jcasType.ll_cas.ll_getStringValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_id);}
    
	/** setter for id - sets ・文書のID 
	 * @generated
	 * @param v value to set into the feature
	 */
	public void setId(String v) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_id == null)
			jcasType.jcas.throwFeatMissing("id", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.ll_cas.ll_setStringValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_id, v);}
    
   
    
//*--------------*
//* Feature: title

	/** getter for title - gets ・文書のタイトル
	 * @generated
	 * @return value of the feature
	 */
	public String getTitle() {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_title == null)
			jcasType.jcas.throwFeatMissing("title", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		return jcasType.ll_cas.ll_getStringValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_title);}
    
	/** setter for title - sets ・文書のタイトル 
	 * @generated
	 * @param v value to set into the feature
	 */
	public void setTitle(String v) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_title == null)
			jcasType.jcas.throwFeatMissing("title", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.ll_cas.ll_setStringValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_title, v);}
    
   
    
//*--------------*
//* Feature: itemCategoryValuePairList

	/** getter for itemCategoryValuePairList - gets category/value pairs; この部分文書が属するコンセプトカテゴリの値
	 * @generated
	 * @return value of the feature 
	 */
	public FSArray getItemCategoryValuePairList() {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_itemCategoryValuePairList == null)
			jcasType.jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		return (FSArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList)));}
    
	/** setter for itemCategoryValuePairList - sets category/value pairs; この部分文書が属するコンセプトカテゴリの値 
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setItemCategoryValuePairList(FSArray v) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_itemCategoryValuePairList == null)
			jcasType.jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.ll_cas.ll_setRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList, jcasType.ll_cas.ll_getFSRef(v));}
    
	/** indexed getter for itemCategoryValuePairList - gets an indexed value - category/value pairs; この部分文書が属するコンセプトカテゴリの値
	 * @generated
	 * @param i index in the array to get
	 * @return value of the element at index i 
	 */
	public TOP getItemCategoryValuePairList(int i) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_itemCategoryValuePairList == null)
			jcasType.jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList), i);
		return (TOP)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList), i)));}

	/** indexed setter for itemCategoryValuePairList - sets an indexed value - category/value pairs; この部分文書が属するコンセプトカテゴリの値 
	 * @generated
	 * @param i index in the array to set
	 * @param v value to set into the array 
	 */
	public void setItemCategoryValuePairList(int i, TOP v) { 
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_itemCategoryValuePairList == null)
			jcasType.jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList), i);
		jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_itemCategoryValuePairList), i, jcasType.ll_cas.ll_getFSRef(v));}
   
    
//*--------------*
//* Feature: documentCategoryList

	/** getter for documentCategoryList - gets ・文書が属するカテゴリ名の列を文字列の配列で<br>
		・例｛”家電”,”生活”｝
     
	 * @generated
	 * @return value of the feature 
	 */
	public StringArray getDocumentCategoryList() {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_documentCategoryList == null)
			jcasType.jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList)));}
    
	/** setter for documentCategoryList - sets ・文書が属するカテゴリ名の列を文字列の配列で<br>
		・例｛”家電”,”生活”｝ 
     
	 * @generated
	 * @param v value to set into the feature 
	 */
	public void setDocumentCategoryList(StringArray v) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_documentCategoryList == null)
			jcasType.jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.ll_cas.ll_setRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList, jcasType.ll_cas.ll_getFSRef(v));}
    
	/** indexed getter for documentCategoryList - gets an indexed value - ・文書が属するカテゴリ名の列を文字列の配列で<br>
		・例｛”家電”,”生活”｝
     
	 * @generated
	 * @param i index in the array to get
	 * @return value of the element at index i 
	 */
	public String getDocumentCategoryList(int i) {
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_documentCategoryList == null)
			jcasType.jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList), i);
		return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList), i);}

	/** indexed setter for documentCategoryList - sets an indexed value - ・文書が属するカテゴリ名の列を文字列の配列で<br>
		・例｛”家電”,”生活”｝
     
	 * @generated
	 * @param i index in the array to set
	 * @param v value to set into the array 
	 */
	public void setDocumentCategoryList(int i, String v) { 
		if (TAKMIMetaData_Type.featOkTst && ((TAKMIMetaData_Type)jcasType).casFeat_documentCategoryList == null)
			jcasType.jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
		jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList), i);
		jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIMetaData_Type)jcasType).casFeatCode_documentCategoryList), i, v);}
}
