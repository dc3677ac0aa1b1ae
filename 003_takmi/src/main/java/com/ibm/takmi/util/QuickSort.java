/*
 * Sorts int, double or Comparable arrays without moving the values and returns an ordering vector:
 * an index array whose k-th entry points at the k-th smallest value, so values[po[k]] rises as k
 * grows. Each public sort checks for empty input and hands the whole range to a matching sort1,
 * which runs an iterative quicksort over the index array using two stacks of pending segments and
 * a random pivot. reversePointers turns such a vector into descending order, and main times and
 * checks the int sort and exercises the Comparable one.
 */
package com.ibm.takmi.util;

import java.util.Random;

public class QuickSort {
        
    /** <p><b>Description</b><br>              Change an ordering vector of forward for only one of backward.</p>
     *                                                                                                               
     *  @param   po     Int[].       Vector of pointers.                                                                        */
                            
    public static int[] reversePointers(int po[])
    {
        // Builds a new array with the entries in reverse, leaving po as it was, so an ascending
        // vector from sort becomes a descending one; for example {1,2,0} becomes {0,2,1}.
        int ip[] = new int[po.length];
        for(int i = 0; i < po.length; i++)
            ip[i] = po[po.length - 1 - i];
        return ip;
    }

    /** <p><b>Description</b><br>                  Sort a list of integer values.</p>
     *                    
     *  @param   ip      Int[].          Values.
     *                                                                                                                        */
     
    public static int[] sort(int ip[])
    {
        // Null or empty input returns a zero-length vector; without this, sort1 would get left 0
        // and right -1 and call Random.nextInt with a negative bound, which throws.
        if (ip == null || ip.length == 0) return new int[0];
        return sort1(ip, 0, ip.length - 1);
    }

    /** <p><b>Description</b><br>              Sort a list of real values.</p>
     *                                                                                                        
     *  @param   rp  Double[].             Values.                                                                             */

    public static int[] sort(double rp[])
    {
        if (rp == null || rp.length == 0) return new int[0];
        return sort1(rp, 0, rp.length - 1);
    }

    /** <p><b>Description</b><br>              Sort a list of general values.</p>
     *                                                                                                        
     *  @param   op     Comparable[].   Values.                                                                         */

    public static int[] sort(Comparable op[]) 
    {
        if (op == null || op.length == 0) return new int[0];
        return sort1(op, 0, op.length - 1);
    }

    /** <p><b>Description</b><br> Sort a list of integer values, using OCCURRENCES OVER BOTH SIDES QUICKSORT algorithm.</p>
     *                    
     *  @param   ip       Int[].        Values.
     *  @param   left     Int.          Leftist element of the segment.
     *  @param   right    Int.          Rightist element of the segment.
     *  @return           Int[].        Resulting ordering vector.                             */

    private static int[] sort1(int ip[], int left, int right) 
    {   
        // The two stacks are pushed and popped in pairs, so the top of lefts and the top of rights
        // always bound the same pending segment; they take the place of recursion, so the depth of
        // splitting never grows the call stack.
        IntStack lefts  = new IntStack();
        IntStack rights = new IntStack();
        int pivot, l_hold, r_hold;
        // Starts as the identity permutation and only its entries are swapped, so the caller's
        // values are never reordered.
        int po[] = new int[ip.length];
        for(int i = 0; i < ip.length; i++) 
            po[i] = i;
        lefts.push(left); 
        rights.push(right);
        // Seeding with the array length makes the pivot choices repeat for arrays of the same
        // length, so equal input always yields the same vector.
        Random rn = new Random(ip.length);
        while(!lefts.empty())  {
            left  = lefts.pop();
            right = rights.pop();
            pivot = (left + right) >>> 1;
            // The bound to nextInt is exclusive, so the pivot index falls between left and
            // right-1; for left 4 and right 7, nextInt(3) gives 0 to 2 and the pivot is 4, 5 or 6.
            if (left != right) pivot = left + rn.nextInt(right - left);
            // The pivot value is copied first because the swaps below can move the index stored at
            // po[pivot].
            int pp = ip[po[pivot]];
            l_hold = left;
            r_hold = right;
            // Hoare partition: left stops at a value not below pp and right at a value not above
            // it, so the pivot value stops both scans inside the segment; values equal to pp are
            // swapped as well, which spreads duplicates over both sides.
            do { 
                while (ip[po[left]] < pp) left ++; 
                while (ip[po[right]] > pp) right --; 
                // Once the scans cross, every value in [l_hold, right] is at most pp and every
                // value in [left, r_hold] is at least pp.
                if (left <= right) {
                    int inter  = po[left]; 
                    po[left]   = po[right]; 
                    po[right]  = inter;
                    left ++; 
                    right --;
                }
            } while (left <= right);
            // Only parts with two or more entries are pushed, because a part of one or zero
            // entries is already in order.
            if (l_hold < right) { 
                lefts.push(l_hold); 
                rights.push(right);  
            } if (left < r_hold) { 
                lefts.push(left);   
                rights.push(r_hold); 
            }
        }
        // For values {30,10,20} the result is {1,2,0}: index 1 holds 10, then 20, then 30.
        return po;
    }

