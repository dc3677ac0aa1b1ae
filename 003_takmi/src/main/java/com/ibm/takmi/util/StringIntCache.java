/*
 * Maps String keys to int values in a fixed number of slots, and once every slot is used it reuses
 * the slot of the least recently read entry. Slot indices are shared by parallel arrays: keys and
 * values hold the entry, hashPointers and hashNextPointers form chained hash buckets, and
 * listNextPointers and listPrevPointers form a doubly linked recency list whose head is the most
 * recently read or inserted slot. UNAVAILABLE_VALUE serves both as the empty link in every pointer
 * array and as the miss result of get, which is why put refuses to store it. get and put are
 * synchronized, and each keeps the hash chains and the recency list consistent with each other.
 */
package com.ibm.takmi.util;

import java.io.Serializable;

/**
 * <p>固定サイズキャッシュを実装するクラス
 */
public class StringIntCache implements Serializable {
    /** キャッシュ最大数 */
    private final int capacity;
    
    /** キャッシュ済み要素の総数 */
    private int count;
    
    /** Keyのリスト */
    private String[] keys;
    
    /** Valueのリスト */
    private int[] values;
    
    /** 構造体未定義のValue */
    public static final int UNAVAILABLE_VALUE=Integer.MIN_VALUE;
    
    /** Tableのサイズ */
    private int tableSize;
    
    /** Tableのサイズ ≧ キャッシュ最大数 の係数 */
    private final static float TABLE_SIZE_FACTOR=(float)1.5;
    
    /** ハッシュテーブルのポインタ*/
    private int[] hashPointers;

    /** ハッシュテーブルの対応構造体からリンクリストの次構造体へのポインタ */
    private int[] hashNextPointers;
    
    /** LRUリストの先頭構造体へのポインタ */
    private int listFirstPointer;
    
    /** LRUリストの末尾構造体へのポインタ */
    private int listLastPointer;
    
    /** 対応構造体からLRUリストの次構造体へのポインタ */
    private int[] listNextPointers;

    /** 対応構造体からLRUリストの前構造体へのポインタ */
    private int[] listPrevPointers;
    
    /** キャッシュ要求数のデフォルト値 */
    private final static long DEFAULT_COUNT_SUM=1;
    
    /** キャッシュ要求数の合計 */
    private long countSum;
    
    /** キャッシュ命中数の合計 */
    private long hitCountSum;
    
    /** 
     * コンストラクタ
     * @param capacity キャッシュ容量(2以上の数値で指定)
     */
    public StringIntCache(int capacity){
        // The limit of two is needed by eviction: when the cache is full, put reads the tail
        // slot's predecessor to make it the new tail, and that predecessor exists only when at
        // least two slots are linked.
        if(capacity<=1){
            throw new RuntimeException("capacity must be more than or equal to 2.");
        }
        this.capacity=capacity;
        // The bucket count is capacity times 1.5, truncated, so the table is larger than the
        // number of entries; for capacity 5 this gives 7 buckets.
        this.tableSize=(int)(this.capacity*TABLE_SIZE_FACTOR);
        this.count=0;
        
        // キーと値のそれぞれの領域を作成
        this.keys=new String[this.capacity];
        this.values=new int[this.capacity];
        for(int i=0;i<this.capacity;i++){
            this.values[i]=UNAVAILABLE_VALUE;
        }
        
        // ハッシュのテーブルを作成
        this.hashPointers=new int[this.tableSize];
        // Every bucket starts with no chain.
        for(int i=0;i<this.tableSize;i++){
            this.hashPointers[i]=UNAVAILABLE_VALUE;
        }
        
        // ハッシュリストを作成
        this.hashNextPointers=new int[this.capacity];
        for(int i=0;i<this.capacity;i++){
            this.hashNextPointers[i]=UNAVAILABLE_VALUE;
        }

        // LRUリストを作成
        this.listNextPointers=new int[this.capacity];
        // The recency link arrays start as copies of the hash link array, which holds only
        // UNAVAILABLE_VALUE, so every slot begins with no neighbours.
        System.arraycopy(this.hashNextPointers,0,this.listNextPointers,0,this.capacity);
        this.listPrevPointers=new int[this.capacity];
        System.arraycopy(this.hashNextPointers,0,this.listPrevPointers,0,this.capacity);
        this.listFirstPointer=UNAVAILABLE_VALUE;
        this.listLastPointer=UNAVAILABLE_VALUE;
                
        // ヒット率をリセット
        resetHitCount();
    }
    
