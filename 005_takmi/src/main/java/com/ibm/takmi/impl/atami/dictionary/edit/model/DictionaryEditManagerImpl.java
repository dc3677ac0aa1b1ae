/*
 * Manages dictionary editing for a pack directory. It finds keyword dictionaries under
 * dic/category (.adic.xml) and candidate lists under dic/candidate (.csv), reads them through
 * readers, and writes them back through writers; each reader and writer is built with this
 * manager. getEntryID keeps a cache that hands out one shared EntryID per converted word and POS
 * string. The keyword and candidate sets are created lazily, and listeners registered before a set
 * exists are attached when it is created. The language, English by default, picks the string
 * converter and the listing operations, and it decides whether a JMA dictionary is also written;
 * reading accepts only Japanese or English.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.model.CandidateListSource;
import com.ibm.takmi.dic.edit.model.CandidateReadException;
import com.ibm.takmi.dic.edit.model.CandidateSet;
import com.ibm.takmi.dic.edit.model.CandidateWriteException;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;
import com.ibm.takmi.dic.edit.model.DictionaryReadException;
import com.ibm.takmi.dic.edit.model.DictionarySource;
import com.ibm.takmi.dic.edit.model.DictionaryWriteException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordSet;
import com.ibm.takmi.dic.edit.policy.DuplicateKeywordEntryAddPolicy;
import com.ibm.takmi.dic.edit.policy.KeywordWithSynonymRemovePolicy;
import com.ibm.takmi.dic.edit.policy.PreexistingSynonymEntryAddPolicy;
import com.ibm.takmi.dic.edit.viewcontrol.CategorySearchOperation;
import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.FilteringOperation;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.StringSearchOperation;
import com.ibm.takmi.dic.model.POSFeatures;
import com.ibm.takmi.impl.atami.dictionary.edit.model.io.ATAMIXMLDictionaryReader;
import com.ibm.takmi.impl.atami.dictionary.edit.model.io.ATAMIXMLDictionaryWriter;
import com.ibm.takmi.impl.atami.dictionary.edit.model.io.CandidateListReader;
import com.ibm.takmi.impl.atami.dictionary.edit.model.io.CandidateListWriter;
import com.ibm.takmi.impl.atami.dictionary.edit.model.io.WordListReader;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ChangedEntryPreferableSortOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.model.POSFeaturesImpl;
import com.ibm.takmi.impl.atami.ja.dictionary.edit.model.io.JMAUserDictionaryWriter;
import com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol.AvailableListingOperations;
import com.ibm.takmi.util.StringConverterManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 辞書編集マネージャの実装クラス
 */
public class DictionaryEditManagerImpl implements DictionaryEditManager {

	/**
	 * Used only to log string-conversion failures in getEntryID.
	 */
	private static Logger logger = 
		Logger.getLogger(DictionaryEditManagerImpl.class.getName());
	
	private KeywordSetImpl keywordSet = null;
	private CandidateSetImpl candidateSet = null;
	/**
	 * Two-level cache: converted word -> (POS string -> EntryIDImpl). Nothing is ever removed, so
	 * the same word and POS string return the same EntryID object for the life of this manager.
	 */
	private final Map /* 具体的な String(lex) -> Map(posString/feature と EntryID) */
		lexMap = new HashMap(); // cache of keywordEntryIDs and candidateEntryIDs
	/**
	 * Kept so that keyword and candidate sets created later by setKeywordSet/setCandidateSet also
	 * receive listeners added before them.
	 */
	private final List listenerList = new ArrayList();
	/**
	 * Stays null until setCategoryTree is called; while null, getCategoryID returns -1 and listing
	 * operations receive a null tree.
	 */
	private CategoryTree categoryTree = null;
	/**
	 * Selects the converter in getEntryID, which readers may run, whether the JMA dictionary is
	 * written, and which listing operations are returned.
	 */
	private Locale lang = Locale.ENGLISH; // 辞書の言語，デフォルトは英語にしておく
	/**
	 * Passed to KeywordSetImpl, and the source of the three policies returned by the policy
	 * getters.
	 */
	private final AmbiguousEditOperationResolver editOpResolver 
		= new AmbiguousEditOperationResolver(this);	
	/**
	 * When null, both getAvailable... methods return null. The single-file getters then build
	 * their paths with a null parent, which java.io.File resolves as a path relative to the
	 * working directory.
	 */
	private final File directory;

