/*
 * Holds a FeatureNode together with its child holders and its parent holder while a node tree is
 * built piece by piece. getNode then assembles the real tree by pushing each child's node array
 * down into the wrapped nodes, recursively.
 */
package com.ibm.takmi.nlp.categorizer.feature.io;

import com.ibm.takmi.nlp.categorizer.feature.FeatureNode;

import java.util.ArrayList;
import java.util.List;

/**
 * FeatureNodeをSAXで読み込むための補助クラス。
 */
public class FeatureNodeHolder {
    private FeatureNode node;
    private final List children = new ArrayList();
    private FeatureNodeHolder parent;

    public FeatureNodeHolder(FeatureNode node) {
        this.node = node;
    }

    public void addChild(FeatureNodeHolder child) {
        children.add(child);
    }

    public void setNode(FeatureNode node) {
        this.node = node;
    }

    public List getChildren() {
        return children;
    }

    /**
     * Rebuilds the node's children on every call. Each child holder's getNode runs first, so the
     * whole subtree is set depth-first, and a leaf gets null rather than an empty array.
     */
    public FeatureNode getNode() {
        FeatureNode[] featureNodes = getFeatureNodeChildren();
        node.setChildren(featureNodes);
        return node;
    }

    public FeatureNodeHolder getParent() {
        return parent;
    }

    public void setParent(FeatureNodeHolder parent) {
        this.parent = parent;
    }

    private FeatureNode[] getFeatureNodeChildren() {
        if (children.size() < 1) {
            return null;
        }
        FeatureNode[] featureNodes = new FeatureNode[children.size()];
        for (int i = 0; i < children.size(); i++) {
            final FeatureNodeHolder holder = (FeatureNodeHolder) children.get(i);
            featureNodes[i] = holder.getNode();
        }
        return featureNodes;
    }

}
