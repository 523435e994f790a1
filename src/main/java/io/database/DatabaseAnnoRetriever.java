/*
 * Keeps one process-wide instance that wraps a DatabaseDAO and forwards each bulk fetch straight
 * to it, letting SQLExceptions reach the caller. initializeSingleton must run before
 * getInstanceIfInitialized returns anything. Once set, the instance keeps its first DAO.
 */
package io.database;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.motifs.ScorableSeq;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Class to efficiently load and retrieve annotations from the database.
 *
 * @see DatabaseDAO
 */
public class DatabaseAnnoRetriever {
    private DatabaseDAO dao;
    /**
     * Null until initializeSingleton runs; it is never replaced afterwards.
     */
    private static DatabaseAnnoRetriever singleton;

    public Set<SequenceSet> sequenceSet_GET_ALL() throws SQLException {
        return dao.sequenceSets_GET_ALL();
    }

    public Set<Sequence> sequences_GET_ALL() throws SQLException {
        return dao.sequences_GET_ALL();
    }

    public Set<LocationSet> locationSets_GET_ALL() throws SQLException {
        return dao.locationSets_GET_ALL();
    }

    public Set<ProjectAnno> projectAnnos_GET_ALL() throws SQLException {
        return dao.projectAnnos_GET_ALL();
    }

    public Collection<DataType> dataTypes_GET_ALL() throws SQLException {
        return dao.dataType_GET_ALL();
    }

    public Collection<DataSet> dataSets_GET_ALL() throws SQLException {
        return dao.dataSets_GET_ALL();
    }

    public Collection<TiledSet> tiledAnnos_GET_ALL() throws SQLException {
        return dao.tiledSet_GET_ALL();
    }

    public List<ScorableSeq> motifs_GET_ALL() throws SQLException {
        return dao.motif_GET_ALL();
    }

    /**
     * Private, so initializeSingleton is the only way to create an instance.
     */
    private DatabaseAnnoRetriever(DatabaseDAO dao) {
        this.dao = dao;
    }

    /**
     * Returns null before initialization; DatabaseLoader calls it right after initializeSingleton.
     */
    protected static DatabaseAnnoRetriever getInstanceIfInitialized() {
        if (singleton != null) {
            return singleton;
        }
        return null;
    }

    /**
     * Not synchronized; a later call with a different DAO is ignored.
     */
    protected static void initializeSingleton(DatabaseDAO dao) {
        if (singleton == null) {
            singleton = new DatabaseAnnoRetriever(dao);
        }
    }

    /**
     * Cloning always throws, so clone cannot produce a second instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
