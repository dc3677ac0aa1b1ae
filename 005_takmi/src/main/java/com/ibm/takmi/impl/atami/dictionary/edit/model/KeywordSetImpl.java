/*
 * Keeps the keyword entries of a dictionary under edit, keyed by EntryID, together with an index
 * from synonym EntryIDs to the SynonymEntry objects attached to those keywords. Each add or remove
 * of keywords, synonyms or categories updates these maps, usually stamps the keyword's
 * modification time, and raises a KeywordUpdateEvent to registered ModelUpdateListeners. For
 * keyword and synonym changes, the manager's CandidateSetImpl is also told, so candidate data
 * stays in step. Keyword additions queue KeywordUpdate records in changedKeywordUpdateList, and
 * commitAddEvent or commitRemoveEvent sends and then clears that queue. Conflicting edits are
 * settled by the AmbiguousEditOperationResolver: a repeated keyword ID, a synonym ID already in
 * use, or removing a keyword that has synonyms.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.event.KeywordAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordCategoryAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordCategoryRemoveEvent;
import com.ibm.takmi.dic.edit.event.KeywordRemoveEvent;
import com.ibm.takmi.dic.edit.event.KeywordSynonymAddEvent;
import com.ibm.takmi.dic.edit.event.KeywordSynonymRemoveEvent;
import com.ibm.takmi.dic.edit.event.KeywordUpdate;
import com.ibm.takmi.dic.edit.event.KeywordUpdateEvent;
import com.ibm.takmi.dic.edit.event.ModelUpdateListener;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.KeywordSet;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ChangedEntryPreferableSortOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.ListingOperationImpl;
import com.ibm.takmi.util.MultiValueHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeywordSetImpl implements KeywordSet,KeywordListableImpl{

    /**
     * Supplies the candidate set that keyword and synonym changes are reported to; getCandidateSet
     * is cast to CandidateSetImpl, so the manager must return that class.
     */
    private final DictionaryEditManagerImpl manager;
    /**
     * Stays null until the first addListener call; the event helpers return early on null, and
     * invokeEvent relies on that check having been made.
     */
    private List listenerList = null;
    /**
     * Decides duplicate keyword adds, whether an already used synonym ID may be reused, and how a
     * keyword with synonyms is removed.
     */
    private final AmbiguousEditOperationResolver opResolver;

    /**
     * One synonym ID can map to several SynonymEntry objects, one for each keyword holding it;
     * removals use remove_2 so only the given pair is dropped.
     */
    private final MultiValueHashMap synonymIdMap = new MultiValueHashMap();   // シノニムのEntryID
    /**
     * Keyword EntryID to KeywordEntry, at most one entry per ID; size, contains and iteration read
     * only this map.
     */
    private final Map entryIDMap = new HashMap();
    /**
     * Starts empty; no map is filled and no event is raised.
     */
    protected KeywordSetImpl(DictionaryEditManagerImpl manager,AmbiguousEditOperationResolver opResolver)
        throws DictionaryEditException {
        this.manager = manager;
        this.opResolver = opResolver;
    }

    /**
     * Fills the set through addAll, so entries get a new modification time and the candidate set
     * is told via keywordAllAdded; no listener can exist yet, so no listener sees an event.
     * changedKeywordUpdateList is ready here because field initializers run before the constructor
     * body.
     */
    protected KeywordSetImpl(DictionaryEditManagerImpl manager,List list,AmbiguousEditOperationResolver opResolver)
        throws DictionaryEditException{
        this.manager = manager;
        this.opResolver = opResolver;
        addAll(list);
    }

    /**
     * Queue of KeywordUpdate records from keyword adds, plus whatever the resolver appends while
     * removing keywords with synonyms; emptied by commitAddEvent or commitRemoveEvent.
     */
    private final List changedKeywordUpdateList = new ArrayList();

    /**
     * Returns a new list on each call, so callers may change it without touching the set; order
     * follows HashMap iteration and is not stable.
     */
    public List getKeywordEntryList(){
        return new ArrayList(entryIDMap.values());
    }

    public DictionaryEditManagerImpl getManager(){
        return manager;
    }

    /**
     * Returns null when no keyword has this ID.
     */
    public KeywordEntry get(EntryID id) throws DictionaryEditException{
        return (KeywordEntry)entryIDMap.get(id);
    }

    /**
     * Gives every synonym entry with this ID across all keywords; never null, since an unknown ID
     * yields the shared read-only empty collection.
     */
    public Collection getSynonym(EntryID id) throws DictionaryEditException{
        Collection synonyms = (Collection)synonymIdMap.getCollection(id);
        return synonyms == null ? EMPTY_COLLECTION : synonyms;
    }

    private static final Collection EMPTY_COLLECTION = Collections.unmodifiableCollection(new ArrayList(0));

    /**
     * The entry is a fresh instance, so the identity check in addToKeywordEntryList never matches;
     * null comes back only when the ID is already present and the resolver refuses the duplicate.
     */
    public KeywordEntry add(EntryID id) throws DictionaryEditException{
        KeywordEntryImpl e = new KeywordEntryImpl(id);
        if (add(e)) return e;
        else return null;
    }

    /**
     * Stamps the modification time; the add event and candidate notification happen only when the
     * set changed.
     */
    public boolean add(KeywordEntry entry) throws DictionaryEditException{
        boolean modified = addToKeywordEntryList(entry, true);
        if (modified) commitAddEvent();
        return modified;
    }

    public boolean addAll(Collection collection) throws DictionaryEditException{
        return addAll(collection,true);
    }

    /**
     * Items may be EntryIDs, wrapped in new KeywordEntryImpl objects, or KeywordEntry instances,
     * mixed in one collection. Any other type throws partway, and a null element ends in a
     * NullPointerException; items already taken stay in the maps and their queued updates wait for
     * the next commit.
     */
    public boolean addAll(Collection collection, boolean shouldUpdateModificationTime)
        throws DictionaryEditException{

        boolean b = false;
        for(Iterator i=collection.iterator();i.hasNext();){
            Object o = i.next();
            KeywordEntry e = null;
            if (o instanceof EntryID){
                EntryID id = (EntryID)o;
                e = new KeywordEntryImpl(id);
            }else if (o instanceof KeywordEntry){
                e = (KeywordEntry)o;
            }else{
                throw new DictionaryEditException("unknown type instance added, "+o.getClass().getName());
            }
            // OR-ing keeps b true once any item is added, so one commit covers the whole batch;
            // three items of which only the second is new give b = true and one KeywordAddEvent.
            b |= addToKeywordEntryList(e, shouldUpdateModificationTime);
        }

        if (b) commitAddEvent();
        return b;
    }

    /**
     * Returns false for the very same instance already stored, checked by identity, not equals. A
     * different instance with a stored ID goes in only if the resolver agrees, and then replaces
     * the old one in entryIDMap. On success the entry's synonyms are indexed, the candidate set
     * learns of them and a KeywordUpdate is queued; no event fires here, the caller commits.
     */
    private boolean addToKeywordEntryList(KeywordEntry entry, boolean shouldUpdateModificationTime)
        throws DictionaryEditException{

        EntryID id = entry.getEntryID();
        KeywordEntryImpl old = (KeywordEntryImpl)entryIDMap.get(id);
        if (old == entry) return false;

        // 同じEntryIDのキーワードが既にある場合は追加するかどうかをopResolverが決める
        if (old != null){
            // The resolver sees the whole map and the incoming entry and returns whether the
            // replacement goes ahead; false leaves the maps and the queue untouched.
            boolean b = opResolver.addDuplicatedKeywordEntry(entryIDMap, (KeywordEntryImpl)entry);
            if (b){
                if (shouldUpdateModificationTime) updateLastModificationTime(entry);
                entryIDMap.put(id,entry);

                // Only synonyms of the incoming entry are indexed; the candidate set receives them
                // as one batch and is skipped when there are none.
                List synonymList = (List)entry.getSynonymList();
                if (synonymList != null && synonymList.size() > 0){
                    for(int j=0;synonymList != null && j<synonymList.size();j++){
                        SynonymEntry synonym = (SynonymEntry)synonymList.get(j);
                        synonymIdMap.put(synonym.getEntryID(), synonym);
                    }
                    ((CandidateSetImpl)manager.getCandidateSet()).keywordSynonymAllAdded(synonymList);
                }

                // The update holds the entry plus a snapshot array of its synonyms and its
                // category IDs, taken at add time.
                KeywordUpdate u = new KeywordUpdate(entry,
                                                    SynonymEntryImpl.toArray(entry.getSynonymList()),
                                                    entry.getCategoryIDList());
                changedKeywordUpdateList.add(u);
            }
            return b;
        }

        if (shouldUpdateModificationTime) updateLastModificationTime(entry);

        entryIDMap.put(id,entry);

        List synonymList = (List)entry.getSynonymList();
        // The null check in the loop condition lets an entry without a synonym list add nothing to
        // the index.
        for(int j=0;synonymList != null && j<synonymList.size();j++){
            SynonymEntry synonym = (SynonymEntry)synonymList.get(j);
            synonymIdMap.put(synonym.getEntryID(),synonym);
        }
        ((CandidateSetImpl)manager.getCandidateSet()).keywordSynonymAllAdded(synonymList);

        KeywordUpdate u = new KeywordUpdate(entry,
                                            SynonymEntryImpl.toArray(entry.getSynonymList()),
                                            entry.getCategoryIDList());
        changedKeywordUpdateList.add(u);
        return true;
    }

    public boolean addSynonym(KeywordEntry entry, EntryID synonymId)
        throws DictionaryEditException{
        return addSynonym(entry, synonymId, true);
    }

    public boolean addSynonym(KeywordEntry entry, EntryID synonymId, boolean shouldFireEvent)
        throws DictionaryEditException{
        return addSynonym(entry, synonymId, shouldFireEvent, true);
    }

    /**
     * Builds a SynonymEntryImpl for the ID and adds it through addSynonymToKeywordEntry; only on
     * success is the time stamped, a one-element event raised if asked, and keywordSynonymAdded
     * called, which happens even when shouldFireEvent is false.
     */
    public boolean addSynonym(KeywordEntry entry, EntryID synonymId,
                              boolean shouldFireEvent,boolean shouldUpdateModificationTime)
        throws DictionaryEditException{

        SynonymEntryImpl synonym = new SynonymEntryImpl(synonymId);
        boolean modified = addSynonymToKeywordEntry(entry, synonym);
        if (modified){
            if (shouldUpdateModificationTime) updateLastModificationTime(entry);
            if (shouldFireEvent) addSynonymEvent(new SynonymEntry[]{synonym});
            ((CandidateSetImpl)manager.getCandidateSet()).keywordSynonymAdded(synonymId);
        }
        return modified;
    }

    public boolean addSynonym(KeywordEntry entry, EntryID[] synonymIds)
        throws DictionaryEditException{
        return addSynonym(entry, synonymIds, true);
    }

    public boolean addSynonym(KeywordEntry entry, EntryID[] synonymIds,
                              boolean shouldFireEvent)
        throws DictionaryEditException{
        return addSynonym(entry, synonymIds, shouldFireEvent, true);
    }

    /**
     * Each ID is tried on its own, so some may be rejected while others go in; one event and one
     * candidate call cover all accepted ones. Example: IDs {A, B, A}, both new, with
     * ignorePreexistSynonym true: A and B are added, the second A fails because the index now
     * holds A, and the event lists two synonyms.
     */
    public boolean addSynonym(KeywordEntry entry, EntryID[] synonymIds,
                              boolean shouldFireEvent,boolean shouldUpdateModificationTime)
        throws DictionaryEditException{

        List added  = new ArrayList();
        SynonymEntryImpl s;
        for(int i=0;i<synonymIds.length;i++){
            s = new SynonymEntryImpl(synonymIds[i]);
            if (addSynonymToKeywordEntry(entry, s)){
                // The time is stamped once per accepted ID, so the entry ends with the time of the
                // last success.
                if (shouldUpdateModificationTime) updateLastModificationTime(entry);
                added.add(s);
            }
        }
        if (added.size() > 0){
            if (shouldFireEvent) addSynonymEvent(added);
            ((CandidateSetImpl)manager.getCandidateSet()).keywordSynonymAllAdded(added);
        }
        return added.size() > 0;
    }

    /**
     * Wall-clock milliseconds; the category methods set the same value inline.
     */
    private void updateLastModificationTime(KeywordEntry keywordEntry){
        keywordEntry.setModificationTime(System.currentTimeMillis());
    }

    /**
     * An ID is refused only when it is already in use and the resolver says to ignore that case;
     * an unused ID, or a used one the resolver allows, returns true. Example: an ID that is a
     * keyword but no synonym, with ignorePreexistKeywordSynonym false, returns true.
     */
    public boolean isAddableSynonymEntryID(EntryID synonymId) throws DictionaryEditException{

        if (synonymIdMap.containsKey(synonymId)){
            if (opResolver.ignorePreexistSynonym()){
                // 既にどれかの同義語に追加されている場合は追加しない
                return false;
            }
        }

        if (entryIDMap.containsKey(synonymId)){
            if (opResolver.ignorePreexistKeywordSynonym()){
                // すでにキーワードに登録されている場合は追加しない
                return false;
            }
        }

        return true;
    }

    /**
     * The index is updated only when the keyword itself accepted the synonym, so synonymIdMap and
     * the keyword's own list change together.
     */
    private boolean addSynonymToKeywordEntry(KeywordEntry entry, SynonymEntry synonym)
        throws DictionaryEditException{

        if (! isAddableSynonymEntryID(synonym.getEntryID())) return false;
        boolean b = ((KeywordEntryImpl)entry).addSynonym(synonym);
        if (b) synonymIdMap.put(synonym.getEntryID(),synonym);
        return b;
    }

    /**
     * Category changes touch only the entry and listeners; the candidate set is not told and
     * nothing is queued.
     */
    public boolean addCategoryId(KeywordEntry entry,int categoryId)
        throws DictionaryEditException{
        KeywordEntryImpl e = (KeywordEntryImpl)entry;
        boolean b = e.addCategoryID(categoryId);
        if (b){
        	entry.setModificationTime(System.currentTimeMillis());
            addCategoryEvent(entry, new int[]{categoryId});
        }
        return b;
    }

    public boolean addCategoryId(KeywordEntry entry,int[] categoryId)
        throws DictionaryEditException{

        KeywordEntryImpl e = (KeywordEntryImpl)entry;
        List list = new ArrayList();
        int id;
        // Only IDs the entry really added are collected, so the event lists new categories only.
        // Example: an entry holding {3} given {3, 5} records [5], raises an event with {5} and
        // returns true.
        for(int i=0;i<categoryId.length;i++){
            id = categoryId[i];
            if (e.addCategoryID(id)) list.add(new Integer(id));
        }

        if (list.size() > 0){
        	entry.setModificationTime(System.currentTimeMillis());
            addCategoryEvent(entry, toIntArray(list));
        }
        return list.size() > 0;
    }

    /**
     * Time and event follow only when the category was present and removed.
     */
    public boolean removeCategoryId(KeywordEntry entry, int categoryId)
        throws DictionaryEditException{
        boolean b = ((KeywordEntryImpl)entry).removeCategory(categoryId);
        if (b){
        	entry.setModificationTime(System.currentTimeMillis());
            removeCategoryEvent(entry, new int[]{categoryId});
        }
        return b;
    }

    public boolean removeCategoryId(KeywordEntry entry, int[] categoryId)
        throws DictionaryEditException{

        KeywordEntryImpl e = (KeywordEntryImpl)entry;
        List list = new ArrayList();
        int id;
        for(int i=0;i<categoryId.length;i++){
            id = categoryId[i];
            // Only IDs actually removed go into the event; an array of absent IDs returns false
            // and raises nothing.
            if (e.removeCategory(id)) list.add(new Integer(id));
        }
        if (list.size() > 0){
        	entry.setModificationTime(System.currentTimeMillis());
            removeCategoryEvent(entry, toIntArray(list));
        }

        return list.size() > 0;
    }

    /**
     * Membership is checked by ID only, and hasSynonym is read from the passed entry rather than
     * the stored one. With synonyms, the resolver performs the removal and may add records to the
     * update queue; otherwise the ID is simply dropped. The candidate set is told before
     * commitRemoveEvent runs.
     */
    public boolean remove(KeywordEntry entry) throws DictionaryEditException{
        if (contains(entry.getEntryID())){
            if (entry.hasSynonym()){
                opResolver.removeKeywordWithSynonym(entryIDMap, (KeywordEntryImpl)entry,changedKeywordUpdateList);
            }else{
                entryIDMap.remove(entry.getEntryID());
            }
            ((CandidateSetImpl)manager.getCandidateSet()).keywordRemoved(entry.getEntryID());
        }else{
            return false;
        }

        commitRemoveEvent();
        return true;
    }

    /**
     * Uses the stored entry for the synonym check; an unknown ID returns false with no event.
     */
    public boolean remove(EntryID id) throws DictionaryEditException{
        KeywordEntry entry = (KeywordEntry)entryIDMap.get(id);
        if (entry != null){
            if (entry.hasSynonym()){
                opResolver.removeKeywordWithSynonym(entryIDMap, (KeywordEntryImpl)entry,changedKeywordUpdateList);
            }else{
                entryIDMap.remove(entry.getEntryID());
            }
            ((CandidateSetImpl)manager.getCandidateSet()).keywordRemoved(id);
        }else{
            return false;
        }

        commitRemoveEvent();
        return true;
    }

    /**
     * Accepts EntryIDs or KeywordEntry objects. Each match is taken out of entryIDMap at lookup,
     * so the resolver, when called for a keyword with synonyms, gets a map that no longer holds
     * it. Unknown IDs are skipped; one remove event and then one keywordAllRemoved call cover the
     * batch. A foreign type throws partway, keeping earlier removals and raising no event.
     */
    public boolean removeAll(Collection eIdList) throws DictionaryEditException{
        List removed = new ArrayList();
        for(Iterator i=eIdList.iterator();i.hasNext();){
            Object o = i.next();
            KeywordEntry entry = null;
            if (o instanceof EntryID){
                EntryID id = (EntryID)o;
                entry = (KeywordEntry)entryIDMap.remove(id);
            }else if (o instanceof KeywordEntry){
                KeywordEntry e = (KeywordEntry)o;
                entry = (KeywordEntry)entryIDMap.remove(e.getEntryID());
            }else{
                throw new DictionaryEditException("unknown type instance, "+o.getClass().getName());
            }
            if (entry != null){
                removed.add(entry);
                if (entry.hasSynonym()){
                    opResolver.removeKeywordWithSynonym(entryIDMap, (KeywordEntryImpl)entry,changedKeywordUpdateList);
                }else{
                    entryIDMap.remove(entry.getEntryID());
                }
            }
        }
        if (removed.size() > 0){
            commitRemoveEvent();
            ((CandidateSetImpl)manager.getCandidateSet()).keywordAllRemoved(removed);
        }
        return removed.size() > 0;
    }

    public boolean removeSynonym(SynonymEntry synonym) throws DictionaryEditException{
        return removeSynonym(synonym, true);
    }

    /**
     * Removes through the synonym's parent keyword and drops just this pair from the index, so
     * copies under other keywords remain. The keyword's modification time is left as is here,
     * unlike the array form.
     */
    protected boolean removeSynonym(SynonymEntry synonym, boolean shouldFireEvent)
        throws DictionaryEditException{
        boolean b = ((KeywordEntryImpl)synonym.getParent()).removeSynonym(synonym.getEntryID());
        if (b){
            synonymIdMap.remove_2(synonym.getEntryID(),synonym);
            if (shouldFireEvent) removeSynonymEvent(new SynonymEntry[]{synonym});

            // 同じEntryIDのシノニムが他に残っていない場合のみ候補側へ通知する
            if (getSynonym(synonym.getEntryID()).size() < 1){
                ((CandidateSetImpl)manager.getCandidateSet()).keywordSynonymRemoved(synonym.getEntryID(),shouldFireEvent);
            }
        }
        return b;
    }

    /**
     * Detaches and unindexes only: no event, no time stamp and no candidate call, leaving any
     * candidate update to the caller.
     */
    protected boolean removeSynonymWithoutCandidateUpdate(SynonymEntry synonym)
        throws DictionaryEditException{

        boolean b = ((KeywordEntryImpl)synonym.getParent()).removeSynonym(synonym.getEntryID());
        if (b) synonymIdMap.remove_2(synonym.getEntryID(),synonym);
        return b;
    }

    public boolean removeSynonym(SynonymEntry[] synonym)
        throws DictionaryEditException{
        return removeSynonym(synonym, true);
    }

    protected boolean removeSynonym(SynonymEntry[] synonym, boolean shouldFireEvent)
        throws DictionaryEditException{
        return removeSynonym(synonym, shouldFireEvent, true);
    }

    /**
     * For each removed synonym the parent's time is stamped and, if no keyword still holds that
     * ID, the ID is listed for the candidate set. Example: keywords K1 and K2 both hold synonym S;
     * removing both in one call leaves one copy after the first and none after the second, so S is
     * listed once. The candidate call runs whether or not events fire.
     */
    protected boolean removeSynonym(SynonymEntry[] synonym,
                                    boolean shouldFireEvent, boolean shouldUpdateModificationTime)
        throws DictionaryEditException{

        // A null array returns false with no notification.
        if (synonym == null) return false;

        List removed  = new ArrayList();
        List emptySynonymList = new ArrayList();

        for(int i=0;i<synonym.length;i++){
            boolean b = ((KeywordEntryImpl)synonym[i].getParent()).removeSynonym(synonym[i].getEntryID());
            if (b){
                synonymIdMap.remove_2(synonym[i].getEntryID(),synonym[i]);
                synonym[i].getParent().setModificationTime(System.currentTimeMillis());
                removed.add(synonym[i]);
                if (getSynonym(synonym[i].getEntryID()).size() < 1){
                    emptySynonymList.add(synonym[i].getEntryID());
                }
            }
        }
        if (removed.size() > 0){
            if (shouldFireEvent) removeSynonymEvent(removed);
            ((CandidateSetImpl)manager.getCandidateSet())
            .keywordSynonymAllRemoved(emptySynonymList, shouldFireEvent);
        }
        return removed.size() > 0;
    }

    /**
     * Counts keywords only; synonyms are not included.
     */
    public int size() throws DictionaryEditException{
        return entryIDMap.size();
    }

    public boolean contains(EntryID entryID){
        return entryIDMap.containsKey(entryID);
    }

    /**
     * True while at least one keyword still holds a synonym with this ID.
     */
    public boolean containsSynonym(EntryID id){
        return synonymIdMap.containsKey(id);
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice.
     */
    public void addListener(ModelUpdateListener listener){
        if (listenerList == null) listenerList = new ArrayList();
        listenerList.add(listener);
    }

    /**
     * Iterates the live values view of the HashMap; changing the set during iteration may throw
     * ConcurrentModificationException.
     */
    public Iterator iterator() throws DictionaryEditException{
        return entryIDMap.values().iterator();
    }

    /**
     * The operation is cast to ListingOperationImpl, which builds the list from this set.
     */
    public KeywordList getList(ListingOperation listingOperation)
        throws DictionaryEditException{
        return ((ListingOperationImpl)listingOperation).getList(this);
    }

    /**
     * The candidate set is told of queued adds even without listeners. With listeners, they get
     * the event before the candidate set is called, and the queue is cleared last because
     * keywordAllAdded receives the queue list itself. If a listener throws, the candidate call and
     * the clear are skipped and the records stay for the next commit.
     */
    private void commitAddEvent() throws DictionaryEditException{
        if (listenerList == null || listenerList.size() < 1){
            // リスナーがない場合でもCandidateSetImplへの通知は行う
            ((CandidateSetImpl)manager.getCandidateSet()).keywordAllAdded(changedKeywordUpdateList);
            changedKeywordUpdateList.clear();
            return;
        }

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();

        c.setKeywordEntryList(toKeywordArray(changedKeywordUpdateList));

        KeywordAddEvent e = new KeywordAddEvent(this,c,
                                                KeywordUpdate.toArray(changedKeywordUpdateList));
        invokeEvent(e);
        ((CandidateSetImpl)manager.getCandidateSet()).keywordAllAdded(changedKeywordUpdateList);
        changedKeywordUpdateList.clear();
    }

    /**
     * Unlike commitAddEvent, the candidate set is not called here; the remove methods do that. The
     * queue holds only what the resolver added, so removing keywords without synonyms leaves it
     * empty and toKeywordArray hands null to the sort operation.
     */
    private void commitRemoveEvent(){
        if (listenerList == null || listenerList.size() < 1){
            changedKeywordUpdateList.clear();
            return;
        }

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();

        c.setKeywordEntryList(toKeywordArray(changedKeywordUpdateList));

        KeywordRemoveEvent e = new KeywordRemoveEvent(this,c,
                                                      KeywordUpdate.toArray(changedKeywordUpdateList));
        invokeEvent(e);
        changedKeywordUpdateList.clear();
    }

    /**
     * Converts to an array and reuses the array form; both skip all work when no listener was ever
     * added.
     */
    private void addSynonymEvent(List synonymEntry){
        if (listenerList == null) return;
        addSynonymEvent(SynonymEntryImpl.toArray(synonymEntry));
    }

    private void addSynonymEvent(SynonymEntry[] synonymEntry){
        if (listenerList == null) return;

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();
        c.setKeywordEntryList(synonymEntry);

        KeywordSynonymAddEvent e = new KeywordSynonymAddEvent(this,c,synonymEntry);
        invokeEvent(e);
    }

    private void removeSynonymEvent(List synonymEntry){
        if (listenerList == null) return;

        removeSynonymEvent(SynonymEntryImpl.toArray(synonymEntry));
    }

    /**
     * The remove event carries only the sort operation, with no per-synonym update records.
     */
    private void removeSynonymEvent(SynonymEntry[] synonymEntry){
        if (listenerList == null) return;

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();
        c.setKeywordEntryList(synonymEntry);

        KeywordSynonymRemoveEvent e = new KeywordSynonymRemoveEvent(this,c);
        invokeEvent(e);
    }

    private void addCategoryEvent(KeywordEntry entry,int[] categoryId){
        if (listenerList == null) return;
        addCategoryEvent(new KeywordEntry[]{entry}, categoryId);
    }

    /**
     * Each entry gets its own KeywordUpdate, all sharing the same categoryId array.
     */
    private void addCategoryEvent(KeywordEntry[] entry,int[] categoryId){
        if (listenerList == null) return;

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();
        c.setKeywordEntryList(entry);

        KeywordUpdate[] changed = new KeywordUpdate[entry.length];
        for(int i=0;i<changed.length;i++){
            changed[i] = new KeywordUpdate(entry[i], categoryId);
        }
        KeywordCategoryAddEvent e = new KeywordCategoryAddEvent(this,c,changed);
        invokeEvent(e);
    }

    private void removeCategoryEvent(KeywordEntry entry,int[] categoryId){
        if (listenerList == null) return;
        removeCategoryEvent(new KeywordEntry[]{entry}, categoryId);
    }

    /**
     * As with synonym removal, only the sort operation travels in the event.
     */
    private void removeCategoryEvent(KeywordEntry[] entry,int[] categoryId){
        if (listenerList == null) return;

        ChangedEntryPreferableSortOperationImpl c = new ChangedEntryPreferableSortOperationImpl();
        c.setKeywordEntryList(entry);

        KeywordCategoryRemoveEvent e = new KeywordCategoryRemoveEvent(this,c);
        invokeEvent(e);
    }

    /**
     * Calls listeners in registration order; an exception from one stops the rest. Callers must
     * ensure listenerList is not null.
     */
    private void invokeEvent(KeywordUpdateEvent e){
        for(int i=0;i<listenerList.size();i++){
            ModelUpdateListener l = (ModelUpdateListener)listenerList.get(i);
            l.keywordUpdated(e);
        }
    }

    /**
     * Returns null rather than an empty array for a null or empty queue; a keyword queued twice
     * appears twice.
     */
    private KeywordEntry[] toKeywordArray(List entryList){
        if (entryList == null || entryList.size() < 1){
            return null;
        }

        KeywordEntry[] k = new KeywordEntry[entryList.size()];
        for(int i=0;i<entryList.size();i++){
            k[i] = ((KeywordUpdate)entryList.get(i)).getKeywordEntry();
        }

        return k;
    }

    /**
     * Unboxes the Integer list collected by the category methods, keeping its order.
     */
    private int[] toIntArray(List entryList){
        int[] l = new int[entryList.size()];
        for(int i=0;i<entryList.size();i++){
            l[i] = ((Integer)entryList.get(i)).intValue();
        }

        return l;
    }
}
