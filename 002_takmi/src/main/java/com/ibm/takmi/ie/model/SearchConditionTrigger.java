/*
 * Groups search queries under one database name and category in a single list that can mix plain
 * SearchQuery entries with SearchQueryFeature entries. getSearchQueryFeatures converts plain
 * entries in place into features with ids. deleteSearchQuery matches only feature ids, so a query
 * must be added as a feature or pass through that conversion before it can be deleted by id. The
 * copy constructor builds its own list but shares the entry objects with the source.
 */
package com.ibm.takmi.ie.model;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchConditionTrigger {
   
   private static final Logger logger = Logger.getLogger( SearchConditionTrigger.class.getName(),
            "com.ibm.takmi.docat.resource.Messages" );
   String dbName;
   Category category;
   /**
    * May hold null entries, because the add and set methods print a message for a null query and
    * still add it.
    */
   List searchQueriesList = new ArrayList();

   public SearchConditionTrigger() {
   }

   /**
    * copy constructor([list]コピー)
    * @param trigger
    */
   public SearchConditionTrigger( SearchConditionTrigger trigger ) {
      this.dbName = trigger.dbName;
      this.category = trigger.category;
      if ( trigger.searchQueriesList != null && trigger.searchQueriesList.size() > 0) {
         searchQueriesList.addAll( trigger.searchQueriesList );
      }
   }
   
   /**
    * サーチクエリを任意の何番目かで取得する
    */
   public SearchQuery getSearchQuery( int i ) {
      SearchQuery sq = null;
      try {
         // An index outside the list is logged at INFO and yields null instead of an exception.
         sq = (SearchQuery)this.searchQueriesList.get(i);
      } catch( IndexOutOfBoundsException ex ) {
         logger.log(Level.INFO, "IUSC0313I fail to call searchQueriesList.get", ex);
      }
      return sq;
   }
   
   public int getSearchQuerySize() {
      if ( searchQueriesList == null ) {
         return 0;
      } else {
         return searchQueriesList.size();
      }
   }

   /* bean style getter&setter */
   public String getDbName()                                         { return dbName;   }
   public  void setDbName( String dbName )                           { this.dbName = dbName;     }

   public Category getCategory()                                     { return category;   }
   public  void setCategory( Category category )                     { this.category = category; }

   public SearchQueryFeature[] getSearchQueryFeatures() { 
      // One slot per list entry. Null entries stay null with a warning, features pass through
      // unchanged, and plain queries are wrapped.
      SearchQueryFeature[] features = new SearchQueryFeature[searchQueriesList.size()];
      for ( int i = 0; i < searchQueriesList.size(); i++ ) {
         Object o = searchQueriesList.get( i );
         if ( o == null ) {
            logger.log(Level.WARNING, "IUSC0314W", "a search query is null");
            features[i] = null;
         } else {
            if ( o instanceof SearchQueryFeature ) {
               features[i] = (SearchQueryFeature)o;
            } else if ( o instanceof SearchQuery ) {
               features[i] = new SearchQueryFeature( (SearchQuery)o );
               // The id equals the index at conversion time unless another feature already holds
               // it, in which case the next free id is used; removing earlier entries later does
               // not renumber it.
               int id = i;
               // Example: if index 0 holds a feature with id 1 and index 1 holds a plain query,
               // the plain query starts at id 1, finds it taken, and gets 2.
               while ( isIdInUse( id ) ) {
                  id++;
               }
               features[i].setId( id );
               // Writing the wrapped feature back into the list means later calls return the same
               // object with the same id.
               searchQueriesList.set( i, features[i] ); // 変換後の代入
            } else {
               String msg = "Unknown Search Query class: " + o.getClass();
               logger.log( Level.SEVERE, "IUSC0315E", msg );
               // Any other class stops the conversion, and entries converted before it stay
               // converted.
               throw new ClassCastException( msg );
            }
         }
      }
      return features;
   }
   
   public SearchQuery[] getSearchQueries() { 
      // toArray into a SearchQuery array throws ArrayStoreException if any entry is not a
      // SearchQuery.
      return (SearchQuery[])searchQueriesList.toArray( new SearchQuery[0] );
   }

   public void setSearchQuery( SearchQueryFeature searchQuery ) { setSearchQuery( (SearchQuery)searchQuery ); }
   public void setSearchQuery( SearchQuery searchQuery ) {
      // Clearing first leaves exactly one entry after the call.
      searchQueriesList.clear();
      searchQueriesList.add( searchQuery );
   }

   public void setSearchQueries( SearchQueryFeature[] searchQueries ) { setSearchQueries((SearchQuery[]) searchQueries); }
   public void setSearchQueries( SearchQuery[] searchQueries ) {
      searchQueriesList.clear();
      // A null array throws NullPointerException here, after the list has already been cleared.
      // Entries are kept in array order.
      for ( int i = 0; i < searchQueries.length; i++ ) {
         if ( searchQueries[i] == null )
            System.err.println( "setSearchQueries : NULL" );
         searchQueriesList.add( searchQueries[i] );
      }
   }
   
   public void addSearchQueries( SearchQueryFeature[] searchQueries ) { addSearchQueries( (SearchQuery[])searchQueries ); }
   public void addSearchQueries( SearchQuery[] searchQueries ) {
      for ( int i = 0; i < searchQueries.length; i++ ) {
         if ( searchQueries[i] == null )
            System.err.println( "addSearchQueries : NULL" );
         searchQueriesList.add( searchQueries[i] );
      }
   }
   
   public void addSearchQuery( SearchQueryFeature searchQuery ) { addSearchQuery( (SearchQuery)searchQuery ); }
   public void addSearchQuery( SearchQuery searchQuery ) {
      if ( searchQuery == null )
         System.err.println( "addSearchQuery : NULL" );
      searchQueriesList.add( searchQuery );
   }
   
   public void deleteSearchQuery( int queryId ) {
      // Only the first feature with a matching id is removed. Plain queries are never matched, and
      // an unknown id leaves the list unchanged.
      for ( int i = 0; i < searchQueriesList.size(); i++ ) {
         Object o = searchQueriesList.get( i );
         if ( o instanceof SearchQueryFeature && ((SearchQueryFeature)o).getId() == queryId ) {
            searchQueriesList.remove( o );
            break;
         }
      }
   }

   /**
    * Linear scan in which only SearchQueryFeature entries count as holding an id.
    */
   private boolean isIdInUse( int id ) {
      for ( int j = 0; j < searchQueriesList.size(); j++ ) {
         Object o = searchQueriesList.get( j );
         if ( o instanceof SearchQueryFeature && ((SearchQueryFeature)o).getId() == id ) {
            return true;
         }
      }
      return false;
   }
}