    /** 
     * ヒット率をリセットするメソッド
     */
    public void resetHitCount(){
        // countSum starts at 1 rather than 0, so cacheHitRate never divides by zero; after 4
        // requests with 3 hits, the rate reads 3/(1+4) = 0.6.
        this.countSum=DEFAULT_COUNT_SUM;
        this.hitCountSum=0;
    }
    
    /** 
     * キャッシュから値を取得する
     * @param key 取得したい要素のキー
     * @return 値
     */
    public synchronized int get(String key){
        // キーが存在しない場合はキャッシュミスとして扱う。
        if(key==null){
            // A null key returns the miss value without being counted as a request.
            return UNAVAILABLE_VALUE;
        }
        
        // 要求
        this.countSum++;
        
        // キーに対応するハッシュテーブルのポインタを取得
        int tablePointer=(key.hashCode()&0x7FFFFFFF)%this.tableSize;
        
        // Masking with 0x7FFFFFFF clears the sign bit, so a negative hashCode still gives a bucket
        // in 0..tableSize-1; the loop then follows hashNextPointers along that bucket's chain.
        int index=this.hashPointers[tablePointer];
        for(;;index=this.hashNextPointers[index]){
            // 投入されていない場合は、キャッシュミスとして検索終了
            if(index==UNAVAILABLE_VALUE){
                return UNAVAILABLE_VALUE;
            }
            // キー文字列と一致
            if(key.equals(this.keys[index])){
                // LRUリストの先頭でなければ、移動する。
                if(index!=this.listFirstPointer){
                    // A found slot is unlinked and relinked at the head so that the tail stays the
                    // least recently read. When it is the tail, its predecessor becomes the new
                    // tail; that predecessor always exists here because the slot is not also the
                    // head.
                    if(index==this.listLastPointer){
                        this.listLastPointer=this.listPrevPointers[this.listLastPointer];
                        this.listNextPointers[this.listLastPointer]=UNAVAILABLE_VALUE;
                        this.listPrevPointers[index]=UNAVAILABLE_VALUE;
                        this.listNextPointers[index]=this.listFirstPointer;
                        this.listPrevPointers[this.listFirstPointer]=index;
                        this.listFirstPointer=index;
                    } else {
                        // For a slot in the middle, its two neighbours are joined to each other
                        // before the slot is pushed to the head.
                        this.listNextPointers[this.listPrevPointers[index]]=this.listNextPointers[index];
                        this.listPrevPointers[this.listNextPointers[index]]=this.listPrevPointers[index];
                        this.listPrevPointers[index]=UNAVAILABLE_VALUE;
                        this.listNextPointers[index]=this.listFirstPointer;
                        this.listPrevPointers[this.listFirstPointer]=index;
                        this.listFirstPointer=index;
                    }
                }
                //　ヒット
                this.hitCountSum++;
                // Only a hit raises hitCountSum; a miss returned earlier raises only countSum.
                return this.values[index];
            }
        }
    }
    
