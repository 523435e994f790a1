/*
 * Routes database writes from the rest of the program through one shared DatabaseDAO and tells
 * registered GUI listeners what changed. initializeSingleton must run before getInstance returns
 * anything but null. Each write method is synchronized on the single instance. A typical write
 * checks its input, calls the matching DAO method, then notifies import, update or deletion
 * listeners. Most deletions notify listeners before the DAO removes the row. sequenceSet_REMOVE
 * and tiledSet_REMOVE remove first and notify afterwards. Some methods also clear or adjust
 * DatabaseFetcher caches, or register results in AnnoIndex, so later reads see the change.
 */
package io.database;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.align.PreDBAlignedLocation;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;
import annotations.motifs.ScorableSeq;

import gui.interfaces.DatabaseDeletionListener;
import gui.interfaces.DatabaseImportListener;
import gui.interfaces.DatabaseUpdateListener;

import io.database.initialize.DBinterface;
import io.database.initialize.JavaDBHelper;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.WiggleHeader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belbefen.ProgressDialog;

import settings.GlobalSettings;

import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoSubset;

/**
 * All database update methods are synchronized on this singleton.
 * A new database update method must be synchronized as well.
 */
public class DatabaseUpdater {

    /**
     * Listener sets are HashSets, so registering the same listener twice has no extra effect and
     * the order of notification is unspecified.
     */
    private final Set<DatabaseDeletionListener> deletionListeners;
    private final Set<DatabaseImportListener> importListeners;
    private final Set<DatabaseUpdateListener> updateListeners;
    /**
     * Backend for every DAO call here; set only by the constructor, so the DAO chosen at
     * initialization is the one used for the instance's lifetime.
     */
    private DatabaseDAO dao;
    private static DatabaseUpdater singleton;
    /**
     * Captured once at construction. sequenceSet_ADD and sequence_ADD use it for duplicate and
     * membership checks; tiledSet_CREATE calls AnnoIndex.getInstance() again instead of using this
     * field.
     */
    private AnnoIndex index = AnnoIndex.getInstance();

    /**
     * Private so that initializeSingleton is the only way to create an instance.
     */
    private DatabaseUpdater(DatabaseDAO dao) {
        this.dao = dao;
        this.deletionListeners = new HashSet<>();
        this.importListeners = new HashSet<>();
        this.updateListeners = new HashSet<>();
    }

    public JavaDBHelper getHelperIfJavaDB(){
        // Returns the interface only when it is a JavaDBHelper and null otherwise, so callers must
        // check for null before using the result.
        DBinterface dbi = dao.getDBInterface();
        if (dbi instanceof JavaDBHelper){
            return (JavaDBHelper)dbi;
        }
        else {
            return null;
        }
    }

    // LISTENERS

    public void addUpdateListener(DatabaseUpdateListener listener){
        updateListeners.add(listener);
    }

    public void removeUpdateListener(DatabaseUpdateListener listener){
        updateListeners.remove(listener);
    }

    public void addImportListener(DatabaseImportListener listener){
        importListeners.add(listener);
    }

    public void removeImportListener(DatabaseImportListener listener){
        importListeners.remove(listener);
    }

    public void addDeletionListener(DatabaseDeletionListener listener){
        deletionListeners.add(listener);
    }

    public void removeDeletionListener(DatabaseDeletionListener listener){
        deletionListeners.remove(listener);
    }

    // SINGLETON-CLONEABLE

    public static DatabaseUpdater getInstance(){
        // Equivalent to returning the field directly: the result is null until initializeSingleton
        // has run.
        if (singleton != null){
            return singleton;
        }
        return null;
    }

    public static void initializeSingleton(DatabaseDAO dao){
        // Only the first call creates the instance. Later calls, even with a different DAO, leave
        // the existing instance and its DAO unchanged.
        if (singleton == null){
            singleton = new DatabaseUpdater(dao);
        }
    }

