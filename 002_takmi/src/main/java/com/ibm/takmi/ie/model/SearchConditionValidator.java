/*
 * Decides whether a search condition tree is acceptable for one database, using category ids from
 * a CategorizedCategoryIdGroup built from that database. isValid walks the tree recursively: And
 * and Or nodes need every child to be valid. Number and interval nodes fail when
 * ccg.isCategorizedCategoryId accepts their category id. Keyword and category nodes fail when
 * doesWarning finds a match against ccg.getCatids() or their ancestors. String nodes always pass,
 * and any other node type fails.
 */
package com.ibm.takmi.ie.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.idx.Database;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchConditionValidator {
   private static final Logger logger = Logger.getLogger( SearchConditionValidator.class.getName(),
         "com.ibm.takmi.docat.resource.Messages" );
   CategorizedCategoryIdGroup ccg = null;
   CategoryTree categoryTree = null;
   String dbName = null;
   Database database = null;

   /**
    * Only the Database constructor is public, so outside callers always get the tree, name,
    * database and group filled in.
    */
   private SearchConditionValidator() {}
   
   public SearchConditionValidator(Database database) {
      this.dbName = database.getDbConfig().getName();
      this.categoryTree = database.getCategoryTree();
      this.database = database;
      // ccg supplies both the target id array passed to doesWarning and the
      // isCategorizedCategoryId test used for number and interval nodes.
      this.ccg = new CategorizedCategoryIdGroup( database );
   }

   /**
    * KeywordSearchConditionを持った「キーワード」の確認
    * @param kscn
    * @param catids・・・検索対象カテゴリーID
    * @return 警告を出すべきか ... getCatidsの中のどれかと一致してたらtrue
    * @throws InternalMilneException
    */
   public boolean doesWarning ( KeywordSearchConditionNode kscn, int[] catids) 
         throws InternalMilneException {
      
      final String keyword = kscn.getKeyword();
     
      // An id missing from the tree returns true at once, so an unknown target id always counts as
      // a warning. An empty array returns false.
      for ( int i = 0 ; i < catids.length ; i++ ) {
         Category category = categoryTree.getCategory(catids[i]);
         if ( category == null ) {
           return true;
         }
         final String catname = category.getName();
         
         Category cat = category;
         // Walks from the target category up through its parents. It stops at a null parent or at
         // a category named "root", and that category is not tested itself.
         while ( cat != null && !cat.getName().equals("root") ) {
            int categoryId = cat.getCategoryId();
            int nodeCategoryId = kscn.getCategory().getCategoryId();
            
            // There are two matches. The first is the node's category equal to the current
            // ancestor by both path and id. The second is the keyword equal to the starting
            // category's name, not the ancestor's, while the node's category id equals the current
            // ancestor's id.
            if( // カテゴリーマッチ
                  (kscn.getCategory().getPath().equals(cat.getPath()) && kscn.getCategory().getCategoryId() == cat.getCategoryId()) 
                  // 完全マッチ
                  || ( (keyword.equals(catname)) && (nodeCategoryId == categoryId) )
            )
               return true;
            
            cat = categoryTree.getParent( cat );
         }
      } 
      return false;

   }
   
   /**
    * CategorySearchConditionを持った「カテゴリー」の確認
    * @param cscn
    * @param catids
    * @return 警告を出すべきか
    * @throws InternalMilneException
    */
   public boolean doesWarning ( CategorySearchConditionNode cscn, int[] catids) 
                throws InternalMilneException {
      
      for ( int i = 0 ; i < catids.length ; i++ ) {
         Category category = categoryTree.getCategory(catids[i]);
         if ( category == null ) {
           return true;
         }
         final String catname = category.getName();
         
         Category cat = category;
         // Unlike the keyword walk, this one also tests the root and compares ids only. The node
         // matches if its category is the target or any ancestor of the target.
         while ( cat != null ) {
            int categoryId = cat.getCategoryId();
            if( cscn.getCategory().getCategoryId() == categoryId )
               return true;
            
            cat = categoryTree.getParent( cat );
         }
      } 
      return false;

   }   
   
   /**
    * 各SearchConditionの確認
    * @param node ... 再帰的に呼ばれるので調べたいsearchCondition(node)で呼ぶ
    *        常にSearchCondition.getRootNode()する必要はない ※&,|の中(構文木central以下)だけ調べたい場合もある
    * @return 「カテゴリとマッチしてたらfalseが返ってくる」
    */
   private boolean isValid( SearchConditionNode node ) {

      if ( node instanceof OrSearchConditionNode ) {
         OrSearchConditionNode orSearchConditionNode = (OrSearchConditionNode) node;
         SearchConditionNode[] nodes = orSearchConditionNode.getChildren();

         // The loop returns on the first invalid child, so flag is still true when it ends. The Or
         // branch uses the same every-child rule as And, and a node with no children counts as
         // valid.
         boolean flag = true;
         for ( int i = 0; i < nodes.length; i++ ) {
            flag &= isValid( nodes[i] );
            if (!flag) {
               return false;
            }
         }
         return flag;
      }
      else if (node instanceof AndSearchConditionNode ) {
         AndSearchConditionNode andSearchConditionNode = (AndSearchConditionNode) node;
         SearchConditionNode[] nodes = andSearchConditionNode.getChildren();

         boolean flag = true;
         for ( int i = 0; i < nodes.length; i++ ) {
            flag&= isValid( nodes[i] );
            if (!flag) {
               return false;
            }
         }
         return flag;
      }
      else if ( node instanceof NumberSearchConditionNode ) {
         NumberSearchConditionNode numberNode = (NumberSearchConditionNode)node;
         // Inverted so that a category id accepted by the group makes the node invalid.
         return !( ccg.isCategorizedCategoryId( numberNode.getCategory().getCategoryId() ) );

      }
      else if ( node instanceof KeywordSearchConditionNode ) {
         KeywordSearchConditionNode keywordNode = (KeywordSearchConditionNode)node;
         try {
            // Inverted because doesWarning returns true on a match. If it throws, the exception is
            // logged and control falls through to the final return false.
            return !( doesWarning( keywordNode, ccg.getCatids() ) );
         } catch ( InternalMilneException ie ) {
            logger.log( Level.INFO, "IUSC0326I fail to call doesWarning", ie );
         }
      }
      else if ( node instanceof CategorySearchConditionNode ) {
         CategorySearchConditionNode categoryNode = (CategorySearchConditionNode)node;
         try {
            return !( doesWarning( categoryNode, ccg.getCatids() ) );
         } catch ( InternalMilneException ie ) {
            logger.log( Level.INFO, "IUSC0327I fail to call doesWarning", ie );
         }
      }
      else if ( node instanceof IntervalSearchConditionNode) { // 区間カテゴリー
         IntervalSearchConditionNode intervalNode = (IntervalSearchConditionNode)node;
         return !( ccg.isCategorizedCategoryId( intervalNode.getCategory().getCategoryId() ) );
      }
      else if( node instanceof StringSearchConditionNode ) {
         StringSearchConditionNode stringNode = (StringSearchConditionNode) node;
         // String nodes are accepted without any category check.
         return true;
      }
      // Reached for node types not listed above, including a null node, and for keyword or
      // category nodes whose check threw.
      return false;
   }
   
   /**
    * 渡された検索条件で有効かどうか調べる
    * @param sc
    * @return 有効なら true
    */
   public boolean isValid(SearchCondition sc) {
      // Starts from the root node, while the private overload can also be given any subtree.
      return isValid( sc.getRootNode() );
   }
}