	// フィーチャの指定がない場合に使用するデフォルトのフィーチャ
	// 主に wordList ファイルからの読み込み時などに使う
	private static final POSFeatures defPosFeatures = new POSFeaturesImpl("noun");

	/**
	 * デフォルトコンストラクタ
	 */
	public DictionaryEditManagerImpl(){
		// With no pack directory, listing sources yields null.
		directory = null;
	}

	/**
	 * 辞書ファイル群が配置されたディレクトリに対応する DicitionaryEditManage
	 * を構成する．指定するディレクトリには具体的に以下のディレクトリ
	 * が配置されていなくてはならない．
	 *  <ul>
	 *  <li> dic/category
	 *  <li> dic/candidate
	 *  </ul>
	 * @param pack_dir - パックファイルが配置されたディレクトリ
	 */
	public DictionaryEditManagerImpl(File pack_dir) {
		// Has the same effect as assigning pack_dir directly; null is kept as null.
		if ( pack_dir != null ) directory = pack_dir;
		else directory = null;
	}
	
	/**
	 * Rejects any other language before building the sort operation.
	 */
	public ChangedEntryPreferableSortOperation getIdentityOperation() 
		throws DictionaryEditException {
		// 英語と日本語だけ対応
		if (!(isJapanese() || isEnglish()))
			throw new DictionaryEditException("Unsupported language " + getLang());
		// 変化していないエントリより変化したエントリを優先するが，
		// 変化したエントリ間の順番は関知しない．
		// ただし，候補辞書の表示では候補の優先順序順に並べられるので，
		// 実質的に優先順序順となる．
		// カテゴリの親子関係も関知しない
		return new ChangedEntryPreferableSortOperationImpl();
	}
	
	public CandidateListSource[] getAvailableCandidateListSources()
		throws DictionaryEditException {
		// No pack directory means no candidate sources at all.
		if (directory == null) return null;
		File dir = new File(directory , "dic/candidate");
		// A missing directory yields null rather than an empty array, so callers must handle both.
		if( !(dir.exists() && dir.isDirectory()) ) return null;
		// Only entries whose path ends in .csv become candidate sources.
		return toCandidateListEntityArray(
			fileSuffixNameFilter(dir.listFiles(), ".csv")
		);
	}
	
	/**
	 * Wraps each File in a CandidateListSourceImpl, keeping the order of the list.
	 */
	private static CandidateListSource[] toCandidateListEntityArray(List entity_list){
		CandidateListSource[] entity_array = new CandidateListSource[entity_list.size()];
		for(int i = 0; i < entity_list.size(); i++){
			entity_array[i] = new CandidateListSourceImpl((File)entity_list.get(i));
		}
		return entity_array;
	}
	
	/**
	 * Keeps files whose absolute path ends with the suffix. The match is case-sensitive, so
	 * "a.CSV" is dropped when the suffix is ".csv", and any subdirectory whose name ends with the
	 * suffix passes too.
	 */
	private static List fileSuffixNameFilter(File[] files, String suffix)
		throws DictionaryEditException{
		List cand_list = new ArrayList();
		for(int i = 0; i < files.length; i++){
			if( files[i].getAbsolutePath().endsWith(suffix) ) {
				cand_list.add(files[i]);
			}
		}
		return cand_list;
	}

	public CandidateListSource getCandidateListSource(String filename)
		throws DictionaryEditException {
		// Unlike the listing method, this does not check whether directory is null. The named file
		// need not exist, because readCandidateList skips a missing file.
		File dir = new File(directory , "dic/candidate");
		if( !(dir.exists() && dir.isDirectory()) ) return null;
		return new CandidateListSourceImpl(new File(dir, filename));
	}
	