    /** <p><b>Description</b><br> Sort a list of real values, using OCCURRENCES OVER BOTH SIDES QUICKSORT algorithm.</p>
     *                    
     *  @param   rp       Double[].     Values.
     *  @param   left     Int.          Leftist element of the segment.
     *  @param   right    Int.          Rightist element of the segment.
     *  @return           Int[].        Resulting ordering vector.                              */

    private static int[] sort1(double rp[], int left, int right) 
    {   
        IntStack lefts  = new IntStack();
        IntStack rights = new IntStack();
        int pivot, l_hold, r_hold;
        int po[] = new int[rp.length];
        for(int i = 0; i < rp.length; i++) 
            po[i] = i;
        lefts.push(left); 
        rights.push(right);
        Random rn = new Random(rp.length);
        while(!lefts.empty())  {
            left  = lefts.pop();
            right = rights.pop();
            pivot = (left + right) >>> 1;
            if (left != right) pivot = left + rn.nextInt(right - left);
            // The double key is copied out and the pivot, partition and stacks work as in the int
            // version.
            double pp = rp[po[pivot]];
            l_hold = left;
            r_hold = right;
            do {
                while (rp[po[left]] < pp) left ++; 
                while (rp[po[right]] > pp) right --; 
                if (left <= right) {
                    int inter = po[left]; 
                    po[left]  = po[right]; 
                    po[right] = inter; 
                    left ++; 
                    right --;
                }
            } while (left <= right);
            if (l_hold < right) { 
                lefts.push(l_hold); 
                rights.push(right); 
            } if (left < r_hold) { 
                lefts.push(left); 
                rights.push(r_hold); 
            }
        }
        return po;
    }

    /** <p><b>Description</b><br> Sort a list of general values, using OCCURRENCES OVER BOTH SIDES QUICKSORT algorithm.</p>
     *                    
     *  @param   op       Comparable[]. Values.
     *  @param   left     Int.          Leftist element of the segment.
     *  @param   right    Int.          Rightist element of the segment.
     *  @return           Int[].        Resulting ordering vector.                               */

    private static int[] sort1(Comparable op[], int left, int right) 
    {   
        IntStack lefts  = new IntStack();
        IntStack rights = new IntStack();
        int pivot, l_hold, r_hold;
        int po[] = new int[op.length];
        for(int i = 0; i < op.length; i++) 
            po[i] = i;
        lefts.push(left); 
        rights.push(right);
        Random rn = new Random(op.length);
        while(!lefts.empty())  {
            left  = lefts.pop();
            right = rights.pop();
            pivot = (left + right) >>> 1;
            if (left != right) pivot = left + rn.nextInt(right - left);
            // The order comes from each element's compareTo, so a String array, as main uses,
            // sorts lexicographically.
            Comparable pp = op[po[pivot]];
            l_hold = left;
            r_hold = right;
            do {
                while (op[po[left]].compareTo(pp) < 0) left ++; 
                while (op[po[right]].compareTo(pp) > 0) right --; 
                if (left <= right) {
                    int inter = po[left]; 
                    po[left]  = po[right]; 
                    po[right] = inter; 
                    left ++; 
                    right --;
                }
            } while (left <= right);
            if (l_hold < right) { 
                lefts.push(l_hold); 
                rights.push(right); 
            } if (left < r_hold) { 
                lefts.push(left); 
                rights.push(r_hold); 
            }
        }
        return po;
    }

