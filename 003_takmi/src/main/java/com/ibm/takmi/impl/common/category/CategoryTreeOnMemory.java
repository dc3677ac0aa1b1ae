/*
 * Keeps a category hierarchy in memory as a tree of CategoryNode objects linked by path fragment,
 * plus an id-to-node table for lookups by number. A path is resolved by splitting it with
 * CategoryUtils and walking down child maps from the root. A node rebuilds its own path by walking
 * parent links back up to rootNode. Appending, removing and renaming change the nodes, the id
 * table and the integer and dimension path sets together, so these must stay in step. Lookups
 * return new CategoryImpl values, not the nodes themselves.
 */
package com.ibm.takmi.impl.common.category;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.util.CollectionUtils;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

public class CategoryTreeOnMemory implements EditableCategoryTree
{
	private static final Category[] EMPTY_CATEGORY_ARRAY = new Category[0];
	private static final CategoryNode[] EMPTY_NODE_ARRAY = new CategoryNode[0];

	/**
	 * Has id 0 and an empty fragment, so it contributes nothing to any path and is what
	 * getCategoryPath stops at.
	 */
	protected CategoryNode rootNode;
	protected IntKeyHashTable categoryIdToNode;
	/**
	 * Holds full path strings, not ids; they are flagged independently of whether the path exists
	 * in the tree, and are cleared only when that subtree is removed.
	 */
	protected Set integerCategorySet;
	protected Set dimensionCategorySet;
	/**
	 * Next id to hand out; it is only ever raised, so it stays one past the largest id ever
	 * appended.
	 */
	protected int currentCategoryId;
	/**
	 * Freed ids kept sorted so that first() gives the smallest; appendCategory casts entries to
	 * Integer, so only Integers may be stored here.
	 */
	private TreeSet missingIdSet;

	public CategoryTreeOnMemory()
	{
		rootNode= new CategoryNode(0, "", "root");
		categoryIdToNode= new IntKeyHashTable();
		integerCategorySet= new HashSet();
		dimensionCategorySet= new HashSet();
		categoryIdToNode.put(0, rootNode);
		// Ids start at 1 because 0 belongs to the root and appendCategory rejects ids of zero or
		// less.
		currentCategoryId= 1;
		missingIdSet = new TreeSet();
	}
	protected CategoryTreeOnMemory(CategoryTreeOnMemory original)
	{
		IntKeyHashTable clone_category_id_to_node= new IntKeyHashTable();
		// Copies the whole subtree recursively and fills a fresh id table as it goes, so the copy
		// shares no nodes with the original.
		rootNode= copyCategoryNode(original.rootNode, clone_category_id_to_node);
		categoryIdToNode= clone_category_id_to_node;
		integerCategorySet= new HashSet(original.integerCategorySet);
		dimensionCategorySet= new HashSet(original.dimensionCategorySet);
		currentCategoryId= original.currentCategoryId;
		missingIdSet = new TreeSet();
		// The pool is copied element by element into a new TreeSet, so later reuse in either tree
		// does not affect the other.
		Integer[] ids = (Integer[]) original.missingIdSet.toArray(new Integer[0]);
		for (int i = 0; i < ids.length; i++) missingIdSet.add(ids[i]);
	}

