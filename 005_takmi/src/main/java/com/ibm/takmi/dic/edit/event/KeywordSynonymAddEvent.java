package com.ibm.takmi.dic.edit.event;

import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;

/**
 * <p>Title: KeywordSynonymAddEvent</p>
 * <p>Description: This represents the event when the user tries to add
 * new synonyms associated with keywords. This is dispatched when user
 * clicks the "add synonym" button on the GUI.</p>
 */

public class KeywordSynonymAddEvent extends KeywordUpdateEvent {

  /**
   * Kept by reference, not copied; listeners share one array with the sender.
   */
  private final SynonymEntry[] keywordSynonymEntries;

  /**
   * Constructor for <code>KeywordSynonymAddEvent</code>.
   * @param source            source of the event (table panel)
   * @param keywordSynonymEntries SynonymEntry[] containing new synonyms associated
   *                          with the keywords. 
   */
  public KeywordSynonymAddEvent(Object source, ChangedEntryPreferableSortOperation op,
                                SynonymEntry[] keywordSynonymEntries) {
    super(source, op);
    this.keywordSynonymEntries = keywordSynonymEntries;
  }

  /**
   * <code>getKeywordSynonymEntries</code> returns the synonyms in the <code>SynonymEntry</code>
   * to be added within a <code>KeywordSynonymAddEvent</code>. 
   * @return SynonymEntry[]      synonyms to be added encapsulated  in an array
   */
  public SynonymEntry[] getKeywordSynonymEntries() {
    return keywordSynonymEntries;
  }

}
