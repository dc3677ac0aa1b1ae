package com.ibm.takmi.dic.edit.event;

/**
 * <p>Title: CandidateInvisibleEvent</p>
 * <p>Description: This represents the event when the display
 * status of keyword list and its synonym candidates changes 
 * from "visible" to "invisible" state in the GUI table.</p>
 */

public class CandidateInvisibleEvent extends CandidateUpdateEvent {

  /**
   * Constructor for <code>CandidateInvisibleEvent</code>.
   * @param source      source of the event (dictionary edit panel holding the
   *                    candidate entry table)
   */
  public CandidateInvisibleEvent(Object source) {
    // Carries no data beyond the source; listeners can tell it apart from a visible event by its
    // type alone.
    super(source);
  }

}
