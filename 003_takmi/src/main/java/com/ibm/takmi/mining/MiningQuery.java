package com.ibm.takmi.mining;

import java.io.Serializable;

/**
 * algorithm execution parameterization
 */
public interface MiningQuery extends Serializable {

}
