/*
 * Holds one document's annotations: a list of labeled positions, plus two category id sets derived
 * from the document-category-trigger positions. One set holds ids labeled as categories and the
 * other ids labeled as not categories. Every mutator keeps these sets in step with the list,
 * either by merging one position or by clearing both sets and replaying the whole list. Ids become
 * names through the category tree given at construction. An annotated flag, paired with an updated
 * flag, and a separately supplied set of categorized category names are also kept.
 */
package com.ibm.takmi.ie.model;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.util.IntHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.resource.ResourceInitializationException;

/**
 * Class for extraction information
 */
public class DocumentAnnotation {

  /** logger */
  private static final Logger logger = Logger.getLogger(DocumentAnnotation.class.getName(),
      "com.ibm.takmi.docat.resource.Messages");
  
  /**
   * Stays null after the one-argument constructor until setDocument is called; getId and equals
   * dereference it.
   */
  private Document document;

  /**
   * Written directly by setAnnotated, and by setAnnotationCheck only when no setAnnotated call is
   * pending.
   */
  private boolean annotated;

  /** LabeledPositionsList */
  private List labeledPositionsList = new ArrayList();

  /** (Set)DocumentCategoryList */
  private IntHashSet documentCategoryIdSet = new IntHashSet();
  
  /** (Set)DocumentNotCategoryList */
  private IntHashSet documentNotCategoryIdSet = new IntHashSet();

  /** (Set)categorizedDocumentCategoryList */
  private Set categorizedDocumentCategorySet = new HashSet();
  
  /** CategoryTree*/
  private final CategoryTree categoryTree;
  
  // 訂正フラグ
  private boolean updated = false;
  
  /**
   * コンストラクタ
   */
  public DocumentAnnotation(CategoryTree categoryTree) {
    // No document is attached here, so setDocument must run before getId or equals is used.
    this.categoryTree = categoryTree;
  }
  
  /**
   * Constructor
   * @param document Document
   * @throws ResourceInitializationException
   */
  public DocumentAnnotation(Document document, CategoryTree categoryTree)
      throws ResourceInitializationException {
    this.document = document;
    this.categoryTree = categoryTree;
  }

  /**
   * @return Returns the annotated.
   */
  public boolean isAnnotated() {
    return annotated;
  }

  /**
   * set annotation status
   * @param annotated The annotated to set.
   */
  public void setAnnotated(boolean annotated) {
    this.annotated = annotated;
    // Marks the value as set explicitly, so the next setAnnotationCheck keeps it instead of
    // overwriting it.
    updated = true;
  }
  
  /**
   * @param updated
   */
  public void setUpdated(boolean updated){
	this.updated = updated;
  }

  /**
   * register annotation status
   * 
   * @param run
   */
  public void setAnnotationCheck(boolean run) {
    // A pending explicit setAnnotated wins over one check. For example, setAnnotated(true)
    // followed by setAnnotationCheck(false) leaves annotated true and clears the flag. A second
    // setAnnotationCheck(false) then sets annotated to false.
    if(updated) {
    	updated = false;
    } else{
		this.annotated = run;
    }
  }

  /**
   * get annotation status
   * @return
   */
  public boolean isAnnotationCheck() {
    // Reads the same field as isAnnotated; the two getters never differ.
    return this.annotated;
  }
  
  /**
   * @return Returns the document.
   */
  public Document getDocument() {
    return document;
  }

  /**
   * @param document The document to set.
   */
  public void setDocument(Document document) {
    this.document = document;
  }

  /**
   * @return document id
   */
  public String getId() {
    return document.getDocumentID();
  }

  /**
   * adder of labeledPositionsList
   * @param labeledPositions
   */
  public void addLabeledPositions(LabeledPositions labeledPositions) {
    // Appends the position and merges its labels into the id sets; the annotated flag is left
    // untouched.
    labeledPositionsList.add(labeledPositions);
    updateDocumentCategoryIdSet(labeledPositions);
  }
  
