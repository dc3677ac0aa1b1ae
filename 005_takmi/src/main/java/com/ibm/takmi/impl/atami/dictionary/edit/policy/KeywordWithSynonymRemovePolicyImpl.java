/*
 * Stores one mutable integer policy for removing a keyword that has synonyms; it starts at 1 and
 * any value is accepted.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.policy;

import com.ibm.takmi.dic.edit.policy.KeywordWithSynonymRemovePolicy;

public class KeywordWithSynonymRemovePolicyImpl implements KeywordWithSynonymRemovePolicy{
  
  private int policy = 1;
  
  public KeywordWithSynonymRemovePolicyImpl(){}
  
  public int getPolicy(){
    return policy;
  }
  
  public void setPolicy(int policy){
    this.policy = policy;
  }
}
