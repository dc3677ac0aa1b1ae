/*
 * Builds the index for one configured data entry by streaming its documents into a FileIndexer,
 * once for each group. The two overloads without a group ID loop over groups 0 to numberOfGroups-1
 * and call the group form. The identifier form first resolves a path to a DataEntry. The group
 * form opens the data file, picks an iterator by document type, gives each document an ID and
 * passes it to the indexer, then runs serialize, postProcess and close in that order. The group
 * count is read once in the constructor and shared by every call.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.DocumentIterator;
import com.ibm.takmi.impl.atami.document.AtmlDocumentIteratorImpl;
import com.ibm.takmi.impl.common.document.DocumentIdAssigner;
import com.ibm.takmi.impl.common.document.DocumentIdAssignerImpl;
import com.ibm.takmi.impl.std.document.DocumentIteratorImpl;
import com.ibm.takmi.util.BatchUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  StandardDataEntry からインデクシングをするクラスです．
 */
public class StandardDataEntryIndexer
{
    /**
     * FINE-level progress lines and the WARNING for an ID overflow go through this logger.
     */
    private static final Logger logger = Logger.getLogger(StandardDataEntryIndexer.class.getName());

    /** ログ表示の行の間隔です． */
    private static final int LOG_INTERVAL = 1000;

    /** 入力ファイルの文字コードのデフォルト値です． */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /** データベースコンフィグレーションを保持します． */
    private final DatabaseConfiguration dbConfig;

    /** カテゴリー木を保持します． */
    private final CategoryTree categoryTree;

    /** グルーピングの数を保持します． */
    private final int numberOfGroups;

    /**
     * The group count comes from the "standard" / "number_of_groups" parameter; if it is 0, the
     * looping overloads do nothing.
     */
    public StandardDataEntryIndexer(DatabaseConfiguration dbConfig, CategoryTree categoryTree)
        throws InternalMilneException
    {
        // データベースコンフィグレーションを保持
        this.dbConfig = dbConfig;
        // カテゴリー木を保持
        this.categoryTree = categoryTree;
        // グルーピングの数を取得
        this.numberOfGroups = this.dbConfig.getIntegerParam("standard", "number_of_groups");
    }

    /**
     *  グルーピングの数を取得します．
     */
    public int getGroupNumber()
    {
        return this.numberOfGroups;
    }

    /**
     *  データエントリーを処理します．
     *
     *  @param entry データエントリー
     */
    public void processEntry(DataEntry entry)
        throws InternalMilneException
    {
        // グループ ID の数を取得
        int groupIDNumber = getGroupNumber();
        // Each pass reopens and re-reads the same data file, so a file is iterated as many times
        // as there are groups.
        for(int i = 0; i < groupIDNumber; i++)
        {
            // グループごとにエントリーを処理
            processEntry(entry, i);
        }
    }

