/*
 * Stores candidate entries keyed by EntryID and treats an entry as visible only while the
 * manager's keyword set holds its ID neither as a keyword nor as a synonym; visibility is checked
 * on each read rather than stored. Adding an entry whose ID is already stored merges the two, and
 * adding a bare ID stores a NullCandidateEntry placeholder. Entries that become visible are queued
 * and sent to listeners as one CandidateVisibleEvent. The keyword-side notifications either store
 * placeholders or set a flag that produces a CandidateInvisibleEvent, and keyword removals queue
 * entries that become visible again. The commit flags let batch methods hold events back until the
 * end.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.event.CandidateInvisibleEvent;
import com.ibm.takmi.dic.edit.event.CandidateUpdateEvent;
import com.ibm.takmi.dic.edit.event.CandidateVisibleEvent;
import com.ibm.takmi.dic.edit.event.KeywordUpdate;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateSet;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.Entry;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymCandidateEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ChangedEntryPreferableSortOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ListingOperationImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CandidateSetImpl implements CandidateSet, CandidateListableImpl {
    private final DictionaryEditManagerImpl manager;

    /**
     * Maps each EntryID to its CandidateEntry, holding hidden and visible entries alike; a
     * NullCandidateEntry is stored when only the ID was given.
     */
    private final Map entryIDMap = new HashMap();

    /**
     * Created by the first addListener call; while it is null or empty, both commit methods
     * discard pending changes instead of firing.
     */
    private List listenerList = null;

    /**
     * Entries that became visible since the last commitVisibleEvent; that method clears it on
     * every call, with or without listeners.
     */
    private final List visibledCandidateList = new ArrayList();

    /**
     * Set when a keyword or synonym addition hides a stored candidate; commitInvisibleEvent fires
     * once and resets it, so several hidings in one batch yield a single event.
     */
    private boolean invisibled = false;

    protected CandidateSetImpl(DictionaryEditManagerImpl manager)
        throws DictionaryEditException {
        this(manager, new ArrayList());
    }

    /**
     * addAll runs before any listener can be registered, so its queued visible entries are dropped
     * and no event fires.
     */
    protected CandidateSetImpl(DictionaryEditManagerImpl manager, List candidateList)
        throws DictionaryEditException {
        this.manager = manager;

        addAll(candidateList);
    }

    private void updateLastModificationTime(CandidateEntry entry) {
        entry.setModificationTime(System.currentTimeMillis());
    }

    public boolean add(CandidateEntry candidate) throws DictionaryEditException {
        return add(candidate, true);
    }

    private boolean add(CandidateEntry candidate, boolean commit)
        throws DictionaryEditException {
        return add(candidate, commit, true);
    }
    /**
     * On a duplicate ID, a placeholder argument is rejected with false; any other argument is
     * merged with the stored entry, and the merged result replaces it.
     */
    private boolean add(CandidateEntry candidate, boolean commit, boolean updateTime)
        throws DictionaryEditException {
        EntryID id = candidate.getEntryID();
        if(exist(id)) {
            if(candidate.getClass() == NullCandidateEntry.class)
                return false;
            else {
                candidate = merge(((CandidateEntry)entryIDMap.get(id)), candidate);
            }
        }

        // When merge ran on two real entries it has already stamped the time, so updateTime false
        // does not keep the old timestamp in that case.
        if(updateTime)
            updateLastModificationTime(candidate);

        entryIDMap.put(id, candidate);

        // IDs not in the keyword set become visible; they are queued here and, when commit is
        // true, announced at once.
        if(!isInKeywordSet(id)) {
            visibledCandidateList.add(candidate);

            if(commit)
                commitVisibleEvent();
        }

        return true;
    }

    // A null entry on either side yields the other one; otherwise the stored values are folded into the new entry.
    private CandidateEntry merge(CandidateEntry store, CandidateEntry newCandidate) {
        if(store.getClass() == NullCandidateEntry.class) {
            return newCandidate;
        }

        if(newCandidate.getClass() == NullCandidateEntry.class) {
            return store;
        }

        // Frequencies add and scores average pairwise: a stored entry with 3 and 0.8 merged with a
        // new one with 5 and 0.4 gives 8 and 0.6. Repeated merges weight the latest entry most:
        // scores 0.9, 0.3 and 0.3 merge to 0.6 and then 0.45, not 0.5.
        int mergeFrequency = store.getFrequency() + newCandidate.getFrequency();
        double mergeCandidate = (store.getConfidenceScore() + newCandidate.getConfidenceScore())/2.0;
        boolean isCompoundWord = store.isCompoundWord() || newCandidate.isCompoundWord();
        boolean isNewWord = store.isNewWord() || newCandidate.isNewWord();

        // The stored synonyms are copied into the new entry, which keeps its own as well; these
        // casts need newCandidate to be a CandidateEntryImpl.
        if(store.hasSynonymCandidate()) {
            java.util.Iterator itr = store.getSynonymCandidateList().iterator();
            while(itr.hasNext()) {
                ((CandidateEntryImpl)newCandidate).addSynonym((SynonymCandidateEntry)itr.next());
            }
        }

        ((CandidateEntryImpl)newCandidate).setFrequency(mergeFrequency);
        ((CandidateEntryImpl)newCandidate).setConfidenceScore(mergeCandidate);
        ((CandidateEntryImpl)newCandidate).setCompoundWord(isCompoundWord);
        ((CandidateEntryImpl)newCandidate).setNewWord(isNewWord);

        updateLastModificationTime(newCandidate);

        return newCandidate;
    }

    public boolean add(EntryID id) throws DictionaryEditException {
        return add(id, true);
    }

    public boolean add(EntryID id, boolean commit)
        throws DictionaryEditException {
        return add(id, commit, true);
    }

    /**
     * Unlike add(CandidateEntry), this never merges: an ID that is already stored, as a
     * placeholder or a real entry, is left untouched and false is returned.
     */
    public boolean add(EntryID id, boolean commit, boolean updateTime)
        throws DictionaryEditException {
        if(exist(id)) return false;

        NullCandidateEntry entry = new NullCandidateEntry(id);

        if(updateTime)
            updateLastModificationTime(entry);

        entryIDMap.put(id, entry);

        if(!isInKeywordSet(id)) {
            visibledCandidateList.add(entry);

            if(commit)
                commitVisibleEvent();
        }

        return true;
    }

    public boolean addAll(Collection collection) throws DictionaryEditException {
        return addAll(collection, true);
    }

    /**
     * Each element is dispatched by type, and a SynonymCandidateEntry adds only its ID as a
     * placeholder. Whenever anything was added, the final commit runs even when commit is false,
     * so the flag only decides whether each element also fires its own event.
     */
    public boolean addAll(Collection collection, boolean commit)
        throws DictionaryEditException {
        boolean isAdded = false;
        Iterator it = collection.iterator();
        while(it.hasNext()) {
            Object next = it.next();
            if(next instanceof EntryID) {
                isAdded |= add((EntryID)next, commit);
            } else if(next instanceof CandidateEntry) {
                isAdded |= add((CandidateEntry)next, commit);
            } else if(next instanceof SynonymCandidateEntry) {
                isAdded |= add(((SynonymCandidateEntry)next).getEntryID(), commit);
            } else {
                // Elements processed before the bad one stay stored. A null element fails here
                // with a NullPointerException from getClass.
                throw new DictionaryEditException("unknown type instance added, " + next.getClass().getName());
            }
        }

        if(isAdded) commitVisibleEvent();

        return isAdded;
    }

    public void addListener(ModelUpdateListener listener) {
        if(listenerList == null)
            listenerList = new ArrayList();

        listenerList.add(listener);
    }

    public boolean contains(EntryID id) throws DictionaryEditException {
        return exist(id);
    }

    public boolean visible(EntryID id) throws DictionaryEditException {
        if(!exist(id)) return false;

        return !isInKeywordSet(id);
    }

    /**
     * Looks up the manager's keyword set on each call, so visibility follows keyword changes
     * without updating the map.
     */
    private boolean isInKeywordSet(EntryID id) throws DictionaryEditException {
        KeywordSetImpl keywordSet = (KeywordSetImpl)manager.getKeywordSet();

        return keywordSet.contains(id) || keywordSet.containsSynonym(id);
    }

    public CandidateEntry get(EntryID id) {
        return (CandidateEntry)entryIDMap.get(id);
    }

    /**
     * Only the map entry is dropped; no event fires, and an entry already in the visible queue
     * stays there until the next commit.
     */
    public boolean remove(CandidateEntry entry)
        throws DictionaryEditException {
        EntryID id = entry.getEntryID();

        return entryIDMap.remove(id) != null;
    }

    public boolean remove(EntryID id) throws DictionaryEditException {
        CandidateEntry ret =  (CandidateEntry)entryIDMap.remove(id);

        if(ret != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The ID is first stored as a placeholder, which fires a visible event at once if it is new
     * and not a keyword. The returned value reflects only whether the entry accepted the synonym.
     */
    public boolean addSynonym(CandidateEntry entry, EntryID id)
        throws DictionaryEditException {

        add(id);

        SynonymCandidateEntryImpl synonymCandidateEntry = new SynonymCandidateEntryImpl(id);
        return ((CandidateEntryImpl)entry).addSynonym(synonymCandidateEntry);
    }

    /**
     * Every candidate receives every ID. For example, two entries and three IDs make six attempts,
     * and the method returns true if any one succeeds.
     */
    public boolean addSynonym(CandidateEntry[] entry, EntryID[] id)
        throws DictionaryEditException {
        addAll(Arrays.asList(id));

        List addSynonymList = new ArrayList();
        for(int i=0; i<entry.length; i++) {

            CandidateEntryImpl candidate = (CandidateEntryImpl)entry[i];
            for(int j=0; j<id.length; j++) {
                SynonymCandidateEntryImpl synonymCandidateEntry = new SynonymCandidateEntryImpl(id[j]);
                if(candidate.addSynonym(synonymCandidateEntry))
                    addSynonymList.add(synonymCandidateEntry);
            }
        }

        return addSynonymList.size() > 0 ? true : false;
    }


    /**
     * Here the synonyms are attached first, and only the accepted ones are then stored as
     * placeholders through addAll, which still flushes the visible queue at the end if any of them
     * is new.
     */
    public boolean addSynonym(List pair)
        throws DictionaryEditException {
        List addSynonymList = new ArrayList();
        for(int i=0; i<pair.size(); i++) {
            CandidateSynonymPair syn = (CandidateSynonymPair)pair.get(i);
            SynonymCandidateEntryImpl synonymCandidateEntry = new SynonymCandidateEntryImpl(syn.getSynonymCandidateEntryID());
            if(((CandidateEntryImpl)syn.getCandidateEntry()).addSynonym(synonymCandidateEntry))
                addSynonymList.add(synonymCandidateEntry);
        }

        addAll(addSynonymList, false);

        return addSynonymList.size() > 0 ? true : false;
    }

    /**
     * Counts hidden entries too, so it can be larger than the number of entries that iterator
     * yields.
     */
    public int size() throws DictionaryEditException {
        return entryIDMap.size();
    }

    public Iterator iterator() throws DictionaryEditException {
        return getCandidateEntryList().iterator();
    }

    public CandidateList getList(ListingOperation op)
        throws DictionaryEditException {
        return ((ListingOperationImpl)op).getList(this);
    }

    public DictionaryEditManagerImpl getManager() {
        return manager;
    }
    
    /**
     * Builds a new list on each call, holding only visible entries in the map's unordered value
     * order.
     */
    public List getCandidateEntryList() throws DictionaryEditException {
        List ret = new ArrayList();

        java.util.Iterator itr = entryIDMap.values().iterator();
        while(itr.hasNext()) {
            CandidateEntry entry = (CandidateEntry)itr.next();
            if(!isInKeywordSet(entry.getEntryID())) {
                ret.add(entry);
            }
        }

        return ret;
    }

    /**
     * Returns the map's live values view, hidden entries included.
     */
    public Collection getRowCandidateEntryCollection() {
        return entryIDMap.values();
    }

    private void commitVisibleEvent() throws DictionaryEditException {
        if(listenerList == null || listenerList.size() < 1) {
            visibledCandidateList.clear();

            return;
        }

        // The sort operation gets the same array that the event carries, so listeners can receive
        // the batch in sorted form.
        ChangedEntryPreferableSortOperationImpl flatOp = new ChangedEntryPreferableSortOperationImpl();
        CandidateEntry[] entries = CandidateEntryImpl.toArray(visibledCandidateList);

        flatOp.setCandidateEntryList(entries);

        invokeEvent(new CandidateVisibleEvent(this, flatOp, entries));
        visibledCandidateList.clear();
    }

    private void commitInvisibleEvent() throws DictionaryEditException {
        if(listenerList == null || listenerList.size() < 1) {
            invisibled = false;
            return;
        }

        if(invisibled) {
            invokeEvent(new CandidateInvisibleEvent(this));
            invisibled = false;
        }
    }

    /**
     * Assumes listenerList is not null; both commit methods check this before calling.
     */
    private void invokeEvent(CandidateUpdateEvent e) {
        for(int i=0; i<listenerList.size(); i++) {
            ModelUpdateListener listener = (ModelUpdateListener)listenerList.get(i);
            listener.candidateUpdated(e);
        }
    }

    private boolean exist(EntryID id) {
        return entryIDMap.get(id) != null;
    }

    protected boolean keywordAdded(EntryID id)
        throws DictionaryEditException {
        return keywordAdded(id, true);
    }

    /**
     * A stored ID is flagged as hidden only when it is not also a keyword synonym. An unknown ID
     * is stored as a placeholder without being queued as visible, and only that case returns true.
     */
    protected boolean keywordAdded(EntryID id, boolean commit)
        throws DictionaryEditException {

        if(exist(id)) {
            if(!((KeywordSetImpl)manager.getKeywordSet()).containsSynonym(id))
                invisibled |= true;

            if(commit)
                commitInvisibleEvent();

            return false;
        } else {
            NullCandidateEntry e = new NullCandidateEntry(id);
            updateLastModificationTime(e);
            entryIDMap.put(id, e);

            return true;
        }
    }

    protected boolean keywordAllAdded(Collection c)
        throws DictionaryEditException {
        return keywordAllAdded(c, true);
    }

    /**
     * Each element yields one keyword ID, and KeywordEntry or KeywordUpdate elements also pass
     * each of their synonym IDs to keywordSynonymAdded. Events wait until the end and fire only
     * when commit is true.
     */
    protected boolean keywordAllAdded(Collection c, boolean commit)
        throws DictionaryEditException {
        boolean isAdded = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            EntryID id;
            if(o instanceof EntryID) {
                id = (EntryID)o;
            } else if(o instanceof Entry) {
                id = ((Entry)o).getEntryID();
            } else if(o instanceof KeywordUpdate) {
                id = ((KeywordUpdate)o).getKeywordEntry().getEntryID();
            } else {
                throw new DictionaryEditException("unknown type instance, " + o.getClass().getName());
            }
            isAdded |= keywordAdded(id, false);

            // A KeywordUpdate gives its synonym array as a list when that array is not null; any
            // other type gives null, which the loop condition skips.
            List synonymList = o instanceof KeywordEntry ? ((KeywordEntry)o).getSynonymList() :
                o instanceof KeywordUpdate && ((KeywordUpdate)o).getSynonymEntryList() != null ? Arrays.asList(((KeywordUpdate)o).getSynonymEntryList()) : null;

            for(int j=0; synonymList != null && j<synonymList.size(); j++)
                keywordSynonymAdded(((SynonymEntry)synonymList.get(j)).getEntryID(), false);
        }

        if(commit)
            commitInvisibleEvent();

        return isAdded;
    }

    protected boolean keywordSynonymAdded(EntryID id)
        throws DictionaryEditException {
        return keywordSynonymAdded(id, true);
    }

    private boolean keywordSynonymAdded(EntryID id, boolean commit)
        throws DictionaryEditException {

        if(exist(id)) {
            KeywordSetImpl keywordSet = (KeywordSetImpl)manager.getKeywordSet();

            // A stored ID whose getSynonym result has a size of two or more is not flagged; with a
            // null result or a size of one it is flagged as hidden.
            if(keywordSet.getSynonym(id) != null &&
               keywordSet.getSynonym(id).size() >= 2) {
            } else {
                invisibled |= true;
            }

            if(commit)
                commitInvisibleEvent();
            return false;
        } else {
            NullCandidateEntry e = new NullCandidateEntry(id);
            updateLastModificationTime(e);

            entryIDMap.put(id, e);

            return true;
        }
    }

    /**
     * Has no commit flag and always calls commitInvisibleEvent at the end; a KeywordUpdate
     * contributes only its keyword entry's ID.
     */
    protected boolean keywordSynonymAllAdded(Collection c)
        throws DictionaryEditException {
        boolean isAdded = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            EntryID id;
            if(o instanceof EntryID) {
                id = (EntryID)o;
            } else if(o instanceof Entry) {
                id = ((Entry)o).getEntryID();
            } else if(o instanceof KeywordUpdate) {
                id = ((KeywordUpdate)o).getKeywordEntry().getEntryID();
            } else {
                throw new DictionaryEditException("unknown type instance, " + o.getClass().getName());
            }

            isAdded |= keywordSynonymAdded(id, false);
        }

        commitInvisibleEvent();

        return isAdded;
    }

    protected boolean keywordRemoved(EntryID id)
        throws DictionaryEditException {
        return keywordRemoved(id, true);
    }

    /**
     * Returns true whenever the ID is stored, even if it stays hidden because it is still a
     * keyword synonym; only entries that are now outside the keyword set are queued.
     */
    private boolean keywordRemoved(EntryID id, boolean commit)
        throws DictionaryEditException {

        CandidateEntry entry = (CandidateEntry)entryIDMap.get(id);
        if(entry == null)
            return false;

        if(!isInKeywordSet(id))
            visibledCandidateList.add(entry);

        if(commit)
            commitVisibleEvent();

        return true;
    }

    /**
     * Defers all events and fires the visible event once at the end, only if at least one ID was
     * stored.
     */
    protected boolean keywordAllRemoved(Collection c)
        throws DictionaryEditException {
        boolean isAdded = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            EntryID id;
            if(o instanceof EntryID) {
                id = (EntryID)o;
            } else if(o instanceof Entry) {
                id = ((Entry)o).getEntryID();
            } else {
                throw new DictionaryEditException("unknown type instance, " + o.getClass().getName());
            }

            isAdded |= keywordRemoved(id, false);
        }

        if(isAdded) commitVisibleEvent();

        return isAdded;
    }

    protected boolean keywordSynonymRemoved(EntryID id)
        throws DictionaryEditException {
        return keywordSynonymRemoved(id, true);
    }

    /**
     * An ID that is still a keyword, or still a synonym of another keyword, stays hidden and is
     * not queued.
     */
    protected boolean keywordSynonymRemoved(EntryID id, boolean commit)
        throws DictionaryEditException {

        CandidateEntry entry = (CandidateEntry)entryIDMap.get(id);
        if(entry == null)
            return false;

        if(!isInKeywordSet(id))
            visibledCandidateList.add(entry);

        if(commit)
            commitVisibleEvent();

        return true;
    }

    protected boolean keywordSynonymAllRemoved(Collection c)
        throws DictionaryEditException {
        return keywordSynonymAllRemoved(c, true);
    }

    protected boolean keywordSynonymAllRemoved(Collection c, boolean commit)
        throws DictionaryEditException {
        boolean isAdded = false;
        Iterator it = c.iterator();
        while(it.hasNext()) {
            Object o = it.next();
            EntryID id;
            if(o instanceof EntryID) {
                id = (EntryID)o;
            } else if(o instanceof Entry) {
                id = ((Entry)o).getEntryID();
            } else {
                throw new DictionaryEditException("unknown type instance, " + o.getClass().getName());
            }
            isAdded |= keywordSynonymRemoved(id, false);
        }

        // Unlike keywordAllRemoved, the final visible event here also needs commit to be true.
        if(isAdded && commit)
            commitVisibleEvent();

        return isAdded;
    }
}
