/*
 * Intersects, unions and subtracts ID lists that are sorted ascending with no repeats, always
 * returning new arrays and leaving the inputs as they were. The public and and andNum pick a
 * strategy from the size ratio: a merge walk when the lists are of similar size, or a walk over
 * the larger list in blocks searched by bisection when one list is more than THRESHOLD times the
 * other. or and andNot always merge. Results go into an oversized scratch array that is copied
 * down to the filled length when needed. main and the test helpers below it time these paths on
 * random ID sets and check that they agree with the merge path.
 */
package com.ibm.takmi.util;

public class IdSetOperationUtil {

  /**
   * Size ratio, by integer division, above which the block-and-bisect path is used; a ratio of
   * exactly 3 still takes the merge walk.
   */
  private static final int THRESHOLD = 3;

  /* int[] */

  public static int andNum( int[] ids1, int[] ids2 )
  {
    int andNum;

    if( ids1.length == 0 ) return( 0 );
    // For example, lengths 2 and 10 give 10/2 = 5 > 3, so ids2 is searched as the larger list,
    // while lengths 7 and 2 give 7/2 = 3 and fall through to the merge walk.
    if( ids2.length / ids1.length > THRESHOLD )
    {
      andNum = andNumBinary( ids2, ids1 );
    }
    else
    {
      // Checked only here, because the division on the next line needs ids2.length to be nonzero.
      if( ids2.length == 0 ) return( 0 );
      if( ids1.length / ids2.length > THRESHOLD )
      {
        andNum = andNumBinary( ids1, ids2 );
      }
      else
      {
        andNum = andNumLinear( ids1, ids2 );
      }
    }

    return( andNum );
  }

  /**
   * Counts common values by a merge walk: the index at the smaller value advances, both advance on
   * a match, and the walk stops once either list is exhausted.
   */
  private static int andNumLinear( int[] ids1, int[] ids2 )
  {
    int index1 = 0;    
    int index2 = 0;    
    int andNum = 0;

    while( true )
    {
      if( index1 >= ids1.length || index2 >= ids2.length ) break;
      if( ids1[ index1 ] == ids2[ index2 ] )
      {
        andNum++;
        index1++;
        index2++;
      }
      else if( ids1[ index1 ] < ids2[ index2 ] )
      {
        index1++;
      }
      else
      {
        index2++;
      }
    }

    return( andNum );
  }

  // ids1 is the larger list: it is walked in blocks of 'rate' entries and
  // each block that may contain the current ids2 value is binary searched.
  private static int andNumBinary( int[] ids1, int[] ids2 )
  {
    // About one block of ids1 per ids2 entry; for example, 20 and 4 entries give rate 5 and a
    // first window of indices 0 to 5.
    int rate = ids1.length / ids2.length;
    
    int min_index1 = 0;
    int max_index1 = ( rate < ( ids1.length - 1 ) ) ? rate : ( ids1.length - 1 );
    int mid_index1;
    int index2 = 0;
    int andNum = 0;

    while( true )
    {
      // Skips ids2 values below ids1's first element, since they cannot match; if all are below
      // it, the count is zero.
      if( ids1[ min_index1 ] <= ids2[ index2 ] ) break;
      index2++;
      if( index2 == ids2.length ) return( 0 );
    }

    // Index 0 is never the upper end of a window, so a match there is counted now; later lower
    // ends were already compared when they were upper ends.
    if( ids1[ min_index1 ] == ids2[ index2 ] )
    {
      andNum++;
      index2++;
    }

    while( index2 < ids2.length )
    {
      // The value lies past this window, so the window slides forward by rate, its old upper end
      // becoming the new lower end, and the same value is tried again.
      if( ids2[ index2 ] > ids1[ max_index1 ] )
      {
        min_index1 = max_index1;
        mid_index1 = ( max_index1 + rate < ( ids1.length - 1 ) ) ? ( max_index1 + rate ) : ( ids1.length - 1 );
        max_index1 = mid_index1;
        // Once the lower end is the last index, every remaining ids2 value exceeds all of ids1 and
        // nothing more can match.
        if( min_index1 == ( ids1.length - 1 ) ) break;
        continue;
      }
      // A hit at the upper end keeps the window, because the next ids2 value may still fall inside
      // it.
      if( ids1[ max_index1 ] == ids2[ index2 ] )
      {
        andNum++;
        index2++;
        continue;
      }
      // Bisects while keeping ids1[min] at or below the value and ids1[max] above it; min stays
      // where the search ended, so the next ids2 value resumes from there.
      while( true )
      {
        mid_index1 = ( min_index1 + max_index1 ) >>> 1;        
        if( ids1[ mid_index1 ] > ids2[ index2 ] )
        {
          max_index1 = mid_index1;
        }
        else
        {
          min_index1 = mid_index1;
          if( ids1[ mid_index1 ] == ids2[ index2 ] )
          {
            andNum++;
            break;
          }
        }
        if( min_index1 >= ( max_index1 - 1 ) ) break;
      }

      index2++;
    }

    return( andNum );
  }
  