    /**
     *  データエントリーを処理します．
     *
     *  @param entry データエントリー
     *  @param groupID グループ ID
     */
    public void processEntry(DataEntry entry, int groupID)
        throws InternalMilneException
    {
        // エントリーの null チェック
        if (entry == null)
        {
            throw new InternalMilneException("Null DataEntry.");
        }

        // グループ ID が正しいかチェック
        if (groupID < 0 || groupID >= getGroupNumber())
        {
            // Valid IDs run from 0 to getGroupNumber()-1; with 4 groups, 0 to 3 pass and 4 throws,
            // although the message names 4 as the bound.
            throw new InternalMilneException("Invalid group id[" + groupID + "]. It must be between 0 and "
                + getGroupNumber() + ".");
        }

        // Both are declared outside the try so the finally block can close whichever one was
        // opened.
        FileIndexer indexer = null;
        DocumentIterator iterator = null;

        try
        {
            // パスのタイプを取得
            String pathType = entry.getPathType();
            // A pathType of "relative" resolves against the configuration directory; any other
            // value, including null, is used as a path on its own.
            File dataFile = null;

            // パスのタイプによってパスを取得
            if ("relative".equals(pathType))
            {
                // 相対パスから絶対パスを構築
                dataFile = new File(dbConfig.getDirectory(), entry.getPath());
            }
            else
            {
                // 絶対パス
                dataFile = new File(entry.getPath());
            }

            // ドキュメントタイプを取得
            String docType = entry.getType();
            // Trimming lets a type such as " ATML " match. A null type stays null and reaches the
            // unsupported branch, whose message shows [null].
            if (docType != null)
            {
                docType = docType.trim();
            }

            // atml の場合
            if ("atml".equalsIgnoreCase(docType))
            {
                iterator = new AtmlDocumentIteratorImpl(dataFile, DEFAULT_ENCODING);
            }
            // miml の場合
            else if ("miml".equalsIgnoreCase(docType))
            {
                iterator = new DocumentIteratorImpl(dataFile, DEFAULT_ENCODING);
            }
            else
            {
                throw new InternalMilneException("[" + docType + "] is not supported. path=[" + entry.getPath() + "]");
            }

            // IDアサイナーを作成
            DocumentIdAssigner idAssigner = new DocumentIdAssignerImpl(0, entry.getMaxDocId() - entry.getMinDocId());

            // ファイルインデクサーを初期化
            indexer = new FileIndexer(this.dbConfig, this.categoryTree, entry, groupID);

            // prevTime marks the start of the current progress interval, so each progress line
            // reports milliseconds since the previous one.
            long prevTime = System.currentTimeMillis();
            logger.log(Level.FINE, "IUSS0564I Start document iteration: current_memory=" + BatchUtil.memoryUsage());

            // ドキュメントの数
            int count = 0;
            while (iterator.hasNext())
            {
                try
                {
                    // 文書を取得
                    Document document = iterator.nextDocument();

                    // When the assigner rejects a document, the loop stops instead of failing.
                    // Documents already processed are still serialized. The assigner gets bounds 0
                    // and max minus min, so min 100 and max 199 give 0 and 99.
                    try
                    {
                        // ドキュメント id をセット
                        idAssigner.assignID(document);
                    }
                    catch (InternalMilneException ex)
                    {
                        logger.log(Level.WARNING, "IUSS0565W The current document id exceeds to the maximum document id. maximum_id=" + entry.getMaxDocId(), ex);
                        break;
                    }

                    // 文書を処理
                    indexer.processDocument(document);

                    // 文書数をインクリメント
                    count++;
                    // The isLoggable guard skips the memoryUsage call when FINE is off. With
                    // LOG_INTERVAL 1000, lines appear at counts 1000, 2000 and so on.
                    if (logger.isLoggable(Level.FINE))
                    {
                        if(count % LOG_INTERVAL == 0)
                        {
                            long temp = System.currentTimeMillis();
                            logger.log(Level.FINE, "IUSS0566I Progress: " + "count=" + count + " time=" + (temp - prevTime) + " memory=" + BatchUtil.memoryUsage());
                            prevTime = temp;
                        }
                    }
                }
                catch (IOException ex)
                {
                    // count here is the number of documents processed before the failure. Only the
                    // cause's message is kept, not the exception itself.
                    throw new InternalMilneException("IO error: data_entry_identifier=" + entry.getPath() + " type=" + entry.getType() + " doc_id_in_file=" + count + ", errorMessage=" + ex.getMessage());
                }
            }

            // シリアライズ
            indexer.serialize();

            // 後処理
            indexer.postProcess();

            // close the file indexer
            indexer.close();
            // Clearing the reference stops the finally block from closing the indexer a second
            // time after a normal finish.
            indexer = null;
        }
        catch (IOException ex)
        {
            throw new InternalMilneException(ex);
        }
        catch (Exception ex)
        {
            // Every exception is wrapped, including an InternalMilneException thrown inside the
            // try, such as the unsupported-type error.
            throw new InternalMilneException(ex);
        }
        finally
        {
            // close the iterator
            if (iterator != null)
            {
                // The indexer is only ever created after the iterator, so any open indexer is
                // reached here. The inner finally closes it even if iterator.close() throws.
                try
                {
                    // close
                    iterator.close();
                    iterator = null;
                }
                finally
                {
                    if (indexer != null)
                    {
                        // close
                        indexer.close();
                        indexer = null;
                    }
                }
            }
        }
    }

    /**
     *  データエントリーを処理します．
     *
     *  @param identifier データエントリーの識別子
     */
    public void processEntry(String identifier)
        throws InternalMilneException
    {
        // Each group call repeats the identifier lookup in processEntry(String, int).
        int groupIDNumber = getGroupNumber();
        for(int i = 0; i < groupIDNumber; i++)
        {
            processEntry(identifier, i);
        }
    }

    /**
     *  データエントリーを処理します．
     *
     *  @param identifier データエントリーの識別子
     *  @param groupID グループ ID
     */
    public void processEntry(String identifier, int groupID)
        throws InternalMilneException
    {
        // 識別子の null チェック
        if (identifier == null)
        {
            throw new InternalMilneException("Null identifier.");
        }

        // グループ ID が正しいかチェック
        if (groupID < 0 || groupID >= getGroupNumber())
        {
            throw new InternalMilneException("Invalid group id[" + groupID + "]. It must be between 0 and "
                + getGroupNumber() + ".");
        }

        // データエントリー
        DataEntry entry = null;

        // データエントリーの一覧を取得
        DataEntry[] entries = dbConfig.getDataEntries();
        // This is a linear search on getPath(); if two entries share a path, the first one wins.
        for (int i = 0; i < entries.length; i++)
        {
            // 識別子が一致した時
            if (identifier.equals(entries[i].getPath()))
            {
                // i 番目のエントリーを取得
                entry = entries[i];
                break;
            }
        }

        // エントリーが存在しない場合
        if(entry == null)
        {
            // A missing identifier is reported before any file is opened.
            throw new InternalMilneException("Data entry identifier " + identifier + " not found in the database configuration.");
        }

        // データエントリーを処理
        processEntry(entry, groupID);
    }
}