    /** 
     * キャッシュに値を設定する。
     * @param key 値のキー
     * @param value 値の内容
     */
    public synchronized void put(String key,int value){
        // キーがnull、または値が未定義値の場合は、処理を行わない。
        if(key==null || value==UNAVAILABLE_VALUE){
            // Rejecting UNAVAILABLE_VALUE keeps a miss from get distinct from any stored value.
            return ;
        }
        
        // キーに対応するハッシュテーブルのポインタを取得
        int tablePointer=(key.hashCode()&0x7FFFFFFF)%this.tableSize;
        
        // 既にキーが登録されているか検索
        int index=this.hashPointers[tablePointer];
        // For a key that is already present, only its value is changed; its place in the recency
        // list stays the same, so a write does not count as a use.
        for(;;index=this.hashNextPointers[index]){
            // 見つからなかった場合は、検索を中断する。
            if(index==UNAVAILABLE_VALUE){
                break;
            }
            // 既にキーが登録されている場合は、値を保存して処理を終了。
            if(key.equals(this.keys[index])){
                // 値を設定
                this.values[index]=value;
                return;
            }
        }
        
        // キーが登録されていない場合は、新規に追加を行う。
        
        // キャッシュがいっぱいの場合は、LRUリストの末尾の項目を削除する
        if(this.count>=this.capacity){
            // リストの最後 = 最後に参照されてから最も時間が経っている
            index=this.listLastPointer;
            // 最後のポインタを1つ前に移動し、一番後ろにするノードのNEXTからNULLへ。
            this.listLastPointer=this.listPrevPointers[this.listLastPointer];
            // Eviction reuses the tail slot. It is relinked as the head, so after these steps
            // listFirstPointer names the slot that will receive the new key.
            this.listNextPointers[this.listLastPointer]=UNAVAILABLE_VALUE;
            // LRUリストの最後のノードのPREVをNULLへ
            this.listPrevPointers[index]=UNAVAILABLE_VALUE;
            // LRUリストの最後のNEXTを先頭ノードに
            this.listNextPointers[index]=this.listFirstPointer;
            // LRUリストの先頭ノードのPREVをLAST(i)に
            this.listPrevPointers[this.listFirstPointer]=index;
            // 最後ノードを先頭ノードに
            this.listFirstPointer=index;
            // ハッシュテーブルからの削除を行う。
            // ハッシュテーブルから削除のためのハッシュテーブルポインタ
            int prevTablePointer=(this.keys[index].hashCode()&0x7FFFFFFF)%this.tableSize;
            // The evicted slot still holds its old key, whose hash picks the bucket to search. The
            // loop walks that chain, with prev one step behind, until it reaches the slot that is
            // now at the head of the recency list.
            index=this.hashPointers[prevTablePointer];
            int prev=UNAVAILABLE_VALUE;
            for(;;){
                if(index==UNAVAILABLE_VALUE){
                    break;
                }
                if(this.listFirstPointer==index){
                  if(prev==UNAVAILABLE_VALUE){
                      // When the slot is first in its chain, the bucket pointer itself moves past
                      // it (hashPointers[prevTablePointer] equals index here); otherwise the
                      // predecessor in the chain is linked past it.
                      this.hashPointers[prevTablePointer]=this.hashNextPointers[this.hashPointers[prevTablePointer]];
                  } else {
                      this.hashNextPointers[prev]=this.hashNextPointers[index];
                  }
                  break;
                }
                prev=index;
                index=this.hashNextPointers[index];
            }
            
            // 登録を行う
            this.keys[this.listFirstPointer]=key;
            // The reused slot gets the new key and value and is pushed onto the front of the new
            // key's bucket chain; count stays at capacity.
            this.values[this.listFirstPointer]=value;
            this.hashNextPointers[this.listFirstPointer]=this.hashPointers[tablePointer];
            this.hashPointers[tablePointer]=this.listFirstPointer;
            
            return;
        }
        
        // キャッシュに空きがある場合は、キャッシュに新しいエントリーを作成
        this.keys[this.count]=key;
        // While free slots remain, entries fill slots 0, 1, 2 and so on in order, so slot count is
        // always the next unused one.
        this.values[this.count]=value;
        // ハッシュテーブルアレイのリンクを設定
        // 今現在ハッシュテーブルに登録されている先頭から1つ後ろにつなぐ
        this.hashNextPointers[this.count]=this.hashPointers[tablePointer];
        // ハッシュテーブルの指すtablePointer位置に今のノードの位置を設定する
        this.hashPointers[tablePointer]=this.count;
        
        // LRUリストを設定
        // リストの先頭データ領域
        if(this.listFirstPointer==UNAVAILABLE_VALUE){
            // The first entry becomes both head and tail of the recency list.
            this.listFirstPointer=this.count;
            this.listLastPointer=this.count;
        } else {
            // 新ノードのNEXTを現在の先頭ノードに
            this.listNextPointers[this.count]=this.listFirstPointer;
            // LRUリストの現在の先頭ノードのPREVを新ノードにする。
            this.listPrevPointers[this.listFirstPointer]=this.count;
            // 先頭を自分自身に。
            this.listFirstPointer=this.count;
        }
        
        // Only this path raises count, so count never exceeds capacity.
        this.count++;
    }
    
    // Getter
    /** キャッシュ済み要素の総数を取得 */
    public int cacheCount(){
        return this.count;
    }
    /** キャッシュヒット率の取得 */
    public double cacheHitRate(){
        // Hits divided by requests plus one, the extra one coming from DEFAULT_COUNT_SUM.
        return ((double)this.hitCountSum/(double)this.countSum);
    }
    /** キャッシュ上限値の取得 */
    public int cacheSize(){
        return this.capacity;
    }
    