	public DictionarySource[] getAvailableDictionarySources()
		throws DictionaryEditException {
		if (directory == null) return null;
		File dir = new File(directory, "dic/category");
		if( !(dir.exists() && dir.isDirectory()) ) return null;
		// Same scheme as the candidate listing, with the compound suffix .adic.xml.
		return toDictionaryEntityArray(fileSuffixNameFilter(dir.listFiles(), ".adic.xml"));
	}
	
	private static DictionarySource[] toDictionaryEntityArray(List entity_list){
		DictionarySource[] entity_array = new DictionarySource[entity_list.size()];
		for(int i = 0; i < entity_list.size(); i++){
			entity_array[i] = new DictionarySourceImpl((File)entity_list.get(i));
		}
		return entity_array;
	}	
	
	public DictionarySource getDictionarySource(String filename) 
		throws DictionaryEditException {
		// The directory is created here so that a dictionary not yet written has a parent folder.
		// The result of mkdirs is not used; the following existence check decides instead.
		File dir = new File(directory, "dic/category");
		if(!dir.exists()) dir.mkdirs();
		if( dir.exists() && dir.isDirectory() ) {
			return  new DictionarySourceImpl(new File(dir, filename));
		}else{
			// Reached when the directory could not be created or the path is a regular file.
			throw new DictionaryReadException("Dictionary directory open error, " + dir);
		}
	}
	
	public void readCandidateList(CandidateListSource source) 
		throws CandidateReadException, DictionaryEditException {
		// The cast requires a source obtained from this class's getters.
		File file = ((CandidateListSourceImpl)source).getFile();
		// A missing file is ignored silently and leaves the sets unchanged. Candidate files read
		// this way are always decoded as UTF-8.
		if( !file.exists() ) return;
		readCandidate(file, "UTF-8");
	}
	
	public void readDictionary(DictionarySource source) 
		throws DictionaryReadException, DictionaryEditException {
		File file = ((DictionarySourceImpl)source).getFile();
		// A missing dictionary file is likewise skipped rather than reported.
		if( !file.exists() ) return;
		readDictionary(file);
	}
	
	/**
	 * Returns -1 when the name is empty or no tree is set; lookup errors from the tree are wrapped
	 * as DictionaryEditException.
	 */
	public int getCategoryID(String categoryName) throws DictionaryEditException{
		// カテゴリ記述なし
		if (categoryName == null || categoryName.equals("")) return -1;
		// カテゴリ木当がない
		if (categoryTree == null) return -1;

		try {
			return categoryTree.getCategoryId(categoryName);
		} catch (InternalMilneException ex) {
			throw new DictionaryEditException(ex);
		}
	}
	
	/**
	 * The ATAMI XML dictionary is always written first. If that write throws, the JMA dictionary
	 * is not written.
	 */
	public void writeDictionary(DictionarySource source) 
		throws DictionaryWriteException, DictionaryEditException {
		// write ATAMI dictionary
		(new ATAMIXMLDictionaryWriter(this)).write
			((DictionarySourceImpl)source);
		// For Japanese only, a JMA user dictionary is also produced from the same source.
		if (isJapanese()) {
			// write JMA dictionary
			(new JMAUserDictionaryWriter(this)).write
				((DictionarySourceImpl)source);
		}
	}
	
	public void writeCandidateList(CandidateListSource source) 
		throws CandidateWriteException, DictionaryEditException {
		(new CandidateListWriter(this)).write(((CandidateListSourceImpl)source));
	}
	
	/**
	 * Created on first request; setKeywordSet attaches every listener registered so far.
	 */
	public KeywordSet getKeywordSet() throws DictionaryEditException {
		if (keywordSet == null) {
			setKeywordSet(new KeywordSetImpl
				(this, editOpResolver));
			return keywordSet;
		}
		return keywordSet;
	}
	
	/**
	 * Same lazy creation and listener replay as for the keyword set.
	 */
	public CandidateSet getCandidateSet() throws DictionaryEditException {
		if (candidateSet == null) {
			setCandidateSet(new CandidateSetImpl
				(this));
			return candidateSet;
		}
		return candidateSet;
	}
	
