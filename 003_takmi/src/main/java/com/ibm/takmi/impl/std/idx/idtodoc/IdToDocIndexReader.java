/*
 * Maps a document id to its stored XML text and parses that text into a Document. The constructor
 * checks the configured data entries for overlapping id ranges, picks the entries inside [minID,
 * maxID] and requires them to tile that range exactly. It then builds two parallel arrays,
 * ascending by minimum id: the data files and each file's largest id. A lookup seeks to the id's
 * fixed-size record in the offset file to get a byte span, finds the data file by binary search
 * over the largest ids, and reads the span through a bounded cache of open files. The bytes are
 * wrapped in a root element and parsed by one shared SAX parser and handler, so the public lookups
 * are synchronized and must not run after close().
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.atami.document.AtmlDocumentHandler;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.OriginalXmlFeature;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.impl.common.document.XMLDocumentHandler;
import com.ibm.takmi.impl.std.document.DocumentHandler;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IntValueHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 「document id -> 文書」 のインデックスファイルを読み込むクラス。
 */
public class IdToDocIndexReader {

    /**
     * ロガー。
     */
    private static final Logger logger = Logger.getLogger(IdToDocIndexReader.class.getName());

    /**
     * XML パーサのクラス名。
     */
    private static final String SAX_PARSER_IMPLEMENTATION = "org.apache.xerces.parsers.SAXParser";

    /**
     * ファイルエンコーディングのデフォルト値。
     */
    public static final String DEFAULT_FILE_ENCODING = "UTF-8";

    /**
     * エントリのバイト数。
     */
    private static final int OFFSET_ENTRY_SIZE = 4 + 16;

    /**
     * XML パーサ。
     */
    private XMLReader parser;

    /**
     * XML エンコーディング。
     */
    private String encoding;

    /**
     * データベース設定。
     */
    private DatabaseConfiguration dbConfig;

    /**
     * ドキュメントハンドラ。
     */
    private XMLDocumentHandler documentHandler;

    /**
     * 各miml ファイルが担当する最大のドキュメントID のリスト。<br>
     * ドキュメントを読むのに利用する。
     */
    private int[] maxDocIdList;

    /**
     * このインデックスが担当する、最小のドキュメントID 。
     */
    private final int minID;

    /**
     * このインデックスが担当する、最大のドキュメントID 。
     */
    private final int maxID;

    /**
     * オフセットファイル読み込み用。
     */
    private RandomAccessFile offsetFileReader;

    /**
     * MimlFile の配列。<br>
     * MimlFile.minId でソートした状態にある。
     */
    private MimlFile[] mimlFilesList;

    /**
     * ドキュメント・ロードに使うRandomAccessFile の cache 。
     */
    private RandomAccessFileCache mimlFileReaderCache;

    /**
     * ドキュメント・ロードに使う RandomAccessFile Cache の、cache size 。
     */
    private static final int maxCacheSize = 20;

    /**
     * コンストラクタ。<br>
     * DataEntry情報からドキュメントロードのためにdocument id に対応したmiml ファイルを決定し、ロードする。<br>
     * minID, maxID で指定した範囲を担当する。<br>
     * 実際のmiml ファイルは読み込まない。<br>
     * 既存の Index を読み込む際に呼び出される。
     *
     * @param config 設定
     * @param base ベースになるディレクトリ
     * @exception InternalMilneException ディレクトリ不正、DataEntryのdocId 重複の不正、DataEntryの path 取得エラー、他
     */
    public IdToDocIndexReader(DatabaseConfiguration config, File base) throws InternalMilneException {
        // The configuration is kept for the whole constructor; every later step reads its paths,
        // id limits and data entries.
        this.dbConfig = config;

        // The offset file lives under base, in the subdirectory named by the "id_to_doc" path
        // property, under the name the writer class reports.
        File offsetFile = new File(base.getAbsolutePath()
                          + "/"
                          + dbConfig.getPathProperty("id_to_doc")
                          + "/"
                          + IdToDocIndexWriter.getOffsetFileName());
        try {
            // The offset file is opened read-only once and kept open; getDocument seeks it for
            // each lookup.
            offsetFileReader = new RandomAccessFile(offsetFile, "r");
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "IUSS0347E File not found.", e);
            throw new InternalMilneException("File not found.", e);
        }

        // このIndex 担当の最小、最大ID
        minID = dbConfig.getMinDocId();
        // Every lookup is checked against these two inclusive limits, and they also fix where
        // offset records start.
        maxID = dbConfig.getMaxDocId();

