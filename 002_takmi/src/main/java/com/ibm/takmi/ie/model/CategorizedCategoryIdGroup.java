package com.ibm.takmi.ie.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.Database;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for list of categorized category ids.
 * (These are categories which are generated category top node)
 */
public class CategorizedCategoryIdGroup {
	/** logger */
	private static final Logger logger = Logger.getLogger(
			CategorizedCategoryIdGroup.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");
	/** categorizedCategoryIdList */
	List categorizedCategoryIdList = null;

	/**
	 * default constructor
	 */
	private CategorizedCategoryIdGroup() {
	}
	
	/**
	 * @return Returns the comcatids.
	 */
	public int[] getCatids() {
		// Returns a fresh array in file-listing order; an empty list gives a zero-length array.
		int count = categorizedCategoryIdList.size();
		int[] comcatids = new int[count];
		for(int i = 0 ; i < count ; i++) {
			comcatids[i] = ((Integer)categorizedCategoryIdList.get(i)).intValue();
		}
		return comcatids;
	}

	/**
	 * constructor
	 *
	 */
	public CategorizedCategoryIdGroup(Database db) {
		// The check is always true here, because the field is per-instance and starts as null.
		try {

			// init
			if(categorizedCategoryIdList == null) {
				categorizedCategoryIdList = new ArrayList();
				// Ids come from the feature file names in the categorization directory; on failure
				// the list stays empty but non-null.
				DocumentCategorizerGenerator dcGenerator = new DocumentCategorizerGenerator(db);
				int[] categoryIds = dcGenerator.getCategoryIdsForDocat();
				for(int i = 0 ; i < categoryIds.length ; i++) {
					categorizedCategoryIdList.add(new Integer(categoryIds[i]));
				}
			}			
		} catch (InternalMilneException e) {
			logger.log(Level.INFO, "IUSC0188I fail to create DocumentCategorizerGenerator", e);
		}
	}

	/**
	 * judge categoryId is categorizedCategoryId
	 * @param categoryId int
	 * @return
	 */
	public boolean isCategorizedCategoryId(int categoryId) {
		return categorizedCategoryIdList.contains(new Integer(categoryId));
	}

}