	/**
	 * The listener is recorded and attached to any set that already exists. Sets created later get
	 * it from the setters, so each set receives it exactly once.
	 */
	public void addListener(ModelUpdateListener listener) {
		listenerList.add(listener);
		if (keywordSet != null) keywordSet.addListener(listener);
		if (candidateSet != null) candidateSet.addListener(listener);
	}
	
	/**
	 * キャンディデートを生成するなどして新たにエントリIDが必要な場合に
	 * 生成する．既に生成済みのIDがある場合にはそれが返される．
	 * キャンディデートで読み込まれたエントリのIDも生成しておく必要がある．
	 * @param lex - 具体的な単語
	 * @return エントリID
	 */
	public EntryID getEntryID(String lex) {
		// A word with no POS given is filed under the shared default noun features.
		return getEntryID(lex, defPosFeatures);
	}
	
	/**
	 * キャンディデートを生成するなどして新たにエントリIDが必要な場合に
	 * 生成する．既に生成済みのIDがある場合にはそれが返される．
	 * キャンディデートで読み込まれたエントリのIDも生成しておく必要がある．
	 * @param lex - 具体的な単語
	 * @param posFeatures - 品詞フィーチャ集合
	 * @return エントリID
	 */
	public EntryID getEntryID(String lex, POSFeatures posFeatures) {
		// TODO: lex が null の場合の例外の発生を防止する?(キャンディデートの整合性?)
		// lex自身の文字変形を行う（小文字・大文字の処理など）
		try {
			// The word is normalised by the converter for the current language, so spelling
			// variants that convert to the same text share one id. If conversion fails, a warning
			// is logged and the raw word is used as the key.
			lex = StringConverterManager.getInstance().getConverter(lang).convert(lex);
		} catch (InternalMilneException e1) {
			logger.log(Level.WARNING, "IUSD4400W " + e1.getMessage(), e1);
		}
		Map /* featの集合と EntryIDの対応 */ posStringMap = 
			(Map)lexMap.get(lex);
		EntryIDImpl id = null;
		if (posStringMap != null) {
			// The lookup is keyed by POS string only, so requests that share a POS string but
			// differ in features get the same id.
			id = (EntryIDImpl)posStringMap.get
				(posFeatures.getPosString());
			if (id != null) {
				// DEFAULTなIDの場合 - フィールド値などにdefPosFeaturesを設定した場合があるので対応
				if (posFeatures.getFeatures() != null && posFeatures.getFeatures().size() > 0) {
					// featureが空でない場合
					POSFeaturesImpl POSfeat = (POSFeaturesImpl)id.getPosFeatures();
					// The cast assumes the stored features are a POSFeaturesImpl.
					if (POSfeat != null && POSfeat != defPosFeatures) {
						POSfeat.addAllFeatures(posFeatures.getFeatures());
					} else {
						// 既存の設定がないので違う値を入れる
						id.setPosFeatures(posFeatures);
					}
				}
				// A null or empty feature list returns the cached id unchanged.
				return id;
			}
		} else {
			// First time this word is seen: start its POS map.
			posStringMap = new HashMap();
			lexMap.put(lex, posStringMap);
		}		
		// Also reached when the word is known but this POS string is not; the new id is cached
		// under that string.
		id = new EntryIDImpl(lex, posFeatures);
		posStringMap.put(posFeatures.getPosString(), id);
		return id;
	}
		
	/**
	 * InputStreamに記述されている辞書を取り込む．その際，最終更新日の指定をすることができる．
	 * InputStreamに記述されている辞書を取り込む．辞書ファイルはattributeタグ中に記述された属性に
	 * modificationTimeを持つ．その際，その時刻を属性値を解釈してミリ秒単位に変換した値を使う．
	 * InputStreamを使用する場合はこの属性を使用しない．その場合は属性値に代えてmodificationTimeの
	 * 値を使う．
	 * 
	 * @param is 読み込む辞書を記述したInputStream
	 * @param modificationTime 辞書ファイルが作成された日付を指定．ミリ秒単位．
	 */
	public void readDictionary(InputStream is, long modificationTime) throws DictionaryReadException, DictionaryEditException {
		// The reader is created and given the time before the language check. Other languages
		// raise the unchecked UnsupportedOperationException rather than DictionaryEditException.
		ATAMIXMLDictionaryReader dicReader = new ATAMIXMLDictionaryReader(this);
		dicReader.setDefaultModificationTime(modificationTime);
		if (isJapanese() || isEnglish()) {
			dicReader.read(is);
		} else {
			throw new UnsupportedOperationException("Only Japanese or English implementation available");
		}
	}
	
