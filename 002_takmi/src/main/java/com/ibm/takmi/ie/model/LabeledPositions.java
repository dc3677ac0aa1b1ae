/*
 * Holds one labeled tag: an array of start character positions, a list of labels, optional
 * expression replacements, a negation flag and an option that supplies the annotation type. Each
 * instance takes a number from a static counter when it is constructed, so getId tells instances
 * apart in creation order. toString joins the positions, labels, replacements, type marker and
 * negation flag into one line.
 */
package com.ibm.takmi.ie.model;

import java.util.List;

/**
 * ラベル付きの位置タグを表す。
 */
public class LabeledPositions
{
   /** 開始文字位置 */
   private int[] indexes;
   /** タグのラベル */
   private List labels;
   /** 不可リスト */
   private ExpressionReplacement[] expressionReplacements;
   /** LabeledPositionsの種類 */
   private LabeledPositionsOption option;

   /**
    * When true, toString appends ",not"; no other method here reads this flag.
    */
   private boolean not;
   
   /**
    * Taken from the shared counter when the object is built, so the first instance gets 0 and the
    * next gets 1. The two-argument constructor delegates to this(), so the initializer runs once
    * per object and each object uses exactly one number.
    */
   private final int id = idSize++;
   
   private static int idSize = 0;
   
   /**
    * Leaves every field null; toString needs indexes and labels set first, and getAnnotationType
    * needs option set first.
    */
   public LabeledPositions()
   {
   }
   
   public LabeledPositions( int[] indexes, List labels )
   {
      this();
      this.indexes = indexes;
      this.labels  = labels;
   }

   /**
    * @return 開始文字位置を返します。
    */
   public int[] getIndexes()
   {
      return indexes;
   }
   /**
    * @param indexes 設定する indexes。
    */
   public void setIndexes( int[] indexes )
   {
      this.indexes = indexes;
   }
   /**
    * @return labels を戻します。
    */
   public List getLabels()
   {
      return labels;
   }
   /**
    * @param labels 設定する labels。
    */
   public void setLabels( List labels )
   {
      this.labels = labels;
   }
   
   public boolean isNot() {
      return not;
   }
   
   public void setNot(boolean not) {
      this.not = not;
   }
   
   /**
    * @return 不可 を戻します。
    */
   public ExpressionReplacement[] getExpressionReplacements() {
      return expressionReplacements;
   }
   /**
    * @param expressionReplacements 設定する expressionReplacements。
    */
   public void setExpressionReplacements(ExpressionReplacement[] expressionReplacements) {
      this.expressionReplacements = expressionReplacements;
   }
   
   /**
    * Throws NullPointerException when no option has been set.
    */
   public Integer getAnnotationType()
  {
      return option.getType();
  }
  
   public void setOption( LabeledPositionsOption option )
   {
      this.option = option;
   }
   
   public LabeledPositionsOption getOption()
   {
      return option;
   }


   /**
    * 同一LabeledPositions識別用
    * @return 識別子
    */
   public int getId() {
      return id;
   }
   
   /**
    * Example: indexes {3,7}, labels [A,B], and no replacements, option or flag give "pos=[3,7],
    * label=[A,B]".
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      sb.append( "pos=[" );
      for ( int i = 0; i < indexes.length; i++ ) {
         if ( i != 0 ) { sb.append( "," ); }
         sb.append( indexes[i] );
      }
      sb.append( "], label=[" );
      for( int i = 0; i < labels.size(); i++ ){
         if ( i != 0 ) { sb.append( "," ); }
         sb.append( labels.get(i) );
      }
      sb.append( "]" );
      
      // Each replacement prints as "[begin-end,", then "cat=[...]" and "str=[...]" only when it
      // has those lists, and then a closing bracket. The whole group is skipped when the array is
      // null.
      if ( expressionReplacements != null ) {
         sb.append( ", replacement=[" );
         for ( int r = 0; r < expressionReplacements.length; r++ ) {
            sb.append( "[" );
            ExpressionReplacement replacement = expressionReplacements[r];
            sb.append( replacement.getBegin() ).append( "-" ).append( replacement.getEnd() ).append( "," );
            if ( replacement.hasCategoryIdList() ) { 
               sb.append( "cat=[" );
               for ( int c = 0; c < replacement.getCategoryIdList().length; c++ ) {
                  if ( c != 0 ) sb.append( "," );
                  sb.append( replacement.getCategoryIdList()[c] );
               }
               sb.append( "]" );
            }
            if ( replacement.hasStringList() ) {
               sb.append( "str=[" );
               for ( int s = 0; s < replacement.getStringList().length; s++ ) {
                  if ( s != 0 ) sb.append( "," );
                  sb.append( replacement.getStringList()[s] );
               }
               sb.append( "]" );
            }
            sb.append( "]" );
         }
         sb.append( "]" );
      }
      
      // Option is checked for null first because getAnnotationType dereferences it. Only two types
      // add a marker, and the trigger type also appends the option's own string form.
      if (option != null && getAnnotationType() == AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER) {
         sb.append(",type=triggerForDocumentCategory");
         if (getOption() != null)
            sb.append( "," ).append(getOption());
      }
      else if (option != null && getAnnotationType() == AnnotationTypes.INFORMATION_EXTRACTION_ENTITY)
      { 
         sb.append( ",type=ie" );
      }
          
      if (isNot())
         sb.append( ",not" );

      return new String( sb );
   }
}
