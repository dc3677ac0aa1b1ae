package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.InvalidSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.KeywordStringSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import java.util.Hashtable;
import java.util.Map;

/**
 * <p>This class is a factory implementation 
 * of SearchConditionNode. 
 * This class implements Singleton pattern.
 * 
 * @see com.ibm.takmi.search.query.SearchConditionNodeFactory
 */
public final class SearchConditionNodeFactoryImpl implements SearchConditionNodeFactory
{
	/**
	 * This is the single instance of this factory.
	 */
	private static SearchConditionNodeFactoryImpl factory =
		new SearchConditionNodeFactoryImpl();

	/**
	 * This is a list of Class pair of the factory.
	 * key has to be Interface definition of SearchConditionNode,
	 * while value has to be correspondent 
	 * implementation of the SearchConditionNode.
	 */
	private Map nodeInterfaceToImplMap;
	
	/**
	 * Creates private member and 
	 * initialize List of Class pair
	 * which correlates with Interface and Implementation.
	 */
	private SearchConditionNodeFactoryImpl() 
	{
		// The map is filled once here and only read afterwards, so every lookup in newNode sees
		// all nine pairs; a node type missing from this list makes newNode fail even if its typed
		// factory method exists.
		nodeInterfaceToImplMap = new Hashtable();
		nodeInterfaceToImplMap.put(
			AndSearchConditionNode.class, 
			AndSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
			OrSearchConditionNode.class, 
			OrSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
			KeywordSearchConditionNode.class, 
			KeywordSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
				CategorySearchConditionNode.class, 
				CategorySearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
				StringSearchConditionNode.class, 
				StringSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
				IntervalSearchConditionNode.class, 
				IntervalSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
				NumberSearchConditionNode.class, 
				NumberSearchConditionNodeImpl.class);
		nodeInterfaceToImplMap.put(
				InvalidSearchConditionNode.class, 
				InvalidSearchConditionNodeImpl.class);
		// Keys must be the interface Class objects exactly: newNode looks up by identity of the
		// Class passed, so passing an implementation class such as
		// AndSearchConditionNodeImpl.class is not found.
		nodeInterfaceToImplMap.put(
				KeywordStringSearchConditionNode.class, 
				KeywordStringSearchConditionNodeImpl.class);
	}
	
	/**
	 * 検索条件ノードを生成するファクトリを取得する。
	 * @return 検索条件ノードを生成するファクトリ
	 */
	public static SearchConditionNodeFactoryImpl newInstance() 
	{
		// Always returns the one shared instance built at class load; no new factory is ever
		// created despite the method name.
		return factory;
	}
	
	/**
	 * <p>Creates a SearchConditionNode corresponding nodeClass.
	 * 
	 * @param nodeClass Class definition of the SearchConditionNode
	 * @return a SearchConditionNode of nodeClass
	 * @exception InternalMilneException
	 */
	public SearchConditionNode newNode(
		Class nodeClass) throws InternalMilneException
	{
		// Null check of nodeClass.
		if (nodeClass == null) 
		{
			throw new InternalMilneException("Null nodeClass.");
		}
		
		SearchConditionNode node = null;
		try 
		{
			// A miss here is thrown as a plain Exception only so that the catch below wraps it
			// with the same message format as reflection failures.
			Class nodeImplClass =
				(Class) nodeInterfaceToImplMap.get(nodeClass);
			if (nodeImplClass == null) 
			{
				throw new Exception(
					"Class is not registered in the factory : "
					+ nodeClass.getName());	
			}
			// Reflective creation needs a no-argument constructor; types such as the keyword or
			// category nodes are created here without their category or keyword, unlike through
			// their typed factory methods.
			node = (SearchConditionNode) nodeImplClass.newInstance();
		} 
		catch (Exception e) 
		{
			// Any failure, an unregistered class or an instantiation error alike, surfaces as
			// InternalMilneException with the cause kept for diagnosis.
			throw new InternalMilneException(
				"Unsupported class of SearchConditionNode : " 
				+ nodeClass.getName(),
				e);
		}
		
		return node;
	}
	
	/**
	 * AND検索条件ノードを生成する。
	 * @return AND検索条件ノード
	 */
	public AndSearchConditionNode newAndNode()
	{
		// These typed methods call constructors directly and do not consult the map.
		return new AndSearchConditionNodeImpl();
	}
	
	/**
	 * OR検索条件ノードを生成する。
	 * @return OR検索条件ノード
	 */
	public OrSearchConditionNode newOrNode()
	{
		return new OrSearchConditionNodeImpl();
	}

	/**
	 * キーワード検索条件ノードを生成する。
	 * @param category キーワードに対する評判区分
	 * @param keyword キーワード
	 * @return キーワード検索条件ノード
	 * @exception InternalMilneException キーワードに対しての評判区分がnull、空である場合
	 */
	public KeywordSearchConditionNode newKeywordNode(Category category, String keyword) throws InternalMilneException
	{
		// Argument checks happen in the node constructor; this method adds none of its own.
		return new KeywordSearchConditionNodeImpl(category, keyword);
	}

	/**
	 * カテゴリ検索条件ノードを生成する。
	 * @param category カテゴリ
	 * @return カテゴリ検索条件ノード
	 * @exception InternalMilneException カテゴリがnull、空である場合
	 */
	public CategorySearchConditionNode newCategoryNode(Category category) throws InternalMilneException
	{
		return new CategorySearchConditionNodeImpl(category);
	}

	/**
	 * 文字列検索条件ノードを生成する。
	 * @param str 文字列検索対象の文字列
	 * @return 文字列検索条件ノード
	 * @exception InternalMilneException 文字列検索対象の文字列がnull、空である場合
	 */
	public StringSearchConditionNode newStringNode(String str) throws InternalMilneException
	{
		return new StringSearchConditionNodeImpl(str);
	}
	
	/**
	 * 数字検索条件ノードを生成する。
	 * @param category 数値を取得するカテゴリ
	 * @param number 検索対象の数値
	 * @return 数字検索条件ノード
	 * @exception InternalMilneException 数値を取得するカテゴリがnull、空の場合
	 */
	public NumberSearchConditionNode newNumberNode(Category category, int number) throws InternalMilneException
	{
		return new NumberSearchConditionNodeImpl(category, number);
	}
	
	/**
	 * 区間検索条件ノードを生成する。
	 * @param category 数値を取得するカテゴリ
	 * @param min 検索範囲の最小値
	 * @param max 検索範囲の最大値
	 * @return 区間検索条件ノード
	 * @exception InternalMilneException 数値を取得するカテゴリがnull、空の場合
	 */
	public IntervalSearchConditionNode newIntervalNode(Category category, int min, int max) throws InternalMilneException
	{
		return new IntervalSearchConditionNodeImpl(category, min, max);
	}
	
	/**
	 * 無効な検索条件ノードを生成する。
	 * @return 無効な検索条件ノード
	 */
	public InvalidSearchConditionNode newInvalidNode()
	{
		return new InvalidSearchConditionNodeImpl();
	}

	/**
	 * キーワード文字列検索条件ノードを生成する。
	 * @param category カテゴリ
	 * @param keyword カテゴリのキーワード
	 * @return キーワード文字列検索条件ノード
	 * @exception InternalMilneException カテゴリがnull、空である場合
	 */
	public KeywordStringSearchConditionNode newKeywordStringNode(Category category, String keyword)throws InternalMilneException
	{
		return new KeywordStringSearchConditionNodeImpl(category, keyword);
	}
}