	public void readDictionary(URL dic_url) 
		throws DictionaryReadException, DictionaryEditException {
		InputStream is = null;
		try {
			try {
				is = dic_url.openStream();
				// A second connection is opened only to read the last-modified time, which
				// URLConnection reports as 0 when it is unknown.
				readDictionary(is, dic_url.openConnection().getLastModified());
			} catch (IOException e) {
				throw new DictionaryReadException(e);
			}
		} finally {
			if (is != null) {
				// A close failure also becomes DictionaryReadException. When thrown in finally, it
				// replaces any exception from the read.
				try { is.close(); } 
				catch (IOException e) { throw new DictionaryReadException(e); }
			}
		}
	}
	
	public void readDictionary(File dic_file) 
		throws DictionaryReadException, DictionaryEditException {
		InputStream is = null;
		try {
	    	is = new FileInputStream(dic_file);
	    	// The file's timestamp becomes the default modification time; File.lastModified gives
	    	// 0 if it cannot be read.
	    	readDictionary(is, dic_file.lastModified());
	    } catch (FileNotFoundException e) {
	    	throw new DictionaryReadException(e);
		} finally {
	    	if (is != null) {
	    		try { is.close(); }
	    		catch (IOException e) { throw new DictionaryReadException(e); }
	    	}
	    }
	}
	
	public void readDictionary(String dic_path) 
		throws DictionaryReadException, DictionaryEditException {
		readDictionary(new File(dic_path));
	}
	
	/**
	 * 候補辞書読みこみ
	 * @param is - ファイルストリーム
	 * @param encoding - 候補ファイルのエンコーディング 
	 * @throws CandidateReadException - 候補辞書に関連した読みこみ例外が発生した場合
	 */
	public void readCandidate(InputStream is, String encoding, long modificationTime)
		throws CandidateReadException, DictionaryEditException {
		// Same pattern as readDictionary(InputStream, long), except that the encoding and language
		// are passed on to the reader.
		CandidateListReader cand_reader = new CandidateListReader(this);
		cand_reader.setDefaultModificationTime(modificationTime);
		if (isJapanese() || isEnglish()) {
			cand_reader.read(is, encoding, lang);
		} else {
			throw new UnsupportedOperationException("Only Japanese or English implementation available");
		}
	}
	
	public void readCandidate(URL cand_url, String encoding) 
		throws CandidateReadException, DictionaryEditException{
		InputStream is = null;
		try {
			try {
				is = cand_url.openStream();
				// Last-modified time comes from a separate connection, as in readDictionary(URL).
				readCandidate(is, encoding, cand_url.openConnection().getLastModified());
			} catch (IOException e) {
				throw new CandidateReadException(e);
			}
		} finally {
			if (is != null) {
				try { is.close(); }
				catch (IOException e) { throw new CandidateReadException(e); }
			}
		}
	}
	
	public void readCandidate(File cand_file, String encoding) 
		throws CandidateReadException, DictionaryEditException {
		InputStream is = null;
		try {
			is = new FileInputStream(cand_file);
			// The file's timestamp is the default modification time for the candidates.
			readCandidate(is, encoding, cand_file.lastModified());
	    } catch (FileNotFoundException e) {
	    	throw new CandidateReadException(e);
	    } finally {
	    	if (is != null) {
	    		try { is.close(); }
	    		catch (IOException e) { throw new CandidateReadException(e); }
	    	}
	    }
	}
	
	public void readCandidate(String cand_path, String encoding) 
		throws CandidateReadException, DictionaryEditException {
		readCandidate(new File(cand_path), encoding);
	}
	
