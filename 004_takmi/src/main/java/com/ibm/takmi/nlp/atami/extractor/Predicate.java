/*
 * Holds one node of a tree of word tests. Each node checks one attribute, selected by type, of the
 * word at position index against a StringExpression, and keeps any States reached at that point
 * plus its child predicates. The INIT type always passes and acts as the root. Three depth-first
 * walks descend only through nodes that match: retrieve returns the first state found, retrieveAll
 * collects every state, and retrieveResults turns end states into MatchedResult objects. LEX and
 * CAT tests share state through the word's matched candidate, so a category test can be tied to
 * the lexical candidate that matched before it.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Predicate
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
    * Indexed by the type constants below, so the array order must match them; toString uses it to
    * print the type.
    */
   public static String [] names = { "init", "pos", "rel", "ftrs", "str", "lex", "cat" };
   public static final int INIT = 0;
   public static final int POS  = 1;
   public static final int REL  = 2;
   public static final int FTR  = 3;
   public static final int STR  = 4;
   public static final int LEX  = 5;
   public static final int CAT  = 6;
   
   /**
    * Tested value; INIT nodes may carry none.
    */
   private StringExpression ex;
   /**
    * Position in the word list that this node tests.
    */
   private int index;
   private int type;
   
   /**
    * Children, kept in insertion order; created on first add.
    */
   private List<Predicate> nextPredicateList;
   /**
    * States reached when this node matches; null until the first addResult.
    */
   private List<State> resultList;
   
   public Predicate(int type, StringExpression ex, int index)
   {
      super();
      
      this.ex = ex;
      this.index = index;
      this.type = type;
      nextPredicateList = null;
      resultList = null;
   }
   
   public StringExpression getEx()
   {
      return this.ex;
   }
   
   public int getIndex()
   {
      return index;
   }
   
   public int getType()
   {
      return type;
   }
   
   public void addResult(State result)
   {
      if(resultList==null)
         resultList = new ArrayList<State>();

      resultList.add(result);
   }
   
   public List<State> getResult()
   {
      return resultList;
   }
   
   /**
    * Returns the child already stored when an equal one exists, so callers continue building on
    * the shared branch rather than a copy. A null argument returns null.
    */
   public Predicate addNextPredicate(Predicate p)
   {
      if(p==null) return null;
      if(nextPredicateList==null)
         nextPredicateList = new ArrayList<Predicate>();
         
      int indexLocal = nextPredicateList.indexOf(p);
      if(indexLocal<0)
      {
         nextPredicateList.add(p);
         return p;
      }
      else
         return nextPredicateList.get(indexLocal);
   }

   /**
    * Combines the same fields that equals compares; for example index 2 and type STR (4) give 620
    * + 124 + ex.hashCode().
    */
   public int hashCode()
   {
      return index*310 + type*31 + ex.hashCode();
   }
 
   /**
    * Equal when type, index and expression match; two null expressions also count as equal.
    */
   public boolean equals(Object o)
   {
      if(this==o) return true;
      if(o==null || o.getClass()!=this.getClass())
         return false;
         
      Predicate p = (Predicate)o;
      
      if(this.type!=p.type)
         return false;

      if(this.index!=p.index)
         return false;
         
      if(p.ex==null)
         if(this.ex==null)
            return true;
         else
            return false;
      
      if(!p.ex.equals(this.ex)) 
         return false;
         
      return true;
   }
   
   /**
    * For LEX, the first candidate whose lex matches is recorded on the word. For CAT, if a
    * candidate is already recorded only its category set is tested; otherwise every candidate is
    * tried in turn. Either way, the matching candidate is stored on the MatchedWord. For example,
    * with candidates 0 and 1 and a lex match on 1, a later CAT test checks only category set 1.
    */
   public boolean match(MatchedWord matchedWord)
   {
      LALWord word = matchedWord.getWord();
      boolean match = false;
      switch(type)
      {
         case INIT: match = true; break;
         case POS: match = ex.match(word.getPos()); break;
         case REL: match = ex.match(word.getRelation()); break;
         case FTR: match = ex.match(word.getFeatureSet()); break;
         case STR: match = ex.match(word.getStr()); break;
         case LEX: for( int i=0; i<word.getCandidateSize(); i++ )
                   {
                      // Assignment inside the condition keeps the last result in match, so the
                      // method returns false when no candidate passes.
                      if( match = ex.match(word.getLex(i)) )
                      {
                         word.setMatchedCandidate(i);
                         break;
                      }
                   }
                   break;
         case CAT: if( word.getMatchedCandidate()>=0 )
                   {
                      int i = word.getMatchedCandidate();
                      if( match = ex.match(word.getCategorySet(i)) )
                         matchedWord.setCandidate(i);
                   }
                   else
                   {
                      for( int i=0; i<word.getCandidateSize(); i++ )
                         if( match = ex.match(word.getCategorySet(i)) )
                         {
                            matchedWord.setCandidate(i);
                            break;
                         }
                   }
                   break;
      };
      
      return match;
   }
   
   /**
    * Checks this node's own results before its children, and tries children in insertion order
    * until one returns a state. The size check keeps index inside wordList; a node beyond the end
    * fails.
    */
   public State retrieve(List<MatchedWord> wordList)
   {
      PatternMatcherLogger logger = PatternMatcherLogger.getLogger();
      
      if( type==INIT || (wordList.size()>index && match(wordList.get(index))) )
      {
         logger.log("t[m]", this);
         
         State result = null;
         if(resultList!=null && resultList.size()>0)
            result = resultList.get(0);
         else if(nextPredicateList!=null)
         {
            Iterator it = nextPredicateList.iterator();

            while(it.hasNext())
            {
               Predicate p = (Predicate)it.next();
               logger.addIndent();
               result = p.retrieve(wordList);
               logger.backIndent();
               
               if(result!=null) break;
            }
         }
         // Clears the candidate recorded by this LEX test, so other branches start without it.
         if( type==LEX ) wordList.get(index).getWord().setMatchedCandidate(-1);
         return result;
      }
      else
         logger.log("t[f]", this);
      return null;
   }
   
   /**
    * Adds every state reached on any matching path to stateList, with a node's own results before
    * those of its children.
    */
   private void retrieveAll(List<MatchedWord> wordList, List<State> stateList)
   {
      PatternMatcherLogger logger = PatternMatcherLogger.getLogger();
      
      if( type==INIT || (wordList.size()>index && match(wordList.get(index))) )
      {
         logger.log("t[m]", this);
         
         if(resultList!=null)
            stateList.addAll(resultList);
         if(nextPredicateList!=null)
         {
            Iterator it = nextPredicateList.iterator();

            while(it.hasNext())
            {
               Predicate p = (Predicate)it.next();
               logger.addIndent();
               p.retrieveAll(wordList, stateList); 
               logger.backIndent();  
            }
         }
      } 
      else
      {
         logger.log("t[f]", this);
      }  
   }
   
   public List<State> retrieveAll(List<MatchedWord> wordList)
   {
      List<State> resultList = new ArrayList<State>();
      
      retrieveAll(wordList, resultList);
      
      return resultList;
   }
   
   /**
    * Every result here is cast to EndState, so result lists on this path must hold only EndState
    * objects. Each end state gets a copy of the words it covers.
    */
   public void retrieveResults(List<MatchedWord> wordList, List<MatchedResult> stateList)
   {
      PatternMatcherLogger logger = PatternMatcherLogger.getLogger();
      
      if( type==INIT || (wordList.size()>index && match(wordList.get(index))) )
      {
         logger.log("e[m]", this);
         
         if(resultList!=null)
         {
            Iterator<State> it = resultList.iterator();
            while(it.hasNext())
            {
               EndState endState = (EndState)it.next();
               
               // The end state's level tells how many trailing words the match covers.
               List<MatchedWord> matchedWordList = getMatchedWordList(wordList, endState.getLevel());
               MatchedResult matchedResult = endState.getMatchedResult(matchedWordList);
               
               stateList.add(matchedResult);
               
               if(logger.isLoggable()) 
               {
                  logger.log("MATCHED", matchedWordList, matchedResult.getCategory());
                  
                  Iterator<MatchedWord> words = matchedWordList.iterator();
                  
                  while(words.hasNext())
                  {
                     MatchedWord matchedWord = words.next();
                     logger.log(" ", matchedWord.getWord());
                  }
               }
            }
         }
         if(nextPredicateList!=null)
         {
            Iterator it = nextPredicateList.iterator();

            while(it.hasNext())
            {
               Predicate p = (Predicate)it.next();
               logger.addIndent();
               p.retrieveResults(wordList, stateList);
               logger.backIndent();  
            }
         }
      } else
      {
         logger.log("e[f]", this);
      }  
   }
   
   /**
    * Clones the last level words of wordList. For example, with five words and level 2 it skips
    * three and clones the fourth and fifth. If level is at least the list size, every word is
    * cloned.
    */
   private List<MatchedWord> getMatchedWordList(List<MatchedWord> wordList, int level)
   {
      List<MatchedWord> matchedWordList = new ArrayList<MatchedWord>(level);
      
      Iterator<MatchedWord> it = wordList.iterator();
      
      int i = 0;
      for(i=0;i< wordList.size()-level;i++)
         it.next();
      
      while(it.hasNext())
      {
         MatchedWord matchedWord = it.next();
         matchedWordList.add(matchedWord.clone());
      }
      return matchedWordList;
   }
   
   /**
    * Collects the states of the whole subtree without testing any words, for example to list every
    * state this tree can reach.
    */
   public List<State> getStateList()
   {
      List<State> stateList = new ArrayList<State>();
      
      getStateList(stateList);
      
      return stateList;
   }
   
   private void getStateList(List<State> stateList)
   {
      if(resultList!=null)
         stateList.addAll(resultList);
         
      if(nextPredicateList!=null)
      {
         Iterator it = nextPredicateList.iterator();

         while(it.hasNext())
         {
            Predicate p = (Predicate)it.next();
            p.getStateList(stateList);
         }
      }
   }
   
   /**
    * Prints type@index, then the expression in quotes and the result list when present; for
    * example str@2="x".
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append(names[type]).append("@").append(index);
      if(ex!=null)
         sb.append("=\"")
           .append(ex)
           .append("\"");
      if(resultList!=null)
         sb.append(" ").append(resultList);
      
      return sb.toString();
   }
         
   /**
    * Each nested level adds one space of indent, and every child goes on its own line.
    */
   public String toString(String indent)
   {
      StringBuffer sb = new StringBuffer();
      
      sb.append(indent)
        .append(this.toString());
      
      if(nextPredicateList!=null)
      {
         String nextIndent = indent + " ";
         Iterator it = nextPredicateList.iterator();
         while(it.hasNext())
         {
            Predicate p = (Predicate)it.next();
            sb.append(System.getProperty("line.separator"))
              .append(p.toString(nextIndent));
         }
      }
      return sb.toString();
   }
}
