package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.idx.IndexReaderQuery;

/**
 * KeyID <- String...
 *
 */
public class KeyIdQueryStrToId implements IndexReaderQuery {

  /**
   * Stored as given, with no null or content checks.
   */
  private String[] keyStrs;

  /**
   * @param keyStrs the keyword strings
   */
  public KeyIdQueryStrToId(String[] keyStrs) {
    this.keyStrs = keyStrs;
  }

  /**
   * @return the keyStrs
   */
  public String[] getKeyStrs() {
    return keyStrs;
  }
}