        // minID -maxID の範囲に該当するDataEntry を選択する。
        // 重なりの無いことを確認する
        List entriesInRange = new ArrayList();
        // An empty entry array is only logged; the loops below are then skipped, and lookups later
        // return null or an empty array.
        DataEntry[] dataEntries = dbConfig.getDataEntries();
        if (dataEntries.length == 0) {
            logger.log(Level.INFO, "IUSS0348I No data entry is registered in database configuration.");
        }
        // Holds the interval of each entry already seen, across all entries and not only those in
        // this index's range.
        List intervals = new ArrayList();
        for (int i = 0; i < dataEntries.length; i++) {
            int minDocId = dataEntries[i].getMinDocId();
            int maxDocId = dataEntries[i].getMaxDocId();
            Interval interval = new Interval(minDocId, maxDocId);

            // 重なりの無いことを確認
            int size = intervals.size();
            // Each new entry's two endpoints are tested against every earlier interval, for
            // example [50,150] against an earlier [1,100] fails because 50 lies inside it.
            for (int j = 0; j < size; j++) {
                Interval e = (Interval)intervals.get(j);

                if (e.isBetween(minDocId) || e.isBetween(maxDocId)) {
                    logger.log(Level.SEVERE, "IUSS0349E Duplicate id interval is found : (minId, maxId)=("
                                               + minDocId
                                               + ","
                                               + maxDocId
                                               + ")"
                                               + " and "
                                               + "("
                                               + e.getMinId()
                                               + ","
                                               + e.getMaxId()
                                               + ")");
                    throw new InternalMilneException("Duplicate id interval is found : (minId, maxId)=("
                                                     + minDocId
                                                     + ","
                                                     + maxDocId
                                                     + ")"
                                                     + " and "
                                                     + "("
                                                     + e.getMinId()
                                                     + ","
                                                     + e.getMaxId()
                                                     + ")");
                }
            }
            // The interval is recorded only after it has passed against every earlier one, so an
            // entry is never compared with itself.
            intervals.add(interval);

            // このIndex担当のDataEntryか?
            if (minID <= minDocId && maxDocId <= maxID) {
                // Only entries lying wholly inside [minID, maxID] are served here; an entry that
                // straddles a limit is left out and then fails the coverage check below.
                entriesInRange.add(dataEntries[i]);
            }
        }

        DataEntry[] entrys = (DataEntry[])entriesInRange.toArray(new DataEntry[0]);
        // Sorting by minimum id gives the order that the contiguity check, the binary search in
        // getReader and the parallel arrays below all depend on.
        Arrays.sort(entrys, new DataEntryMinDocIdComparator());

        // minID -maxID の範囲全てが選択対象のDataEntry になるか確認する
        int nextMinId = minID - 1;
        // Starting at minID - 1 makes the first entry begin at minID; each next entry must begin
        // one past the previous maximum, e.g. minID=1, maxID=300 passes with [1,100], [101,200],
        // [201,300] but fails if the second entry starts at 102.
        for (int i = 0; i < entrys.length; i++) {
            if (entrys[i].getMinDocId() != nextMinId + 1) {
                logger.log(Level.SEVERE, "IUSS0350E The union of ranges of doc id in the target DataEntries is not equal to (minID, maxID)=("
                                           + minID
                                           + ","
                                           + maxID + ")");
                throw new InternalMilneException("The union of ranges of doc id in the target DataEntries is not equal to (minID, maxID)=("
                                                 + minID
                                                 + ","
                                                 + maxID + ")");
            }
            // Moves the expected start to just past this entry's maximum.
            nextMinId = entrys[i].getMaxDocId();
        }
        // The last entry must end exactly at maxID; with no entries in range both checks are
        // skipped and no exception is thrown.
        if (entrys.length > 0 && entrys[entrys.length - 1].getMaxDocId() != maxID) {
            logger.log(Level.SEVERE, "IUSS0351E The union of ranges of doc id in the target DataEntries is not equal to (minID, maxID)=("
                                     + minID
                                     + ","
                                     + maxID + ")");
            throw new InternalMilneException("The union of ranges of doc id in the target DataEntries is not equal to (minID, maxID)=("
                                             + minID
                                             + ","
                                             + maxID + ")");
        }

        // 各ドキュメントがどのmimlファイルから読み取るべきか判定するための、id 範囲リストを構築する
        int[] maxDocIdListLocal = new int[entrys.length];
        // Entry i's largest id sits at index i, parallel to mimlFilesList, so getReader can map a
        // search position straight to a file.
        for (int i = 0; i < maxDocIdListLocal.length; i++) {
            maxDocIdListLocal[i] = entrys[i].getMaxDocId();
        }
        this.maxDocIdList = maxDocIdListLocal;

        // MimlFile objects are built in the same sorted order, and the entry's minimum id goes
        // with each one as its cache key.
        MimlFile[] mimlFiles = new MimlFile[entrys.length];
        for (int i = 0; i < entrys.length; i++) {
            String path = entrys[i].getPath();
            String pathType = entrys[i].getPathType();
            File mimlFileObject;

            // "relative"のときはデータベース設定ファイルからの相対パスを意味する
            if ("relative".equals(pathType)) {
                // Relative paths are resolved against the directory returned by
                // dbConfig.getDirectory(); any other path type is used as given.
                mimlFileObject = new File(dbConfig.getDirectory(), path);
            } else {
                mimlFileObject = new File(path);
            }
            mimlFiles[i] = new MimlFile(mimlFileObject, entrys[i].getMinDocId());
        }
        mimlFilesList = mimlFiles;

