/*
 * Gives each string an integer ID that starts at groupId times numberOfKeywordsPerGroup, keeping
 * the string-to-ID pairs in a SerializableStringIntHashtable that is either loaded from this
 * group's existing file or started empty. Strings are added through put, which enforces the
 * per-group limit. close then serializes the table to the file named by fileName and walks its
 * values block to build the reverse map through IntStringMapWriter. close must come last, since it
 * sets the table to null and any later put, size or close ends in a NullPointerException.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.impl.std.idx.SerializableStringIntHashtable;
import com.ibm.takmi.impl.std.idx.SerializableStringIntHashtableReader;
import com.ibm.takmi.impl.std.idx.VirtualByteArray;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 文字列に固有なIDを割り振り、その対応をファイルにシリアライズする。
 */
public class StringIdWriter {

    // ロガー
    private static final Logger logger = Logger.getLogger(StringIdWriter.class.getName());

    // デフォルトのハッシュテーブルのサイズ
    public static final int DEFAULT_TABLE_SIZE = 20000000;

    // デフォルトのキャッシュサイズ
    public static final int DEFAULT_CACHE_SIZE = 3000000;

    // 各グループにおける最大キーワード数
    private int numberOfKeywordsPerGroup;

    // インデックスのグループのID
    private int groupId;

    // 文字列から整数値への表の保存先ファイル
    private File siFile;

    // 文字列と整数値の対応を保持するハッシュテーブル
    private SerializableStringIntHashtable siWriter;

    // ファイルを保存するディレクトリ
    private File directory;

    // ファイルの名前
    private String fileName;

    /**
     * コンストラクタ
     * 
     * @param keywordsPerGroup 1グループのキーワード数
     * @param groupId 処理対象のグループID
     * @param directory 整数IDと文字列の対応を保持するファイルを保存するディレクトリ
     * @param fileName 基本ファイル名
     * @param useExname 既存のstrtoidファイルを使用するならtrue
     * @throws InternalMilneException
     */
    public StringIdWriter(int keywordsPerGroup, int groupId, File directory, String fileName, boolean useExname) throws InternalMilneException
    {
    	// indexの構築時の1グループのキーワード数
    	this.numberOfKeywordsPerGroup = keywordsPerGroup;
    	
    	// indexのグループのID
    	this.groupId = groupId;
    	
        this.directory = directory;
        this.fileName  = fileName;
        
        // 既存のstrtoidがあれば、それを使用する
        this.siFile = new File(directory, StringIdWriter.fileName(fileName, groupId));
        // With useExname false any existing file is ignored and close later serializes to the same
        // path; with true, a missing file is only logged and an empty table is used, so no error
        // is raised here.
        if (useExname) {
        	if (this.siFile.exists()) {
                // If an old index file exists, the index file is read.
                this.siWriter = new SerializableStringIntHashtable(this.siFile);
            } else {
                // An old index file doesn't exist, the new index file will be created.
                logger.log(Level.INFO,
                    "IUSS0413I The old index file not found: " + this.siFile.getAbsolutePath() +
                    " The new index will be created.");
                this.siWriter = new SerializableStringIntHashtable();
            }
	    // 既存のstrtoidを使用しないならば新規生成
        } else {
        	this.siWriter = new SerializableStringIntHashtable();
        }
    }

    public int put(String str) throws InternalMilneException
    {
        // The candidate ID is the group base plus the table size before this insertion: with
        // 100000000 keywords per group, group 3 and 5 entries already stored, the candidate is
        // 300000005. What is returned is the value the table's put reports for str.
        int value = this.siWriter.put(str, this.numberOfKeywordsPerGroup * this.groupId + this.siWriter.size());
        // The check runs after insertion with a strict comparison, so a table of exactly
        // numberOfKeywordsPerGroup entries is accepted; the insertion that takes it one past the
        // limit, whose candidate ID equals the next group's base, raises the exception instead of
        // returning.
        if (this.siWriter.size() > this.numberOfKeywordsPerGroup) {
            String message = "The number of the keyword in one group exceeded the limit." +
                " Please see the database_config.xml parameter (impl=standard)." +
                " number_of_kewords_per_group=" + this.numberOfKeywordsPerGroup;
            logger.log(Level.SEVERE, "IUSS0414E " + message);
            throw new InternalMilneException(message);
        }
        return value;
    }
    
    public int size() {
        return this.siWriter.size();
    }

