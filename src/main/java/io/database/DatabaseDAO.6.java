package io.database;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NumberedLocation;

import io.database.initialize.JavaDBHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * Performs add, update, remove and query operations on the annotation
 * data held in the database.
 */
public class DatabaseDAO  {

	/**
	 * This is the number of ranks covered by each sort lookup row.
	 */
	private static int PAGE_SIZE = 1000;

	private final JavaDBHelper dbh = new JavaDBHelper(false);
	private Connection dbc; 
	private StatementManager sm;
	private TableManager tm;
	private final String schema ;	

	public synchronized Collection<DataType> dataType_GET_ALL() 
			throws SQLException {

		String sql = "SELECT DATATYPE_ID, DATATYPE_NAME, DATATYPE_DESC, "
				+ "VALUE_TYPE, PREFERRED_YMIN, PREFERRED_YMAX, CREATED_DATE "
				+ "FROM " + schema + ".DATATYPE_TABLE";
		PreparedStatement stmt = dbc.prepareStatement(sql);		

		ResultSet results = stmt.executeQuery();
		Collection<DataType> dtSet = new HashSet<DataType>();

		while(results.next()){

			int UNIQUE_ID = results.getInt(1);
			String name = results.getString(2);
			String desc = results.getString(3);
			ValueType valueType = ValueType.getValue(results.getInt(4));
			Double yMin = results.getDouble(5);
			Double yMax = results.getDouble(6);

			// CREATED_DATE is stored as epoch milliseconds, matching setLong(getTime()) on insert.
			Date createdDate = new Date(results.getLong(7));

			DataType newDT = new DataType(UNIQUE_ID, name, desc, valueType, 
					yMin, yMax);
			newDT.setCreatedDate(createdDate);
			dtSet.add(newDT);
		}
		results.close();
		stmt.close();	

		return dtSet;
	}

	public synchronized DataSet dataSet_ADD (DataSet dataSet)
			throws SQLException {

		String sql = "INSERT INTO " + schema + ".DATASET_TABLE "
				+ " (DATASET_NAME, DATASET_DESC, EXPERIMENT_ID, "
				+ "LOCATIONSET_ID, DATATYPE_ID, CREATED_DATE)"
				+ " VALUES (?,?,?,?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);

		// An ID of -1 means the object is not stored yet. The data set must be new, and its
		// location set, data type and project (unless the data set is global) must already be
		// stored. Otherwise this throws below.
		if(dataSet.getUNIQUE_ID() == -1 
				&& ((dataSet.isGlobal()) || (dataSet.getProjectAnno().getUNIQUE_ID() != -1))
				&& dataSet.getLocationSet().getUNIQUE_ID() != -1
				&& dataSet.getDataType().getUNIQUE_ID()!= -1){

			stmt.setString(1, dataSet.getName());
			stmt.setString(2, dataSet.getDescription());

			// for global vs project data sets, set the experiment to -100
			// then in getAll operation can find out if global or not
			if(dataSet.isGlobal())
				stmt.setInt(3, -100);
			else
				stmt.setInt(3, dataSet.getProjectAnno().getUNIQUE_ID());

			stmt.setInt(4, dataSet.getLocationSet().getUNIQUE_ID());

			// get the unique_id field from the dataType
			stmt.setInt(5, dataSet.getDataType().getUNIQUE_ID());
			stmt.setLong(6, dataSet.getCreatedDate().getTime());

			stmt.executeUpdate();
			ResultSet results = stmt.getGeneratedKeys();
			// This assumes the driver returned exactly one generated key for the insert.
			results.next();

			int UNIQUE_ID = results.getInt(1);
			results.close();
			stmt.close();

			DataSet newDataSet = new DataSet(UNIQUE_ID,dataSet.getProjectAnno(),
					dataSet.getLocationSet(), dataSet.getDataType(), 
					dataSet.getName(), dataSet.getDescription());
			newDataSet.setCreatedDate(dataSet.getCreatedDate());
			// The per-data-set tables are named from the generated ID, so they can only be created
			// after the insert.
			tm.createTables(newDataSet);

			return newDataSet;
		}
		throw new SQLException("DataSet UNIQUE_IDs not ready for table entry");
	}