        // document load に利用するRandomAccessFile の cache を構築し、
        // cache に一部のエントリを設定しておく
        mimlFileReaderCache = new RandomAccessFileCache(maxCacheSize);
        try {
            // Pre-opens the lowest-id files: with a maximum size of 20 this opens min(20 / 2 + 1,
            // number of entries) = at most 11 files before the first lookup.
            int size = Math.min(mimlFileReaderCache.getMaxSize() / 2 + 1, entrys.length);
            for (int i = 0; i < size; i++) {
                mimlFileReaderCache.put(mimlFilesList[i]);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0352E Error in registering a miml file", e);
            throw new InternalMilneException("Error in registering a miml file", e);
        }

        // XML パーサイニシャライズ
        try {
            // システムプロパティから取得する
            parser = XMLReaderFactory.createXMLReader();
        } catch (SAXException e) {
            // デフォルト値を利用する
            try {
                // The no-argument factory call failed, so the fixed Xerces class name is tried
                // next; if that also fails an unchecked RuntimeException is thrown instead of
                // InternalMilneException.
                parser = XMLReaderFactory.createXMLReader(SAX_PARSER_IMPLEMENTATION);
                logger.log(Level.FINE, "IUSS0353I Default XMLReader is specified : " + SAX_PARSER_IMPLEMENTATION);
            } catch (SAXException e2) {
                logger.log(Level.SEVERE, "IUSS0354E Failed to initialize SAX parser", e2);
                // The failure here is unchecked, so it escapes the constructor's declared
                // InternalMilneException.
                throw new RuntimeException("Failed to initialize SAX parser", e2);
            }
        }

        // 先頭エントリのタイプからドキュメントハンドラを決定する
        if (entrys.length == 0) {
            // 対象のエントリが0個の場合もありうるので、デフォルトを指定しておく。
            documentHandler = new DocumentHandler();
        } else {
            // 先頭のエントリのタイプをみる
            if ("atml".equalsIgnoreCase(entrys[0].getType())) {
                // Only the first sorted entry's type is read, case-insensitively, so every entry
                // in range is parsed with the handler chosen for it; a type other than atml or
                // miml stops construction.
                documentHandler = new AtmlDocumentHandler();
            } else if ("miml".equalsIgnoreCase(entrys[0].getType())) {
                documentHandler = new DocumentHandler();
            } else {
                // other source types are not supported yet.
                throw new InternalMilneException("Entry type["
                                                 + entrys[0].getType()
                                                 + "] is not supported.");
            }
        }

        // encoding は固定
        this.encoding = DEFAULT_FILE_ENCODING;
    }

    /**
     * 本インデックスが担当するドキュメントIDの最小値取得。
     *
     * @return minID
     */
    public int getMinID() {
        return minID;
    }

    /**
     * 本インデックスが担当するドキュメントIDの最大値取得。
     *
     * @return maxID
     */
    public int getMaxID() {
        return maxID;
    }

    /**
     * document id に紐づいたドキュメント検索。
     *
     * @param id style="digit" ドキュメントID
     * @return style="xml"
     * 								<p>ドキュメント<br>
     * 									担当範囲外の document id が指定された場合、null を返す<br>
     * 									documentHandler と encoding は生成時に設定されているものになる。<br>
     * 									documentHandler は再利用される<br>
     * 									documentHandler から得たドキュメントに、ドキュメント内容のXML テキストをセットする<br>
     * 								</p>
     * @exception InternalMilneException コンポーネント内エラー
     */
    public synchronized Document getDocument(int id) throws InternalMilneException {
        // document id が本インデックス範囲内かチェック
        if (id < minID || id > maxID) {
            // Out-of-range ids give null instead of an exception; getDocumentsSequentially relies
            // on this for the ids it checks itself.
            return null;
        }
        // Without this guard getReader would index an empty maxDocIdList during its binary search.
        if (mimlFilesList.length == 0) {
            return null;
        }

        // オフセットファイル読み取り
        byte bytes[] = null;
        try {
            // id に対応するエントリへ移動する
            offsetFileReader.seek((id - minID) * OFFSET_ENTRY_SIZE);
            // Each record is OFFSET_ENTRY_SIZE = 20 bytes, so with minID=100 the record for id 103
            // starts at byte (103 - 100) * 20 = 60; its first field is the id itself.
            int idInIndex = offsetFileReader.readInt();
            // A stored id that differs from the requested one means the records are out of step
            // with the id range, so reading goes no further.
            if(idInIndex != id){
                throw new InternalMilneException("Index file may be broken."
                +"Argument id : "+id+", id in index : "+idInIndex);
            }
            // miml ファイルでのドキュメント位置を取得する
            long offset = offsetFileReader.readLong();
            // The record's second long is where the next document starts, so the gap between the
            // two offsets is this document's byte length.
            long nextOffset = offsetFileReader.readLong();
            // An offset of -1 is treated as no document for this id, and null is returned before
            // any data file is touched.
            if (offset == -1) {
                return null;
            }
            // For example offset 1000 and nextOffset 1450 give 450 bytes; the cast to int turns a
            // gap beyond int range into a wrong value, often zero or negative.
            int len = (int)(nextOffset - offset);
            // A zero or negative length is rejected before a buffer is allocated from it.
            if (len <= 0) {
                logger.log(Level.SEVERE, "IUSS0355E document is too large to retrieve : id=" + id);
                throw new InternalMilneException("document is too large to retrieve : id=" + id);
            }
            // The whole record is read into memory at once.
            bytes = new byte[len];

            // 読み込むべき、正しいreaderを取得する
            RandomAccessFile reader = getReader(id);
            // getReader returns null only when no file covers the id, which the range checks above
            // already narrow down.
            if (reader == null) {
                return null;
            }
            // 問題なければドキュメント長を生成/読み取り
            reader.seek(offset);
            // readFully blocks until the whole span is read, or throws EOFException, handled below
            // as an IOException, if the file ends first.
            reader.readFully(bytes, 0, bytes.length);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0356E Failed to read the document of id=" + id, e);
            throw new InternalMilneException("Failed to read the document of id=" + id, e);
        }

        // 読み込んだドキュメントをparser にセットする
        // XML 文字列をドキュメントとセットするために、外側の文字列で囲む
        String xml = null;
        try {
            // Bytes are always decoded with the fixed UTF-8 encoding set in the constructor.
            String bs=new String(bytes,encoding);
            // A record may hold several top-level elements, so the text is wrapped in a single
            // <wrap> root with an XML declaration to make it one well-formed document.
            xml = "<?xml version=\"1.0\"?>" + "<wrap>" + bs + "</wrap>";
        } catch (UnsupportedEncodingException e) {
            throw new InternalMilneException("Illegal encoding : " + encoding); 
        }
        try {
            InputSource source = new InputSource(new StringReader(xml));
            // The same parser and handler instance serve every call, which is why this method and
            // getDocumentsSequentially are synchronized.
            parser.setContentHandler(documentHandler);
            parser.parse(source);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IUSS0357E Failed to parse XML string.", e);
            throw new InternalMilneException("Failed to parse XML string.", e);
        } catch (SAXException e) {
            logger.log(Level.SEVERE, "IUSS0358E Failed to parse XML string.", e);
            throw new InternalMilneException("Failed to parse XML string.", e);
        }

        // The document is taken from the handler after parsing, then given the requested id.
        Document doc = documentHandler.getDocument();
        
        // ID をドキュメントにセット
        doc.setID(id);
        // Feature.OriginalXmlFeatureとして、文書内容のXML テキストをセットする
        doc.setFeature(new OriginalXmlFeature(xml));

        // The stored OriginalXmlFeature holds the wrapped text, including the declaration and
        // <wrap> element, not the raw record bytes.
        return doc;
    }

