/*
 * Base for topic-view functions: newQuery forwards to the subclass factory, so each subclass
 * supplies only a TopicViewQuery.
 */
package com.ibm.takmi.mining.topicview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class TopicViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newTopicViewQuery();
    }
    
    protected abstract TopicViewQuery newTopicViewQuery();

}