  /**
   * Same size-ratio dispatch as andNum, but returns the common values in ascending order; an empty
   * input gives a new empty array.
   */
  public static int[] and( int[] ids1, int[] ids2 )
  {
    if( ids1.length == 0 ) return( new int[0] );
    if( ids2.length / ids1.length > THRESHOLD )
    {
      return( andBinary( ids2, ids1 ) );
    }
    else
    {
      if( ids2.length == 0 ) return( new int[0] );
      if( ids1.length / ids2.length > THRESHOLD )
      {
        return( andBinary( ids1, ids2 ) );
      }
      else
      {
        return( andLinear( ids1, ids2 ) );
      }
    }
  }

  /**
   * Merge walk like andNumLinear that also records each match; the scratch array is sized to the
   * longer list. With main's lists {1,3,5,...,40} and {2,5,13,30,99}, it yields {5,13,30}.
   */
  private static int[] andLinear( int[] ids1, int[] ids2 )
  {
    int temp[];

    int index1 = 0;
    int index2 = 0;
    int pointer = 0;

    if( ids1.length > ids2.length )
    {
      temp = new int[ ids1.length ];
    }
    else
    {
      temp = new int[ ids2.length ];
    }
    
    while( true )
    {
      if( index1 >= ids1.length || index2 >= ids2.length ) break;      
      if( ids1[ index1 ] == ids2[ index2 ] )
      {
        temp[ pointer++ ] = ids1[ index1 ];
        index1++;
        index2++;
        continue;
      }
      if( ids1[ index1 ] < ids2[ index2 ] )
      {
        index1++;
      }
      else
      {
        index2++;
      }
    }

    // When every slot was filled, the scratch array itself is returned; otherwise it is copied
    // down to the filled length.
    if( temp.length == pointer ) return( temp );

    int[] ids = new int[ pointer ];
    System.arraycopy( temp , 0 , ids , 0 , ids.length );

    return( ids );
  }

  // ids1 is the larger list: it is walked in blocks of 'rate' entries and
  // each block that may contain the current ids2 value is binary searched.
  private static int[] andBinary( int[] ids1, int[] ids2 )
  {
    // Each ids2 entry can match at most once, so the smaller list's length bounds the result.
    int temp[] = new int[ ids2.length ];

    int rate = ids1.length / ids2.length;
    
    int min_index1 = 0;
    int max_index1 = ( rate < ( ids1.length - 1 ) ) ? rate : ( ids1.length - 1 );
    int mid_index1;
    
    int index2 = 0;
    int pointer = 0;

    while( true )
    {
      if( ids1[ min_index1 ] <= ids2[ index2 ] ) break;
      index2++;
      if( index2 == ids2.length ) return( new int[0] );
    }

    if( ids1[ min_index1 ] == ids2[ index2 ] )
    {
      temp[ pointer++ ] = ids2[ index2 ];
      index2++;
    }

    // Same window sliding, upper-end test and bisection as andNumBinary, except that each match is
    // written to temp instead of counted.
    while( true )
    {
      if( index2 >= ids2.length ) break;

      if( ids2[ index2 ] > ids1[ max_index1 ] )
      {
        min_index1 = max_index1;
        mid_index1 = ( max_index1 + rate < ( ids1.length - 1 ) ) ? ( max_index1 + rate ) : ( ids1.length - 1 );
        max_index1 = mid_index1;
        if( min_index1 == ( ids1.length - 1 ) ) break;
        continue;
      }
      if( ids1[ max_index1 ] == ids2[ index2 ] )
      {
        temp[ pointer++ ] = ids2[ index2++ ];
        continue;
      }
      while( true )
      {
        mid_index1 = ( min_index1 + max_index1 ) >>> 1;

        if( ids1[ mid_index1 ] > ids2[ index2 ] )
        {
          max_index1 = mid_index1;
        }
        else
        {
          min_index1 = mid_index1;
          if( ids1[ mid_index1 ] == ids2[ index2 ] )
          {
            temp[ pointer++ ] = ids2[ index2 ];
            break;
          }
        }
        if( min_index1 >= ( max_index1 - 1 ) ) break;
      }

      index2++;
    }

    if( temp.length == pointer ) return( temp );

    int[] ids = new int[ pointer ];
    System.arraycopy( temp , 0 , ids , 0 , ids.length );

    return( ids );
  }

