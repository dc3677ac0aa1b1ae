/*
 * Declares an output sink initialized from a property map, with start, addDocument and end
 * methods, each able to fail with MilneException.
 */
package com.ibm.takmi.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.MultiValueHashMap;

public interface PreNLPDocumentSerializer
{
  public void init( MultiValueHashMap propMap ) throws MilneException;
  public void start() throws MilneException;
  public void addDocument( PreNLPDocument doc ) throws MilneException;
  public void end() throws MilneException;
}