    /**
     * document id に紐づいたドキュメント逐次検索。<br>
     * 担当外のIDを含む場合、InternalMilneException を発生する。
     *
     * @param begin style="digit" 開始ドキュメントID
     * @param length style="digit" 取得ドキュメント数
     * @return style="xml"
     * 								<p>ドキュメント配列<br>
     * 									documentHandler と encoding は生成時に設定されているものになる。<br>
     * 									documentHandler は再利用される<br>
     * 									documentHandler から得たドキュメントに、ドキュメント内容のXML テキストを
     * 									<code>OriginalXmlFeature</code>としてセットする
     * 								</p>
     * @exception InternalMilneException コンポーネント内エラー
     */
    public synchronized Document[] getDocumentsSequentially(int begin, int length) throws InternalMilneException {
        // Zero or negative counts are errors here, while an out-of-range begin is not.
        if (length <= 0) {
            throw new InternalMilneException("length must be positive value : " + length);
        }
        // With no data files every lookup would return null, so an empty array is returned at
        // once.
        if (mimlFilesList.length == 0) {
            return new Document[0];
        }
        // 担当範囲外の開始IDでないかをチェック
        if (begin < minID || begin > maxID) {
            // An out-of-range begin returns an empty array, matching getDocument's null for such
            // ids.
            return new Document[0];
        }
        // The last requested id must not pass maxID: with maxID=300, begin=295 and length=10 the
        // last id would be 304, so the call is rejected.
        if (begin + length - 1 > maxID) {
            throw new InternalMilneException("length is too big : begin=" + begin + ",length=" + length);
        }

        // 内部的にはgetDocument()を繰り返す
        Document[] docs = new Document[length];
        // Each slot comes from getDocument, so a slot is null wherever that id has no stored
        // document; the nested synchronized call reenters the lock this thread already holds.
        for (int i = 0; i < docs.length; i++) {
            docs[i] = getDocument(begin + i);
        }
        return docs;
    }