  /**
   * Only adds ids and never removes them, so a removal or relabel must start from fresh sets and
   * replay every position. Labels go to the not-set when isNot is true and to the category set
   * otherwise. Each label must be an Integer.
   */
  public void updateDocumentCategoryIdSet(LabeledPositions labeledPositions) {
    if (labeledPositions.getAnnotationType() == AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER) {
      List labelList = labeledPositions.getLabels();
      for (int i = 0; i < labelList.size(); i++) {
        if (labeledPositions.isNot()) {
          documentNotCategoryIdSet.add((Integer) labelList.get(i));
        } else {
          documentCategoryIdSet.add((Integer) labelList.get(i));
        }
      }
    }
  }

  /**
   * adder of labeledPositionsList
   * @param list
   */
  public void addAllLabeledPositions(List list) {
    for (int i=0; i<list.size(); i++) {
      addLabeledPositions((LabeledPositions) list.get(i));
    }
  }

  /**
   * @return boolean
   */
  public boolean hasEffectiveLabeledPositions() {
    // True when at least one position carries one or more labels; positions whose label list is
    // empty do not count.
    if(labeledPositionsList == null || labeledPositionsList.size() < 1) {
      return false;
    }
    
    for (int i=0; i<labeledPositionsList.size(); i++) {
      LabeledPositions lp = (LabeledPositions) labeledPositionsList.get(i);
      if (lp.getLabels().size() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * remover of labeledPositionsList
   * @param key
   */
  public void removeLabeledPositions(int key) {
    // Positions are addressed by list index, and the int argument selects List.remove(int), not
    // removal by value.
    LabeledPositions lp = (LabeledPositions) labeledPositionsList.get(key);
    labeledPositionsList.remove(key);
    
    // Dropping the last labeled position clears annotated through setAnnotated, which also sets
    // the updated flag.
    if (!hasEffectiveLabeledPositions()) {
      this.setAnnotated(false);
    }

    // Positions of any other type never added ids, so the sets can stay as they are.
    if (lp.getAnnotationType() != AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER) {
      return;
    }

    /* update categoryIdSet */
    documentCategoryIdSet = new IntHashSet();
    documentNotCategoryIdSet = new IntHashSet();
    for (int i = 0; i < labeledPositionsList.size(); i++) {
      lp = (LabeledPositions) labeledPositionsList.get(i);
      updateDocumentCategoryIdSet(lp);
    }
  }
  
  /**
   * @param key
   * @param catids
   * @param not
   * @return
   */
  public boolean updateCategoryIds(int key, int[] catids, boolean not) {
    // The position is changed in place, so any holder of the list returned by
    // getLabeledPositionsList sees the new labels.
    LabeledPositions lp = (LabeledPositions) labeledPositionsList.get(key);
    if (lp.getAnnotationType() != AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER) {
      return false;
    }
    
    // Returns false without touching state when the negation flag and the label set are already as
    // requested. For example, labels [2,1] with catids {1,2} count as unchanged.
    if (lp.isNot() == not && equals(lp.getLabels(), catids)) {
      return false;
    }
    
    if (lp.isNot() != not) {
      lp.setNot(not);
    }
    
    List newLabelList = new ArrayList();
    for (int i = 0; i < catids.length; i++) {
      Integer labelid = new Integer(catids[i]);
      newLabelList.add(labelid);
    }
    lp.setLabels(newLabelList);
    
    // A position relabeled with an empty array can leave no labeled positions, which clears
    // annotated.
    if (!hasEffectiveLabeledPositions()) {
      this.setAnnotated(false);
    }

    /* update categoryIdSet */
    documentCategoryIdSet = new IntHashSet();
    documentNotCategoryIdSet = new IntHashSet();
    for(int i = 0; i < labeledPositionsList.size(); i++) {
      lp = (LabeledPositions) labeledPositionsList.get(i);
      updateDocumentCategoryIdSet(lp);
    }
    
    // True means the labels or the negation flag changed and both id sets were rebuilt.
    return true;
  }
  
  /**
   * Compares the sizes, then checks that each array value is contained in the list, so the order
   * of the values does not matter.
   */
  private boolean equals(List a, int[] b) {
  	if(b.length != a.size()) {
  		return false;
  	}
  	for(int i = 0; i < b.length; i++) {
  		if(! a.contains(new Integer(b[i]))) {
  			return false;
  		}
  	}
  	return true;
  }

  /**
   * @return Returns the labeledPositionsList.
   */
  public List getLabeledPositionsList() {
    // Returns the live list; adding to or removing from it directly bypasses the id-set updates
    // done by the mutators.
    return labeledPositionsList;
  }

  /**
   * @param labeledPositionsList The labeledPositionsList to set.
   */
  public void setLabeledPositionsList(List labeledPositionsList) {
    // The argument is copied into the existing list, not kept; passing this object's own list
    // keeps its positions.
    labeledPositionsList = new ArrayList(labeledPositionsList);
    // Both id sets are reset before replaying, so no ids from the old positions survive.
    this.labeledPositionsList.clear();
    /* update categoryIdSet */
    documentCategoryIdSet = new IntHashSet();
    documentNotCategoryIdSet = new IntHashSet();
    for (int i = 0 ; i < labeledPositionsList.size() ; i++) {
      LabeledPositions lp = (LabeledPositions) labeledPositionsList.get(i);
      addLabeledPositions(lp);
    }
  }

  /**
   * @return Returns the documentCategoryIdSet.
   */
  public int[] getDocumentCategoryIds() {
    // Holds only ids from trigger positions that are not negated.
    return documentCategoryIdSet.values();
  }
  
  /**
   * @return boolean
   */
  public boolean containsDocumentCategoryId(int catid) {
    return documentCategoryIdSet.contains(catid);
  }
  
  /**
   * @return Returns the documentNotCategoryIdSet.
   */
  public int[] getDocumentNotCategoryIds() {
    return documentNotCategoryIdSet.values();
  }
  
  /**
   * @return boolean
   */
  public boolean containsDocumentNotCategoryId(int catid) {
    return documentNotCategoryIdSet.contains(catid);
  }
  
  /**
   * get DocumentCategoryString from documentCategoryIdSet
   * (Delimiter is comma)
   * @return
   */
  public String getDocumentCategoryString() {
    // Each id is resolved through the category tree and its name is joined with commas, with no
    // trailing comma. No ids yields an empty string.
    int[] documentCategoryIds = documentCategoryIdSet.values();
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < documentCategoryIds.length; i++){
        Category category = categoryTree.getCategory(documentCategoryIds[i]);
        String categoryName = category.getName();
        if(i != 0){
            buffer.append(",");
        }

        buffer.append(categoryName);
    }
    return new String(buffer);
  }
  
  /**
   * get DocumentCategory name string array
   * 
   * @return DocumentCategory name string array
   */
  public String[] getDocumentCategoryStringArray() {
    int[] documentCategoryIds = documentCategoryIdSet.values();
    List documentCategoryList = new ArrayList();
    
    for(int i = 0; i < documentCategoryIds.length; i++){
        Category category = categoryTree.getCategory(documentCategoryIds[i]);
        String categoryName = category.getName();
        documentCategoryList.add(categoryName);
    }
    
    // Returns null, not an empty array, when no category ids are present; getDocumentCategoryCount
    // depends on that.
    if (documentCategoryList.size() > 0) {
      return (String[])documentCategoryList.toArray(new String[0]);
    } else {
      return null;
    }
  }
  
  /**
   * get DocumentNotCategoryString from documentNotCategoryIdSet
   * (Delimiter is comma)
   * @return
   */
  public String getDocumentNotCategoryString() {
    // Same joining as getDocumentCategoryString, but over the negated ids.
    int[] documentNotCategoryIds = documentNotCategoryIdSet.values();
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < documentNotCategoryIds.length; i++){
        Category category = categoryTree.getCategory(documentNotCategoryIds[i]);
        String categoryName = category.getName();
        if(i != 0){
            buffer.append(",");
        }

        buffer.append(categoryName);
    }
    return new String(buffer);
  }
  
  /**
   * @return DocumentCategoryの総数を返す
   */
  public int getDocumentCategoryCount() {
  	// Both arrays are built just to take their lengths, so the result equals the sizes of the two
  	// id sets added together. An id present in both sets is counted twice; for example, id 3 in
  	// each set gives 2.
  	String[] dcList = getDocumentCategoryStringArray();
  	String[] dncList = getDocumentNotCategoryStringArray();
  	int dc = 0;
  	int dnc = 0;

  	if(dcList != null) {
  		dc = dcList.length;
  	}

  	if(dncList != null) {
  		dnc = dncList.length;
  	}
  	
    return dc + dnc;
  }
  
  /**
   * get DocumentNotCategoryString from documentNotCategoryIdSet
   * as String list
   * @return
   */
  public String[] getDocumentNotCategoryStringArray() {
    int[] documentNotCategoryIds = documentNotCategoryIdSet.values();
    List documentNotCategoryNames = new ArrayList();
    
    for(int i = 0; i < documentNotCategoryIds.length; i++){
        Category category = categoryTree.getCategory(documentNotCategoryIds[i]);
        String categoryName = category.getName();
        documentNotCategoryNames.add(categoryName);
    }
    
    // Returns null when the not-set is empty, matching getDocumentCategoryStringArray.
    if (documentNotCategoryNames.size() > 0) {
      return (String[])documentNotCategoryNames.toArray(new String[0]);
    } else {
      return null;
    }
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    // Two annotations are equal when their documents match on id, title and input; labels, flags
    // and id sets are ignored.
    if (getClass() != obj.getClass())
      return false;
    DocumentAnnotation da = (DocumentAnnotation) obj;
    if (!equals(document.getDocumentID(), da.document.getDocumentID()))
      return false;
    if (!equals(document.getTitle(), da.document.getTitle()))
      return false;
    if (!equals(document.getInput(), da.document.getInput()))
      return false;
    return true;
  }
  
  private boolean equals(Object o1, Object o2) {
    // Treats two nulls as equal and one null as unequal, and otherwise defers to o1.equals(o2).
    if (o1 != null && o2 == null || o1 == null && o2 != null) {
      return false;
    }
    if (o1 != null && o2 != null && !o1.equals(o2)) {
      return false;
    }
    return true;
  }

  public String[] getCategorizedDocumentCategoryStringArray() {
    List acList = new ArrayList();
 
    for(Iterator it = categorizedDocumentCategorySet.iterator(); it.hasNext();){
      // Every element of the set must be a String, or this cast fails.
      acList.add((String)it.next());
    }

    // Returns null rather than an empty array when the set is empty.
    if(acList.size() > 0){
      return (String[]) acList.toArray(new String[0]);
    } else {
      return null;
    }
  }
  
  public String getCategorizedDocumentCategoryString() {
    StringBuffer buffer = new StringBuffer();
    
    for(Iterator it = categorizedDocumentCategorySet.iterator(); it.hasNext();) {
      // A comma goes before each name except when the buffer is still empty.
      if(buffer.length() > 0) {
        buffer.append(",");
      }
      
      buffer.append((String)it.next());
    }
    
    // The guard avoids building the log arguments unless FINEST logging is enabled.
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "IUSC0199I", new Object[] {getId(), new String(buffer), new Integer(categorizedDocumentCategorySet.size())});
    }
    
    return new String(buffer);
  }

  /**
   * Returns the live set, so callers can change it directly.
   */
  public Set getCategorizedDocumentCategorySet() {
    return categorizedDocumentCategorySet;
  }

  protected void setCategorizedDocumentCategorySet(Set categorizedDocumentCategorySet) {
    // Keeps the caller's set itself as the new reference; it is not copied.
    this.categorizedDocumentCategorySet = categorizedDocumentCategorySet;
  }
}
