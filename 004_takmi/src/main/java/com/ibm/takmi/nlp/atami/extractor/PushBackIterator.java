/*
 * Wraps an iterator so that elements can be pushed back and read again. Pushed elements sit on a
 * stack, so next() returns them before the wrapped iterator, most recent first, and hasNext()
 * counts both sources. While the stack holds anything, remove() does nothing; otherwise it calls
 * remove on the wrapped iterator.
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.util.Iterator;
import java.util.Stack;

public class PushBackIterator<E> implements java.util.Iterator<E>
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
   
   Iterator<E> it = null;
   Stack<E> buf = null;

   public PushBackIterator(Iterator<E> it)
   {
      super();
      
      if(it==null) throw new NullPointerException("given iterator is null");
      this.it = it;
      this.buf = new Stack<E>();
   }

   public boolean hasNext()
   {
      if(buf.size()>0 || it.hasNext())
         return true;

      return false;
   }

   public void pushBack(E prev)
   {
      buf.push(prev);
   }

   public E next()
   {
      return buf.size()>0? buf.pop(): it.next();
   }

   public void remove()
   {
      if(buf.size()==0)
         it.remove();
   }
}