    /**
     * 文字列と整数値の対応をファイルに保存して、シリアライズされたハッシュテーブルオブジェクトを破棄します。
     */
    public void close() throws InternalMilneException
    {
        // A failure in the try block is held in ex so that isWriter is still closed in finally; if
        // closing also fails, that exception replaces the held one, and whichever remains is
        // thrown only after cleanup.
        InternalMilneException ex = null;

        // 整数値から文字列を取得する表を保存
        IntStringMapWriter isWriter = null;
        try {
            // 文字列から整数値への表をファイルにシリアライズする
            this.siWriter.serialize(this.siFile);

            logger.log(Level.INFO,
                "IUSS0415I The string id index serialized: count=" + this.siWriter.size());

            isWriter = new IntStringMapWriter(this.directory, this.fileName, this.groupId, this.siWriter.valuesBlockOffset());

            // 値ブロックを先頭から順に走査する
            VirtualByteArray valuesBlock = this.siWriter.getValuesBlock();
            int offset = 0;
            // One record is read per stored entry, starting at offset 0: the int at each record's
            // start is passed to isWriter and also sets the step to the next record, 12 bytes plus
            // that value, so values 6 and 10 place the first three records at offsets 0, 18 and
            // 40.
            for (int i = 0; i < this.siWriter.size(); i++) {
                // レコード先頭の整数値を書き出し、次のレコードへ進む
                int length = valuesBlock.getInt(offset);
                isWriter.put(length);
                offset += 12 + length;
            }
        } catch (InternalMilneException e) {
            ex = e;
        } finally {
            if (isWriter != null) {
                try {
                    isWriter.close();
                } catch (InternalMilneException e) {
                    ex = e;
                }
            }
        }
        if (ex != null) {
            throw ex;
        }

        this.siWriter = null;
    }

    // 名前を取得するためのクラスメソッド
    public static String fileName(String requestedFileName, int groupId)
    {
        // A null or empty base name drops the prefix: group 3 gives grp_3.str_to_int, while base
        // name test gives test.grp_3.str_to_int.
        if (requestedFileName == null || requestedFileName.length() == 0) {
            return "grp_" + groupId + ".str_to_int";
        } else {
            return requestedFileName + ".grp_" + groupId + ".str_to_int";
        }
    }


    // テストコード
    public static void main(String[] args) throws Exception {
        // Five put passes run on group 3 with a limit of 100000000; pass 0 starts a new table and
        // each later pass reloads the file written by the previous close, so 500000 distinct keys
        // exist at the end.
        for (int i=0; i<5; i++) {
            System.err.println("PUT_TEST");
            long start = System.currentTimeMillis();
            StringIdWriter siWriter = new StringIdWriter(100000000, 3, new File(args[0]), "test", i>0);
            for (int j=0; j<100000; j++) {
                String str = "キーワード"+ (i*100000+j);
                siWriter.put(str);
                for (int k=0; k<3; k++) {
                    // 既存のキーと重複させる (0<=r<i*100000+j)
                    int r = (int)(Math.random()*(i*100000+j));
                    str = "キーワード"+ r;
                    siWriter.put(str);
                }
            }
            // The end time is taken before close, so PUT_TIME excludes serialization and the
            // reverse-map build.
            long end = System.currentTimeMillis();
            siWriter.close();
            System.err.println("PUT_TIME=" + (end-start));
        }
        
        System.err.println("GET_TEST");
        {
            long start = System.currentTimeMillis();
            File strToIntFile = new File(new File(args[0]),StringIdWriter.fileName("test", 3));
            // SerializableStringIntHashtableReader は文字列を整数値に変換できる
            SerializableStringIntHashtableReader ssiReader = new SerializableStringIntHashtableReader(strToIntFile);
            
            // IntStringMapReader は整数値を文字列に変換できる
            IntStringMapReader isReader = new IntStringMapReader(new File(args[0]), "test", 3);

            // ランダムなIDでの検索を10000回行う
            for (int i=0; i<10000; i++) {
                // r ranges over 0 to 499999; the reverse reader is asked with r itself while the
                // forward lookup must give 300000000 plus r, and any mismatch ends the process
                // with status 1.
                int r = (int)(500000*Math.random());
                // グループ3のIDは 300000000 から始まる
                String strForRandom = null;
                try {
                    strForRandom = isReader.get(r);
                } catch (InternalMilneException e) {
                    // 取得できなければ null のまま照合する
                }
                int intForStrForRandom = ssiReader.get(strForRandom);
                if (i%500==0) {
                    System.err.println("RANDOM=" + (300000000+r)
                                        + " STR_FOR_RANDOM=" + strForRandom
                                        + " INT_FOR_STR_FOR_RANDOM=" + intForStrForRandom);
                }
                if (intForStrForRandom != (300000000+r)) {
                    System.err.println("ERROR RANDOM=" + (300000000+r)
                                        + " STR_FOR_RANDOM=" + strForRandom
                                        + " INT_FOR_STR_FOR_RANDOM=" + intForStrForRandom);
                    System.exit(1);
                }
            }
            ssiReader.close();
            isReader.close();
            long end = System.currentTimeMillis();
            System.err.println("GET_TIME=" + (end-start));
        }
            
        System.exit(0);
    }
}