    /**
     * document id に紐づいたドキュメントを読み込むための、RandomAccessFile を取得する。<br>
     * 必要に応じてファイルを開く。<br>
     * キャッシュシステムが稼動する。
     *
     * @param documentId style="digit"
     * @return style="xml"
     * 								<p>documentId に紐づいたドキュメントを読み込むための、RandomAccessFile<br>
     * 									担当するIndex ではない場合null を返す<br>
     * 									キャッシュは処理内で動作する<br>
     * 								</p>
     */
    private RandomAccessFile getReader(int documentId) throws IOException {
        // document id がこのIndex の担当範囲内にあるかチェック
        if (documentId < minID || documentId > maxID) {
            // Repeats the range check so this helper never searches for an id outside the tiled
            // range.
            return null;
        }

        // document id に対応するdata entry をバイナリ検索で見つけ、そこに紐付くMimlFile を返す
        int startIndex = 0;
        // The search needs at least one entry; getDocument returns early when the file list is
        // empty, so callers keep that precondition.
        int endIndex = maxDocIdList.length - 1;
        int match = 0;
        int inc = 0;
        while (true) {
            // The unsigned shift halves the sum without going negative when the sum overflows int.
            int middleIndex = (startIndex + endIndex) >>> 1;

            // 最大ID以下か？
            if (documentId <= maxDocIdList[middleIndex]) {
                // 文書ID はここに紐づくdata entry 以前にある
                endIndex = middleIndex - 1;
                // An id at or below this file's maximum may belong to this file or an earlier one,
                // so the search moves left and keeps this index as the candidate.
                match = middleIndex;
                inc = 0;
            } else {
                // ID は次の以降にある
                startIndex = middleIndex + 1;
                // An id above this file's maximum belongs to a later file, so the candidate
                // becomes the next index via inc = 1. For example with maxima [99, 199, 299] and
                // id 150, index 1 is tried first and then index 0, leaving match + inc = 1.
                match = middleIndex;
                inc = 1;
            }
            if (endIndex < startIndex) {
                break;
            }
        }

        // 該当するファイルが無い
        if (match + inc >= mimlFilesList.length) {
            return null;
        }

        // ファイルを決定し、キャッシュから取得する
        MimlFile mimlFile = mimlFilesList[match + inc];
        // The cache opens the file on a miss, so the returned reader can be seeked at once.
        RandomAccessFile mimlFileReader = null;
        mimlFileReader = mimlFileReaderCache.get(mimlFile);
        return mimlFileReader;
    }