	public void readWordList(InputStream is, String encoding, List category_names)
		throws DictionaryReadException, DictionaryEditException {
		// Category names are turned into ids first; empty names, or any name when no tree is set,
		// become -1.
		readWordList(is, encoding, toCategoryIds(category_names));
	}
	
	/**
	 * Builds an array parallel to the list: index i holds the id of name i.
	 */
	private int[] toCategoryIds(List category_names) 
		throws DictionaryEditException{
		int[] category_ids = new int[category_names.size()];
		for(int i = 0; i < category_names.size(); i++){
			category_ids[i] = getCategoryID((String)category_names.get(i));
		}
		return category_ids;
	}

	public void readWordList(InputStream is, String encoding, int[] category_ids) 
		throws DictionaryReadException {
		// Word lists carry no dates, so no modification time is set here.
		WordListReader reader = new WordListReader(this);
		if (!(isJapanese() || isEnglish()))
			throw new UnsupportedOperationException(
				"Only Japanese or English implementation available");
		try {
			// The first word list builds the keyword set from the entries read. Later lists are
			// merged into the existing set with addAll.
			if( keywordSet == null ) {
				setKeywordSet(new KeywordSetImpl(this, 
					reader.read(is, encoding, category_ids), editOpResolver));
			} else {
				keywordSet.addAll
					(reader.read(is, encoding, category_ids), false);
			}
		} catch (DictionaryEditException e) {
			// Edit errors from reading or merging are rewrapped as read errors, matching this
			// method's declared exception.
			throw new DictionaryReadException(e);
		}
	}

	public void readWordList(URL wordlist_url, String encoding, List category_names)
		throws DictionaryReadException, DictionaryEditException{
		InputStream is = null;
		try {
			is = wordlist_url.openStream();
			// The URL, File and String variants pass no modification time and go through the
			// name-to-id conversion.
			readWordList(is, encoding, category_names);
		} catch (IOException e) {
			throw new DictionaryReadException(e);
		} finally{
			if (is != null) {
				try { is.close(); }
				catch (IOException e) { throw new DictionaryReadException(e); }
			}
		}
	}
	
	public void readWordList(File wordlist_file, String encoding, List category_names)
		throws DictionaryReadException, DictionaryEditException{
		InputStream is = null;
		try {
			is = new FileInputStream(wordlist_file);
			readWordList(is, encoding, category_names);
	    } catch (FileNotFoundException e) {
			throw new DictionaryReadException(e); 
	    } finally {
	    	if (is != null) {
	    		try { is.close(); }
	    		catch (IOException e) { throw new DictionaryReadException(e); }
	    	}
	    }
	}
	
	public void readWordList(String wordlist_path, String encoding, List category_names)
		throws DictionaryReadException, DictionaryEditException{
		readWordList(new File(wordlist_path), encoding, category_names);
	}

	public Locale getLang() {
		return lang;
	}

	/**
	 * Words already cached in lexMap keep the keys converted under the previous language.
	 */
	public void setLang(Locale lang) {
		this.lang = lang;
	}

	/**
	 * Locale.equals is exact, so a locale with a country such as ja_JP is not treated as Japanese.
	 */
	protected boolean isJapanese() {
		return lang.equals(Locale.JAPANESE);
	}
	
	protected boolean isEnglish(){
		return lang.equals(Locale.ENGLISH);
	}

	public ListingOperation[] 
		getAvailableListingOperations() throws DictionaryEditException {
		ListingOperation[] listingOperations = null;
		if (isJapanese()) {
			// These LIST arrays are static, so the same operation objects are returned on every
			// call.
			listingOperations = AvailableListingOperations.LIST;
		} else if (isEnglish()) {
			listingOperations = com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol.AvailableListingOperations.LIST;
		} else {
			// 英語と日本語だけ対応
			throw new DictionaryEditException("Unsupported language " + getLang());
		}
		// set category tree in category search operations
		for (int i = 0; i < listingOperations.length; i++) {
			if (listingOperations[i] instanceof CategorySearchOperation) {
				((CategorySearchOperation)listingOperations[i])
					.setCategoryTree(categoryTree);
			}
		}
		return listingOperations;
	}

