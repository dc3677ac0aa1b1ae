/*
 * Carries keyword IDs to be resolved back to their strings by an index reader. The constructor
 * rejects a null array, or any negative ID, by logging and throwing InternalMilneException, so an
 * accepted query holds only non-negative IDs. An empty array is accepted.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.IndexReaderQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * KeyID -> String...
 *
 */
public class KeyIdQueryIdToStr implements IndexReaderQuery {

  private static final Logger logger = Logger.getLogger(KeyIdQueryIdToStr.class.getName());

  private int[] keyIds;

  /**
   * @param keyIds the keyword IDs, none of them negative
   */
  public KeyIdQueryIdToStr(int[] keyIds) throws InternalMilneException {
    // check for the keyIds
    if (keyIds == null) {
      String str = "Invalid parameter: keyIds = null.";
      logger.log(Level.SEVERE, "IUSS0411E " + str);
      throw new InternalMilneException(str);
    }

    // Checking stops at the first negative value, and the error reports its index.
    for (int i = 0; i < keyIds.length; i++) {
      if (keyIds[i] < 0) {
        String str = "Invalid parameter: keyIds includes negative value. index=" + i + " value=" + keyIds[i];
        logger.log(Level.SEVERE, "IUSS0412E " + str);
        throw new InternalMilneException(str);
      }
    }

    // The caller's array is kept without copying, so later changes to it show through getKeyIds.
    this.keyIds = keyIds;
  }

  /**
   * @return the keyIds
   */
  public int[] getKeyIds() {
    return keyIds;
  }
}
