/*
 * Holds one IntPairHashSet of category id and keyword id pairs, created empty in the constructor.
 * There is no add method, so callers fill the set returned by getCidKidPairs, which is the field
 * itself.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.impl.std.idx.IndexerFeature;
import com.ibm.takmi.util.IntPairHashSet;

/**
 * <p>
 * CategoryIdとKeywordIdのペア情報を保持する特徴
 * </p>
 */
public class CatKeyIdPairsFeature implements IndexerFeature {

    private IntPairHashSet cidKidPairs;

    public CatKeyIdPairsFeature() {
        this.cidKidPairs = new IntPairHashSet();
    }

    public IntPairHashSet getCidKidPairs() {
        return this.cidKidPairs;
    }
}