	public boolean containsCategory(String path) throws InternalMilneException {
		try
		{
			return getCategory(path) != null;
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
	}
	public Category getRootCategory()
	{
		return new CategoryImpl(rootNode.categoryId, rootNode.categoryPathFragment, rootNode.categoryName);
	}
	public Category getCategory(int category_id)
	{
		CategoryNode category_node= (CategoryNode) categoryIdToNode.get(category_id);
		if (category_node == null) return null;
		// The path is recomputed from the node's parent chain rather than stored, so it reflects
		// the node's current position.
		return new
			CategoryImpl(category_id, category_node.getCategoryPath(),
										category_node.categoryName);

	}
	public Category getCategory(String path) throws InternalMilneException {
		if (path == null) return null;

		CategoryNode categoryNode= null;
		try
		{
			categoryNode= search(path);
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
		if (categoryNode == null) return null;
		else return new
			CategoryImpl(categoryNode.categoryId, path, categoryNode.categoryName);
	}

	public int getCategoryId(String path) throws InternalMilneException
	{
		if (path == null) return -1;

		CategoryNode categoryNode= null;
		try
		{
			categoryNode= search(path);
		}
		catch(InternalMilneException e)
		{
			throw new InternalMilneException(e);
		}
		if (categoryNode == null) return -1;
		else return categoryNode.categoryId;
	}

	/**
	 * Returns null for an unknown id and an empty array for a leaf. Otherwise it returns ids of
	 * every node below, in depth-first preorder, with the starting id itself excluded. Sibling
	 * order follows HashMap iteration and is not fixed.
	 */
	public int[] getDescendantCategoryIds(int category_id) throws InternalMilneException
	{
		CategoryNode category_node= (CategoryNode) categoryIdToNode.get(category_id);
		if(category_node == null) return null;
		CategoryNode[] children= category_node.getChildren();
		if(children == null || children.length < 1) return new int[0];

		ArrayList stack= new ArrayList();
		for(int i= 0; i < children.length; i++) traverseDescendantCategoryIds(children[i], stack);

		return CollectionUtils.toIntArray(stack);
	}
	private void traverseDescendantCategoryIds(CategoryNode children, List stack)
	{
		if (children == null) return;
		stack.add(new Integer(children.categoryId));
		CategoryNode[] grand_children= children.getChildren();
		if(grand_children == null || grand_children.length < 1) return;
		for(int i= 0; i < grand_children.length; i++) traverseDescendantCategoryIds(grand_children[i], stack);
	}
	public String getCategoryPath(int category_id) throws InternalMilneException
	{
		CategoryNode category_node= (CategoryNode) categoryIdToNode.get(category_id);
		if(category_node == null) return null;
		return category_node.getCategoryPath();
	}
	public Category getParent(Category child)
		throws InternalMilneException
	{
		if(child == null) return null;
		if (child == rootNode) return null;

		CategoryNode node= null;
		try
		{
			node= search(child.getPath());
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
		// An unknown path leaves node null, so this dereference requires the child to exist in the
		// tree.
		CategoryNode parent_node= node.getParent();
		if(parent_node == null) return null;
		return new
			CategoryImpl(parent_node.categoryId, parent_node.getCategoryPath(),
										parent_node.categoryName);
	}
	public Category[] getChildren(Category parent)
		throws InternalMilneException
	{
		if(parent == null) return EMPTY_CATEGORY_ARRAY;

		CategoryNode node= null;
		try
		{
			node= search(parent.getPath());
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
		if (node == null) return EMPTY_CATEGORY_ARRAY;
		CategoryNode[] children= node.getChildren();
		List child_category_list= new ArrayList();
		for(int i= 0, l= children.length; i < l; i++)
		{
			// Each child's path is the parent path plus a dot and the child fragment; for root
			// path "" and fragment a this gives .a, matching getCategoryPath.
			String child_path= new String(parent.getPath() + '.' + children[i].categoryPathFragment);
			Category child_category=
				new CategoryImpl(children[i].categoryId, child_path, children[i].categoryName);
			child_category_list.add(child_category);
		}
		return (Category[]) child_category_list.toArray(EMPTY_CATEGORY_ARRAY);
	}
	public boolean isParentChild(Category parent, Category child)
		throws InternalMilneException
	{
		if(parent == null) throw new InternalMilneException("Null parent.");
		if(child == null) throw new InternalMilneException("Null child.");
		// Compares by id, so two Category objects for the same node match even if they are
		// different instances.
		return (
			getParent(child) != null && getParent(child).getCategoryId() == parent.getCategoryId()
		);
	}
	public boolean isAncestorDescendant(
		Category ancestor,
		Category descendant)
		throws InternalMilneException
	{
		if(ancestor == null) throw new InternalMilneException("Null ancestor.");
		if(descendant == null) throw new InternalMilneException("Null descendant.");

    // Purely textual: the prefix must match and the next character must be the separator, so .ab
    // is rejected under .a because the character after the prefix is b. Equal paths count as
    // ancestor and descendant.
    if(!descendant.getPath().startsWith(ancestor.getPath())) return false;
    int ancestor_path_length= ancestor.getPath().length();
    return (
			descendant.getPath().length() == ancestor_path_length
			|| CATEGORY_PATH_SEPARATOR_CHAR == descendant.getPath().charAt(ancestor_path_length)
		);
	}
	public boolean isRootCategory(Category target)
	{
		if(target == null) return false;
		return rootNode.categoryId == target.getCategoryId();
	}

	public int getDepth(Category category) throws InternalMilneException
	{
		if (category == null) throw new InternalMilneException("Null category.");
		// Depth is the fragment count of the path alone; the tree is not consulted, so a path that
		// does not exist still gets a depth.
		return CategoryUtils.getPathFragments(category.getPath()).length;
	}

	public void setIntegerCategory(String category_path)
	{
		if (category_path != null) integerCategorySet.add(category_path);
	}
	public boolean isIntegerCategory(Category category)
	{
		if (category == null) return false;
		return isIntegerCategory(category.getPath());
	}
	public boolean isIntegerCategory(String category_path)
	{
		return integerCategorySet.contains(category_path);
	}
	public void setDimensionCategory(String category_path)
	{
		if (category_path != null) dimensionCategorySet.add(category_path);
	}
	public boolean isDimensionCategory(Category category)
	{
		if (category == null) return false;
		return isDimensionCategory(category.getPath());
	}
	public boolean isDimensionCategory(String category_path)
	{
		return dimensionCategorySet.contains(category_path);
	}
	public void close() throws InternalMilneException {
		if (rootNode != null) rootNode= null;
	}
	public synchronized Category appendCategory(String new_category_path, String new_category_name) throws InternalMilneException {
		// Reuse the smallest freed id before allocating a new one
		if (missingIdSet.size() > 0) {
			Integer id = (Integer) missingIdSet.first();
			missingIdSet.remove(id);
			return appendCategory(id.intValue(), new_category_path, new_category_name);
		}
		else {
			return appendCategory(currentCategoryId, new_category_path, new_category_name);
		}

	}
	public synchronized Category appendCategory(int newCategoryId, String new_category_path, String new_category_name)
		throws InternalMilneException
	{
		// Zero is the root's id, so only positive ids are accepted.
		if (newCategoryId <= 0) throw new
			InternalMilneException("Category id must be positive value. category_id=" + newCategoryId);
		if (categoryIdToNode.get(newCategoryId) != null) throw new
			InternalMilneException("Category id already exists: " + newCategoryId);

		String[] new_category_path_fragments= null;
		try
		{
			new_category_path_fragments= CategoryUtils.getPathFragments(new_category_path);
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}

		CategoryNode node= rootNode;
		// Walks every fragment except the last, so all ancestors must already exist. Appending
		// .a.b.c needs .a and .a.b in place first.
		for(int i= 0, l= new_category_path_fragments.length - 1; i < l; i++)
		{
			CategoryNode tmp= node.getChild(new_category_path_fragments[i]);
			if (tmp == null) throw new
				InternalMilneException("Intermediate categories don't exist : path=" + new_category_path);
			node= tmp;
		}
		// A sibling with the same final fragment already occupies the slot, so the call returns
		// null and nothing is changed.
		if (node.getChild(new_category_path_fragments[new_category_path_fragments.length - 1]) != null) return null;

		CategoryNode created_category= new CategoryNode(newCategoryId,
			new_category_path_fragments[new_category_path_fragments.length - 1],
			new_category_name);

		// Both links are set so that search can walk down and getCategoryPath can walk up from the
		// new node.
		created_category.setParent(node);
		node.setChild(created_category);
		categoryIdToNode.put(newCategoryId, created_category);
		Category rv= new CategoryImpl(newCategoryId, new_category_path, new_category_name);
		// Jumping ahead with an explicit id moves the counter past it. With the counter at 5,
		// appending id 9 sets it to 10, and ids 5 to 8 are not put into the pool.
		if (newCategoryId >= currentCategoryId) currentCategoryId = newCategoryId + 1;
		return rv;
	}
	public synchronized Category removeCategory(String removed_category_path) throws InternalMilneException {
		Category category= getCategory(removed_category_path);
		if (category == null) return null;
		return removeCategory(category);
	}
	public synchronized Category removeCategory(Category removed_category) throws InternalMilneException {
		CategoryNode node= null;
		try
		{
			node= search(removed_category.getPath());
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
		if (node == null) return null;
		// The subtree is cleared while still attached, because removeCategoryNodes calls
		// getCategoryPath, which needs parent links reaching rootNode. The removed ids are not
		// returned to missingIdSet.
		removeCategoryNodes(node);

		CategoryNode parent_node= node.getParent();

		// Only the root has no parent; removing it replaces the root with a fresh empty node.
		if (parent_node == null)
		{
			rootNode= null;
			rootNode= new CategoryNode(0, "", "root");
		}
		else
		{
			// The parent link is cut first; the parent then drops the child by fragment, which may
			// null its child map.
			node.parent= null;
			parent_node.removeChild(node.categoryPathFragment);
		}
		return removed_category;
	}
	/**
	 * Recursively unregisters the node and every descendant from the id table and from both path
	 * flag sets; the nodes themselves stay linked below the removed node.
	 */
	private void removeCategoryNodes(CategoryNode node)
	{
		if (node == null) return;
		categoryIdToNode.remove(node.categoryId);
		String node_category_path= node.getCategoryPath();
		if (integerCategorySet.contains(node_category_path)) integerCategorySet.remove(node_category_path);
		if (dimensionCategorySet.contains(node_category_path)) dimensionCategorySet.remove(node_category_path);
		CategoryNode[] children_nodes= node.getChildren();
		if (children_nodes == null) return;
		for(int i= 0, l= children_nodes.length; i < l; i++) removeCategoryNodes(children_nodes[i]);
	}
	/**
	 * Result is decided by the top-level category that contains the given one, so every category
	 * under a reserved top-level path counts as reserved.
	 */
	public boolean isReservedCategory(Category category, Set resercovedSet)
		throws InternalMilneException
	{
		int rootId= getRootCategory().getCategoryId();
		Category current= category;
		Category parent= null;
		// Walk up to the top-level category directly under the root
		while ((parent= getParent(current)) != null && parent.getCategoryId() != rootId)
			current= parent;
		return resercovedSet.contains(current.getPath());
	}

	/**
	 * Package-private lookup that returns the node itself. Zero fragments return the root, and the
	 * first missing fragment returns null.
	 */
	CategoryNode search(String absolute_path) throws InternalMilneException {

		String[] path_fragments= null;
		try
		{
			path_fragments= CategoryUtils.getPathFragments(absolute_path);
		} catch (InternalMilneException e) {
			throw new InternalMilneException(e);
		}
		CategoryNode node= rootNode;
		for(int i= 0, l= path_fragments.length; i < l; i++)
		{
			node= node.getChild(path_fragments[i]);
			if (node == null) return null;
		}
		return node;
	}
	/**
	 * Only the display name changes; the fragment, and therefore the path and the child-map key,
	 * stay as they were.
	 */
	public Category updateCategoryName(int category_id, String new_category_name)
	{
		CategoryNode node= (CategoryNode) categoryIdToNode.get(category_id);
		if(node == null) return null;
		node.categoryName= new_category_name;
		return new CategoryImpl(node.categoryId,
			node.getCategoryPath(), node.categoryName);
	}
	public EditableCategoryTree deepCopy()
	{
		return new CategoryTreeOnMemory(this);
	}
	private CategoryNode copyCategoryNode(CategoryNode original, IntKeyHashTable category_id_to_node)
	{
		CategoryNode copied_node= new
			CategoryNode(original.categoryId, original.categoryPathFragment, original.categoryName);
		category_id_to_node.put(original.categoryId, copied_node);
		// A null child map means a leaf, because removeChild discards emptied maps.
		if(original.childrenMap == null) return copied_node;

		final Collection children= original.childrenMap.values();
		for(final Iterator i= children.iterator(); i.hasNext();)
		{
			CategoryNode child= copyCategoryNode((CategoryNode) i.next(), category_id_to_node);
			child.setParent(copied_node);
			copied_node.setChild(child);
		}
		return copied_node;
	}
	/**
	 * Exclusive upper bound: every id ever appended is below this value, even after removals.
	 */
	public int categoryIdUpperBound()
	{
		return currentCategoryId;
	}
	/**
	 * Tree node whose child map is keyed by path fragment, so fragments are unique among siblings.
	 * Equality and hashing use only the id.
	 */
	protected class CategoryNode
	{
		int categoryId;
		String categoryName;
		String categoryPathFragment;
		private CategoryNode parent;
		private Map childrenMap;

		CategoryNode(int category_id, String category_path_fragment, String category_name)
		{
			this.categoryId= category_id;
			this.categoryPathFragment= category_path_fragment;
			this.categoryName= category_name;
		}

		void setParent(CategoryNode parent)
		{
			this.parent= parent;
		}

		void setChild(CategoryNode new_child)
		{
			// The map is created lazily, so leaves carry no map at all.
			if (childrenMap == null) childrenMap= new HashMap();
			childrenMap.put(new_child.categoryPathFragment, new_child);
		}

		CategoryNode getParent()
		{
			return parent;
		}

		CategoryNode[] getChildren()
		{
			if(childrenMap == null) return EMPTY_NODE_ARRAY;
			return (CategoryNode[]) childrenMap.values().toArray(EMPTY_NODE_ARRAY);
		}

		CategoryNode getChild(String path_fragment)
		{
			if (childrenMap == null) return null;
			else return (CategoryNode) childrenMap.get(path_fragment);
		}
		CategoryNode removeChild(String path_fragment)
		{
			if (childrenMap == null) return null;
			CategoryNode removed_node= (CategoryNode) childrenMap.remove(path_fragment);
			// Dropping the emptied map restores the leaf state checked by getChildren and
			// copyCategoryNode.
			if (childrenMap.size() == 0) childrenMap= null;
			return removed_node;
		}

		/**
		 * Climbs parent links to rootNode, pushing .fragment at each step, then pops them to
		 * reverse the order. A node c under b under a yields .a.b.c, and the root yields "". The
		 * node must be attached to the current root, or the climb runs past the top and fails on a
		 * null parent.
		 */
		String getCategoryPath()
		{
			Stack path_fragment_stack= new Stack();
			CategoryNode current= this;
			while (current != rootNode)
			{
				path_fragment_stack.push(new String("." + current.categoryPathFragment));
				current= current.parent;
			}
			StringBuffer path_buffer= new StringBuffer();
			while(!path_fragment_stack.isEmpty())
				path_buffer.append((String) path_fragment_stack.pop());
			return new String(path_buffer);
		}

		public int hashCode()
		{
			return categoryId;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof CategoryNode)) return false;
			CategoryNode another= (CategoryNode) o;
			return this.categoryId == another.categoryId;
		}
	}
	
	/**
	 * Replaces any existing pool with the given ids, sorted. The elements must be Integers for
	 * later reuse by appendCategory.
	 */
	public void setMissingIdSet(HashSet set) {
		missingIdSet = new TreeSet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			missingIdSet.add(itr.next());
		}
	}
}
