/*
 * Stores one mutable integer policy for adding a synonym entry that already exists; it starts at 2
 * and any value is accepted.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.policy;

import com.ibm.takmi.dic.edit.policy.PreexistingSynonymEntryAddPolicy;

public class PreexistingSynonymEntryAddPolicyImpl implements PreexistingSynonymEntryAddPolicy{
  
  private int policy = 2;
  
  public PreexistingSynonymEntryAddPolicyImpl(){}
  
  public int getPolicy(){
    return policy;
  }
  
  public void setPolicy(int policy){
    this.policy = policy;
  }

}
