package com.ibm.takmi.dic.edit.event;

import java.util.EventObject;

/**
 * <p>Title: CandidateUpdateEvent</p>
 * <p>Description: This represents the event when the display 
 * status of sub-candidates changes form "visible" to "invisible" state.
 * In addition to these state changes, it also represents when the
 * changes take effect on the keyword list.</p>
 */

public class CandidateUpdateEvent extends EventObject {

    /**
     * Constructor for <code>CandidateUpdateEvent</code>.
     * @param source    source of the event (dictionary edit panel holding the
     *                  candidate entry table)
     */
    public CandidateUpdateEvent(Object source) {
        // Base type for both candidate events, so one candidateUpdated listener method receives
        // visible and invisible changes.
        super(source);
    }

}
