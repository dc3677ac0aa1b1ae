/*
 * Turns the rows of a CSV source into PreNLPDocument objects, one per data row, through a
 * configure-then-iterate life cycle. The caller must call init with a property map before hasNext
 * or next. init opens the file named in the properties unless a Reader came through the
 * constructor, turns the 1-based column settings into 0-based indexes, takes the column names from
 * the properties or from the first CSV row, skips rows ahead of the first data row, and builds the
 * date formats. next then reads one row and sends each cell, by index, to the ID, title, date,
 * text or item slots, and close releases the reader. The CsvReader, index sets, name array and
 * date formats are shared state: init writes them and every later call reads them.
 */
package com.ibm.takmi.impl.common.prenlp;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.prenlp.PreNLPDataSource;
import com.ibm.takmi.prenlp.PreNLPDocument;
import com.ibm.takmi.prenlp.util.PropertyUtil;
import com.ibm.takmi.util.CsvReader;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.MultiValueHashMap;
import com.ibm.takmi.util.NameValuePair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSV形式ファイルから{@link com.ibm.takmi.prenlp.PreNLPDocument}を提供するデータソースです。
 */
public class PreNLPDataSourceCSV implements PreNLPDataSource
{
	/**
	 * CSVファイル名を示すキーです。
	 */
	public static final String KEY_INPUT_FILE = "csv.input.file";

	/**
	 * CSVファイルの文字エンコーディング名を示すキーです。
	 */
	public static final String KEY_CHARACTER_ENCODING = "csv.character.encoding";

	/**
	 * ドキュメントIDを示すCSVカラムのインデックスを示すキーです。
	 */
	public static final String KEY_COLUMN_INDEX_ID = "csv.column.index.id";

	/**
	 * ドキュメントタイトルを示すCSVカラムのインデックスを示すキーです。
	 */
	public static final String KEY_COLUMN_INDEX_TITLE = "csv.column.index.title";


	/**
	 * ドキュメント日付を示すCSVカラムのインデックスを示すキーです。
	 */
	public static final String KEY_COLUMN_INDEX_DATE = "csv.column.index.date";

	/**
	 * CSVの最初のデータ行のインデックス（1始まり）を示すキーです。
	 */
	public static final String KEY_FIRST_ROW_INDEX = "csv.row.firstindex";

	/**
	 * CSVカラムの名前を示すキーです。<br/>
	 * 指定しない場合は、CSVの最初の行をカラム名として使用します。
	 */
	public static final String KEY_COLUMN_NAMES = "csv.column.names";

	/**
	 * テキスト形式として見なされるカラムインデックスを示すキーです。<br/>
	 * 値は複数指定できます。
	 */
	public static final String KEY_COLUMN_TEXT_INDEXES = "csv.column.text.indexes";

	/**
	 * ドキュメント日付のフォーマットリストを示すキーです。<br/>
	 * 値は複数指定できます。
	 */
	public static final String KEY_DATE_FORMAT_LIST = "csv.date.format.list";

	/**
	 * 日付のデフォルトフォーマットです。
	 *
	 * @see #KEY_DATE_FORMAT_LIST
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyyMMdd";

	/**
	 * 文字エンコーディングのデフォルト値です。
	 *
	 * @see #KEY_CHARACTER_ENCODING
	 */
	public static final String DEFAULT_CHARACTER_ENCODING = "MS932";

	// logger
	private static final Logger logger = Logger
			.getLogger(PreNLPDataSourceCSV.class.getName(), "com.ibm.takmi.prenlp.resource.Messages");

	// default column name list
	private static final String[] defaultColumnNameList = new String[1000];
	/**
	 * Fills the table with 1-based column labels as strings, so index 0 holds "1" and index 999
	 * holds "1000".
	 */
	static
	{
		for (int i = 0; i < defaultColumnNameList.length; i++)
		{
			defaultColumnNameList[i] = Integer.toString(i + 1);
		}
	}

	/**
	 * プロパティです。
	 */
	private MultiValueHashMap prop;

