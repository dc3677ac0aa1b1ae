/*
 * Base node of a search-condition tree, holding a negation flag, a frequency, a parent link and a
 * text entry. Only nodes that have children can be set as a parent, as setParent's parameter type
 * shows.
 */
package com.ibm.takmi.search.query;

import java.io.Serializable;


public interface SearchConditionNode extends Serializable {

	public boolean isNot();

	public void setNot(boolean not);

	public int getFrequency();

	public void setFrequency(int frequency);

	public SearchConditionNode getParent();

	public void setParent(SearchConditionNodeWithChildren parent);


	public void setTextEntry(final String text_entry);

	public String getTextEntry();

}