    /** ハッシュテーブルの状況を出力するためのメソッド */
    public synchronized String stringValueOfHashtable(){
        StringBuffer buffer=new StringBuffer();
        boolean first=true;
        // Lists slots in slot order 0 to count-1, not by bucket or by recency, for example
        // "key[a]-->value[1],key[b]-->value[2]".
        for(int i=0;i<this.count;i++){
            // 区切り文字の挿入
            if(first==true){
                first=false;
            } else {
                buffer.append(",");
            }
            buffer.append(new StringBuffer().append("key[").append(this.keys[i]).append("]-->value[").append(this.values[i]).append("]").toString());
        }
        return new String(buffer);
    }
    
    /** キャッシュリストの状況を出力するためのメソッド */
    public synchronized String stringValueOfList(){
        StringBuffer buffer=new StringBuffer();
        // Walks from the most to the least recently used slot, printing each as [previous
        // key:key:next key] with "null" at the ends, and marks the tail with "(last)".
        for(int i=this.listFirstPointer;i != UNAVAILABLE_VALUE;i=this.listNextPointers[i]){
            String prev=(this.listPrevPointers[i]==UNAVAILABLE_VALUE)?"null":this.keys[this.listPrevPointers[i]];
            String next=(this.listNextPointers[i]==UNAVAILABLE_VALUE)?"null":this.keys[this.listNextPointers[i]];
            buffer.append(new StringBuffer().append("[").append(prev).append(":").append(this.keys[i]).append(":").append(next).append("] ").toString());
            if(i==this.listLastPointer){
                buffer.append("(last)");
            }
        }
        return new String(buffer);
    }
    
    
    public static void main(String args[]) throws Exception {
        System.err.println("StringIntCache TEST");
        System.err.println("PERFORMANCE_TEST");

        StringIntCache cache=new StringIntCache(5000000);
        
                            
        // キャッシュの要求
        long startTime=System.currentTimeMillis();
        
        long maxTime=0;
                
        for(int i=0;i<10000000;i++){
            long measureTime=System.currentTimeMillis();
            long memoryBefore=BatchUtil.memoryUsage();
            
            // キャッシュ登録
            int value=(int)(Math.random()*(double)i);
            // The stored value is the number in its own key, "keyword_" plus the value, so any hit
            // must return the number of the requested key.
            cache.put(new StringBuffer().append("keyword_").append(value).toString(),value);
            
            // キャッシュ取得
            int key=(int)(Math.random()*(double)i);
            int v=cache.get(new StringBuffer().append("keyword_").append(key).toString());
            
            long nmeasureTime=System.currentTimeMillis();
            long memoryAfter=BatchUtil.memoryUsage();
            // Prints each new maximum time for one put and get pair, with the current entry count
            // and the memory change across that pair.
            if(nmeasureTime-measureTime>maxTime){
                maxTime=nmeasureTime-measureTime;
                System.err.println(new StringBuffer().append("MAX_TIME_UPDATED TIME=").append(maxTime).append(" LIST=").append(cache.count).append(" MEMORY=").append((memoryAfter-memoryBefore)).toString());
            }

            // キャッシュが含まれていることを確認
            if(v>=0 && v!=key){
                // A non-negative result (a miss is Integer.MIN_VALUE) that differs from the
                // requested number means a wrong entry was returned, and the test exits with
                // status 1.
                System.err.println("ERROR!");
                System.exit(1);
            }
            
            // Every million iterations, prints a progress line with the last put and get and the
            // memory readings.
            if((i+1)%(1000*1000)==0){
                System.err.print(BatchUtil.form(new StringBuffer().append("SAMPLE CURRENT_PROCESSED_COUNT=").append((i+1)).toString(),40));
                System.err.print(BatchUtil.form(new StringBuffer().append("PUT=").append(value).toString(),15));
                System.err.print(BatchUtil.form(new StringBuffer().append("GET=").append(v).toString(),20));
                System.err.print(BatchUtil.form(new StringBuffer().append("MEMORY=").append(BatchUtil.memoryUsage()).toString(),20));
                System.err.println(new StringBuffer().append("MEMORY_DELTA=").append((memoryAfter-memoryBefore)).toString());
            }
        }
        long endTime=System.currentTimeMillis();
        System.err.println(new StringBuffer().append("TIME=").append((endTime-startTime)).toString());
        
        System.err.println("FINISHED");
    }
}