	/**
	 * ドキュメントIDを示すカラムのインデックスです（0始まり）。
	 */
	private int columnIdIndex = -1;

	/**
	 * ドキュメントのタイトルを示すカラムのインデックスです（0始まり）。
	 */
	private int columnTitleIndex = -1;

	/**
	 * ドキュメントの日付を示すカラムのインデックスです（0始まり）。
	 */
	private int columnDateIndex = -1;

	/**
	 * CSVの最初のデータ行のインデックスです（1始まり）。
	 */
	private int firstRowIndexOneOrigin;

	/**
	 * テキストとして見なされるカラムのインデックスを収納するセットです（0始まり）。
	 */
	private IntHashSet columnTextIndexesSet;

	/**
	 * 「カラム」として無視すべきカラムのインデックスです(0始まり）。
	 */
	private IntHashSet nonItemIndexesSet;

	/**
	 * 現在処理中のCsvReaderです。
	 */
	private CsvReader csvReader;

	/**
	 * 現在処理途中の行番号です(1始まり）。
	 */
	private int currentRowCount;
	
	/**
	 * CSVカラムの名前を示す文字列配列です。
	 */
	private String[] columnNameList;

	/**
	 * 日付パース用のSimpleDateFormatです。
	 */
	private SimpleDateFormat[] dateFormatList;

	/**
	 * コンストラクターです。<br/>
	 * 入力ファイルをプロパティで指定する場合に使用します。
	 */
	public PreNLPDataSourceCSV()
	{
		// With this constructor csvReader stays null, so init must find both the input file and
		// its encoding in the properties.
		super();
	}
	
