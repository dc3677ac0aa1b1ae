package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordCategoryRemoveEvent</p>
 * <p>Description: This represents the event when the user tries to remove
 * a category from the set of categories in the dictionary. This is
 * dispatched when user clicks the "delete subcategory" button on GUI.</p>
 */

public class KeywordCategoryRemoveEvent extends KeywordUpdateEvent {

  /**
   * Constructor for <code>KeywordCategoryRemoveEvent</code>.
   * @param source            source of the event (editable tree panel)
   */
  public KeywordCategoryRemoveEvent(Object source, ChangedEntryPreferableSortOperation op) {
  	// Carries no keyword list; the receiver must work out the affected keywords from the model
  	// itself.
  	super(source, op);

  }

}
