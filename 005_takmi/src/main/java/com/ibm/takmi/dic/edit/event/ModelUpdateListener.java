package com.ibm.takmi.dic.edit.event;

/**
 * <p>Title: ModelUpdateListener</p>
 * <p>Description: This interface represents a listener to events that
 * are generated mainly by the dictionary edit UI panels. Panels like
 * add keywords, remove keywords, visible keywords (and invisible)
 * have classes that  generate the specific event which is dispatched
 * to model update listeners. A model update listener then performs
 * the corresponding update on the model. Model for the dictionary
 * edit tool would be category tree.</p>
 */

public interface ModelUpdateListener {

  /**
   * Method <code>keywordUpdated</code> is called when the keywords in the
   * model has to be updated. This is usually done when the category set 
   * of the keywords changes.
   * @param event       event representing true model keyword update to be performed.
   *                    The generators of this event are usually the UI panels
   *                    like KeywordAddPane, KeywordRemovePane, KeywordTablePanel, etc.
   */
  public void keywordUpdated(KeywordUpdateEvent event);

  /**
   * Method <code>candidateUpdated</code> is called when the candidates (keyword
   * entries and synonyms) have to be modified (visible to invisible state and
   * vice-versa). The changes remain on the GUI form but visible to invisible state
   * indicate that the keywords and synonyms cannot be edited.
   * @param event       event representing candidate  change in state.
   *                    The generators of this event are usually the UI panels
   *                    like KeywordAddPane, KeywordRemovePane, KeywordTablePanel, etc.
   */
  public void candidateUpdated(CandidateUpdateEvent event);

}
