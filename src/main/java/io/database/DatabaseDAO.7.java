package io.database;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NumberedLocation;

import data.filters.DataFilterConfig;
import data.filters.FilterResult;

import io.database.initialize.JavaDBHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class DatabaseDAO {

    /**
     * Small integer used to indicate strand
     */
    public static short PLUS = 0;
    
    /**
     * Number of sorted rows per page in the sort lookup tables.
     */
    private static int PAGE_SIZE = 1000;
    
    private final JavaDBHelper dbh = new JavaDBHelper(false);
    private Connection dbc;
    private StatementManager sm;
    private TableManager tm;
    private final String schema;


    /**
     * Reads the whole ordered table and numbers every row, rather than using the page lookup.
     * Results are returned for rows start to end.
     */
    public synchronized List<NumberedLocation> data_GET_FROM_SORT_SLOW_BUT_CERTAIN(DataSet dataSet, int start, int end, boolean ascending) throws SQLException{
        PreparedStatement stmtGetLocationFromID = sm.getStmtLs2locGetForID(dataSet.getLocationSet());
        String tableName;
        if(dataSet.isDecimal()){
            tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
        }else{
            tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();
        }
        String sql;
        if (!ascending) {
            sql = "SELECT LOCATION_ID, DATA_VALUE FROM "+tableName+" ORDER BY DATA_VALUE DESC, LOCATION_ID ASC FETCH NEXT "+end+" ROWS ONLY";
        } else {
            // The location tie-break is reversed here, so the ascending order is the exact reverse
            // of the descending order.
            sql = "SELECT LOCATION_ID, DATA_VALUE FROM "+tableName+" ORDER BY DATA_VALUE ASC, LOCATION_ID DESC";
        }
        PreparedStatement stmt = dbc.prepareStatement(sql);
        List<NumberedLocation> locs = new ArrayList<NumberedLocation>(end-start+1);
        Number VAL;
        
        ResultSet results = stmt.executeQuery();
        int currentCount = 0;

        boolean isDecimal = dataSet.isDecimal();
        // results.next() runs before the count test, so one row past end is read before the loop
        // stops. Rows are numbered from 1, and rows start to end are kept, both inclusive.
        while(results.next() && (++currentCount <= end)){
            if(currentCount < start){
                continue;
            }
            
            int LOCATION_ID = results.getInt(1);
            if(isDecimal){
                VAL = results.getDouble(2);
            }else{
                VAL = results.getInt(2);
            }

            stmtGetLocationFromID.setInt(1, LOCATION_ID);
            ResultSet locResults = stmtGetLocationFromID.executeQuery();
            while(locResults.next()){
                locs.add(new NumberedLocation(LOCATION_ID, 
                                              locResults.getInt(1), 
                                              locResults.getInt(2),  
                                              locResults.getShort(3) == PLUS, 
                                              AnnoIndex.getInstance().sequence_GET_BY_ID(locResults.getInt(4)), 
                                              VAL));
            }
            locResults.close();
        }
        results.close();
        return locs;
    }

    /**
     * Collects exactly numToFetch valued locations after skipping offset rows, using the SQL that
     * PageResult derives from the two page bounds. Throws if the count comes up short.
     */
    private List<NumberedLocation> data_GET_VALUED_LOCS(DataSet dataSet, int offset, int numToFetch, PageResult pr1, PageResult pr2) throws SQLException {
        PreparedStatement stmtGetLocationFromID = sm.getStmtLs2locGetForID(dataSet.getLocationSet());
        AnnoIndex ai = AnnoIndex.getInstance();
        List<NumberedLocation> locs = new ArrayList<NumberedLocation>(numToFetch);
        Number VAL;
        boolean isDecimal = dataSet.isDecimal();

        String tableName;
        if(isDecimal){
            tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
        }else{
            tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();
        }

        String[] sqls = PageResult.getSql(pr1, pr2, tableName, (int) DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(dataSet));
        
        int currentOffset = 0;
        int numEntries = 0;
        for (int i = 0; i < sqls.length; i++) {
            PreparedStatement stmt = dbc.prepareStatement(sqls[i]);
            ResultSet results = stmt.executeQuery();

            // currentOffset keeps counting across all generated queries, so offset skips rows of
            // the combined sequence, not of each query.
            while(results.next() && (numEntries != numToFetch)){
                if((++currentOffset) <= offset){
                    continue;
                }

                numEntries++;
                
                int LOCATION_ID = results.getInt(1);
                if(isDecimal){
                    VAL = results.getDouble(2);
                }else{
                    VAL = results.getInt(2);
                }

                stmtGetLocationFromID.setInt(1, LOCATION_ID);
                ResultSet locResults = stmtGetLocationFromID.executeQuery();
                while(locResults.next()){
                    locs.add(new NumberedLocation(LOCATION_ID, locResults.getInt(1), locResults.getInt(2), locResults.getShort(3) == PLUS, ai.sequence_GET_BY_ID(locResults.getInt(4)), VAL));
                }
                locResults.close();
            }
            results.close();
            stmt.close();
            // The lookup statement comes from the StatementManager and is reused across calls, so
            // its parameters are cleared here but it is not closed.
            stmtGetLocationFromID.clearParameters();
        }
        
        // The list size differs from numToFetch when the queries run out of rows, or when a
        // location ID matches no location or more than one.
        if (locs.size() != numToFetch) {
            throw new SQLException("Programmer Error: Couldn't find all sort entries --> " + locs.size() + " of " + numToFetch + "(OFFSET:" + offset + ")");
        }
        return locs;
    }

    /**
     * Rebuilds the sort lookup for one data set and updates its location count. With
     * doTableDropAndReplaceIfNeeded set, the sort table is dropped and recreated first.
     */
    protected void data_BUILD_SORT_LOOKUP_AND_ADD_COUNT(DataSet dataSet, boolean doTableDropAndReplaceIfNeeded) throws SQLException{
        if(doTableDropAndReplaceIfNeeded){
            tm.dropAndReplaceSortTable(dbh, dataSet);
        }
        
        boolean isDecimal = dataSet.getDataType().getValueType() == ValueType.Decimal;
        
        PreparedStatement stmtAdd;
        PreparedStatement stmtGet;
        if(isDecimal){
            // This order (value descending, then location ascending) must match the descending
            // query in data_GET_FROM_SORT_SLOW_BUT_CERTAIN, or page starts will not line up with
            // that ranking.
            String sqlGet = "SELECT LOCATION_ID, DATA_VALUE " +
                            "FROM " + schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID() + " " + 
                            "ORDER BY DATA_VALUE DESC, LOCATION_ID ASC";
            stmtGet = dbc.prepareStatement(sqlGet);

            String sqlAdd = "INSERT INTO " + schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID() + 
                            " (PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL)" + 
                            " VALUES(?,?,?,?,?)";
            stmtAdd = dbc.prepareStatement(sqlAdd);
        }else{
            String sqlGet = "SELECT LOCATION_ID, DATA_VALUE " +
                            "FROM " + schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID() + " " + 
                            "ORDER BY DATA_VALUE DESC, LOCATION_ID ASC";
            stmtGet = dbc.prepareStatement(sqlGet);

            String sqlAdd = "INSERT INTO " + schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID() + 
                            " (PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL)" + 
                            " VALUES(?,?,?,?,?)";
            stmtAdd = dbc.prepareStatement(sqlAdd);
        }
        
        ResultSet results = stmtGet.executeQuery();
        int count = 0;

        int batchNum = 0;
        List<Integer> pendingStarts = new ArrayList<Integer>();
        List<Integer> pendingIDs = new ArrayList<Integer>();

        Number currentVal = null;
        Integer currentFirstLocID = null;
        Integer lastLocID = null;
        
        while(results.next()){
            // Every PAGE_SIZE-th row becomes a page entry, with PAGE_START taken after the
            // increment so pages start at 1, 1001, 2001 and so on. The entry is held back until
            // its run of equal values ends, so the run's first and last location IDs are known.
            boolean doEntry = ((count % PAGE_SIZE) == 0);
            count++;
            
            int id = results.getInt(1);
            Number val;
            if(isDecimal){
                val = results.getDouble(2);
            }else{
                val = results.getInt(2);
            }
            
            // Values are compared through doubleValue() so Integer and Double readings use the
            // same test. A change of value flushes the pending entries with the run that just
            // closed. For example, if rows 999 to 1003 all hold 5, the entry for PAGE_START 1001
            // is written when row 1004 differs, using the IDs of rows 999 and 1003.
            if(currentVal == null){
                currentFirstLocID = id;
            }else if(val.doubleValue() != currentVal.doubleValue()){
                if(!pendingStarts.isEmpty()){
                    int numEntries = pendingStarts.size();
                    for (int i = 0; i < numEntries; i++) {
                        stmtAdd.setInt(1, pendingStarts.get(i));
                        if(isDecimal){
                            // This cast relies on isDecimal matching the getDouble/getInt choice
                            // made when the value was read.
                            stmtAdd.setDouble(2, (Double)currentVal);
                        }else{
                            stmtAdd.setInt(2, (Integer)currentVal);
                        }
                        stmtAdd.setInt(3, pendingIDs.get(i));
                        stmtAdd.setInt(4, currentFirstLocID);
                        stmtAdd.setInt(5, lastLocID);
                        stmtAdd.addBatch();
                        batchNum++;
                    }
                    pendingStarts.clear();
                    pendingIDs.clear();
                }
                currentFirstLocID = id;
            }
            currentVal = val;
            lastLocID = id;
            
            if(doEntry){
                pendingStarts.add(count);
                pendingIDs.add(id);
            }
        }
        // The last run never sees a change of value, so its pending entries are flushed here.
        if(!pendingStarts.isEmpty()){
            int numEntries = pendingStarts.size();
            for (int i = 0; i < numEntries; i++) {
                stmtAdd.setInt(1, pendingStarts.get(i));
                if(isDecimal){
                    stmtAdd.setDouble(2, (Double)currentVal);
                }else{
                    stmtAdd.setInt(2, (Integer)currentVal);
                }
                stmtAdd.setInt(3, pendingIDs.get(i));
                stmtAdd.setInt(4, currentFirstLocID);
                stmtAdd.setInt(5, lastLocID);
                stmtAdd.addBatch();
                batchNum++;
            }
            pendingStarts.clear();
            pendingIDs.clear();
        }
        
        // An empty data table adds no batch entries, so nothing is executed and the count stored
        // is 0.
        if(batchNum > 0){
            stmtAdd.executeBatch();
        }
        results.close();
        stmtGet.close();
        stmtAdd.close();
        
        // The row count is stored as the data set's location count. data_GET_VALUED_LOCS passes it
        // to PageResult.getSql, so it must be rebuilt whenever the data table changes.
        dataSet_LOCATION_COUNT_SET(dataSet, count);
    }

    /**
     * The count is written to the table and also pushed to DatabaseFetcher, so the two stay in
     * step.
     */
    private void dataSet_LOCATION_COUNT_SET(DataSet ds, long count) throws SQLException{
        String sql = "UPDATE "+schema+".DATASET_TABLE " +
                     " SET LOCATION_COUNT=? " +
                     " WHERE DATASET_ID=?";
        PreparedStatement stmt = dbc.prepareStatement(sql);
        if(count > Integer.MAX_VALUE){
            count = Integer.MAX_VALUE - count;
        }
        stmt.setInt(1, (int)count);
        stmt.setInt(2, ds.getUNIQUE_ID());
        stmt.executeUpdate();
        stmt.close();
        
        DatabaseFetcher.getInstance().dataSet_CHANGE_LOCATION_COUNT(ds, count);
    }

    /**
     * Returns the IDs that pass, in input order. An ID with no data row is dropped, and a repeated
     * ID can appear more than once. If the filter is cancelled, an empty list comes back and the
     * work done so far is discarded.
     */
    public synchronized List<Integer> data_FILTER_FETCH(DataFilterConfig config, List<Integer> currentPassingIDs, Future<FilterResult<Integer>> cancellableFilter) throws SQLException{
        List<Integer> passIDs = new ArrayList<Integer>();
        String sql;
        PreparedStatement stmt;
        if(config.getValueType() == ValueType.Decimal){
            sql = "SELECT DATA_VALUE "+
                  "FROM " + schema + ".DATA_DECIMAL_TABLE" + config.getDataSet().getUNIQUE_ID() + " " +
                  "WHERE LOCATION_ID=?";
            stmt = dbc.prepareStatement(sql);
            for(Integer locID : currentPassingIDs){
                if(cancellableFilter.isCancelled()){
                    stmt.close();
                    return new ArrayList<Integer>();
                }
                
                stmt.setInt(1, locID);
                ResultSet results = stmt.executeQuery();
                while(results.next()){
                    if(config.passes(results.getDouble(1))){
                        passIDs.add(locID);
                    }
                }
                results.close();
            }
            stmt.close();
        }else{
            boolean isBooleanType = (config.getValueType() == ValueType.Boolean);
            sql = "SELECT DATA_VALUE "+
                  "FROM " + schema + ".DATA_INTEGER_TABLE" + config.getDataSet().getUNIQUE_ID() + " " +
                  "WHERE LOCATION_ID=?";
            stmt = dbc.prepareStatement(sql);
            
            for(Integer locID : currentPassingIDs){
                if(cancellableFilter.isCancelled()){
                    stmt.close();
                    return new ArrayList<Integer>();
                }
                
                stmt.setInt(1, locID);
                ResultSet results = stmt.executeQuery();
                while(results.next()){

                    // Boolean values are stored as integers, and only 1 reads as true.
                    if(isBooleanType){
                        if(config.passes(results.getInt(1)==1)){
                            passIDs.add(locID);
                        }
                    }else{
                        if(config.passes(results.getInt(1))){
                            passIDs.add(locID);
                        }
                    }
                }
                results.close();
            }
            stmt.close();
        }
        return passIDs;
    }
    
    /**
     * Returns a SORTED list of the LOCATION_IDs that pass the given
     * DataFilterConfig. If the filter has been cancelled, an empty List will be
     * returned and WILL NOT be sorted.
     *
     * @param config the DataFilterConfig
     * @param cancellableFilter the Future of the filter, whose isCancelled()
     * will be checked as it processes
     * @return a FilterResult object containing a SORTED List of the
     * LOCATION_IDs that pass the given DataFilterConfig, which will be empty if
     * the filter has been cancelled.
     * @throws SQLException
     */
    public synchronized FilterResult<Integer> data_FILTER_FETCH(DataFilterConfig config, Future<FilterResult<Integer>> cancellableFilter) throws SQLException{
        int numTested = 0;
        List<Integer> passIDs = new ArrayList<Integer>();
        String sql;
        PreparedStatement stmt;
        ResultSet results;
        if(config.getValueType() == ValueType.Decimal){
            sql = "SELECT DATA_VALUE, LOCATION_ID "+
                  "FROM " + schema + ".DATA_DECIMAL_TABLE" + config.getDataSet().getUNIQUE_ID();
            stmt = dbc.prepareStatement(sql);
            results = stmt.executeQuery();
            while(results.next()){
                if(cancellableFilter.isCancelled()){
                    results.close();
                    stmt.close();
                    return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
                }
                // numTested counts scanned rows. When the filter is cancelled, the empty result
                // reports 0 tested rather than the partial count.
                numTested++;
                
                if(config.passes(results.getDouble(1))){
                    passIDs.add(results.getInt(2));
                }
            }
            results.close();
            stmt.close();
        }else{
            boolean isBooleanType = (config.getValueType() == ValueType.Boolean);
            sql = "SELECT DATA_VALUE, LOCATION_ID "+
                  "FROM " + schema + ".DATA_INTEGER_TABLE" + config.getDataSet().getUNIQUE_ID();
            stmt = dbc.prepareStatement(sql);
            results = stmt.executeQuery();
            while(results.next()){
                if(cancellableFilter.isCancelled()){
                    results.close();
                    stmt.close();
                    return new FilterResult<Integer>(new ArrayList<Integer>(), 0);
                }
                numTested++;
                
                if(isBooleanType){
                    if(config.passes(results.getInt(1)==1)){
                        passIDs.add(results.getInt(2));
                    }
                }else{
                    if(config.passes(results.getInt(1))){
                        passIDs.add(results.getInt(2));
                    }
                }
            }
            results.close();
            stmt.close();
        }
        // The scan has no ORDER BY, so this sort is what makes the documented sorted result hold.
        Collections.sort(passIDs);
        return new FilterResult<Integer>(passIDs, numTested);
    }

    /**
     * The returned array matches the order of locations. A location without a value yields NaN.
     */
    public synchronized double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, Location[] locations) throws SQLException{
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        double[] vals = new double[locations.length];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchDecimalValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : Double.NaN;
            results.close();
            i++;
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }

    /**
     * Boxed variant: a missing value yields null instead of NaN.
     */
    public synchronized Double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, int[] ids) throws SQLException {
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        Double[] vals = new Double[ids.length];
        for (int i = 0; i < vals.length; i++) {
            stmtFetchDecimalValue.setInt(1, ids[i]);
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : null;
            results.close();
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }
    
    public synchronized double[] data_GET_FROM_LOCATIONS_DECIMAL(DataSet dataSet, List<Location> locations) throws SQLException{
        PreparedStatement stmtFetchDecimalValue = sm.getStmtDs2data(dataSet);
        double[] vals = new double[locations.size()];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchDecimalValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchDecimalValue.executeQuery();
            vals[i] = results.next() ? results.getDouble(1) : Double.NaN;
            results.close();
            i++;
        }
        stmtFetchDecimalValue.clearParameters();
        return vals;
    }

    /**
     * The returned array matches the order of ids, with null where no value row exists.
     */
    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, int[] ids) throws SQLException {
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[ids.length];
        for (int i = 0; i < vals.length; i++) {
            stmtFetchIntegerValue.setInt(1, ids[i]);
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }
    
    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, Location[] locations) throws SQLException{
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[locations.length];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchIntegerValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
            i++;
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }

    public synchronized Integer[] data_GET_FROM_LOCATIONS_INTEGER(DataSet dataSet, List<? extends Location> locations) throws SQLException{
        PreparedStatement stmtFetchIntegerValue = sm.getStmtDs2data(dataSet);
        Integer[] vals = new Integer[locations.size()];
        int i = 0;
        for (Location loc : locations) {
            stmtFetchIntegerValue.setInt(1, loc.getUNIQUE_ID());
            ResultSet results = stmtFetchIntegerValue.executeQuery();
            vals[i] = results.next() ? results.getInt(1) : null;
            results.close();
            i++;
        }
        stmtFetchIntegerValue.clearParameters();
        return vals;
    }

    public synchronized boolean locationSet_ADD_BG_FREQUENCIES(LocationSet locationSet, SequenceSet sequenceSet, double A, double C, double G, double T) throws SQLException{
        String sql = "INSERT INTO " + schema + ".BG_FREQ_TABLE " +
                     " (GENOME_ID, LOCATIONSET_ID, A_BASE, C_BASE, G_BASE, T_BASE) " +
                     " VALUES(?,?,?,?,?,?)";
        // When locationSet is null, the row is keyed by sequenceSet and LOCATIONSET_ID -5.
        // Otherwise sequenceSet is ignored and the set's own sequence set is used.
        // locationSet_GET_BG_FREQ_ACGT builds the same key, so the two must change together.
        int ssID = (locationSet == null) ? sequenceSet.getUNIQUE_ID() : locationSet.getSequenceSet().getUNIQUE_ID();
        int lsID = (locationSet == null) ? -5 : locationSet.getUNIQUE_ID();
        
        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, ssID);
        stmt.setInt(2, lsID);
        stmt.setDouble(3, A);
        stmt.setDouble(4, C);
        stmt.setDouble(5, G);
        stmt.setDouble(6, T);
        stmt.executeUpdate();
        stmt.close();
        return true;
    }

    /**
     * Returns {A, C, G, T} in that order, or null when no row exists for the key.
     */
    public synchronized double[] locationSet_GET_BG_FREQ_ACGT(LocationSet locationSet, SequenceSet sequenceSet) throws SQLException{
        String sql = "SELECT A_BASE, C_BASE, G_BASE, T_BASE FROM " + schema + ".BG_FREQ_TABLE " +
                     " WHERE LOCATIONSET_ID=? AND GENOME_ID=?";
        int lsID = (locationSet == null) ? -5 : locationSet.getUNIQUE_ID();
        int ssID = (locationSet == null) ? sequenceSet.getUNIQUE_ID() : locationSet.getSequenceSet().getUNIQUE_ID();

        PreparedStatement stmt = dbc.prepareStatement(sql);
        stmt.setInt(1, lsID);
        stmt.setInt(2, ssID);
        ResultSet results = stmt.executeQuery();
        if(results.next()){
            double A = results.getDouble(1);
            double C = results.getDouble(2);
            double G = results.getDouble(3);
            double T = results.getDouble(4);
            results.close();
            stmt.close();
            
            return new double[]{A, C, G, T};
        }else{
            results.close();
            stmt.close();
            return null;
        }
    }
}
