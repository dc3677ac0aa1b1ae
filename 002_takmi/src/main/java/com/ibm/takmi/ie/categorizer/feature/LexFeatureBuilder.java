package com.ibm.takmi.ie.categorizer.feature;

import com.ibm.lal.Word;
import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.ie.model.ExpressionReplacement;
import com.ibm.takmi.ie.model.LabeledPositions;
import com.ibm.takmi.nlp.categorizer.feature.CategoryFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.FeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.LexFeature;
import com.ibm.takmi.nlp.categorizer.feature.RegexpFeatureNode;
import com.ibm.takmi.nlp.categorizer.feature.UnconstrainedFeatureNode;
import com.ibm.takmi.util.RegexUtils;
import com.ibm.takmi.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

/** Builder for the LexFeature.
 *
 */
public class LexFeatureBuilder {   
        
    /** Logging object
     */
    private final static Logger logger = Logger.getLogger( LexFeatureBuilder.class.getName(),
    "com.ibm.takmi.docat.resource.Messages");
        
    
    /** Object that has information on category tree.
     * This information is used to look up the category path of each category ID
     * included in the annotation pattern.  
     */
    private CategoryTree categoryTree;
   
    /** Creates a builder for the LexFeature.
     * @param categoryTree data to look up the category paths in the annotated pattern.
     */
    public LexFeatureBuilder(CategoryTree categoryTree) {
        this.categoryTree = categoryTree;
    }
    
    /** Creates a new LexFeature from the specified parameters.
     * @param sentence
     * @param positions
     * @return new LexFeature
     * @throws InternalMilneException 
     */    
    public LexFeature build(Range sentence, LabeledPositions positions, JCas document) throws InternalMilneException {
        // The returned feature wraps only the root node; children are linked beneath it by create.
        FeatureNode node = create(sentence, positions, document);        
        return new LexFeature(node);
    }
    