	public CategorySearchOperation[] getCategorySearchOperations() 
		throws DictionaryEditException{
		// Each of the three getters below filters the full listing set by type.
		ListingOperation[] listingOperations = getAvailableListingOperations();
		List ops = new ArrayList();
		for(int i = 0; i < listingOperations.length; i++){
			ListingOperation op = listingOperations[i];
			if(op instanceof CategorySearchOperation) ops.add(op);
		}
		return (CategorySearchOperation[]) ops.toArray(new CategorySearchOperation[ops.size()]);
	}

	public FilteringOperation[] getFilteringOperations()
		throws DictionaryEditException{
		ListingOperation[] listingOperations = getAvailableListingOperations();
		List ops = new ArrayList();
		for(int i = 0; i < listingOperations.length; i++){
			ListingOperation op = listingOperations[i];
			// Keeps filtering operations that are neither category searches nor string searches.
			if( (!(op instanceof CategorySearchOperation)) 
				&& (!(op instanceof StringSearchOperation)) 
				&& (op instanceof FilteringOperation) ) ops.add(op);
		}
		return (FilteringOperation[]) ops.toArray(new FilteringOperation[ops.size()]);
	}

	public SortOperation[] getSortOperations()
		throws DictionaryEditException{
		ListingOperation[] listingOperations = getAvailableListingOperations();
		List ops = new ArrayList();
		for(int i = 0; i < listingOperations.length; i++){
			ListingOperation op = listingOperations[i];
			if(op instanceof SortOperation) ops.add(op);
		}
		return (SortOperation[]) ops.toArray(new SortOperation[ops.size()]);
	}
	
	public SortOperation getDefaultSortOperation() throws DictionaryEditException {
		if (isJapanese()) {
			return AvailableListingOperations.DEFAULT_SORT_OPERATION;
		} else if (isEnglish()) {
			return com.ibm.takmi.impl.atami.en.dictionary.edit.viewcontrol.AvailableListingOperations.DEFAULT_SORT_OPERATION;
		} else {
			throw new DictionaryEditException("Unsupported language " + getLang());
		}
	}
	
	public StringSearchOperation[] getStringSearchOperations()
		throws DictionaryEditException{
		ListingOperation[] listingOperations = getAvailableListingOperations();
		List ops = new ArrayList();
		for(int i = 0; i < listingOperations.length; i++){
			ListingOperation op = listingOperations[i];
			if(op instanceof StringSearchOperation) ops.add(op);
		}
		return (StringSearchOperation[]) ops.toArray(new StringSearchOperation[ops.size()]);
	}

	public CategoryTree getCategoryTree() {
		return categoryTree;
	}

	/**
	 * Set this before reading word lists or fetching listing operations, because both read the
	 * tree at call time.
	 */
	public void setCategoryTree(CategoryTree categoryTree) {
		this.categoryTree = categoryTree;
	}
	
	/**
	 * The three policy getters delegate to the resolver shared with the keyword set.
	 */
	public DuplicateKeywordEntryAddPolicy getKeywordAddPolicy() {
		return editOpResolver.getKeywordAddPolicy();
	}
	
	public KeywordWithSynonymRemovePolicy getKeywordRemovePolicy() {
		return editOpResolver.getKeywordRemovePolicy();
	}

	public PreexistingSynonymEntryAddPolicy getSynonymAddPolicy() {
		return editOpResolver.getSynonymAddPolicy();
	}

	/**
	 * Every listener already registered is attached to the new set; a set it replaces keeps its
	 * own listeners.
	 */
	private void setKeywordSet(KeywordSetImpl keywordSet) {
		this.keywordSet = keywordSet;
		for (int i = 0; (listenerList != null && i < listenerList.size());
			i++) {
			keywordSet.addListener
				((ModelUpdateListener)listenerList.get(i));
		}
	}
	
	/**
	 * Mirrors setKeywordSet for the candidate set.
	 */
	private void setCandidateSet(CandidateSetImpl candidateSet) {
		this.candidateSet = candidateSet;
		for (int i = 0; (listenerList != null && i < listenerList.size());
			i++) {
			candidateSet.addListener
				((ModelUpdateListener)listenerList.get(i));
		}
	}

}
