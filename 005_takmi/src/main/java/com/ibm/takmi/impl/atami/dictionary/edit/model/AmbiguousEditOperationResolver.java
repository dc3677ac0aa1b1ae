/*
 * Settles dictionary edits that clash with entries already present, each decision picked by the
 * code of a policy object. Removing a keyword either just drops it or first turns each of its
 * synonyms into a keyword. Adding a keyword whose id already exists keeps the old entry, replaces
 * it or merges both. The preexisting-synonym policy is read as a yes/no answer. Work happens on a
 * caller-supplied Map from EntryID to KeywordEntryImpl and on the manager's keyword set, from
 * which losing synonyms are removed. Merges write their result into the new keyword, which callers
 * then store in the map.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.event.KeywordUpdate;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.DictionaryEditManager;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.policy.DuplicateKeywordEntryAddPolicy;
import com.ibm.takmi.dic.edit.policy.KeywordWithSynonymRemovePolicy;
import com.ibm.takmi.dic.edit.policy.PreexistingSynonymEntryAddPolicy;
import com.ibm.takmi.impl.atami.dictionary.edit.policy.DuplicateKeywordEntryAddPolicyImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.policy.KeywordWithSynonymRemovePolicyImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.policy.PreexistingSynonymEntryAddPolicyImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AmbiguousEditOperationResolver {

    /**
     * Each resolver creates its own policy objects. The codes they report pick the branch of the
     * switches below, and a code with no case makes that method throw DictionaryEditException.
     */
    private final DuplicateKeywordEntryAddPolicy keywordAddPolicy = new DuplicateKeywordEntryAddPolicyImpl();

    private final KeywordWithSynonymRemovePolicy keywordRemovePolicy = new KeywordWithSynonymRemovePolicyImpl();

    private final PreexistingSynonymEntryAddPolicy synonymAddPolicy = new PreexistingSynonymEntryAddPolicyImpl();

    /**
     * Methods that touch the keyword set fetch it from here each time and cast it to
     * KeywordSetImpl, so the manager must hand back that class.
     */
    private final DictionaryEditManager manager;

    protected AmbiguousEditOperationResolver(DictionaryEditManager mgr) {
        manager = mgr;
    } // AmbiguousEditOperationResolver()

    protected DuplicateKeywordEntryAddPolicy getKeywordAddPolicy() {
        return keywordAddPolicy;
    } // getKeywordAddPolicy()

    protected KeywordWithSynonymRemovePolicy getKeywordRemovePolicy() {
        return keywordRemovePolicy;
    } // getKeywordRemovePolicy()

    protected PreexistingSynonymEntryAddPolicy getSynonymAddPolicy() {
        return synonymAddPolicy;
    }

    /**
     * Maps preexisting-synonym policy code 1 to true and 2 to false; any other code throws.
     */
    public boolean ignorePreexistSynonym() throws DictionaryEditException {
        switch (synonymAddPolicy.getPolicy()) {
        case 1:
            return true;
        case 2:
            return false;
        default:
            throw new DictionaryEditException("Unknown PreexistingSynonymEntryAddPolicy! ("
                    + synonymAddPolicy.getPolicy() + ")");
        }
    }

    /**
     * Reads the same policy with the same mapping as ignorePreexistSynonym, so for the same policy
     * state both give the same answer.
     */
    public boolean ignorePreexistKeywordSynonym() throws DictionaryEditException {
        switch (synonymAddPolicy.getPolicy()) {
        case 1:
            return true;
        case 2:
            return false;
        default:
            throw new DictionaryEditException("Unknown PreexistingSynonymEntryAddPolicy! ("
                    + synonymAddPolicy.getPolicy() + ")");
        }
    }

    /**
     * Code 1 drops only the keyword. Code 2 first turns each synonym into a keyword entry that
     * carries the keyword's categories, and records a KeywordUpdate for it in editevents. Either
     * way the keyword's synonyms then leave the keyword set, the keyword leaves the map, and true
     * is returned. An unknown code throws before anything is removed.
     */
    protected boolean removeKeywordWithSynonym(Map map, KeywordEntryImpl keywordentry, List editevents)
            throws DictionaryEditException {

        KeywordSetImpl keywordset = (KeywordSetImpl) (manager.getKeywordSet());

        switch (keywordRemovePolicy.getPolicy()) {
        case 1: {
            // 見出しのみを削除
            break;
        }

        case 2: {
            // 同義語を見出し語に登録
            List synonyms = keywordentry.getSynonymList();
            // つまり次の2つのことを行う

            Iterator i = synonyms.iterator();
            while (i.hasNext()) {
                SynonymEntry synonym = (SynonymEntry) (i.next());
                EntryID synonymId = synonym.getEntryID();

                // Example: keyword K with synonyms A and B and categories {3} yields new keyword
                // entries A and B, each given categories {3}.
                KeywordEntryImpl existingKeyword = new KeywordEntryImpl(synonymId);

                if (keywordentry.hasCategory()) {
                    existingKeyword.setCategoryIDList(keywordentry.getCategoryIDList());
                }

                // The synonym id may already be a keyword; the duplicate policy settles whether
                // the new entry replaces it in the map.
                if (keywordset.contains(synonymId)) {
                    // With duplicate policy 1 the keyword already present wins, so this promoted
                    // synonym is neither stored nor reported.
                    if (!addDuplicatedKeywordEntry(map, existingKeyword)) {
                        continue;
                    }
                }

                // Overwrites any map entry under this id. The event carries the entry's synonyms
                // as an array and its category ids.
                map.put(synonymId, existingKeyword);
                editevents.add(new KeywordUpdate(existingKeyword, SynonymEntryImpl.toArray(existingKeyword.getSynonymList()),
                        existingKeyword.getCategoryIDList()));
            }
            break;
        }
        default: {
            throw new DictionaryEditException("Unknown KeywordWithSynonymRemovePolicy! ("
                    + keywordRemovePolicy.getPolicy() + ")");
        }
        } // end switch

        // Runs only after the promotion loop has read the synonym list; after it, the keyword
        // itself leaves the map.
        removeSynonymFromMap(keywordentry);
        map.remove(keywordentry.getEntryID());

        return true;
    } // removeKeywordWithSynonym()

    /**
     * Removes the entry's synonyms from the manager's keyword set in a single removeSynonym call,
     * not from any Map. A null or empty synonym list is skipped.
     */
    private void removeSynonymFromMap(KeywordEntry keywordentry) throws DictionaryEditException {

        KeywordSetImpl keywordset = (KeywordSetImpl) (manager.getKeywordSet());

        List synonyms = keywordentry.getSynonymList();
        if (synonyms != null && synonyms.size() > 0) {
            keywordset.removeSynonym(SynonymEntryImpl.toArray(synonyms), false);
        }
    } // removeSynonymFromMap()

    /**
     * Returns false when the new keyword is dropped (policy 1) and true when it is kept. Callers
     * put it in the map only when it is kept.
     */
    protected boolean addDuplicatedKeywordEntry(Map map, KeywordEntryImpl newKeyword) throws DictionaryEditException {
        // Policy codes: 1 keeps the entry already present, 2 lets the new entry replace it, and 3
        // merges both into the new entry. Cases 2 and 3 read the existing entry from map by the
        // new entry's id, so it must be present there.
        switch (keywordAddPolicy.getPolicy()) {
        case 1: {
            // 追加済み見出しを採用するため新しい見出しは無視
            removeSynonymFromMap(newKeyword);
            return false;
        }

        case 2: {
            // 新しい見出しが追加済み見出しを上書き
            KeywordEntryImpl existingKeyword = (KeywordEntryImpl) (map.get(newKeyword.getEntryID()));
            // The replaced entry's synonyms leave the keyword set; the caller then overwrites the
            // entry in map.
            removeSynonymFromMap(existingKeyword);
            return true;
        }

        case 3: {
            // 見出しと同義語を統合する
            KeywordEntryImpl existingKeyword = (KeywordEntryImpl) (map.get(newKeyword.getEntryID()));
            // When both entries have neither synonyms nor categories there is nothing to merge,
            // and the new one simply replaces the old.
            if (isNoSynonymAndCategory(existingKeyword) && isNoSynonymAndCategory(newKeyword)) {
                return true;
            }

            // Both merges write into newKeyword and follow the same synonym-merge policy code: 1
            // keeps what the two entries share, 2 keeps everything.
            mergeSynonym(existingKeyword, newKeyword);

            mergeCategory(existingKeyword, newKeyword);

            return true;
        }

        default: {
            throw new DictionaryEditException("Unknown DuplicateKeywordEntryAddPolicy!");
        }
        } // end switch
    } // addDuplicatedKeywordEntry()

    private boolean isNoSynonymAndCategory(KeywordEntryImpl existingKeyword) {
        return !existingKeyword.hasCategory() && !existingKeyword.hasSynonym();
    }

    /**
     * Returns newKeyword on every path that does not throw. No setter or add method is called on
     * existingKeyword; its synonyms are only removed from the keyword set.
     */
    private KeywordEntryImpl mergeSynonym(KeywordEntryImpl existingKeyword, KeywordEntryImpl newKeyword)
            throws DictionaryEditException {
        List s1 = existingKeyword.getSynonymList();
        List s2 = newKeyword.getSynonymList();

        // どちらも同義語がない（同義語登録でない）
        if (!(existingKeyword.hasSynonym() || newKeyword.hasSynonym())) {
            return newKeyword;
        }

        KeywordSetImpl keywordset = (KeywordSetImpl) (manager.getKeywordSet());

        // 同義語統合
        switch (keywordAddPolicy.getSynonymMergePolicy()) {
        case 1:
            // Intersection: when only one side has synonyms, all of them are dropped from the
            // keyword set; otherwise each synonym missing from the other entry is dropped.
            // Example: existing {A,B} and new {B,C} drop C, then A, leaving B.
            if (!existingKeyword.hasSynonym() && newKeyword.hasSynonym()) {
                // 新しい見出しが同義語を持っているが追加済みはなし
                removeSynonymFromMap(newKeyword);
            } else if (existingKeyword.hasSynonym() && !newKeyword.hasSynonym()) {
                // 追加済み見出しが同義語を持っているが新しいものはなし
                removeSynonymFromMap(existingKeyword);
            } else {
                // 共通に含まれるものだけ残す
                for (int idx = s2.size() - 1; idx >= 0; idx--) {
                    // These loops walk from the last index, which keeps the lower indices valid
                    // should a removal shorten the list being walked.
                    if (!(existingKeyword.containsSynonym(((SynonymEntry) s2.get(idx)).getEntryID()))) {
                        keywordset.removeSynonym((SynonymEntry) s2.get(idx), false);
                    }
                }
                for (int idx = s1.size() - 1; idx >= 0; idx--) {
                    if (!(newKeyword.containsSynonym(((SynonymEntry) s1.get(idx)).getEntryID()))) {
                        keywordset.removeSynonym((SynonymEntry) s1.get(idx), false);
                    }
                }
            }
            break;

        case 2:
            // Union: with no existing synonyms the new entry is left as it is. Otherwise each
            // existing synonym is copied into the new entry as a fresh SynonymEntryImpl unless
            // already there, then removed from the keyword set without a candidate update.
            // Example: existing {A,B} and new {B,C} leave the new entry with B, C, A, since the
            // reverse walk adds A last.
            if (!existingKeyword.hasSynonym()) {
                // 追加済み見出しが同義語を持たない
                break;
            }
            if (!newKeyword.hasSynonym()) {
                // 新しい見出しが同義語を持たない
                for (int idx = s1.size() - 1; idx >= 0; idx--) {
                    newKeyword.addSynonym(new SynonymEntryImpl(((SynonymEntry) s1.get(idx)).getEntryID()));
                    keywordset.removeSynonymWithoutCandidateUpdate((SynonymEntry) s1.get(idx));
                }
            } else {
                // 新・追加済み見出しの同義語を全て残す
                for (int idx = s1.size() - 1; idx >= 0; idx--) {
                    if (!(newKeyword.containsSynonym(((SynonymEntry) s1.get(idx)).getEntryID()))) {
                        newKeyword.addSynonym(new SynonymEntryImpl(((SynonymEntry) s1.get(idx)).getEntryID()));
                    }
                    keywordset.removeSynonymWithoutCandidateUpdate((SynonymEntry) s1.get(idx));
                }
            }
            break;

        default:
            throw new DictionaryEditException("Unknown SynonymMergeMode!");
        } // end switch

        return newKeyword;
    } // mergeSynonym

    /**
     * Reuses the synonym-merge policy code for categories. It returns newKeyword, after storing
     * the merged list in it unless an earlier return applies.
     */
    private KeywordEntryImpl mergeCategory(KeywordEntryImpl existingKeyword, KeywordEntryImpl newKeyword)
            throws DictionaryEditException {

        int[] c1 = existingKeyword.getCategoryIDList();
        int[] c2 = newKeyword.getCategoryIDList();

        // どちらもカテゴリをもっていない
        if (!(existingKeyword.hasCategory() || newKeyword.hasCategory())) {
            return newKeyword;
        }

        List mergedCategory = new ArrayList();

        switch (keywordAddPolicy.getSynonymMergePolicy()) {
        // Intersection in c1's order. If either entry lacks categories the merged list stays
        // empty, so the new entry ends with no categories. Example: c1 {1,2,3} and c2 {3,1} give
        // {1,3}.
        case 1:
            // 共通に含まれるものだけ残す
            if (!existingKeyword.hasCategory() || !newKeyword.hasCategory()) {
                // どちらかの見出しにカテゴリがない
                break;
            } else {
                for (int idx = 0; idx < c1.length; idx++) {
                    for (int ddx = 0; ddx < c2.length; ddx++) {
                        // The break adds a c1 value only once even when c2 repeats it.
                        if (c1[idx] == c2[ddx]) {
                            mergedCategory.add(new Integer(c2[ddx]));
                            break;
                        }
                    }
                }
            }
            break;

        case 2:
            // Union: the existing ids come first, then new ids not already present. If only one
            // side has categories, that side's ids are kept. Example: c1 {1,2} and c2 {2,5} give
            // {1,2,5}.
            if (!existingKeyword.hasCategory()) {
                // 追加済み見出しにカテゴリがない
                return newKeyword;
            }
            if (!newKeyword.hasCategory()) {
                // 新しい見出しにカテゴリがない
                newKeyword.setCategoryIDList(c1);
                return newKeyword;
            } else {
                // 新・追加済み見出しのカテゴリを全て残す
                for (int idx = 0; idx < c1.length; idx++) {
                    mergedCategory.add(new Integer(c1[idx]));
                }
                for (int ddx = 0; ddx < c2.length; ddx++) {
                    if (!mergedCategory.contains(new Integer(c2[ddx]))) {
                        mergedCategory.add(new Integer(c2[ddx]));
                    }
                }
            }
            break;

        default:
            throw new DictionaryEditException("Unknown SynonymMergeMode!");
        } // end switch

        // Reached by policy 1 and by the union of two non-empty lists. Under policy 1 with one
        // side missing, an empty list is stored here.
        newKeyword.setCategoryIDList(mergedCategory);

        return newKeyword;
    } // mergeCategory

} // AmbiguousEditOperationResolver