  /**
   * An empty side yields a copy of the other, so the caller never gets one of its inputs back.
   */
  public static int[] or( int[] ids1, int[] ids2 )
  {
    if( ids1.length == 0 ) return( cloneArray( ids2 ) );
    if( ids2.length == 0 ) return( cloneArray( ids1 ) );

    return( orLinear( ids1 , ids2 ) );
  }

  /**
   * Merges both lists, writing a shared value once, then appends whichever tail remains; for
   * example, {1,3} and {3,4} fill 3 of 4 slots and are trimmed to {1,3,4}.
   */
  private static int[] orLinear( int[] ids1, int[] ids2 )
  {
    int[] temp = new int[ ids1.length + ids2.length ];

    int index1 = 0;
    int index2 = 0;
    int pointer = 0;

    while( true )
    {
      if( index1 >= ids1.length ) break;
      if( index2 >= ids2.length ) break;
      if( ids1[ index1 ] == ids2[ index2 ] )
      {
        temp[ pointer++ ] = ids1[ index1 ];
        index1++;
        index2++;
      }
      else if( ids1[ index1 ] < ids2[ index2 ] )
      {
        temp[ pointer++ ] = ids1[ index1 ];
        index1++;
      }
      else
      {
        temp[ pointer++ ] = ids2[ index2 ];
        index2++;
      }
    }
    while( true )
    {
      if( index1 >= ids1.length ) break;
      temp[ pointer++ ] = ids1[ index1++ ];
    }
    while( true )
    {
      if( index2 >= ids2.length ) break;
      temp[ pointer++ ] = ids2[ index2++ ];
    }

    if( temp.length == pointer ) return( temp );

    int[] ids = new int[ pointer ];
    System.arraycopy( temp , 0 , ids , 0 , ids.length );

    return( ids );
  }

  private static int[] cloneArray( int[] values )
  {
    int[] clones = new int[ values.length ];
    System.arraycopy( values , 0 , clones , 0 , values.length );
    return( clones );
  }

  /**
   * Keeps the ids1 values absent from ids2 by a merge walk: smaller ids1 values are kept, smaller
   * ids2 values are skipped, shared values are dropped, and any ids1 tail left after ids2 runs out
   * is kept. For example, {1,2,3,5} minus {2,4} gives {1,3,5}.
   */
  public static int[] andNot( int[] ids1, int[] ids2 )
  {
    if( ids1.length == 0 ) return( new int[0] );
    if( ids2.length == 0 ) return( cloneArray( ids1 ) );

    int[] temp = new int[ ids1.length ];
 
    int index1 = 0;
    int index2 = 0;
    int pointer = 0;

    while( true )
    {
      if( index1 >= ids1.length ) break;
      if( index2 >= ids2.length ) break;
      if( ids1[ index1 ] < ids2[ index2 ] )
      {
        temp[ pointer++ ] = ids1[ index1 ];
        index1++;
      }
      else if( ids1[ index1 ] > ids2[ index2 ] )
      {
        index2++;
      }
      else
      {
        index1++;
        index2++;
      }
    }
    while( true )
    {
      if( index1 >= ids1.length ) break;
      temp[ pointer++ ] = ids1[ index1++ ];
    }

    int[] ids = new int[ pointer ];
    System.arraycopy( temp , 0 , ids , 0 , ids.length );

    return( ids );
  }
  
