package io.database.initialize;

/**
 * The backend type that DatabaseDAO.getDBInterface() hands out. Callers only test which backend
 * it is (JavaDBHelper for the embedded database) and cast to that class, so no members are
 * declared here.
 */
public interface DBinterface {
}
