/*
 * Represents one automaton state with an id, a level, outgoing transitions, end states reached
 * from it and the predicates attached to it, all held in lists created on first use. addTransition
 * and addEndState ignore duplicates by equals, while addDFATransition always appends.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.List;

/**
 * State of DFA.
 */
public class State
{
   private static final String COPYRIGHT =
   "Northwind Confidential " +
   "OCO Source Materials " +
   "Program Number: 5724-V36 " +
   "(c) Copyright Northwind Ltd. 2006, 2008. " +
   "All Rights Reserved." + 
   "The source code for this program is not published or otherwise " +
   "divested of its trade secrets, irrespective of what has been " +
   "deposited with the U.S. Copyright Office.";
   
   /**
    * Shared by every State and subclass, so ids are unique across all instances and follow
    * creation order.
    */
   protected static int idCounter = 0;

   protected int id;
   /**
    * Returned by getLevel; the predicate walk uses an end state's level as the number of trailing
    * words its match covers.
    */
   protected int level;
   protected List<Transition> transitionList;
   protected List<Transition> failureList;
   protected List<EndState> endStateList;
   
   protected List<Predicate> trPredicateList = null;
   protected Predicate endPredicate = null;

   /**
    * Creates a new instance of State 
    */
   public State(int level)
   {
      this.id = idCounter++;
      transitionList = null;
      endStateList = null;
      this.level = level;
   }

   public int getId()
   {
      return id;
   }
   
   public int getLevel()
   {
      return level;
   }
   
   public List<Transition> getTransitionList()
   {
      return transitionList;
   }

   public List<EndState> getEndStateList()
   {
      return endStateList;
   }

   /**
    * Returns the transition already stored when an equal one exists, so callers use the shared
    * instance.
    */
   public Transition addTransition(Transition tr)
   {
      if(transitionList == null)
         transitionList = new ArrayList<Transition>();

      int index = transitionList.indexOf(tr);
      if(index<0)
      {
         transitionList.add(tr);
         return tr;
      }
      else
         return transitionList.get(index);
   }

   /**
    * Appends without any equality check, unlike addTransition.
    */
   public void addDFATransition(Transition tr)
   {
      if(transitionList==null)
         transitionList = new ArrayList<Transition>();
      transitionList.add(tr);
   }

   /**
    * Adding the same end state twice leaves a single entry.
    */
   public void addEndState(EndState endState)
   {
      if(endStateList==null)
         endStateList = new ArrayList<EndState>();

      int index = endStateList.indexOf(endState);
      if(index<0)
         endStateList.add(endState);
   }

   public void addPredicate(Predicate p)
   {
      if(trPredicateList==null)
         trPredicateList = new ArrayList<Predicate>();
     
      trPredicateList.add(p);
   }
   
   public List<Predicate> getPredicateList()
   {
      return trPredicateList;
   }
   
   public void setEndPredicate(Predicate p)
   {
      endPredicate = p;
   }
   
   public Predicate getEndPredicate()
   {
      return endPredicate;
   }
   
   /**
    * Uses the runtime class's simple name, so a subclass prints its own name; a State with id 7
    * and level 3 prints State7(3).
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      String qname = getClass().getName();
      sb.append(qname.substring(qname.lastIndexOf('.')+1));
      sb.append(id);
      sb.append("(").append(level).append(")");
      return sb.toString(); 
   }
}
