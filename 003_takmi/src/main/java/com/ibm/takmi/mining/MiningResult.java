package com.ibm.takmi.mining;

import java.io.Serializable;

/**
 * result of mining
 */
public interface MiningResult extends Serializable {

}