	public synchronized Collection<DataSet> dataSets_GET_ALL() 
			throws SQLException {

		AnnoIndex index = AnnoIndex.getInstance();

		String sql = "SELECT DATASET_ID, DATASET_NAME, DATASET_DESC, "
				+ "EXPERIMENT_ID, LOCATIONSET_ID, DATATYPE_ID, CREATED_DATE "
				+ "FROM " + schema + ".DATASET_TABLE";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		ResultSet results = stmt.executeQuery();
		Collection<DataSet> dataSets = new HashSet<DataSet>();

		while(results.next()){

			int UNIQUE_ID = results.getInt(1);
			String DATASET_NAME = results.getString(2);
			String DATASET_DESC = results.getString(3);
			Integer EXP_ID = results.getInt(4);
			ProjectAnno project;
			if(EXP_ID == -100)
				project = null; // global data sets have no project
			else
				project =  index.projectAnno_GET_BY_ID(EXP_ID);
			LocationSet locationSet = index.locationSet_GET_BY_ID(results.getInt(5));
			DataType dataType = index.dataType_GET_BY_ID(results.getInt(6));

			Date createdDate = new Date(results.getLong(7));

			// Only EXP_ID -100 may map to a null project. Any other unmatched ID aborts the whole
			// load, and the statement is closed first.
			if((project==null && EXP_ID!=-100) || locationSet==null || dataType==null){
				results.close();
				stmt.close();
				throw new SQLException("Could not match DataSet IDs to AnnoIndex!");
			}
			DataSet newDS = new DataSet(UNIQUE_ID, project, locationSet, 
					dataType, DATASET_NAME, DATASET_DESC);
			newDS.setCreatedDate(createdDate);
			dataSets.add(newDS);
		}
		results.close();
		stmt.close();

		return dataSets;
	}

	public synchronized long dataSet_LOCATION_COUNT (DataSet dataSet) 
			throws SQLException {

		String sql = "SELECT LOCATION_COUNT FROM " + schema + ".DATASET_TABLE "
				+ " WHERE DATASET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, dataSet.getUNIQUE_ID());

		ResultSet results = stmt.executeQuery();		
		if(results.next()){
			long count = results.getInt(1);
			results.close();
			stmt.close();

			// negative stored counts are mapped above Integer.MAX_VALUE
			if(count < 0)
				count = Integer.MAX_VALUE + -1*count;

			return count;
		}
		else{
			results.close();
			stmt.close();
			throw new SQLException("Count query for Data Set "
					+ dataSet.getName() + " failed.");
		}
	}

