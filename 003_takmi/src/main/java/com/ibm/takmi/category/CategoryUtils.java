package com.ibm.takmi.category;

import com.ibm.takmi.InternalMilneException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a collection of utility methods around the category tree which do not use
 * the CategoryTree data structure.
 *
 */

public class CategoryUtils {
    /**
     * String constant
     */
    private static final String[] EMPTY_STRING_ARRAY = {};
    /**
     * Zero or more groups, each a dot followed by one or more allowed characters, so "" also
     * matches, ".a.b" passes and ".a..b" or "a" fail.
     */
    private static final Pattern categoryPathPattern = Pattern.compile("(\\.[0-9a-zA-Z/\\-_]+)*"); 
    /**
     * This method checks whether the given path name represents a valid category path.
     * A valid category path must be either an empty string or follow the pattern
     * specified by the regular expression "(\.[0-9a-zA-Z/\-_]+)*". 
     *  
     * @param name category path
     * @return boolean value of whether the path represents valid category path
     */
    public static boolean isValidCategoryPath(String name) {
        if (name == null) return false;
        
        // The empty path is the root path and is accepted before the regex is consulted.
        if (name.length() == 0) return true;

        Matcher m = categoryPathPattern.matcher(name);
        return m.matches();
    }

    /**
     *  get fragments of a category path separated by '.'
     * @param name category path
     * @return array of path fragments
     * @throws InternalMilneException
     */
    public static String[] getPathFragments(String name) throws InternalMilneException {
        /** the input string should be of the format ".a.b.c" */

        if (name.length() == 0) {
            return EMPTY_STRING_ARRAY;
        }

        if(name.charAt(0) != CategoryTree.CATEGORY_PATH_SEPARATOR_CHAR){
            throw new InternalMilneException("category path must begin with \".\" : " + name);
        }

        /** initialize a string tokenizer to parse the input */
        StringTokenizer st = new StringTokenizer(name, CategoryTree.CATEGORY_PATH_SEPARATOR, true);
            
        // State 1 means the last token was a separator; two separators in a row or a trailing
        // separator is rejected, e.g. ".a..b" or ".a.".
        int state = 0;
        List l = new ArrayList();
        while(st.hasMoreTokens()){
			String category = st.nextToken();
            if(category.equals(CategoryTree.CATEGORY_PATH_SEPARATOR)){
                if (state == 1) {
                    throw new InternalMilneException("Invalid category path : " + name);
                }
                state = 1;
            }else{
                // Reaching a name in state 0 would mean text without a leading separator, which
                // the first-character check already excludes.
                if (state == 0) {
                    throw new InternalMilneException("Internal Error : category path : " + name);
                }
                state = 0;
                l.add(category);
            }
        }
        if (state == 1) {
            throw new InternalMilneException("Invalid category path : " + name);
        }
        // A guard that no fragments were collected; ".a.b.c" yields {"a","b","c"}.
        if (l.size() == 0) {
            throw new InternalMilneException("Invalid category path : " + name);
        }
        return(String[])l.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * This method checks whether parameter ancestor_path category is ancestor path of the parameter 
     * descendant_path category.  
     * 
     * @param ancestor_path
     * @param descendant_path
     * @return boolean value of whether parameter ancestor_path category is ancestor path of the parameter 
     */
    public static boolean isAncestorDescendant(String ancestor_path, String descendant_path) {
      if (ancestor_path == null || descendant_path == null) {
        return false;
      }
      // Prefix alone is not enough: ".syn" is a prefix of ".synstat" but not its ancestor.
      if (! descendant_path.startsWith(ancestor_path)) {
        return false;
      }
      int ancestor_length = ancestor_path.length();

      // check ancestor_path is equals to descendant_path only if length is identical
      return (descendant_path.length() == ancestor_length 
              || CategoryTree.CATEGORY_PATH_SEPARATOR_CHAR == descendant_path.charAt(ancestor_length));
    }

    /**
     * <p>This method returns a sub-root category's path
     * which is an ancestor of the specified category path.
     * 
     * <p>Both ".a..a.b.c" and ".a.b" will return ".a"
     * 
     * @param path category path
     * @return sub-root category path, or null for a null or empty path
     * @exception InternalMilneException This is thrown if the category path has no
     * fragments (e.g. "..." etc)
     */
    public static String getSubRootCategoryPath(String path) throws InternalMilneException {
      if (path == null || path.length() == 0) {
        return null;
      }
      
      // Separators are not returned as tokens here, so runs of dots are skipped and the first
      // non-empty fragment wins.
      StringTokenizer tokenizer = new StringTokenizer(path, CategoryTree.CATEGORY_PATH_SEPARATOR);
      // Reached for all-dot paths such as "...", which contain no fragment.
      if (! tokenizer.hasMoreTokens()) {
        throw new InternalMilneException("Invalid category path category_path=" + path);
      }
      return CategoryTree.CATEGORY_PATH_SEPARATOR_CHAR + tokenizer.nextToken();
    }

    /**
     * This method returns true if the specified category path is 
     * a subroot category path (i.e. ".a" )
     * 
     * <p> ".a" will return true but ".a.b" will return false
     * 
     * @param path category path
     * @exception InternalMilneException This is thrown if the category path has no
     * fragments (e.g. "..." etc)
     * @return boolean value of whether the path is a subroot category path
     */
    public static boolean isSubRootCategoryPath(String path) throws InternalMilneException {
      if (path == null || path.length() == 0) {
        return false;
      }
      
      // This check repeats the one in getSubRootCategoryPath so that all-dot paths throw rather
      // than return false.
      StringTokenizer tokenizer = new StringTokenizer(path, CategoryTree.CATEGORY_PATH_SEPARATOR);
      if (! tokenizer.hasMoreTokens()) {
        throw new InternalMilneException("Invalid category path category_path=" + path);
      }
      // True only when the path is exactly the dot plus first fragment, so ".a" is true while
      // ".a.b" and "..a" are false.
      return path.equals(getSubRootCategoryPath(path));
    }
    
    /**
     * For category path conversion unit test purpose only
     */
    public static void main(String[] args) throws Exception {
        String path = ".syn.noun.aaa";
        String path2 = ".syn";
        String path3 = ".synstat";

        
        //category path relation
        System.out.println(CategoryUtils.isAncestorDescendant(path, path)); // true
        System.out.println(CategoryUtils.isAncestorDescendant(path, path2)); // false
        System.out.println(CategoryUtils.isAncestorDescendant(path, path3)); // false
        System.out.println(CategoryUtils.isAncestorDescendant(path2, path)); // true
        System.out.println(CategoryUtils.isAncestorDescendant(path2, path2)); // true
        System.out.println(CategoryUtils.isAncestorDescendant(path2, path3)); // false
        System.out.println(CategoryUtils.isAncestorDescendant(path3, path)); // false
        System.out.println(CategoryUtils.isAncestorDescendant(path3, path2)); // false
        System.out.println(CategoryUtils.isAncestorDescendant(path3, path3)); // true
        
        System.out.println(CategoryUtils.getSubRootCategoryPath(path));
        System.out.println(CategoryUtils.getSubRootCategoryPath(path2));
        System.out.println(CategoryUtils.getSubRootCategoryPath(path3));
        
        System.out.println(CategoryUtils.isSubRootCategoryPath(path));
        System.out.println(CategoryUtils.isSubRootCategoryPath(path2));
        System.out.println(CategoryUtils.isSubRootCategoryPath(path3));
    }
}