	/**
	 * コンストラクターです。
	 */
	public PreNLPDataSourceCSV(Reader reader) throws MilneException
	{
		// A null reader is refused here rather than at the first read, because init takes a
		// non-null csvReader to mean that no file has to be opened.
		if (reader == null)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0001E");
			throw new MilneException("Null reader.");
		}
		// init later reads the header row and the skipped rows from this same CsvReader before
		// next sees any data.
		csvReader = new CsvReader(new BufferedReader(reader));
	}

	/**
	 * 初期化します。
	 */
	public void init(MultiValueHashMap prop) throws MilneException
	{
		// init must run once before hasNext, next or close are useful, since every later method
		// relies on the reader, index sets, name array and date formats set up here.
		if (prop == null)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0002E");
			throw new MilneException("Null properties.");
		}
		this.prop = prop;

		// The file path and encoding are read only when no Reader came through the constructor.
		// Both are then required, and a missing one ends init with a MilneException.
		if (csvReader == null)
		{
			// 入力ファイル名を取得する。
			File inputFile = null;
			String inputFileName = PropertyUtil.getStringValue(this.prop, KEY_INPUT_FILE);
	
			// 入力ファイル名のチェックをする。
			if (inputFileName == null)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0003E");
				throw new MilneException("inputFile is not specified.");
			}
			inputFile = new File(inputFileName);
	
			// 文字エンコーディング名を取得する。
			String charEncodingName = null;
			charEncodingName = PropertyUtil.getStringValue(this.prop, KEY_CHARACTER_ENCODING);
			if (charEncodingName == null)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0004E");
				throw new MilneException("encoding of inputFile is not specified.");
			}
	
			// InputStreamを作成する。
			try
			{
				// An unknown encoding name raises UnsupportedEncodingException and a missing file
				// raises FileNotFoundException. Both are IOExceptions, so either one is logged
				// with the absolute path and rethrown as MilneException.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile),
						charEncodingName));
				csvReader = new CsvReader(br);
			}
			catch (IOException e)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0005E Fail to read the file " + inputFile.getAbsolutePath(), e);
				throw new MilneException(e);
			}
		}

		// nonItemIndexesSetを作成する。
		nonItemIndexesSet = new IntHashSet();

		// columnName.id
		String columnNameStrOneOrigin = PropertyUtil.getStringValue(this.prop, KEY_COLUMN_INDEX_ID);
		// Property values are 1-based and stored 0-based, so "1" becomes 0. A missing key leaves
		// the field at -1, and "0" or a negative value gives a negative index. Either way the
		// column counts as absent and only an INFO message is logged. Text that is not a number
		// makes parseInt throw, which becomes a MilneException.
		try
		{
			if (columnNameStrOneOrigin != null)
			{
				columnIdIndex = Integer.parseInt(columnNameStrOneOrigin) - 1;
			}
			if (columnIdIndex < 0)
			{
				// 文章を出力する。
				logger.log(Level.INFO, "IUSI0006I");
			}
		}
		catch (Exception e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0007E Invalid " + KEY_COLUMN_INDEX_ID + " : " + columnNameStrOneOrigin, e);
			throw new MilneException(e);
		}
		// columnName.title
		String columnTitleStrOneOrigin = PropertyUtil.getStringValue(this.prop, KEY_COLUMN_INDEX_TITLE);
		// Same 1-based to 0-based rule as the ID column; "3" selects the third column, index 2.
		try
		{
			if (columnTitleStrOneOrigin != null)
			{
				columnTitleIndex = Integer.parseInt(columnTitleStrOneOrigin) - 1;
			}
			if (columnTitleIndex < 0)
			{
				// 文章を出力する。
				logger.log(Level.INFO, "IUSI0008I");
			}
		}
		catch (Exception e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0009E Invalid " + KEY_COLUMN_INDEX_TITLE + " : " + columnTitleStrOneOrigin, e);
			throw new MilneException(e);
		}
		// columnName.date
		String columnDateStrOneOrigin = PropertyUtil.getStringValue(this.prop, KEY_COLUMN_INDEX_DATE);
		// Same conversion for the date column. Just after this block its index goes into
		// nonItemIndexesSet, so the date cell is never also stored as an item.
		try
		{
			if (columnDateStrOneOrigin != null)
			{
				columnDateIndex = Integer.parseInt(columnDateStrOneOrigin) - 1;
			}
			if (columnDateIndex < 0)
			{
				// 文章を出力する。
				logger.log(Level.INFO, "IUSI0010I");
			}
		}
		catch (Exception e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0011E Invalid " + KEY_COLUMN_INDEX_DATE + " : " + columnDateStrOneOrigin, e);
			throw new MilneException(e);
		}
		// nonItemIndexesSetに追加する。
		nonItemIndexesSet.add(columnDateIndex);
		
		// text column index
		String[] columnTextIndexStrOneOriginList = PropertyUtil.getStringValues(this.prop, KEY_COLUMN_TEXT_INDEXES);
		// Each text index is trimmed and made 0-based. An index equal to the ID or date column
		// only draws a warning and is not registered. A negative one is refused, and a repeated
		// one is logged and kept once. Registered indexes also enter nonItemIndexesSet, so next
		// stores them as texts and never as items.
		try
		{
			columnTextIndexesSet = new IntHashSet();
			for (int i = 0; i < columnTextIndexStrOneOriginList.length; i++)
			{
				if (columnTextIndexStrOneOriginList[i] == null)
				{
					continue;
				}
				try
				{
					int columnTextIndex = Integer.parseInt(columnTextIndexStrOneOriginList[i].trim()) - 1;
					if (columnIdIndex == columnTextIndex)
					{
						// 文章を出力する。（!)
						logger.log(Level.WARNING, "IUSI0012W", new Integer(columnTextIndex + 1));
						
						// エラーではないので、ここではThrowしない。
					}
					else if (columnDateIndex == columnTextIndex)
					{
						// 文章を出力する。（!)
						logger.log(Level.WARNING, "IUSI0013W", new Integer(columnTextIndex + 1));
					}
					else
					{
						if (columnTextIndex < 0)
						{
							// This exception is caught by the catch just below, which replaces it
							// with one naming the raw value; the outer catch then turns that into
							// MilneException.
							throw new Exception("text index must be positive.");
						}
						if (columnTextIndexesSet.contains(columnTextIndex))
						{
							// 文章を出力する。
							logger.log(Level.INFO, "IUSI0014I", new Integer(columnTextIndex + 1));
						}
						else
						{
							columnTextIndexesSet.add(columnTextIndex);
							// nonItemIndexesSetに追加する。
							nonItemIndexesSet.add(columnTextIndex);
						}
					}
				}
				catch (Exception e)
				{
					throw new Exception("Invalid text index : " + columnTextIndexStrOneOriginList[i]);
				}
			}
			// Having no text column is allowed; documents then carry only an ID, title, date and
			// items.
			if (columnTextIndexesSet.size() == 0)
			{
				// 文章を出力する。（!)
				logger.log(Level.WARNING, "IUSI0015W");

				// エラーではないので、ここではThrowしない。
			}
		}
		catch (Exception e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0016E Invalid " + KEY_COLUMN_TEXT_INDEXES, e);
			throw new MilneException(e);
		}

		// column name list
		
		String[] columnNameOverriddenList = PropertyUtil.getStringValues(this.prop, KEY_COLUMN_NAMES);
		// Names from the properties take priority over a header row in the file. Null entries
		// become empty strings and every entry is trimmed. Duplicates are logged but kept, so two
		// columns may share a name.
		if (columnNameOverriddenList != null && columnNameOverriddenList.length > 0)
		{
			// 同一のものを探して、メッセージを出す。
			List<String> tmpColumnNameOverriddenList = new ArrayList<String>();
			Set<String> columnNameSet = new HashSet<String>();
			for (int i = 0; i < columnNameOverriddenList.length; i++)
			{
				// nullの事を考え、まず""を入れる。
				if (columnNameOverriddenList[i] == null)
				{
					columnNameOverriddenList[i] = "";
				}

				// trimする。
				columnNameOverriddenList[i] = columnNameOverriddenList[i].trim();

				// 警告を出す。
				if (columnNameOverriddenList[i].length() > 0 && columnNameSet.contains(columnNameOverriddenList[i]))
				{
					// 文章を出力する。（!)
					logger.log(Level.INFO, "IUSI0017I", columnNameOverriddenList[i]);

					// エラーではないので、ここではThrowしない。
				}
				columnNameSet.add(columnNameOverriddenList[i]);
				tmpColumnNameOverriddenList.add(columnNameOverriddenList[i]);
			}
			columnNameOverriddenList = (String[]) tmpColumnNameOverriddenList
					.toArray(new String[0]);

			// 名前が空のカラムをnonItemIndexesSetに追加する。
			for (int i = 0; i < columnNameOverriddenList.length; i++)
			{
				// An empty name marks its column to be skipped: the names "a", "", "b" put index 1
				// into nonItemIndexesSet.
				if (columnNameOverriddenList[i].length() == 0)
				{
					nonItemIndexesSet.add(i);
				}
			}

			columnNameList = columnNameOverriddenList;
		}

		// first row index.
		String firstRowIndexStrOneOrigin = PropertyUtil.getStringValue(this.prop, KEY_FIRST_ROW_INDEX);
		// The first-row key is required. A null value makes parseInt throw, and zero or a negative
		// number is refused; both end in MilneException.
		try
		{
			firstRowIndexOneOrigin = Integer.parseInt(firstRowIndexStrOneOrigin);
			if (firstRowIndexOneOrigin <= 0)
			{
				throw new MilneException("first row index must be positive.");
			}
		}
		catch (Exception e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0018E Invalid " + KEY_FIRST_ROW_INDEX + "[" + firstRowIndexStrOneOrigin
					+ "]", e);
			throw new MilneException("Invalid " + KEY_FIRST_ROW_INDEX + "[" + firstRowIndexStrOneOrigin
					+ "]", e);
		}

		// Without configured names, the next CSV row becomes the header, trimmed cell by cell. The
		// header counts as row 1, so only firstRowIndex minus 2 more rows are dropped: a value of
		// 2 skips none and 3 skips one. If the source runs out early, skipping stops quietly.
		if (columnNameList == null)
		{
			// firstRowIndex以前の行は読み飛ばす。
			try
			{
				// col name list.
				String[] headerRow = csvReader.next();
				
				columnNameList = new String[headerRow.length];
				for (int i = 0; i < columnNameList.length; i++)
				{
					columnNameList[i] = headerRow[i].trim();
				}
	
				// ここで、firstRowIndex-1まで読み捨てる。
				// 1行はカラム名として上記で使用したため。
				for (int i = 0; i < firstRowIndexOneOrigin - 2; i++)
				{
					// hasNextがtrueの時だけ読み捨てる。
					if (!csvReader.hasNext())
					{
						break;
					}
					csvReader.next();
				}
			}
			catch (IOException e)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0019E");
				throw new MilneException(e);
			}
		}
		else
		{
			// With configured names no header is consumed, so firstRowIndex minus 1 rows are
			// skipped. The value 2 set in main drops the file's first line.
			try
			{
				// firstRowIndex-1まで読み捨てる。
				for (int i = 0; i < firstRowIndexOneOrigin - 1; i++)
				{
					// hasNextがtrueの時だけ読み捨てる。
					if (!csvReader.hasNext())
					{
						break;
					}
					csvReader.next();
				}
			}
			catch (IOException e)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0020E");
				throw new MilneException(e);
			}
		}

		// nonItemIndexesSetに無い列のカテゴリパスのチェックを行う。
		for (int i = 0; i < columnNameList.length; i++)
		{
			// Every column that will become an item needs a name that CategoryUtils accepts as a
			// category path. That includes the ID and title columns, since only the date column,
			// text columns and empty-named columns are in nonItemIndexesSet.
			if (!nonItemIndexesSet.contains(i)
					&& !CategoryUtils.isValidCategoryPath(columnNameList[i]))
			{
				throw new MilneException("Invalid category path for " + (i + 1) + "-th column : ["
						+ columnNameList[i] + "]");
			}
		}

		// date format.
		String[] dateFormatStrList = PropertyUtil.getStringValues(this.prop, KEY_DATE_FORMAT_LIST);

		// 指定された日付フォーマットが未定義の場合は、[yyyyMMdd]を設定する。
		if (dateFormatStrList == null || dateFormatStrList.length == 0)
		{
			// 日付フォーマットのデフォルト値を使用する場合のリストを生成する。
			dateFormatStrList = new String[] { DEFAULT_DATE_FORMAT };

			// 日付フォーマットの定義をしたほうがいいよ、というINFO
			logger.log(Level.INFO, "IUSI0021I", new Object[] { KEY_DATE_FORMAT_LIST, DEFAULT_DATE_FORMAT });
		}

		// 続いて、フォーマットをインスタンス化する。
		dateFormatList = new SimpleDateFormat[dateFormatStrList.length];
		// Patterns are compiled in property order, which is also the order next tries them. When
		// none is configured, the single default pattern is used. A pattern SimpleDateFormat
		// rejects stops init with MilneException.
		for (int i = 0; i < dateFormatList.length; i++)
		{
			try
			{
				dateFormatList[i] = new SimpleDateFormat(dateFormatStrList[i]);
				// strict, so that a value of another shape falls through to the next format
				dateFormatList[i].setLenient(false);
			}
			catch (Exception e)
			{
				// 不正なSimpleDateFormatである場合。
				throw new MilneException("Invalid date format : " + dateFormatStrList[i], e);
			}
		}

		// postcondition.
		if (columnIdIndex >= columnNameList.length)
		{
			// 例外をThrowする。
			throw new MilneException(KEY_COLUMN_INDEX_ID + "[" + (columnIdIndex + 1) + "]"
					+ " must not be more than the number of column." + "[" + columnNameList.length + "]");
		}
		// Like the ID check above, each configured index must fall inside the name array. With
		// three names, a title setting of "4" gives index 3, and the message reports [4] against
		// [3]. Negative indexes pass, since they mean the column is absent.
		if (columnTitleIndex >= columnNameList.length)
		{
			// 例外をThrowする。
			throw new MilneException(KEY_COLUMN_INDEX_TITLE + "[" + (columnTitleIndex + 1) + "]"
					+ " must not be more than the number of column." + "[" + columnNameList.length + "]");
		}
		if (columnDateIndex >= columnNameList.length)
		{
			// 例外をThrowする。
			throw new MilneException(KEY_COLUMN_INDEX_DATE + "[" + (columnDateIndex + 1) + "]"
					+ " must not be more than the number of column." + "[" + columnNameList.length + "]");
		}
	}

	/**
	 * Iteratorの残りの要素を確認します。
	 */
	public boolean hasNext() throws MilneException
	{
		// Delegates to CsvReader; it reports only rows left after those that init consumed or
		// skipped.
		try
		{
			return csvReader.hasNext();
		}
		catch (IOException e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0022E");
			throw new MilneException(e);
		}
	}

	/**
	 * Iteratorの要素を返します。
	 */
	public PreNLPDocument next() throws MilneException
	{
		PreNLPDocumentImpl result = null;
 
		try
		{
			// pre condition
			if (csvReader.hasNext() == false)
			{
				// A call past the end is refused with MilneException rather than returning null.
				logger.log(Level.SEVERE, "IUSI0023E");
				throw new MilneException("next() is called after hasNext() returns false.");
			}

			// 読み込みの準備
			String[] tokens = csvReader.next();
			// currentRowCount counts data rows handed out, starting at 1, not lines in the file;
			// header and skipped rows are not counted.
			currentRowCount++;

			// Cells are read only up to the shorter of the row and the name list. With 6 names and
			// an 8-cell row, cells 7 and 8 are dropped; with a 4-cell row, columns 5 and 6 are
			// simply absent from the document.
			int maxIndex = tokens.length;
			if (columnNameList.length < tokens.length)
			{
				maxIndex = columnNameList.length;
			}

			result = new PreNLPDocumentImpl();
			for (int i = 0; i < maxIndex; i++)
			{
				// One cell can fill several roles: the ID and title columns also reach the item
				// branch below unless they are text columns or have empty names.
				if (columnIdIndex == i)
				{
					// documentIDを収納する。
					result.setDocumentID(tokens[i]);
				}

				if (columnTitleIndex == i)
				{
					// タイトルを収納する。
					result.setTitle(tokens[i]);
				}

				if (columnDateIndex == i)
				{
					// Formats are tried in configured order, and the first that returns a date
					// wins. Each format is non-lenient, so a failed parse moves on to the next
					// pattern. If none fits, the document gets no date and an INFO message with
					// the value and row count is logged, so reading goes on.
					boolean dateParsed = false;
					for (int j = 0; j < dateFormatList.length; j++)
					{
						// 日付としてパースする。
						Date parsedDate = null;
						try
						{
							parsedDate = dateFormatList[j].parse(tokens[i]);
						}
						catch (Exception e)
						{
						}
						if (parsedDate != null)
						{
							result.setDate(parsedDate);
							dateParsed = true;
							break;
						}
					}
					if (!dateParsed)
					{
						// 日付をパースできなかった場合であるので、メッセージを出力する。
						logger.log(Level.INFO, "IUSI0024I", new Object[] { tokens[i], new Integer(currentRowCount) });
						// 例外をTHROWしない。DataSourceは可能な限り途中で入力をとめてはならない。
					}
				}

				// Text columns go to addText under their column name, and every other column not
				// in nonItemIndexesSet goes to addItem. The date column and empty-named columns
				// reach neither.
				if (columnTextIndexesSet.contains(i))
				{
					// テキスト属性・構造化テキスト属性を収納する。
					result.addText(columnNameList[i], tokens[i]);
				}
				else if (!nonItemIndexesSet.contains(i))
				{
					// 属性・分類属性を収納する。
					result.addItem(columnNameList[i], tokens[i]);
				}
				// それ以外は無視する。
			}
		}
		catch (IOException e)
		{
			// 文章を出力して、MilneExceptionをthrowする。
			logger.log(Level.SEVERE, "IUSI0025E Failed to process the next row, currentRowCount="
					+ currentRowCount, e);
			throw new MilneException("Failed to process the next row, currentRowCount="
					+ currentRowCount, e);
		}

		if (result.getDocumentID() == null)
		{
			result.setDocumentID(Integer.toString(currentRowCount));
		}
		return result;
	}

	/**
	 * このデータソースを閉じます。
	 */
	public void close() throws MilneException
	{
		// The reader is cleared in finally, so a second close does nothing even when the first one
		// failed.
		if (csvReader != null)
		{
			try
			{
				csvReader.close();
			}
			catch (Exception e)
			{
				// 文章を出力して、MilneExceptionをthrowする。
				logger.log(Level.SEVERE, "IUSI0026E Failed to close the internal csv reader.", e);
				throw new MilneException(e);
			}
			finally
			{
				csvReader = null;
			}
		}
	}

	/**
	 * サンプルプログラムです。
	 */
	public static void main(String[] args) throws Exception
	{
		// Takes one CSV path and prints each document's ID, title, items and texts, then the
		// number of rows and the elapsed time.
		if (args.length != 1)
		{
			System.out.println("Usage : java " + PreNLPDataSourceCSV.class.getName() + " csvfile");
			System.exit(1);
		}

		File file = new File(args[0]);

		MultiValueHashMap map = null;

		// Several values are put under one key for text indexes, column names and date formats;
		// init reads those keys with getStringValues.
		map = new MultiValueHashMap();
		map.put(PreNLPDataSourceCSV.KEY_CHARACTER_ENCODING, "MS932");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_TEXT_INDEXES, "6");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_TEXT_INDEXES, "5");
		map.put(PreNLPDataSourceCSV.KEY_FIRST_ROW_INDEX, "2");
		// Six names are set, so the file's header line is skipped rather than read. Columns 1, 3
		// and 4 become items and must pass the category path check; 5 and 6 become texts and 2 is
		// the date.
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "1 row");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "2 row");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "3 row");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "usr/0");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "5 row");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_NAMES, "6 row");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_INDEX_ID, "1");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_INDEX_DATE, "2");
		map.put(PreNLPDataSourceCSV.KEY_COLUMN_INDEX_TITLE, "3");
		map.put(PreNLPDataSourceCSV.KEY_DATE_FORMAT_LIST, "yyyyMMdd");
		map.put(PreNLPDataSourceCSV.KEY_DATE_FORMAT_LIST, "yyyy-MM-dd");
		map.put(PreNLPDataSourceCSV.KEY_DATE_FORMAT_LIST, "yyyy/MM/dd");
		map.put(PreNLPDataSourceCSV.KEY_INPUT_FILE, file.getAbsolutePath());

		// The no-argument constructor is used, so init opens the file from KEY_INPUT_FILE with the
		// encoding given above.
		PreNLPDataSource dataSource = new PreNLPDataSourceCSV();
		dataSource.init(map);
		PreNLPDocument doc = null;
		NameValuePair[] items = null;
		NameValuePair[] texts = null;
		int docCount = 0;
		long start = System.currentTimeMillis();

		System.out.println("=========================================");
		while (dataSource.hasNext())
		{
			doc = dataSource.next();

			items = doc.getItems();
			System.out.println("ID=" + doc.getDocumentID());
			System.out.println("TITLE=" + doc.getTitle());
			for (int i = 0; i < items.length; i++)
			{
				System.out.println("item[" + i + "]=[" + items[i] + "]");
			}
			texts = doc.getTexts();
			for (int i = 0; i < texts.length; i++)
			{
				System.out.println("text[" + i + "]=[" + texts[i] + "]");
			}
			docCount++;
			System.out.println("=========================================");
		}
		dataSource.close();
		long end = System.currentTimeMillis();
		System.out.println("Done, " + docCount + " rows are processed.");
		System.out.println("Elapsed time : " + (end - start) + " msec.");
	}
}