	public synchronized boolean dataSet_UPDATE_NAME_DESC_PROJ_DT(DataSet dataSet)
			throws SQLException {

		String sql = "UPDATE " + schema + ".DATASET_TABLE "
				+ " SET DATASET_NAME=?, DATASET_DESC=?, DATATYPE_ID=?, "
				+ "EXPERIMENT_ID=? "
				+ " WHERE DATASET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, dataSet.getName());
		stmt.setString(2, dataSet.getDescription());
		stmt.setInt(3, dataSet.getDataType().getUNIQUE_ID());

		if(dataSet.isGlobal())
			stmt.setInt(4, -100);
		else
			stmt.setInt(4, dataSet.getProjectAnno().getUNIQUE_ID());

		stmt.setInt(5, dataSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();
		stmt.close();

		// Returns true only when exactly one row changed. The location set is not updated here.
		return (rows == 1);
	}

	public synchronized boolean dataSet_REMOVE(DataSet dataSet)
			throws SQLException {

		PreparedStatement stmt = dbc.prepareStatement
				("DELETE FROM " + schema + ".DATASET_TABLE WHERE DATASET_ID=?");
		stmt.setInt(1, dataSet.getUNIQUE_ID());

		int rowCount = stmt.executeUpdate();
		stmt.close();

		boolean success = rowCount > 0;
		// Per-data-set tables are dropped only when the catalogue row was actually deleted.
		if(success)
			tm.dropTables(dataSet);	

		return success;
	}

	public synchronized boolean
	data_UPDATE_INTEGER(DataSet dataSet,
			Location location, Integer newValue) throws SQLException {

		// The current value is read first. When both values are null or equal, nothing is written
		// and false is returned.
		Integer currentValue = 
				data_GET_FROM_LOCATIONS_INTEGER(dataSet, 
						new Location[]{location})[0];

		if(Objects.equals(currentValue, newValue))
			return false;

		else if(currentValue==null){
			// add a new value for this location
			PreparedStatement stmtAddInt = sm.getDs2dataAddInteger(dataSet);
			stmtAddInt.setInt(1, location.getUNIQUE_ID());
			// newValue cannot be null here, because the current value is null and the two differ.
			stmtAddInt.setInt(2, newValue);

			stmtAddInt.executeUpdate();			
			stmtAddInt.clearParameters();

			// The location count is kept by read-then-write on every add or delete. The method
			// lock keeps this consistent only within this object.
			dataSet_LOCATION_COUNT_SET(dataSet, 
					dataSet_LOCATION_COUNT(dataSet)+1);

			return true;
		}
		else if(newValue == null){
			// remove the row in the table
			String sql = "DELETE FROM " + schema + ".DATA_INTEGER_TABLE" 
					+ dataSet.getUNIQUE_ID() + " WHERE LOCATION_ID=?";
			PreparedStatement stmt = dbc.prepareStatement(sql);

			stmt.setInt(1, location.getUNIQUE_ID());

			int rows = stmt.executeUpdate();
			stmt.close();

			dataSet_LOCATION_COUNT_SET(dataSet, 
					dataSet_LOCATION_COUNT(dataSet)-1);

			return rows==1;
		}
		else{
			// just update the integer occurrence value for the location
			String sql = "UPDATE " + schema + ".DATA_INTEGER_TABLE" 
					+ dataSet.getUNIQUE_ID() + " SET DATA_VALUE=? "
					+ " WHERE LOCATION_ID=?";
			PreparedStatement stmt = dbc.prepareStatement(sql);

			stmt.setInt(1, newValue);
			stmt.setInt(2, location.getUNIQUE_ID());

			int rows = stmt.executeUpdate();
			stmt.close();

			return rows == 1;
		}
	}

	/**
	 * Returns the value table name for the data set's value type. Any non-decimal type uses the
	 * integer table.
	 */
	protected String data_ADJUST_INDEX( DataSet dataSet, 
			boolean drop, boolean create) 
					throws SQLException {
		int num = dataSet.getUNIQUE_ID();
		ValueType valueType = dataSet.getDataType().getValueType();
		String tableName; String indexName;
		if(valueType == ValueType.Decimal){
			tableName = "DATA_DECIMAL_TABLE" + num; 
			indexName = "decsort" + num;
		}
		else {
			tableName = "DATA_INTEGER_TABLE" + num;
			indexName = "intsort" + num;
		}
		// Drop and create are guarded by existence checks, so repeated calls do not fail on a
		// missing or existing index.
		if(drop && dbh.containsIndex(tableName, indexName)){
			String sql = "DROP INDEX " + schema + "." + indexName;
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}
		if(create && !dbh.containsIndex(tableName, indexName)){
			// The index orders DATA_VALUE descending, matching the descending ranks of the sort
			// lookup.
			String sql = "CREATE INDEX " + indexName + " ON " 
					+ schema + "." + tableName + " (DATA_VALUE DESC)";
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}
		return tableName;
	}

	// drops the sort index before the bulk import and rebuilds it afterwards
	public synchronized void data_ADD_FROM_FILE_AND_CREATE_INDEX(
			DataSet dataSet, File inFile) throws SQLException {

		// The index is dropped before the bulk import and recreated after it. The sort lookup is
		// then built from the indexed, imported data.
		data_ADJUST_INDEX(dataSet, true, false);
		data_ADD_FROM_FILE(dataSet, inFile);
		data_ADJUST_INDEX(dataSet, false, true);

		data_BUILD_SORT_LOOKUP_AND_ADD_COUNT(dataSet, false);
	}

	private synchronized void data_ADD_FROM_FILE(DataSet dataSet, File inFile) 
			throws SQLException{

		int num = dataSet.getUNIQUE_ID();
		ValueType valueType = dataSet.getDataType().getValueType();
		String tableName;
		if(valueType == ValueType.Decimal){
			tableName = "DATA_DECIMAL_TABLE" + num; 
		}
		else {
			tableName = "DATA_INTEGER_TABLE" + num;
		}

		// This calls Derby's import procedure, with null delimiters taking the defaults. The final
		// 0 appends rows rather than replacing the table's contents.
		String sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('"
				+ schema  + "', '" + tableName + "', "
				+ "'LOCATION_ID,DATA_VALUE', null, '" + inFile 
				+ "',null, null, null, 0)";

		Statement stmt = dbc.createStatement();

		stmt.executeUpdate(sql);		

		stmt.close();
	}

	/**
	 * Prints every row of the decimal sort lookup in page order.
	 */
	public void tempReport(DataSet dataSet) throws SQLException{

		String sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, " 
				+ "FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL FROM " + schema 
				+ ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID() 
				+ " ORDER BY PAGE_START";

		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();

		while(results.next()){

			System.out.println(results.getInt(1) + ":\t" + 
					results.getDouble(2) + "\t" + results.getInt(3) 
					+ "\t" + results.getInt(4) + "\t" + results.getInt(5));
		}	
	}


	public synchronized Number[] dataSet_GET_MIN_MAX(DataSet dataSet)
			throws SQLException {

		boolean isDecimal = dataSet.isDecimal();
		String tableName;
		if(isDecimal)
			tableName = schema + ".DATA_DECIMAL_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".DATA_INTEGER_TABLE" + dataSet.getUNIQUE_ID();

		Number min=null; Number max=null;
		String sql1 = "SELECT MIN(DATA_VALUE) FROM " + tableName;
		String sql2 = "SELECT MAX(DATA_VALUE) FROM " + tableName;
		Statement stmt = dbc.createStatement();

		ResultSet rs = stmt.executeQuery(sql1);
		// MIN and MAX on an empty table return one NULL row, which getInt and getDouble read as 0.
		while(rs.next()){
			if(isDecimal)
				min = rs.getDouble(1);
			else
				min = rs.getInt(1);
		}
		rs.close();

		rs = stmt.executeQuery(sql2);
		while(rs.next()){
			if(isDecimal)
				max = rs.getDouble(1);
			else
				max = rs.getInt(1);
		}
		rs.close();

		stmt.close();

		return new Number[]{min,max};
	}

	public synchronized List<NumberedLocation> data_GET_FROM_SORT(
			DataSet dataSet, int start, int end, boolean ascending) 
					throws SQLException{

		DatabaseFetcher dbf = DatabaseFetcher.getInstance();
		int numEntries = (int) dbf.dataSet_LOCATION_COUNT(dataSet);
		// Ranks past the count are clamped, and a start beyond the count gives an empty list.
		if(numEntries == 0)
			return new ArrayList<NumberedLocation>();
		if(end > numEntries) // don't want more than exist (by rank)
			end = numEntries;
		if(start > numEntries) // return empty set
			return new ArrayList<NumberedLocation>();

		boolean isDecimal = dataSet.isDecimal();

		// convert to descending indices by 
		// treating end = entries as start = 1
		if(ascending){
			int length = end-start;
			start = numEntries - end+1;
			end = start + length;
		}

		String tableName;
		if(isDecimal)
			tableName = schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID();

		String sql = "SELECT DATA_VALUE, LOC_ID, "
				+ "FIRST_LOC_ID_FOR_VAL, LAST_LOC_ID_FOR_VAL"
				+ " FROM " + tableName
				+ " WHERE PAGE_START=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// Sort lookup rows are keyed by page start (1, 1001, 2001, ...). For example, start=2500
		// gives offset 499 and firstPageStart 2001.
		int offset = (start-1)%PAGE_SIZE; // zero-based offset
		int firstPageStart = start-offset;
		int x = end + PAGE_SIZE;
		// This is the page after the one holding end. For example, end=2600 gives x=3600 and
		// lastPageStart 3001. It is only queried below when it lies before numEntries.
		int lastPageStart = x-(x-1)%PAGE_SIZE;				
		PageResult pr1=null;
		PageResult pr2= null;

		// search for first page start
		stmt.setInt(1, firstPageStart);

		ResultSet results = stmt.executeQuery();
		// This assumes a sort lookup row exists at firstPageStart.
		results.next(); 
		Number val = null;
		if(isDecimal)
			val = results.getDouble(1);
		else
			val = results.getInt(1);
		pr1 = new PageResult(firstPageStart, val,
				results.getInt(2), results.getInt(3), results.getInt(4));		
		results.close();

		// search for last page start
		if(lastPageStart < numEntries){
			stmt.setInt(1, lastPageStart);

			ResultSet results2 = stmt.executeQuery();
			results2.next();	
			if(isDecimal)
				val = results2.getDouble(1);
			else
				val = results2.getInt(1);
			pr2= new PageResult(lastPageStart, val,
					results2.getInt(2), results2.getInt(3), results2.getInt(4));
		} 

		// Locations are read from offset within the first page, and end-start+1 of them are
		// returned in descending order.
		List<NumberedLocation> locs=data_GET_VALUED_LOCS(dataSet,offset, end-start+1,pr1,pr2);
		// Results were fetched descending, so they are reversed for ascending requests.
		if(ascending)
			Collections.reverse(locs);

		return locs;
	}

	public synchronized ValueSearchResult data_GET_FROM_SORT_BY_VALUE(
			DataSet dataSet, int pageSize, Number value,
			boolean ascending) throws SQLException{

		DatabaseFetcher dbf = DatabaseFetcher.getInstance();
		int numEntries = (int) dbf.dataSet_LOCATION_COUNT(dataSet);
		if(numEntries == 0)
			return null;

		boolean isDecimal = dataSet.isDecimal();

		String tableName;
		if(isDecimal)
			tableName = schema + ".SORT_DECS_TABLE" + dataSet.getUNIQUE_ID();
		else
			tableName = schema + ".SORT_INTS_TABLE" + dataSet.getUNIQUE_ID();

		// search for the page that has the closest location to this value
		PreparedStatement stmt; String sql; ResultSet rs;

		// The value is inlined as an SQL literal. Decimals use Java's double text form.
		String valString = isDecimal?(""+value.doubleValue()):(""+value.intValue());

		// look up the pages whose starting value equals this value
		sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
				+ "LAST_LOC_ID_FOR_VAL FROM " + tableName + " WHERE DATA_VALUE = "
				+ valString + " ORDER BY PAGE_START ASC";
		stmt = dbc.prepareStatement(sql);
		rs= stmt.executeQuery();

		// ascending keeps the last matching page; descending takes the first
		// page, but only while its location is the first one for the value
		PageResult pr1 = null;
		// For descending searches, a first matching row that is not the value's first location
		// leaves pr1 null. The search then falls back to larger values.
		while(rs.next() && (ascending || rs.getInt(3) == rs.getInt(4))){ 
			Number val = null;
			if(isDecimal)
				val = rs.getDouble(2);
			else
				val = rs.getInt(2);
			pr1 = new PageResult(rs.getInt(1), val, 
					rs.getInt(3), rs.getInt(4), rs.getInt(5));
			if(!ascending)
				break; 
		}

		rs.close();
		stmt.close();

		if(pr1 == null)	{
			// no page starts with this value; 
			// take the last page that starts with a larger value
			sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
					+ "LAST_LOC_ID_FOR_VAL"
					+ " FROM " + tableName
					+ " WHERE DATA_VALUE > " + valString  
					+ " ORDER BY PAGE_START DESC FETCH NEXT ROW ONLY";

			stmt = dbc.prepareStatement(sql);
			rs= stmt.executeQuery();

			while(rs.next()){	
				Number val = null;
				if(isDecimal)
					val = rs.getDouble(2);
				else
					val = rs.getInt(2);

				pr1 = new PageResult(rs.getInt(1), val, rs.getInt(3), 
						rs.getInt(4), rs.getInt(5));
			} // close while loop
			rs.close();
			stmt.close();
		}

		// proceed from pagestart and get the size of the number of results
		if(pr1 != null)	{
			// look up the page following the found one
			sql = "SELECT PAGE_START, DATA_VALUE, LOC_ID, FIRST_LOC_ID_FOR_VAL, "
					+ "LAST_LOC_ID_FOR_VAL"
					+ " FROM " + tableName
					+ " WHERE PAGE_START = " + (pr1.pageStart+PAGE_SIZE);

			stmt = dbc.prepareStatement(sql);
			rs= stmt.executeQuery();

			PageResult pr2= null;
			while(rs.next()){	
				Number val = null;
				if(isDecimal)
					val = rs.getDouble(2);
				else
					val = rs.getInt(2);

				pr2 = new PageResult(rs.getInt(1), 
						val, rs.getInt(3), rs.getInt(4), rs.getInt(5));
			} // close while loop
			rs.close();
			stmt.close();

			// get the individual locations for this value and page
			int numToFetch = Math.min(PAGE_SIZE, numEntries - pr1.pageStart+1);
			List<NumberedLocation> locs = data_GET_VALUED_LOCS(dataSet,
					0, numToFetch, pr1, pr2);

			// find index of this value among the locations, and note 
			// whether the exact value was found
			boolean hasExactValue = false;
			int index = 0;
			for(NumberedLocation loc : locs){
				Number locVal = loc.getValue();
				// The exact match uses double equality for both value types.
				if(locVal.doubleValue() == value.doubleValue()){
					hasExactValue = true; 
					if(!ascending)
						break;
				}
				// if passed the value, stop looking
				if((isDecimal && locVal.doubleValue() < value.doubleValue())
						|| (!isDecimal && locVal.intValue() < value.intValue())){
					break;
				}
				index++;
			}
			if(!ascending){
				index++;
				// pages of 100 within the fetched locations, e.g. 300 for index=329
				int locsStartIndex = (index-1)/100*100;
				int locsEndIndexExclusive = Math.min(locs.size(), locsStartIndex+100);

				// if index is 501 (page starts at 401), page start is 401
				int pageStart = pr1.pageStart+(index-1)/100*100;
				// The last page of 100 is cut at numEntries.
				int pageEnd = Math.min(numEntries,pageStart+100-1);

				//return locs page starting from pageStartIndex and ending before next one
				locs = locs.subList(locsStartIndex, locsEndIndexExclusive);
				return new ValueSearchResult(locs, pageStart, pageEnd, hasExactValue);
			}
			else if(ascending){
				// convert the descending position to the ascending page
				if(hasExactValue){
					index ++; // proceed and halt at next
				}
				// Turn the descending rank into an ascending page of 100. For example,
				// numEntries=5000 with start=1234 gives ascStart 3767, page 3701 to 3800.
				int start = pr1.pageStart + (index-1);
				int ascStart = numEntries - start+1;
				int ascPageStart =  ascStart-(ascStart-1)%100;
				int ascPageEnd = Math.min(numEntries, ascPageStart+ 100 - 1);
				locs = data_GET_FROM_SORT(dataSet, ascPageStart, ascPageEnd, true);				
				return new ValueSearchResult(locs, ascPageStart, ascPageEnd, hasExactValue);
			}
			return null;
		}		
		// no page was found for the value, handle seperately
		else {
			if(!ascending){ // find the first 100
				// When no page holds a value at or above the searched one, the first 100 ranks are
				// returned.
				int end = Math.min(numEntries, 100);
				List<NumberedLocation> locs = data_GET_FROM_SORT(dataSet, 1, end, false);				
				return new ValueSearchResult(locs, 1, end, false);
			}
			else{ // find the last 100
				// This is the last page of 100 aligned from rank 1. For example, numEntries=5050
				// gives start 5001. End is always numEntries here.
				int start = numEntries - (numEntries-1)%100;
				int end = Math.min(numEntries, numEntries+ 100 - 1);

				List<NumberedLocation> locs = data_GET_FROM_SORT(dataSet, start, end, true);				
				return new ValueSearchResult(locs, start, end, false);
			}
		}
	}
}
