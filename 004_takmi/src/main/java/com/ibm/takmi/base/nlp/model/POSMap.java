/*
 * Loads a tab-separated mapping from dialect-specific part-of-speech tags to POSFeatures objects
 * and answers lookups on it. The constructor reads the stream line by line, trims each line, skips
 * blank ones and passes the rest to addDicDef, which parses one entry into the map. getUIMAPOS
 * reads that map and falls back to a category named "RESIDUAL" for unknown tags.
 */
package com.ibm.takmi.base.nlp.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class POSMap {

  private static final String COPYRIGHT =
    "Sample Vendor Confidential OCO Source Materials " 
    + "Program Number: 5724-V36 "
    + "(c) Copyright Sample Vendor Ltd. 2006, 2008. All Rights Reserved."
    + "The source code for "
    + "this program is not published or otherwise divested of its trade secrets, "
    + "irrespective of what has been deposited with the U.S. Copyright Office.";

  private Map<String, POSFeatures> dialect2LALMap = null;

  public POSMap(InputStream resource) throws IOException {
    dialect2LALMap = new HashMap<String, POSFeatures>();

    // A null stream leaves the map empty, so every later lookup returns the fallback.
    if(resource == null) {
      return;
    }

    BufferedReader reader = new BufferedReader(new InputStreamReader(resource));
    String line = ""; 
    while((line = reader.readLine()) != null) {
      line = line.trim();
      if(line.length() > 0) {
        addDicDef(line);
      }
    }
    reader.close();
  }

  public POSFeatures getUIMAPOS(String dialectalPOS) {
    // The stored object itself is returned, so a caller's feature change alters the entry for
    // every later lookup; the fallback is a new object each time.
    POSFeatures pf = (POSFeatures)dialect2LALMap.get(dialectalPOS);
    if(pf == null) {
      pf = new POSFeatures("RESIDUAL");
    }
    return pf;
  }

  private void addDicDef(String line) {
    String dialectalPos = "";
    String uimaPos = "";
    // StringTokenizer treats consecutive tabs as one separator, so an empty column vanishes and
    // later columns shift left. Example: "NN\tnoun\tnum sg" maps NN to category "noun" with
    // feature num=sg.
    StringTokenizer tokenizer = new StringTokenizer(line, "\t");
    int index = 0;
    HashMap<String, String> tempHash = new HashMap<String, String>();
    while (tokenizer.hasMoreTokens()) {
      //
      // first token is the dialectal part of speech
      //
      if(index == 0) { dialectalPos = tokenizer.nextToken().intern(); }
      //
      // second token is the corresponding UIMA part of speech
      //
      else if(index == 1) { uimaPos = tokenizer.nextToken().intern(); }
      //
      // subsequent tokens are features
      // The feature has its name and values as pair of strings separated by a space
      //
      else {
        String keyAndValue = tokenizer.nextToken();
        // Splits at the first space only, so "a b c" gives key "a" and value "b c"; a token with
        // no space makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String key = keyAndValue.substring(0, keyAndValue.indexOf(" ")).intern();
        String value = keyAndValue.substring(keyAndValue.indexOf(" ") + 1).intern();
        tempHash.put(key, value);
      }
      index++;
    }
    POSFeatures pf = new POSFeatures(uimaPos);
    pf.setFeatures(tempHash);
    // A tag repeated on a later line replaces the earlier entry; a line with a single column
    // stores an empty category string.
    dialect2LALMap.put(dialectalPos, pf);
  }
}