  /**
   * Prints a sample intersection, times merge counting and intersection on large sequences,
   * tabulates average times per path over a grid of sizes, then checks andBinary and and against
   * andLinear on random inputs and prints the mismatch count.
   */
  public static void main( String[] args ) throws Exception
  {
    int[] ids1 = { 1,3,5,7,9,11,13,15,20,30,40 };
    int[] ids2 = { 2,5,13,30,99 };
    int[] ids  = andLinear( ids1 , ids2 );

    System.err.print( "ID: " );
    for( int i=0; i<ids.length; i++ )
    {
      System.err.print( ids[i] + " " );
    }
    System.err.println();

    int loop1 = 5000000;
    int loop2 = 3000000;
    ids1  = new int[ loop1 ];    
    ids2  = new int[ loop2 ];

    {
      long st = System.currentTimeMillis();
      // Multiples of 3 and of 2 are sorted and distinct; their common values are the multiples of
      // 6.
      for( int i=0; i<loop1; i++ ) ids1[i] = i*3;
      for( int i=0; i<loop2; i++ ) ids2[i] = i*2;
      andLinear( ids1 , ids2 );
      long ed = System.currentTimeMillis();
      andNumLinear( ids1 , ids2 );
      long ne = System.currentTimeMillis();

      System.err.println( "AND_METHOD_TIME=" + ( ed - st ) );
      System.err.println( "ANDNUM_METHOD_TIME=" + ( ne - ed ) );
    }

    System.err.println( "TEST: " + BatchUtil.form( String.valueOf( testAnd( 8000000 , 500000 , 500000 , 1 , 3 ) ) , 20 ) );
    System.err.println( "TEST: " + BatchUtil.form( String.valueOf( testAnd( 8000000 , 500000 , 500000 , 1 , 3 ) ) , 20 ) );
    System.err.println( "TEST: " + BatchUtil.form( String.valueOf( testAnd( 8000000 , 500000 , 500000 , 1 , 3 ) ) , 20 ) );
    System.err.println( "TEST: " + BatchUtil.form( String.valueOf( testAnd( 8000000 , 500000 , 500000 , 1 , 3 ) ) , 20 ) );
    System.err.println( "TEST: " + BatchUtil.form( String.valueOf( testAnd( 8000000 , 500000 , 500000 , 1 , 3 ) ) , 20 ) );

    System.err.print( BatchUtil.form( "" , 50 ) );
    System.err.print( BatchUtil.form( "AND_LINEAR" , 20 ) );
    System.err.print( BatchUtil.form( "AND_BINARY" , 20 ) );
    System.err.println( BatchUtil.form( "AND" , 20 ) );    
    
    // Sizes step through 1, 5, 25 and so on up to 390625 in a range of 1000000; andBinary is timed
    // only when the first list is at least as large, since it takes the larger list first.
    for( int i=1; i<1000000; i*=5 )
    {
      for( int j=1; j<1000000; j*=5 )
      {
        System.err.print( BatchUtil.form( "RANGE=1000000 SIZE1=" + i + " SIZE2=" + j , 50 ) );
        System.err.print( BatchUtil.form( String.valueOf( testAndLinear( 1000000 , i , j , 5 , 100 ) ) , 20 ) );
        if( i >= j )
        {
          System.err.print( BatchUtil.form( String.valueOf( testAndBinary( 1000000 , i , j , 5 , 100 ) ) , 20 ) );
        }
        else
        {
          System.err.print( BatchUtil.form( "NONE" , 20 ) );
        }
        System.err.print( BatchUtil.form( String.valueOf( testAnd( 1000000 , i , j , 5 , 100 ) ) , 20 ) );
        System.err.println();
      }
    }

    int mismutch_count = 0;
    int[] segments = new int[]{ 10000 , 100 , 10 };

    for( int s=0; s<segments.length; s++ )
    {
      for( int i=0; i<1000; i++ )
      {
        // size1 runs from 2 to one below the range, and size2 from 2 to at most size1, so
        // andBinary gets its larger list first and neither list is empty.
        int size1  = (int)( Math.random() * ( segments[s] - 2 ) ) + 2;
        int size2  = (int)( Math.random() * ( size1 - 2 ) ) + 2;

        int[] ids11 = testSortedIds( segments[s] , size1 );
        int[] ids22 = testSortedIds( segments[s] , size2 );

        boolean result = validate( andLinear( ids11 , ids22 ) , andBinary( ids11 , ids22 ) );

        System.err.println( "VALIDATION: RANGE=" + segments[s] + " SIZE1=" + size1 + " SIZE2=" + size2 + " RESULT=" + result );

        if( !result )
        {
          System.err.println( "ORIGINAL_IDS1: " + BatchUtil.intArrayToString( ids11 , 1000 ) );
          System.err.println( "ORIGINAL_IDS1: " + BatchUtil.intArrayToString( ids22 , 1000 ) );          
          mismutch_count++;
        }
      }
    }

    System.err.println( "VALIDATION: ERROR_COUNT=" + mismutch_count );

    mismutch_count = 0;
    segments = new int[]{ 10000 , 100 , 10 };

    for( int s=0; s<segments.length; s++ )
    {
      for( int i=0; i<1000; i++ )
      {
        // Here either size may be zero and either may be larger, exercising the empty and swap
        // branches of and.
        int size1  = (int)( Math.random() * segments[s] );
        int size2  = (int)( Math.random() * segments[s] );

        int[] ids11 = testSortedIds( segments[s] , size1 );
        int[] ids22 = testSortedIds( segments[s] , size2 );

        boolean result = validate( andLinear( ids11 , ids22 ) , and( ids11 , ids22 ) );

        System.err.println( "VALIDATION: RANGE=" + segments[s] + " SIZE1=" + size1 + " SIZE2=" + size2 + " RESULT=" + result );

        if( !result )
        {
          System.err.println( "ORIGINAL_IDS1: " + BatchUtil.intArrayToString( ids11 , 1000 ) );          
          System.err.println( "ORIGINAL_IDS1: " + BatchUtil.intArrayToString( ids22 , 1000 ) );          
          mismutch_count++;
        }
      }
    }

    System.err.println( "VALIDATION: ERROR_COUNT=" + mismutch_count );
  }

