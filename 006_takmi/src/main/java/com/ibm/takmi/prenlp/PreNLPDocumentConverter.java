/*
 * Declares a step that is initialized from a property map, turns one document into an array of
 * documents, and is closed.
 */
package com.ibm.takmi.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.util.MultiValueHashMap;

public interface PreNLPDocumentConverter
{
  public void init( final MultiValueHashMap propMap ) throws MilneException;
  public PreNLPDocument[] convert( PreNLPDocument doc ) throws MilneException;
  public void close() throws MilneException;
}