    /**
     * Throws unconditionally, so no second instance can be produced by cloning.
     */
    @Override
    public Object clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException();
    }

    // DATABASE METHODS

    public synchronized void defragmentDatabase(ProgressDialog optionalDialog) throws SQLException {
        // Passes the dialog straight to the DAO's index rebuild; this class adds no handling of
        // its own.
        dao.rebuildIndices(optionalDialog);
    }

    /**
     * Synchronized like the writes, so suspending or reconnecting cannot interleave with an update
     * running on another thread.
     */
    public synchronized boolean suspendDatabaseConnection(){
        return dao.suspendConnection();
    }

    public synchronized boolean reactivateDatabaseConnection() throws SQLException {
        return dao.reconnect();
    }

    public synchronized boolean sequenceSet_ADD(SequenceSet seqSet) throws Exception {
        // A UNIQUE_ID of -1 is the required precondition for adding. A set that already carries an
        // id is rejected before any database work.
        if (seqSet.getUNIQUE_ID() != -1){
            throw new Exception("Cannot add Sequence Set with UNIQUE_ID not equal to -1");
        }
        // Names must be unique across sequence sets, checked against the in-memory index rather
        // than by querying the database.
        if(index.sequenceSet_CONTAINS_BY_NAME(seqSet.getName())){
            throw new Exception("Sequence Set with the name '"+seqSet.getName()+"' already found in database");
        }
        // Listeners receive the object returned by the DAO, not the argument passed in.
        SequenceSet newSeqSet = dao.sequenceSet_ADD(seqSet);
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException on the live set.
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.sequenceSetImported(newSeqSet);
        }
        // Returns true or throws; there is no false outcome.
        return true;
    }

    public synchronized boolean sequenceSet_ADD_BG_FREQ(SequenceSet seqSet, double A, double C, double G, double T) throws SQLException {
        // Shares the DAO call with locationSet_ADD_BG_FREQ. This method passes null for the
        // location set, where that method passes the location set itself.
        boolean success = dao.locationSet_ADD_BG_FREQUENCIES(null, seqSet, A, C, G, T);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.sequenceSetUpdated(seqSet);
            }
        }
        return success;
    }

    public synchronized boolean sequenceSet_REMOVE(SequenceSet seqSet) throws Exception {
        // Removal happens first and deletion listeners are notified even when the DAO reports
        // false.
        boolean removed = dao.sequenceSet_REMOVE(seqSet);
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.sequenceSetDeleted(seqSet);
        }
        return removed;
    }

    public synchronized boolean sequenceSet_UPDATE(SequenceSet seqSet) throws SQLException {
        // Listeners are told only when the DAO reports success.
        boolean success = dao.sequenceSet_UPDATE(seqSet);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.sequenceSetUpdated(seqSet);
            }
        }
        return success;
    }

    public synchronized boolean sequence_ADD(Sequence sequence) throws Exception {
        // Three preconditions are checked in order before the insert. The sequence must be unsaved
        // (id -1), its parent sequence set must already be indexed, and the index must not already
        // contain the sequence by name.
        if (sequence.getUNIQUE_ID() != -1){
            throw new Exception("Cannot add Sequence with UNIQUE_ID not equal to -1");
        }
        if (!index.sequenceSets_GET_ALL().contains(sequence.getSequenceSet())){
            throw new Exception("Sequence Set for Sequence is not indexed");
        }
        if (index.sequenceSet_CONTAINS_BY_SEQUENCE(sequence)){
            throw new Exception("Sequence with the name '"+sequence.getName()+"' already found in database");
        }
        Sequence newSequence = dao.sequence_ADD(sequence);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.sequenceImported(newSequence);
        }
        return true;
    }

    public synchronized void geneAnnos_ADD(LocationSet locationSet, List<GeneAnno> genes, List<GeneIsoform[]> isoforms) throws Exception {
        // No listener is notified here. The only side effects are the preferred gene set and the
        // cache.
        dao.geneAnnos_ADD(locationSet, genes, isoforms);
        // The first gene set added for a sequence set becomes its preferred gene set. A later
        // addition does not replace an existing preference.
        if (GlobalSettings.getInstance().getPreferredGeneSet(locationSet.getSequenceSet()) == null){
            GlobalSettings.getInstance().setPreferredGeneSet(locationSet);
        }
        // Clearing after the write makes the next gene fetch for this set read from the database,
        // not from a cache filled before the insert.
        DatabaseFetcher.getInstance().geneAnnos_CLEAR_CACHE(locationSet);
    }

    public synchronized void geneAnnos_UPDATE(LocationSet locationSet, List<GeneAnno> geneAnnos,
                                            List<GeneIsoform[]> isoforms) throws Exception {
        // Unlike other updates, listeners are notified without a success flag, since the DAO call
        // returns nothing; failures surface only as exceptions.
        dao.geneAnnos_UPDATE(locationSet, geneAnnos, isoforms);
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.geneAnnotationsUpdated(locationSet);
        }
        DatabaseFetcher.getInstance().geneAnnos_CLEAR_CACHE(locationSet);
    }

    public synchronized boolean locationSet_ADD(LocationSet locationSet) throws SQLException {
        // Always returns true once the DAO call completes; failures surface as SQLException.
        LocationSet newLocationSet = dao.locationSet_ADD(locationSet);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.locationSetImported(newLocationSet);
        }
        return true;
    }

    public synchronized boolean locationSet_ADD_BG_FREQ(LocationSet locationSet, double A, double C, double G, double T) throws SQLException {
        // Background frequencies are stored against both the location set and the sequence set it
        // belongs to.
        boolean success = dao.locationSet_ADD_BG_FREQUENCIES(locationSet, locationSet.getSequenceSet(), A, C, G, T);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.locationSetUpdated(locationSet);
            }
        }
        return success;
    }

    public synchronized boolean locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(LocationSet locationSet) throws SQLException {
        boolean success =  dao.locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(locationSet);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.locationSetUpdated(locationSet);
            }
        }
        return success;
    }

    public synchronized void locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(LocationSet locationSet, int count) throws SQLException {
        // The DAO stores the count and builds the sort table; listeners are then notified without
        // any success check.
        dao.locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(locationSet, count);
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetUpdated(locationSet);
        }
    }

    public synchronized boolean locationSet_REMOVE(LocationSet locationSet) throws SQLException {
        // Listeners are notified before anything is removed, so during their callbacks the
        // location set still exists in the database.
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.locationSetDeleted(locationSet);
        }
        // Passes -1L to the fetcher's location-count change for this set.
        DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, -1L);
        // Only gene location sets have a gene-annotation cache to clear.
        if (locationSet.getLocationType() == LocationType.Gene){
            DatabaseFetcher.getInstance().geneAnnos_CLEAR_CACHE(locationSet);
        }
        // The method's result comes solely from the DAO removal, which runs last.
        return dao.locationSet_REMOVE(locationSet);
    }

    public synchronized void locationAnno_ADD_ANNOTATION(LocationSet locationSet, Location location, String annoTag,
                                                         String annotation, boolean doCheckToSeeIfAnnoAlreadyExists)
            throws SQLException {
        // Without the check, the code assumes no annotation exists and inserts. Callers that skip
        // the check on an already annotated location take the insert path.
        boolean exists = false;
        if (doCheckToSeeIfAnnoAlreadyExists){
            exists = DatabaseFetcher.getInstance().locationAnno_GET(locationSet, location) != null;
        }
        if (!exists){
            // Single values are wrapped in one-element arrays to reuse the batch insert.
            dao.locationAnno_ADD_ANNOTATIONS(locationSet, new Location[]{location}, new String[]{annoTag}, new String[]{annotation});
        } else {
            List<Object[]> list = new ArrayList<>();
            // Row layout is location id, tag, annotation text, the same shape that
            // locationAnno_UPDATE_ANNOTATIONS passes to the DAO.
            list.add(new Object[]{location.getUNIQUE_ID(), annoTag, annotation});
            dao.locationAnno_UPDATE(locationSet, list);
        }
        // Set on both the insert and update paths, since the location is annotated either way.
        locationSet.setContainsAnnotatedLocations(true);
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetLocationAnnotationUpdated(locationSet);
        }
    }

    public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet, List<Object[]> idTagDesc) throws SQLException {
        dao.locationAnno_ADD_ANNOTATIONS(locationSet, idTagDesc);
        // The flag is raised only for a non-empty list. An empty list leaves the flag as it was,
        // but listeners are still notified.
        if (idTagDesc.size() > 0){
            locationSet.setContainsAnnotatedLocations(true);
        }
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetLocationAnnotationUpdated(locationSet);
        }
    }

    public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet, Location[] locations, String[] annoTags,
                                                          String[] annotations) throws SQLException {
        dao.locationAnno_ADD_ANNOTATIONS(locationSet, locations, annoTags, annotations);
        // Same rule keyed on the array length: zero locations never set the flag.
        if (locations.length > 0){
            locationSet.setContainsAnnotatedLocations(true);
        }
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetLocationAnnotationUpdated(locationSet);
        }
    }

    public synchronized void locationAnno_REMOVE_ANNOTATIONS(LocationSet locationSet, List<Integer> locationIDs) throws SQLException {
        dao.locationAnno_REMOVE(locationSet, locationIDs);
        // Recomputed from the database after removal, because the removed rows may have been the
        // last annotations in the set.
        locationSet.setContainsAnnotatedLocations(dao.locationSet_CONTAINS_LOCATIONANNO(locationSet));
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetLocationAnnotationUpdated(locationSet);
        }
    }

    public synchronized void locationAnno_UPDATE_ANNOTATIONS(LocationSet locationSet, List<Object[]> idTagDesc) throws SQLException {
        // Updates existing rows only. The annotated flag is left unchanged, since updating cannot
        // add or remove annotations.
        dao.locationAnno_UPDATE(locationSet, idTagDesc);
        for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
            listener.locationSetLocationAnnotationUpdated(locationSet);
        }
    }

    public synchronized void locationAnno_UPDATE_OR_REMOVE_ANNOTATION(LocationSet locationSet, Location location,
                                                                      String[] annotation) throws SQLException {
        // A null array, a null tag or an empty tag means remove. For example, {"", "text"} deletes
        // the annotation, while {"note", "text"} updates it with tag "note" and text "text". The
        // update path reads index 1, so a non-empty tag needs an array of at least two entries.
        if (annotation == null || annotation[0] == null || annotation[0].isEmpty()){
            List<Integer> ids = new ArrayList<>(1);
            ids.add(location.getUNIQUE_ID());
            dao.locationAnno_REMOVE(locationSet, ids);
            // As in locationAnno_REMOVE_ANNOTATIONS, the flag is recomputed because this may have
            // been the set's last annotation.
            locationSet.setContainsAnnotatedLocations(dao.locationSet_CONTAINS_LOCATIONANNO(locationSet));
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.locationSetLocationAnnotationUpdated(locationSet);
            }
        } else {
            dao.locationAnno_UPDATE(locationSet, location, annotation[0], annotation[1]);
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.locationSetLocationAnnotationUpdated(locationSet);
            }
        }
    }

    public synchronized boolean projectAnno_ADD(ProjectAnno projectAnno) throws Exception {
        // Only the unsaved-id precondition is checked. Unlike sequence sets, no name-uniqueness
        // check is made against the index.
        if (projectAnno.getUNIQUE_ID() != -1){
            throw new Exception("Cannot add ProjectAnno with UNIQUE_ID != -1");
        }
        ProjectAnno newProjectAnno = dao.projectAnno_ADD(projectAnno);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.projectImported(newProjectAnno);
        }
        return true;
    }

    public synchronized boolean projectAnno_UPDATE_NAME_DESC(ProjectAnno projectAnno) throws SQLException {
        boolean success = dao.projectAnno_UPDATE_NAME_DESC(projectAnno);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.projectUpdated(projectAnno);
            }
        }
        return success;
    }

    public synchronized boolean projectAnno_REMOVE(ProjectAnno projectAnno) throws Exception {
        // Listeners run before the DAO removal, whose result is returned unchanged.
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.projectDeleted(projectAnno);
        }
        return dao.projectAnno_REMOVE(projectAnno);
    }

    public synchronized void align_anno_UPDATE(LocationSet locationSet, String[] names) throws SQLException {
        // Pass-through writes in this group notify no listener and touch no cache.
        dao.align_anno_UPDATE(locationSet, names);
    }

    public synchronized void align_anno_ADD(LocationSet locationSet, String[] names) throws SQLException {
        dao.align_anno_ADD(locationSet, names);
    }

    public synchronized void align_ADD(PreDBAlignedLocation lcb, LocationSet locationSet) throws Exception {
        dao.align_ADD(lcb, locationSet);
    }

    public synchronized void locations_ADD_FROM_FILE_AND_CREATE_INDEX(LocationSet locationSet, File inFile) throws SQLException {
        dao.locations_ADD_FROM_FILE_AND_CREATE_INDEX(locationSet, inFile);
    }

    public synchronized void sequence_ADD_DNA(Sequence sequenceAnno, String actualSequence, int start) throws Exception {
        // Checks the last position the chunk would cover, counting start as its first position.
        // With length 100 and start 91, a 10-character chunk ends at 100 and is accepted. An
        // 11-character chunk ends at 101 and is rejected with IOException before the DAO is
        // called.
        if ((actualSequence.length()+start-1) > sequenceAnno.getLength()){
            throw new IOException("Sequence chunk falls outside Sequence length boundary!");
        }
        dao.sequence_ADD_DNA(sequenceAnno, actualSequence, start);
    }

    public synchronized void motif_ADD(ScorableSeq motif) throws SQLException {
        // Listeners receive the motif object returned by the DAO.
        ScorableSeq dbMotif = dao.motif_ADD(motif);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.motifImported(dbMotif);
        }
    }

    public synchronized boolean motif_UPDATE(ScorableSeq motif) throws SQLException {
        // Only the annotation part of the motif is updated here; frequencies have their own
        // method, motif_FREQS_UPDATE, which notifies nobody.
        boolean success = dao.motif_anno_UPDATE(motif);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.motifUpdated(motif);
            }
        }
        return success;
    }

    public synchronized void motif_FREQS_UPDATE(ScorableSeq motif) throws SQLException {
        dao.motif_FREQS_UPDATE(motif);
    }

    public synchronized boolean motif_REMOVE(ScorableSeq motif) throws SQLException {
        // Notification precedes removal, matching the other deletion methods except
        // sequenceSet_REMOVE and tiledSet_REMOVE.
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.motifDeleted(motif);
        }
        return dao.motif_REMOVE(motif);
    }

    public synchronized boolean dataType_ADD(DataType dataType) throws SQLException {
        // Returns true unconditionally after the DAO insert; listeners get the DAO's returned
        // object.
        DataType newDataType = dao.dataType_ADD(dataType);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.dataTypeImported(newDataType);
        }
        return true;
    }

    public synchronized boolean dataType_REMOVE(DataType dataType) throws SQLException {
        // Listeners are notified before the row is removed, and the DAO result is returned as is.
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.dataTypeDeleted(dataType);
        }
        return dao.dataType_REMOVE(dataType);
    }

    public synchronized boolean dataType_UPDATE(DataType dataType) throws SQLException {
        // Listeners are told only when the DAO reports success.
        boolean success = dao.dataType_UPDATE(dataType);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.dataTypeUpdated(dataType);
            }
        }
        return success;
    }

    public synchronized boolean dataSet_ADD(DataSet dataSet) throws SQLException {
        // Like the other add methods, failures surface only as SQLException.
        DataSet newDataSet = dao.dataSet_ADD(dataSet);
        for (DatabaseImportListener listener : new HashSet<>(importListeners)){
            listener.dataSetImported(newDataSet);
        }
        return true;
    }

    public synchronized boolean dataSet_REMOVE(DataSet dataSet) throws SQLException {
        // Same order as locationSet_REMOVE: listeners first, then the fetcher's count change with
        // -1L, then the DAO removal.
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.dataSetDeleted(dataSet);
        }
        DatabaseFetcher.getInstance().dataSet_CHANGE_LOCATION_COUNT(dataSet, -1L);
        return dao.dataSet_REMOVE(dataSet);
    }

    public synchronized boolean dataSet_UPDATE(DataSet dataSet) throws SQLException {
        // Listeners are told only when the DAO reports success.
        boolean success = dao.dataSet_UPDATE_NAME_DESC_PROJ_DT(dataSet);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.dataSetUpdated(dataSet);
            }
        }
        return success;
    }

    public synchronized boolean data_UPDATE_INTEGER(DataSet dataSet, Location location, Integer newValue) throws SQLException {
        // Listeners get a data-changed event rather than a metadata-changed event, and only on
        // success.
        boolean success = dao.data_UPDATE_INTEGER(dataSet, location, newValue);
        if (success){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.dataSetDataUpdated(dataSet);
            }
        }
        return success;
    }

    public synchronized void data_ADD_FROM_FILE_AND_CREATE_INDEX(File inFile, DataSet dataSet) throws SQLException {
        // Argument order differs from the DAO call, which takes the data set first and the file
        // second.
        dao.data_ADD_FROM_FILE_AND_CREATE_INDEX(dataSet, inFile);
    }

    public synchronized void goTable_DROP_AND_CREATE(List<GoSubset> subsets,
                                                     List<GoAnnotation> goAnnotationsThatWillGetSorted) throws SQLException {
        // No listener or cache is touched when the GO tables are replaced.
        dao.goTable_DROP_AND_CREATE(subsets, goAnnotationsThatWillGetSorted);
    }

    public synchronized void go2gene_DROP_AND_CREATE(LocationSet geneSet, Map<GoAnnotation, Set<GoAssignment>> go2assignments)
            throws SQLException {
        // Replaces the GO-to-gene assignments for this gene set; no listener is notified.
        dao.go2gene_DROP_AND_CREATE(geneSet, go2assignments);
    }

    public synchronized void tiledSet_CREATE(LocationSet locationSet, DataSet dataSet, TiledCompression compression,
                                             List<WiggleHeader> headers, PrimaryDataWriter primaryWriter,
                                             List<BinnedDataWriter> binnedWriters) throws SQLException {
        // The new tiled set is registered in the index but no import listener is notified.
        TiledSet tiledSet = dao.tiledSet_CREATE(locationSet, dataSet, compression, headers, primaryWriter, binnedWriters);
        AnnoIndex.getInstance().tiledAnno_ADD(tiledSet);
    }

    public synchronized void tiledSet_REMOVE(TiledSet tiledSet) throws SQLException {
        // Unlike most deletions, removal happens before the listeners are told.
        dao.wiggle_REMOVE(tiledSet);
        List<DatabaseDeletionListener> copy = new ArrayList<>(deletionListeners);
        for (DatabaseDeletionListener listener : copy){
            listener.tiledDeleted(tiledSet);
        }
    }

    public synchronized boolean tiledSet_UPDATE(TiledSet tiledSet) throws SQLException {
        // Both updates are attempted independently, so a failure of the first does not skip the
        // second.
        boolean success = dao.dataSet_UPDATE_NAME_DESC_PROJ_DT(tiledSet.getDataSet());
        boolean success2 = dao.locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(tiledSet.getLocationSet());
        // Listeners fire and true is returned if either the data set or the location set update
        // succeeded.
        if (success || success2){
            for (DatabaseUpdateListener listener : new HashSet<>(updateListeners)){
                listener.tiledSetUpdated(tiledSet);
            }
        }
        return success || success2;
    }

}
