/*
 * Query parameters that name documents directly through an array of integer document ids.
 */
package com.ibm.takmi.mining.iddocview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.mining.MiningQuery;

public interface IdDocViewQuery extends MiningQuery {
    
    void setParameters(int[] docIds) throws InternalMilneException;
    
    int[] getDocIdArray();
	
}