    /**
     * リソースのクローズ。<br>
     * オブジェクトは本メソッド呼び出し後復元できない
     */
    public void close() throws InternalMilneException {
        // The first failure is kept so both resources are still closed before anything is thrown.
        InternalMilneException exception = null;
        // close offset files
        try {
            if (offsetFileReader != null) {
                offsetFileReader.close();
                // Clearing the field makes a repeated close(), for example from finalize, skip
                // this file; getDocument must not be called after it.
                offsetFileReader = null;
            }

        } catch (IOException e) {
            exception = new InternalMilneException(e);
        }

        // close all readers in the cache
        try {
            // The cache closes every reader it holds and swallows per-file errors.
            if (mimlFileReaderCache != null) {
                mimlFileReaderCache.close();
                mimlFileReaderCache = null;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "IUSS0359E Failed to close the cache for RandomAccessFile.", e);
            // A cache failure is only logged when the offset file already failed, so the first
            // error wins.
            if (exception == null) {
                exception = new InternalMilneException(e);
            }
        }

        // no throw if exceptions is null
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * リソース解放処理。
     */
    protected void finalize() throws Throwable {
        // close() null-checks both resources, so finalization after an explicit close does
        // nothing.
        try {
            // ストリームを閉じる
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * デバッグ・ベンチマーク用メインメソッド。
     *
     * @param args <code>takmiBaseDir</code> - データベース設定ベースディレクトリ
     */
    public static void main(String[] args) throws Exception {
        // The program takes only the configuration base directory.
        if (args.length != 1) {
            System.out.println("Usage : java IdToDocIndexReader takmiBaseDir");
            System.exit(1);
        }

        // データベース設定読み込み
        File base = new File(args[0]);
        DatabaseConfiguration config = new DatabaseConfiguration(base, "");
        config.initFactory();

        // データエントリ取得
        int minDocId = config.getMinDocId();
        int maxDocId = config.getMaxDocId();

        // Indexローディング
        File indexBaseDir = IndexGroupMerger.getFinalIndexDirectory(config);
        // The index is opened from the final merged index directory computed from the
        // configuration.
        IdToDocIndexReader finalIndex = new IdToDocIndexReader(config, indexBaseDir);

        // テスト
        Random random = new Random(System.currentTimeMillis());
        // All timings use wall-clock milliseconds.
        long start, end;

        // 順次文書取得（バッチ処理）パフォーマンス確認
        int length = 1000;
        System.err.println("Sequential Performance test(2) start.");
        start = System.currentTimeMillis();
        // Asks for the first 1000 ids from the configured minimum id; the call throws if fewer
        // than 1000 ids lie within this index's range.
        Document[] documents = finalIndex.getDocumentsSequentially(minDocId, length);
        for (int i = 0; i < documents.length; i++) {
            System.out.println("doc id["+i+"]="+documents[i].getID());
            documents[i].getID();
        }
        end = System.currentTimeMillis();
        System.err.println("\nSequential Performance test(2) done, elapsed time : " + (end - start) + " ms.");

        // ランダム文書取得（Web処理）パフォーマンス確認
        System.err.println("Random Performance test start.");
        start = System.currentTimeMillis();
        // The counter only advances on a non-null document, so this loop runs until 1000 stored
        // documents have been fetched.
        for (int i = 0; i < length;) {
            Document document = finalIndex.getDocument(random.nextInt(maxDocId - minDocId) + minDocId);

            if (document != null) {
                document.getDocumentID();
                i++;
            }
        }
        end = System.currentTimeMillis();
        System.err.println("\nRandom Performance test done, elapsed time : " + (end - start) + " ms.");

        // カテゴリによる閲覧処理パフォーマンス確認
        IntValueHashTable table = new IntValueHashTable();
        System.err.println("Category View test start.");
        start = System.currentTimeMillis();
        // Each random document adds 1 to the count of every distinct keyword value it has; the
        // per-document set stops a value repeated within one document from being counted twice.
        for (int i = 0; i < length;) {
            Document document = finalIndex.getDocument(random.nextInt(maxDocId - minDocId) + minDocId);

            if (document != null) {
                Set contentListContainer = new HashSet();
                KeywordFeatureElement[] elements = ((StandardFeature)document.getFeature(StandardFeature.class)).getFeatureElements();
                for (int j = 0; j < elements.length; j++) {
                    String headline = elements[j].getValue();
                    if(!contentListContainer.contains(headline)) {
                        table.add(headline, 1);
                        contentListContainer.add(headline);
                    }
                }


                i++;
            }
        }
        // Keys and counts are read from the table and the counts are sorted by index.
        String[] keys = (String[])table.keys().toArray(new String[0]);
        int[] values = table.values();
        int[] indexes = QuickSort.sort(values);
        end = System.currentTimeMillis();
        int showCount = 50;
        showCount = Math.min(showCount, indexes.length);
        for (int i = 0; i < showCount; i++) {
            // Walks the sorted index array from its end, printing up to 50 count and keyword
            // pairs.
            System.err.println(values[indexes[indexes.length - i - 1]] + "\t" + keys[indexes[indexes.length - i - 1]]);
        }
        System.err.println("\nCategory View test done, elapsed time : " + (end - start) + " ms.");

        // コマンドラインテスト
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Reads one document id per line until end of input or "q"; a line with several tokens or
        // a non-number is reported and skipped.
        while ((line = BatchUtil.prompt(reader, System.err, "DOCUMENT_ID(\"q\"_TO_QUIT)")) != null) {
            if (line.equals("q")) {
                break;
            }

            StringTokenizer st = new StringTokenizer(line);
            if (st.countTokens() != 1) {
                System.err.println("Please input document id.");
                continue;
            }

            int docId = -1;
            try {
                docId = Integer.parseInt(line.trim());
            } catch (Exception e) {
                System.err.println("Illegal id : " + line);
                continue;
            }

            // A null result means the id is out of range or has no stored document.
            Document document = finalIndex.getDocument(docId);
            if (document == null) {
                System.err.println("Document not found for id=" + docId);
                continue;
            }
            System.err.println(document);
            System.err.println("TITLE=[" + document.getTitle() + "]");
            System.err.println("DOCID=[" + document.getDocumentID() + "]");
            System.err.println("INPUT=[" + document.getInput() + "]");
        }

        // クローズ
        finalIndex.close();
        System.err.println("IdToDocIndexReader test done.");
    }

    /**
     * RandomAccessFile をカプセル化、キャッシュ制御クラス。
     */
    static class RandomAccessFileCache {

        /**
         * ＜ MimlFile, RandomAccessFile >のMap 。キャッシュマップとして利用する。
         */
        private TreeMap mimlFileToReaderCache;

        /**
         * キャッシュの大きさ。<br>
         * キャッシュ内の要素数はこの最大値を越えることはない。<br>
         * ＜ MimlFile, RandomAccessFile > の数に対するデフォルト値を格納する。
         */
        private final int maxSize;

        /**
         * コンストラクタ RandomAccessFile Cache を構築する。
         *
         * @param maxSize style="digit" キャッシュの要素数最大値
         */
        public RandomAccessFileCache(int maxSize) {
            // 内部に保持する最大キャッシュサイズを、引数のサイズに設定
            this.maxSize = maxSize;
            // 空のキャッシュコンテナを構築
            this.mimlFileToReaderCache = new TreeMap();
        }

        /**
         * このキャッシュの最大サイズ取得。<br>
         * このキャッシュ内で対象にするリーダー数の最大値。
         *
         * @return style="digit" キャッシュサイズ
         */
        public int getMaxSize() {

            // Fixed at construction; the constructor uses it to size the initial prefill.
            return maxSize;
        }

        /**
         * このキャッシュの、現在の項目数取得。
         *
         * @return style="digit" 項目数
         */
        public synchronized int getSize() {

            // Counts the open readers currently held.
            return mimlFileToReaderCache.size();
        }

        /**
         * 引数＜ MimlFile >がこのキャッシュに登録済みを返す。
         *
         * @param file style="object" キャッシュ内に登録済みか調べるキー
         * @return boolean true:登録済み、false:未登録
         */
        public synchronized boolean contains(MimlFile file) {
            // A null key is reported as absent instead of being passed to the TreeMap, which
            // orders keys by compareTo.
            if (file == null) {
                return false;
            }

            // TreeMap finds keys with MimlFile.compareTo, so any MimlFile with the same minId
            // counts as present, whatever its path.
            return mimlFileToReaderCache.containsKey(file);
        }

        /**
         * 引数<MimlFile>から<RandomAccessFile>を生成してキャッシュに登録する。<br>
         * キャッシュが満杯になれば末尾のキーの<RandomAccessFile>をクローズする。<br>
         * 生成した<RandomAccessFile>は本クラス内で保持し、取得時に返す
         *
         * @param file style="object"
         * <p>***.mimlファイルとminIdを持つオブジェクト<br>
         * 															ネストして保持するFileオブジェクトとminIdを、
         * 															キャッシュマップのキーとして利用する
         * </p>
         * @return <RandomAccessFile> style="object" 新規生成した<RandomAccessFile>
         */
        public synchronized RandomAccessFile put(MimlFile file) throws IOException {
            // キャッシュは get と動作として同じ
            return get(file);
        }

        /**
         * 引数＜ MimlFile >に対応する＜RandomAccessFile>を取得して返却する。<br>
         * 但し、＜ MimlFile >が登録されていない場合は新規に生成して返す。<br>
         * この操作はキャッシュ内の新Object に対しても有効。<br>
         * 既にキャッシュ内にある場合にはキャッシュから＜RandomAccessFile>を取得して返す。
         *
         * @param file style="object"
         * <p>***.mimlファイルとminIdを持つオブジェクト<br>
         * 															ネストして保持するFileオブジェクトとminIdを、
         * 															キャッシュマップのキーとして利用する
         * </p>
         * @return <RandomAccessFile> style="object" 対応する<RandomAccessFile>
         */
        public synchronized RandomAccessFile get(MimlFile file) throws IOException {
            // 引数チェック
            if (file == null) {
                // A null key gives null instead of opening anything.
                return null;
            }

            // キャッシュになければ新規生成して登録する
            RandomAccessFile reader = (RandomAccessFile)mimlFileToReaderCache.get(file);
            // On a hit the cached reader is returned with no reordering, so recent use has no
            // effect on which entry is evicted later.
            if (reader == null) {
                // getLevel() is non-null only when this logger's own level has been set, so this
                // message appears only when it is set to exactly FINE.
                if (logger.getLevel() == Level.FINE) {
                    logger.log(Level.FINE, "IUSS0360I File put into cache : " + file.getFile().getAbsolutePath());
                }

                // RandomAccessFile をキャッシュに追加
                reader = new RandomAccessFile(file.getFile(), "r");
            } else {
                // キャッシュ処理内容無し
                return reader;
            }

            // キャッシュ内エントリのクリーンアップ
            if (mimlFileToReaderCache.size() >= maxSize) {
                // At capacity one entry is closed and dropped before the new one is added, so the
                // map never holds more than maxSize readers: with 20 held, removal leaves 19 and
                // the put brings it back to 20.
                remove();
            }

            // The newly opened reader now belongs to the cache, which closes it on eviction or
            // close().
            mimlFileToReaderCache.put(file, reader);

            // The same reader object is handed to callers and kept in the cache.
            return reader;
        }

        /**
         * キャッシュ最深にあるMimlFile->RandomAccessFile Entryの終了処理。<br>
         * <RandomAccessFile>をクローズする。<br>
         * そのキーはこのキャッシュマップから削除する。
         *
         * @return MimlFile style="object"
         * <p>キャッシュから削除したキー<br>
         * 															キャッシュ内要素 0で NULL を返す
         * </p>
         */
        public synchronized MimlFile remove() throws IOException {
            // キャッシュ数 0
            if (mimlFileToReaderCache.size() == 0) {
                // An empty cache has nothing to evict and returns null.
                return null;
            }

            // 末尾の RandomAccessFile をクローズして、キーを削除
            MimlFile firstKey = (MimlFile)mimlFileToReaderCache.lastKey();
            // lastKey is the entry with the largest minId under MimlFile.compareTo, so eviction
            // always removes the highest-id file held.
            RandomAccessFile firstReader = (RandomAccessFile)mimlFileToReaderCache.get(firstKey);
            try {
                // If closing throws, the finally block still drops the entry, and the IOException
                // propagates to get and from there to getDocument.
                firstReader.close();
            } finally {
                // Dropping the entry even when close fails keeps a closed or failed reader from
                // being returned later.
                mimlFileToReaderCache.remove(firstKey);
            }

            // As in get, this logs only when the logger's own level is exactly FINE.
            if (logger.getLevel() == Level.FINE) {
                logger.log(Level.FINE, "IUSS0361I File removed from cache : " + firstKey.getFile().getAbsolutePath());
            }

            return firstKey;
        }

        /**
         * このコンテナに保持する全ての<RandomAccessFile>をクローズ、オブジェクトリリース。<br>
         * このオブジェクトは本メソッド呼び出し後復元できない
         */
        public synchronized void close() throws IOException {
            // 既にclose されている場合
            if (mimlFileToReaderCache == null) {
                return;
            }

            // Readers are closed in ascending minId order.
            Iterator keys = this.mimlFileToReaderCache.keySet().iterator();
            while (keys.hasNext()) {
                MimlFile key = (MimlFile)keys.next();
                RandomAccessFile reader = (RandomAccessFile)mimlFileToReaderCache.get(key);

                // クローズ動作は例外を握りつぶす
                try {
                    if (reader != null) {
                        // Entries always map to readers opened in get, but the null check keeps
                        // close from failing on a missing value.
                        reader.close();
                    }
                } catch (IOException e) {
                    // A failing close is skipped so the rest of the readers are still closed.
                    continue;
                }
            }

            // GCにコンテナを被参照解消させる
            mimlFileToReaderCache = null;
        }
    }

    /**
     * MimlFile,minId 保持クラス。
     */
    static class MimlFile implements Comparable {

        /**
         * ***.miml形ファイルと
         */
        private final File file;

        /**
         * minId を保持する。
         */
        private final int minId;

        /**
         * コンストラクタ。<br>
         * ***.miml形ファイルと、担当minIdを保持する
         *
         * @param file style="object" ***.miml形ファイル
         * @param minId style="digit" Filでの最小のドキュメントID
         * @exception InternalMilneException ファイルエラー
         */
        public MimlFile(File file, int minId) throws InternalMilneException {
            // A null file is rejected here, so getFile never returns null.
            if (file == null) {
                throw new InternalMilneException("Null filePath.");
            }

            // The file and minId never change after construction, so the TreeMap ordering stays
            // stable while the object is a key.
            this.file = file;
            this.minId = minId;
        }

        /**
         * ***.mimlが読み込みファイルを取得する。
         *
         * @return <File> style="object"
         * <p>***.mimlかxmlに対応するパスを持つ<File>オブジェクト<br>
         * 													ファイル名は拡張子を除いて、***.mimlnや***.taggednと共通
         * </p>
         */
        public File getFile() {
            return file;
        }

        /**
         * minIdの取得。
         *
         * @return style="digit" minId
         */
        public int getMinId() {
            return minId;
        }

        /**
         * Comparableインターフェース特定メソッド。<br>
         * minIdの大小関係を並び替える。
         *
         * @param o style="object" 比較対象のMimlFile
         * @return 負，0，正の数: this < o，this = o，this > o に対応
         */
        public int compareTo(Object o) {
            MimlFile other = (MimlFile)o;
            // Ordering uses minId alone, so two files with the same minId compare as equal in the
            // TreeMap.
            return minId - other.minId;
        }

        /**
         * オブジェクトのequals メソッド。<br>
         * Filename と minIdのequals で判断する。
         *
         * @param obj style="object" 比較対象のMimlFile
         * @return boolean true: equals関係にある、false: equals関係でない
         */
        public boolean equals(Object obj) {
            // Null is never equal; any other argument is cast to MimlFile.
            if (obj == null) {
                return false;
            }

            MimlFile other = (MimlFile)obj;

            // Absolute paths are compared, so a relative and an absolute File naming the same path
            // match.
            return file.getAbsolutePath().equals(other.file.getAbsolutePath()) && minId == other.minId;
        }

        /**
         * このクラスのオブジェクトのhashCode 実装。<br>
         * TreeMap やHashMap の管理のために実装する。
         *
         * @return style="digit" hashCode
         */
        public int hashCode() {
            // Using minId alone keeps equal objects with equal hash codes, since equals also
            // requires the same minId.
            return minId;
        }
    }

    /**
     * DataEntryをminDocId でソートするComparator。
     */
    static class DataEntryMinDocIdComparator implements Comparator {

        /**
         * DataEntry の minDocId を比較し大小関係を規定する。
         *
         * @param o1 比較対象のDataEntry
         * @param o2 比較対象のDataEntry
         * @return 負，0，正の数: o1<o2，o1=o2，o1>o2 に対応
         */
        public int compare(Object o1, Object o2) {
            DataEntry dataEntry1 = (DataEntry)o1;
            DataEntry dataEntry2 = (DataEntry)o2;

            // Ascending by minimum id; this order drives the contiguity check and the binary
            // search over maxDocIdList.
            return dataEntry1.getMinDocId() - dataEntry2.getMinDocId();
        }
    }

    /**
     * IDの区間保持クラス。
     */
    static class Interval {

        /**
         * 含まれる範囲の最小ID 。
         */
        final int minId;

        /**
         * 含まれる範囲の最大ID 。
         */
        final int maxId;

        /**
         * コンストラクタ。
         *
         * @param minId style="digit" 最小ID
         * @param maxId style="digit" 最大ID
         */
        public Interval(int minId, int maxId) {
            // Both ends are inclusive; the constructor builds one from each data entry's minimum
            // and maximum ids.
            this.minId = minId;
            this.maxId = maxId;
        }

        /**
         * 最小ID取得。
         *
         * @return style="digit" minId
         */
        public int getMinId() {

            return minId;
        }

        /**
         * 最大ID取得。
         *
         * @return style="digit" maxId
         */
        public int getMaxId() {

            return maxId;
        }

        /**
         * 指定ID整数が指定区間に含まれるか判定する。
         *
         * @param id style="digit" ID
         * @return boolean true: 含まれる、false: 含まれない
         */
        public boolean isBetween(int id) {

            // Both limits count as inside: for [101,200], ids 101 and 200 are inside and 201 is
            // not.
            return minId <= id && id <= maxId;
        }

        /**
         * equals メソッドを、最小ID、最大IDのequalsメソッドと同じくする。
         *
         * @param obj style="object" 比較対象のInterval
         * @return boolean true: equals関係にある、false: equals関係でない
         */
        public boolean equals(Object obj) {
            // Any non-Interval, including null, is not equal.
            if (!(obj instanceof Interval)) {
                return false;
            }

            Interval other = (Interval)obj;
            // Two intervals are equal only when both limits match.
            return getMinId() == other.getMinId() && getMaxId() == other.getMaxId();
        }
    }
}