  /**
   * True when both arrays hold the same values in the same order; on the first difference it
   * prints both arrays and returns false.
   */
  private static boolean validate( int[] ids1 , int[] ids2 )
  {
    if( ids1.length != ids2.length )
    {
      System.err.println( "VALIDATION_ERROR: SIZE_DIFFERENCE" );
      System.err.println( "IDS1: " + BatchUtil.intArrayToString( ids1 , 100 ) );
      System.err.println( "IDS2: " + BatchUtil.intArrayToString( ids2 , 100 ) );
      return( false );
    }
    for( int i=0; i<ids1.length; i++ )
    {
      if( ids1[i] != ids2[i] )
      {
        System.err.println( "VALIDATION_ERROR: IDS1[" + i + "]=" + ids1[i] + " IDS2[" + i + "]=" + ids2[i] );
        System.err.println( "IDS1: " + BatchUtil.intArrayToString( ids1 , 100 ) );
        System.err.println( "IDS2: " + BatchUtil.intArrayToString( ids2 , 100 ) );
        return( false );
      }
    }

    return( true );
  }

  /**
   * Average milliseconds per call: each round draws fresh lists outside the timed span, then times
   * loop_num calls; for example, 5 rounds of 100 calls totalling 250 ms give 0.5. The next two
   * helpers measure andBinary and and in the same way.
   */
  private static float testAndLinear( int range , int idSize1 , int idSize2 , int exe_num , int loop_num )
  {
    long total_time = 0;
    for( int i=0; i<exe_num; i++ )
    {
      int[] ids1 = testSortedIds( range , idSize1 );
      int[] ids2 = testSortedIds( range , idSize2 );
      long st = System.currentTimeMillis();
      for( int j=0; j<loop_num; j++ )
      {
        andLinear( ids1 , ids2 );
      }
      total_time += System.currentTimeMillis() - st;
    }
    return( total_time / (float)( exe_num * loop_num ) );
  }

  private static float testAndBinary( int range , int idSize1 , int idSize2 , int exe_num , int loop_num )
  {
    long total_time = 0;
    for( int i=0; i<exe_num; i++ )
    {
      int[] ids1 = testSortedIds( range , idSize1 );
      int[] ids2 = testSortedIds( range , idSize2 );
      long st = System.currentTimeMillis();
      for( int j=0; j<loop_num; j++ )
      {
        andBinary( ids1 , ids2 );
      }
      total_time += System.currentTimeMillis() - st;
    }
    return( total_time / (float)( exe_num * loop_num ) );
  }

  private static float testAnd( int range , int idSize1 , int idSize2 , int exe_num , int loop_num )
  {
    long total_time = 0;
    for( int i=0; i<exe_num; i++ )
    {
      int[] ids1 = testSortedIds( range , idSize1 );
      int[] ids2 = testSortedIds( range , idSize2 );
      long st = System.currentTimeMillis();
      for( int j=0; j<loop_num; j++ )
      {
        and( ids1 , ids2 );
      }
      total_time += System.currentTimeMillis() - st;
    }
    return( total_time / (float)( exe_num * loop_num ) );

  }

  /**
   * Builds idSize distinct random values in [0, range) in ascending order; idSize must not exceed
   * range, or the set could never reach that size. QuickSort.sort yields an order of indices,
   * which is read back through values.
   */
  private static int[] testSortedIds( int range , int idSize )
  {
    IntHashSet set = new IntHashSet();
    while( set.size() < idSize )
    {
      set.add( (int)( Math.random() * range ) );
    }
    
    int[] values = set.values();
    int[] sortIndex = QuickSort.sort( values );

    System.gc();

    int[] ids = new int[ idSize ];
    for( int i=0; i<ids.length; i++ )
    {
      ids[i] = values[ sortIndex[ i ] ];
    }

    set = null;
    
    return( ids );
  }
}