    /** Creates a feature node tree based on the information of the specified annotation pattern.
     * <br>
     * For example, annotation pattern "一郎/NOM に 注意 し<!>なけれ" returns a FeatureNode object
     * which is the first one (first element) in the following feature nodes.
     * <br>
     * includes: 一郎 <br>
     * &nbsp; → if 一郎/NOM is in the sentence <br>
     * → or any word if 一郎/NOM is not in the sentence<br><br>
     * includes 注意 <br>
     * &nbsp; → if 注意 is in the sentence <br>
     * → or any word if 注意 is not in the sentence <br><br>
     * includes な に も れ<br>
     * &nbsp; → if な に も れ is in the sentence<br>
     * → exclude な に も れ if な に も れ is not in the sentence 
     * 
     * @param sentence
     * @param positions
     * @return FeatureNode
     * @throws InternalMilneException 
     */    
    private FeatureNode create(Range sentence, LabeledPositions positions, JCas document) throws InternalMilneException {
               
        int[] indexes = positions.getIndexes();
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "IUSC0073I", StringUtils.concatenate(indexes, ","));
        }
        
        // get words annotated
        Word[] annotatedWords = FeatureUtils.findAnnotatedWordsInRange(sentence, indexes, document);
        
        if (logger.isLoggable(Level.FINEST)) {
            for (int i = 0; i < annotatedWords.length; i++) {
                logger.log(Level.FINEST, "IUSC0074I", new Object[] {new Integer(i), annotatedWords[i].getLex()});
            }
        }
       
        // get the head word among annotated words        
        Word headWord = FeatureUtils.findHeadWord(sentence, indexes, annotatedWords);
        
       // find edge words and cut them from the word tree
        Set edgeWords = FeatureUtils.getEdgeWordSet(headWord, annotatedWords);
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "IUSC0075I", headWord.getLex());
        }      
        
        // create feature nodes from clause structure
        // head word
        FeatureNode headFeatureNode = create(sentence, headWord, annotatedWords, positions, document, edgeWords);
                
        return headFeatureNode;
   }
   
   /** Returns a feature node tree created "from" the specified word.
    * @param word
    * @param annotatedAndNormalWords   
    * @return FeatureNode
    * @throws InternalMilneException */    
   private FeatureNode create(
       Range sentence, 
       Word word, 
       Word[] annotatedAndNormalWords,
       LabeledPositions positions,
       JCas document,
       Set ignoreWords) throws InternalMilneException {

       FeatureNode featureNode = null;
        
       // create an unconstrained feature node if this word 
       // is not among the annotated words 
       if (!FeatureUtils.isInArray(word, annotatedAndNormalWords)) {
           // A word outside the annotated set still keeps its place in the tree, but as a node
           // that accepts any word, so the tree keeps its shape.
           featureNode = new UnconstrainedFeatureNode();

           if (logger.isLoggable(Level.FINEST)) {
               logger.log(Level.FINEST, "IUSC0076I", word.getLex());
           }

       // create a feature node from the information of this word
       } else {
           featureNode = createFeatureNode(word, positions, document);            
       } // else      
        
       // if there exist modifiers, create feature nodes of each of them as well as its descendant
       FSArray fsArray = word.getModifiers();
       
       // A null or empty modifier array leaves the node as a leaf.
       if ((fsArray != null) && (fsArray.size() > 0)) {
           // create a set contains descendant feature nodes
           List fns = new ArrayList();
           
           for (int i = 0; i < fsArray.size(); i++) {
               Word w = (Word) fsArray.get(i);
               
               // skip words that correspond to the edge
               if (!ignoreWords.contains(w)) {
                   // create a descendant feature node
                   FeatureNode fn = create(sentence, w, annotatedAndNormalWords, positions, document, ignoreWords);
                   fns.add(fn);
               }
           } // for
           
           // is there exist descendant feature nodes? 
           if (fns.size() > 0) {
               // update the feature
               FeatureNode[] array = new FeatureNode[fns.size()];
               fns.toArray(array);
               
               // Children are set only when at least one modifier is kept, so setChildren is never
               // given an empty array.
               featureNode.setChildren(array);
           }
       }
       
       return featureNode;
    } 
    
    
    /** Returns a feature node created from the specified word.
     * @param word
     * @param positions
     * @return feature node for the word
     * @throws InternalMilneException 
     */    
    private FeatureNode createFeatureNode(Word word, LabeledPositions positions, JCas document) throws InternalMilneException {
        
        String pattern = word.getLex();
        // This value is null when no expression replacement overlaps the word, and then a plain
        // regexp node is built instead of a category node.
        String categoryPathPattern = this.getCategoryPathReplacementRegexp(positions, word.getBegin(), word.getEnd());
        FeatureNode node = null;
        
        // The lex length differs from the span of the word in the text.
        // Directly create a FeatureNode from this whole lex (the head morph).
        if (pattern.length() != word.getEnd() - word.getBegin()) {
            pattern = FeatureUtils.getLexExpressionReplacementRegexp(word, positions);
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "IUSC0077I", new Object[] {
                    new Integer(word.getLex().length()), 
                    new Integer(word.getEnd() - word.getBegin()), 
                    pattern });
            }
            
            // no category path pattern and use RegexpFeatureNode as the root
            if (categoryPathPattern == null) { 
                node = new RegexpFeatureNode(pattern);
                
            // use CategoryFeatureNode with RegexpFeatureNode as its child
            } else {
                node = new CategoryFeatureNode(new RegexpFeatureNode(pattern), categoryPathPattern);
            }
            return node;
        }
                
        // This word in the annotation pattern corresponds to a morph(s). 
        // If whole word is in the annotated string and exists in the sentence, 
        // create a FeatureNode for the whole lex.
        
        // find index in the pattern
        int[] indexes = positions.getIndexes();
        // Both lookups rely on indexes being sorted ascending; binarySearch returns
        // -(insertionPoint)-1 for a missing value.
        int startIndex = Arrays.binarySearch(indexes, word.getBegin());
        int endIndex = Arrays.binarySearch(indexes, word.getEnd()-1);
		
        // Both the first and the last character of the word are annotated, so the word is treated
        // as fully covered.
        if (startIndex > -1 && endIndex > -1) {
            // create constraint for the head morph
            pattern = FeatureUtils.getLexExpressionReplacementRegexp(word, positions);
            
            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "IUSC0078I", new Object[]{new Integer(startIndex), new Integer(endIndex), pattern});
            }
                    
            // no category path pattern and use RegexpFeatureNode as the root
            if (categoryPathPattern == null) { 
                node = new RegexpFeatureNode(pattern);
                
            // use CategoryFeatureNode with RegexpFeatureNode as its child
            } else {
                node = new CategoryFeatureNode(new RegexpFeatureNode(pattern), categoryPathPattern);
            }        
            return node;
        }
        
        /* At this time point, A word in the sentence corresponds to some morphs in the annotated word.
         * For example the annotated word "うま/1/ではね<!>/2/ね" matches to the sentence word "おいしく". 
         * In this case, startIndex is 0 and endIndex is -2. 
         * What should be the matching pattern between these words? 
         * The approach in the current code is take advantage of contiguity of indexes of morphs.
         */
        
        String leftPattern = "";
        String rightPattern = "";
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "IUSC0079I", new Object[] {
                pattern, 
                new Integer(word.getBegin()), 
                new Integer(word.getEnd()),
                new Integer(startIndex), 
                new Integer(endIndex), 
                StringUtils.concatenate(indexes, ",")
            });
        }
        
        // chop off chars at the left edge if no expression exists   
        if (startIndex < 0) {
            // For a missing value, -startIndex-1 is the insertion point, which is the first
            // annotated index after the word's begin; for example, begin 10 with indexes {12,13}
            // gives startIndex -1 and length 2.
            int length = indexes[-startIndex-1] - word.getBegin();
            leftPattern = ".*?";
            pattern = pattern.substring(length);
        }
        
        // chop off chars at the right edge if no expression exists   
        if (endIndex < 0) {
            // -endIndex-2 is the insertion point minus one, which is the last annotated index
            // before the word's last character; this index must exist or the array access fails.
            int length = word.getEnd() - (indexes[-endIndex-2] + 1);
            rightPattern = ".*?";
            pattern = pattern.substring(0, pattern.length() - length);
        }
        
        // create morphological regular expression from the lex left after the chops
        pattern = RegexUtils.quote(pattern);
        
        // surround with non-greedy wildcards where the edges were chopped off
        pattern = leftPattern + pattern + rightPattern;
        
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "IUSC0080I", new Object[] { new Integer(startIndex), new Integer(endIndex), pattern });
        }
        
        // no category path pattern and use RegexpFeatureNode as the root
        if (categoryPathPattern == null) { 
            node = new RegexpFeatureNode(pattern);
            
        // use CategoryFeatureNode with RegexpFeatureNode as its child
        } else {
            node = new CategoryFeatureNode(new RegexpFeatureNode(pattern), categoryPathPattern);
        }
        return node;
    }
    
    /** Get a regular expression from ExpressionReplacements for CategoryPath within the index range 
     * specified by start and end by looking at the attribute, such as categoryIds.
     * @param positions LabeledExpressions object
     * @param start Start index
     * @param end End index
     * @return Regular expression pattern string of CategoryPaths
     * @throws InternalMilneException */    
    public String getCategoryPathReplacementRegexp(LabeledPositions positions, int start, int end) throws InternalMilneException {
        ExpressionReplacement[] exprReplacements = positions.getExpressionReplacements();
        
        // no expression replacements
        if ((exprReplacements == null) || (exprReplacements.length < 1)) return null;
        
        // build up expressionReplacementList 
        int[] indexes = positions.getIndexes();                
        List categoryPaths = new ArrayList();
        Range range = new Range(start, end);
        
        for (int i = 0; i < exprReplacements.length; i++) {
            ExpressionReplacement er = exprReplacements[i];
            
            // build up quoted category path list
            if (FeatureUtils.getUnion(range, 
                    new Range(indexes[er.getBegin()], indexes[er.getEnd()-1] + 1)) != null) {
                Integer[] categoryIds = er.getCategoryIdList();
                
                for (int j = 0; (categoryIds != null) && (j < categoryIds.length); j++) {
                    String path = categoryTree.getCategoryPath(categoryIds[j]);
                    
                    // Category IDs with no path, or an empty path, are left out silently.
                    if (path != null && path.length() > 0) {
                        categoryPaths.add(RegexUtils.quote(path));  
                    } // if                
                }
            } // if                    
        } // for
        
        if (categoryPaths.size() > 0) {
            // For example, paths A and B give "(?:^A(?:$|[.].+))|(?:^B(?:$|[.].+))", which matches
            // each path itself or any path below it separated by ".".
            String s = "(?:" + "^" 
                + StringUtils.concatenate(categoryPaths, "(?:$|[.].+))|(?:^") + "(?:$|[.].+))";
            return s;
        } else {
            return null;
        }       
    }    
}