    /**
     * Writes everything to standard error. It times one million random ints and then one million
     * patterned ints, printing the first thousand before and after each sort. It then sorts 10000
     * random arrays, exiting with status 1 on the first order error, and finally sorts 100000
     * random strings and prints the first twenty.
     */
    public static void main(String args[]) 
    {
        int[] ips = new int[1000000];
        for(int i = 0; i < ips.length; i++) {
            ips[i] = (int)(Math.random() * 50000000.0);
            if (i < 1000) System.err.print(ips[i] + " ");
        }
        System.err.println();
        long t1 = System.currentTimeMillis();
        int[] po = sort(ips);
        long t2 = System.currentTimeMillis();
        for(int k = 0; k < ips.length; k++) {
            if (k < 1000) System.err.print(ips[po[k]] + " ");
        }
        System.err.println();
        System.err.println("TIME_FOR_1000000_VALUES=" + (t2 - t1));

        int[] ips2 = new int[1000000];
        for(int i = 0; i < ips2.length; i++) {
            // Even i keeps i and odd i becomes 2i, giving 0,2,2,6,4,10, a mostly rising run with
            // repeated values.
            ips2[i] = (i % 2 == 0) ? i : 2 * i;
            if (i < 1000) System.err.print(ips2[i] + " ");
        }
        System.err.println();
        t1 = System.currentTimeMillis();
        int[] po2 = sort(ips2);
        t2 = System.currentTimeMillis();
        for(int k = 0; k < ips2.length; k++) {
            if (k < 1000) System.err.print(ips2[po2[k]] + " ");
        }
        System.err.println();
        System.err.println("TIME_FOR_1000000_VALUES=" + (t2 - t1));

        for(int l = 0; l < 10000; l++) {
            int N = (int)(Math.random() * 5000);
            int Range = (int)(Math.random() * 50000);
            int ta[] = new int[N];
            for(int k = 0; k < ta.length; k++) 
                ta[k] = (int)(Math.random() * Range);
            int po1[] = sort(ta);
            for(int k = 0; k < ta.length; k++) 
                if (k > 0 && ta[po1[k]] < ta[po1[k - 1]]) {
                    System.err.println("MONOTONICITY_ERROR: " + k);
                    System.exit(1);
                }
            IntIntHashTable t = new IntIntHashTable();
            IntIntHashTable tp = new IntIntHashTable();
            for(int k = 0; k < ta.length; k++) {
                t.add(ta[k], 1);
                tp.add(ta[k], 1);
            }
            if (t.size() != tp.size()) System.err.println("OCCURRENCE_ERROR: ORIGINAL_VARIATION=" + t.size() + " SORTED_VARIATION=" + tp.size());
            int[] keys = t.keys();
            for(int k = 0; k < keys.length; k++) 
                if (t.get(keys[k]) != tp.get(keys[k])) {
                    System.err.println("OCCURRENCE_ERROR: VALUE=" + keys[k]);
                    System.exit(1);
                } 
        }

        String[] s = new String[100000];
        for(int i = 0; i < s.length; i++) {
            // Lengths run from 5 to 14 characters, and each character code from 40 to 119.
            char[] c = new char[5 + (int)(Math.random() * 10)];
            for(int k = 0; k < c.length; k++) 
                c[k] = (char)(40 + (int)(Math.random() * 80));
            s[i] = new String(c);
        }
        int[] pos = sort(s);
        for(int k = 0; k < 20; k++) 
            System.err.print(s[pos[k]] + " ");
        System.err.println();
        System.err.println("FINISHED");
    }
 
}
