package io.database;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Data Access Object for retrieving/fetching/deleting entities in the
 * database.
 *
 */
public class DatabaseDAO {
	
	//Use Same DBC for all database interactions
	private Connection dbc;
	/**
	 * All public methods are synchronized because they share one Connection, and some toggle its
	 * auto-commit mode.
	 */
	private StatementManager sm;
	
	private final String schema;
	
	public synchronized GeneAnno geneAnno_GET_FROM_ID(LocationSet locationSet, int LOCATION_ID) throws SQLException{
		final int num = locationSet.getUNIQUE_ID();
		
		// The location is fetched before the gene row and is passed to the GeneAnno; the method
		// returns null when no gene row exists.
		Location loc = location_GET_FROM_ID(locationSet, LOCATION_ID);
		
		// Each location set has its own table, named with the set's UNIQUE_ID appended, e.g.
		// GENE_ANNO_TABLE7.
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		stmt.setInt(1, LOCATION_ID);
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			// ALIASES is one '|'-separated string; split needs the escaped pipe because split
			// takes a regex, and the column must not be null.
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			results.close();
			stmt.close();
			return new GeneAnno(locationSet, LOCATION_ID, GENE_FEATURE_NAME,
					GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS);
		}
		results.close();
		stmt.close();
		return null;
	}
	
	/**
	 * Returns all gene annotations of the location set, grouped by Sequence;
	 * each Sequence's list is sorted.
	 */
	public synchronized Map<Sequence, List<GeneAnno>> geneAnnos_GET_ALL(LocationSet locationSet) throws SQLException{			
		final int num = locationSet.getUNIQUE_ID();
		
		List<Location> locations = locations_GET_FROM_LOCATIONSET(locationSet);
		Location.sortByUniqueID(locations, true);
		
		Map<Sequence, List<GeneAnno>> seq2genes = new HashMap<Sequence, List<GeneAnno>>();
		for(Sequence s : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())){
			seq2genes.put(s, new ArrayList<GeneAnno>());
		}
		
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" ORDER BY LOCATION_ID ASC").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		
		ResultSet results = stmt.executeQuery();
		int locIndex = 0;
		// Rows pair with locations by position, not by LOCATION_ID, so the gene table needs
		// exactly one row per location of the set. Both lists must be in the same ascending ID
		// order; an extra row throws IndexOutOfBoundsException.
		while(results.next()){
			Location loc = locations.get(locIndex);
			
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			seq2genes.get(loc.getSequence()).add(new GeneAnno(locationSet, loc.getUNIQUE_ID(),
					GENE_FEATURE_NAME, GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS));
			locIndex++;
		}
		results.close();
		stmt.close();
		
		// Each sequence's list is sorted after all rows are read; sequences with no genes keep an
		// empty list.
		for(Sequence s : seq2genes.keySet()){
			Collections.sort(seq2genes.get(s));
		}
		
		return seq2genes;
	}

	
	public synchronized GeneAnno[] geneAnnos_GET(LocationSet locationSet, Sequence ca) throws SQLException{
		final int num = locationSet.getUNIQUE_ID();
		List<Location> locations = locations_GET_FROM_LOCATIONSET_AND_CHROMOSOME(locationSet, ca);
		
		if(locations.isEmpty())
			return new GeneAnno[0];
		
		Location.sortByUniqueID(locations, true);
		
		// The BETWEEN range covers the first to last location ID of this sequence. This holds only
		// if no other sequence's location IDs fall inside that range, because rows are paired with
		// locations by position.
		String sqlFetchGene = new StringBuilder()
				.append("SELECT GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, ALIASES, NUM_ISOFORMS FROM ")
				.append(schema).append(".GENE_ANNO_TABLE").append(num)
				.append(" WHERE LOCATION_ID BETWEEN ")
				.append(locations.get(0).getUNIQUE_ID()).append(" AND ")
				.append(locations.get(locations.size()-1).getUNIQUE_ID())
				.append(" ORDER BY LOCATION_ID ASC").toString();
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchGene);
		
		List<GeneAnno> geneList = new ArrayList<GeneAnno>();
		ResultSet results = stmt.executeQuery();
		int locIndex = 0;
		while(results.next()){
			Location loc = locations.get(locIndex);
			
			final String GENE_FEATURE_NAME = results.getString(1);
			final String GENE_NAME = results.getString(2);
			final String GENE_DESC = results.getString(3);
			final String[] ALIASES = results.getString(4).split("\\|");
			final int NUM_ISOFORMS = results.getInt(5);
			
			geneList.add(new GeneAnno(locationSet, loc.getUNIQUE_ID(),
					GENE_FEATURE_NAME, GENE_NAME, ALIASES, GENE_DESC, loc, NUM_ISOFORMS));
			locIndex++;
		}
		results.close();
		stmt.close();
		
		// Sorting uses GeneAnno's natural ordering, not the LOCATION_ID order of the query.
		Collections.sort(geneList);
		return geneList.toArray(new GeneAnno[geneList.size()]);
	}
	
	private synchronized Location[] geneIsoform_GET_EXONS(PreparedStatement stmtFetchGeneExons, 
			final int ISOFORM_ID, final int numExons, Sequence seq, boolean isPlusStrand)
			throws SQLException{
		// Sized from the stored exon count; more result rows than numExons throw
		// ArrayIndexOutOfBoundsException, and fewer leave null slots.
		Location[] exons = new Location[numExons];
		
		// This statement is shared through StatementManager, so it is cleared but not closed.
		stmtFetchGeneExons.clearParameters();
		stmtFetchGeneExons.setInt(1, ISOFORM_ID);
		ResultSet results = stmtFetchGeneExons.executeQuery();
		int index=0;
		while(results.next()){
			int x1 = results.getInt(1);
			int x2 = results.getInt(2);
			// min/max put the smaller coordinate first whatever order the columns hold, e.g. (500,
			// 200) becomes 200..500.
			exons[index] = new Location(Math.min(x1, x2), Math.max(x1, x2), isPlusStrand, seq);
			index++;
		}
		results.close();
		stmtFetchGeneExons.clearParameters();		
		return exons;
	}
	
	
	public synchronized GeneIsoform[] geneIsoforms_GET(
			LocationSet ls, GeneAnno gene) throws SQLException{
		final PreparedStatement stmtFetchGeneIsoforms = sm.getStmtLs2geneGetIsoforms(ls);
		final PreparedStatement stmtFetchGeneExons = sm.getStmtLs2geneGetExons(ls);

		// The array length comes from the gene's stored isoform count; the query must return
		// exactly that many rows to fill it before Arrays.sort.
		final GeneIsoform[] isoforms = new GeneIsoform[gene.getNumIsoforms()];
		
		stmtFetchGeneIsoforms.clearParameters();
		stmtFetchGeneIsoforms.setInt(1, gene.getUNIQUE_ID());
		
		ResultSet results = stmtFetchGeneIsoforms.executeQuery();
		int index=0;
		while(results.next()){
	
			final int ISOFORM_ID = results.getInt(1);
			final int ISOFORM_NUM = results.getInt(2);	
			final int TXN_START = results.getInt(3);
			final int TXN_END = results.getInt(4);					
			final int CDS_START = results.getInt(5);
			final int CDS_END = results.getInt(6);	
			final int EXON_COUNT = results.getInt(7);
			final String ISOFORM_NAME = results.getString(8);
			
			// A CDS_START of -1 means the isoform has no coding region, so its CDS location is
			// null.
			final Location CDS_LOCATION = CDS_START == -1 ? null :
				new Location(Math.min(CDS_START, CDS_END), Math.max(CDS_START, CDS_END), gene.isPlusStrand(), gene.getSequence());
			
			final Location[] EXONS = geneIsoform_GET_EXONS(stmtFetchGeneExons, ISOFORM_ID, EXON_COUNT, gene.getSequence(), gene.isPlusStrand());
			// The last argument is true only for isoform number 1.
			isoforms[index] = new GeneIsoform(ISOFORM_NUM, 
					new Location(Math.min(TXN_START, TXN_END),
							Math.max(TXN_START, TXN_END), gene.isPlusStrand(), gene.getSequence()), 
					CDS_LOCATION, EXONS, ISOFORM_NAME, (ISOFORM_NUM == 1));
			index++;
		}
		
		results.close();
		stmtFetchGeneIsoforms.clearParameters();
		// Sorted by GeneIsoform's natural ordering, not query order.
		Arrays.sort(isoforms);
		return isoforms;
	}
		
	
	//******************************************************************************************************
	//***************************************PROJECT CRUD**************************************************
	public synchronized ProjectAnno projectAnno_ADD(ProjectAnno project) throws SQLException{
		String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".EXPERIMENT_TABLE")
			.append(" (GENOME_ID, EXPERIMENT_NAME, EXPERIMENT_DESC, CREATED_DATE)")
			.append(" VALUES(?,?,?,?)").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		
		// A project is stored only for a sequence set that already has an ID. The project itself
		// must still carry -1, meaning it has not been stored yet.
		if(project.getSequenceSet().getUNIQUE_ID() == -1)
			throw new SQLException("New Project must have Sequence Set with UNIQUE_ID != -1");
		if(project.getUNIQUE_ID() != -1)
			throw new SQLException("New Project must have UNIQUE_ID of -1");
		
		stmt.setInt(1, project.getSequenceSet().getUNIQUE_ID());
		stmt.setString(2, project.getName());
		stmt.setString(3, project.getDescription());
		// The creation date is stored as epoch milliseconds; projectAnnos_GET_ALL rebuilds it with
		// new Date(long).
		stmt.setLong(4, project.getCreatedDate().getTime());
		
		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		
		int UNIQUE_ID = results.getInt(1);
		
		results.close();
		stmt.close();
		
		// The returned project carries the database-generated key; callers should use it rather
		// than the argument.
		return project.clone(UNIQUE_ID);
	}
	
	//Can change project name and project description and nothing else
	public synchronized boolean projectAnno_UPDATE_NAME_DESC(ProjectAnno project) throws SQLException{
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".EXPERIMENT_TABLE ")
			.append(" SET EXPERIMENT_NAME=?, EXPERIMENT_DESC=? ")
			.append(" WHERE EXPERIMENT_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		stmt.setString(1, project.getName());
		stmt.setString(2, project.getDescription());
		stmt.setInt(3, project.getUNIQUE_ID());
		
		int rows = stmt.executeUpdate();
		stmt.close();
		
		// True only when exactly one project row was changed.
		return rows == 1;
	}
	
	
	public synchronized boolean projectAnno_REMOVE(ProjectAnno project) throws SQLException{
		String sql = new StringBuilder()
			.append("DELETE FROM ").append(schema).append(".EXPERIMENT_TABLE ")
			.append(" WHERE EXPERIMENT_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, project.getUNIQUE_ID());
		
		final int rowCount = stmt.executeUpdate();
		stmt.close();
		
		return rowCount > 0;
	}
	
	public synchronized Set<ProjectAnno> projectAnnos_GET_ALL() throws SQLException{
		final String sqlFetchChipAnnos = new StringBuilder()
				.append("SELECT EXPERIMENT_ID, GENOME_ID, EXPERIMENT_NAME, EXPERIMENT_DESC, CREATED_DATE FROM ")
				.append(schema).append(".EXPERIMENT_TABLE").toString();
		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchChipAnnos);
		Set<ProjectAnno> projSet = new HashSet<ProjectAnno>();
		while(results.next()){
			final int EXPERIMENT_ID = results.getInt(1);
			final int SEQSET_ID = results.getInt(2);
			// Sequence sets are resolved from AnnoIndex, so it must be loaded first. One missing
			// set aborts the whole load with an SQLException, and no partial set is returned.
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if(SEQUENCE_SET == null){
				results.close();
				stmt.close();
				throw new SQLException("Sequence Set for Project not found in AnnoIndex");
			}
			
			final String EXP_NAME = results.getString(3);
			final String EXP_DESC = results.getString(4);
			final Date CREATED_DATE = new Date(results.getLong(5));
			
			ProjectAnno newProject = new ProjectAnno(EXPERIMENT_ID, EXP_NAME, EXP_DESC, SEQUENCE_SET);
			newProject.setCreatedDate(CREATED_DATE);
			projSet.add(newProject);
		}		
		results.close();
		stmt.close();
		return projSet;
	}
	//***************************************PROJECT CRUD**************************************************
	//******************************************************************************************************

	
	
	public synchronized String[] locationAnno_GET(LocationSet ls, Location location) throws SQLException{
		// The stored statement is reused; it is cleared after a hit and returns the first two
		// columns, or null when no row exists.
		final PreparedStatement stmtFetchLocationAnnotation = sm.getStmtLs2locGetAnno(ls);
		
		stmtFetchLocationAnnotation.setInt(1, location.getUNIQUE_ID());
		ResultSet results = stmtFetchLocationAnnotation.executeQuery();
		if(results.next()){
			String[] anno = new String[]{
					results.getString(1), results.getString(2)};
			results.close();
			stmtFetchLocationAnnotation.clearParameters();
			return anno;
		}
		results.close();
		return null;
	}
	
	
	//***************************************LOCATIONANNO CRUD**************************************************
	public synchronized List<Integer> locationAnno_GET_ANNOTATION_LOCATIONIDs(LocationSet locationSet) 
			throws SQLException{
		String sql = "SELECT LOCATION_ID FROM " + schema + ".LOCATION_ANNO_TABLE"+locationSet.getUNIQUE_ID();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();
		List<Integer> hits = new ArrayList<Integer>();
		while(results.next()){
			hits.add(results.getInt(1));
		}
		results.close();
		stmt.close();
		// Returned IDs are sorted ascending, whatever order the query produced.
		Collections.sort(hits);
		return hits;
	}
	
	public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet,
			List<Object[]> idTagDesc) throws SQLException{
		final PreparedStatement stmtAddLocationAnnotation = sm.getStmtLs2locAddAnno(locationSet);
		
		stmtAddLocationAnnotation.clearBatch();
		try{
			dbc.setAutoCommit(false);
			int numAdded = 0;
			int i=0;
			for(Object[] data : idTagDesc){
				stmtAddLocationAnnotation.setInt(1, (Integer)data[0]);
				stmtAddLocationAnnotation.setString(2, (String)data[1]);
				stmtAddLocationAnnotation.setString(3, (String)data[2]);
				stmtAddLocationAnnotation.addBatch();
				// Commits every 50000 rows to bound the batch size. A failure in a later chunk
				// leaves earlier chunks committed, since nothing is rolled back.
				if(++numAdded==50000){
					stmtAddLocationAnnotation.executeBatch();
					dbc.commit();
					stmtAddLocationAnnotation.clearBatch();
					numAdded=0;
				}
				i++;
			}
			if(numAdded > 0){
				stmtAddLocationAnnotation.executeBatch();
				dbc.commit();
				stmtAddLocationAnnotation.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			// Restores auto-commit even on failure, because the connection is shared by every
			// method of this DAO.
			dbc.setAutoCommit(true);
		}
	}
	
	public synchronized void locationAnno_ADD_ANNOTATIONS(LocationSet locationSet,
			Location[] locations, String[] annoTags, String[] annotations) throws SQLException{
		final PreparedStatement stmtAddLocationAnnotation = sm.getStmtLs2locAddAnno(locationSet);
		
		try{
			stmtAddLocationAnnotation.clearBatch();
			int numAdded = 0;
			dbc.setAutoCommit(false);
			// annoTags and annotations must be at least as long as locations; they are indexed in
			// parallel.
			for(int i=0; i<locations.length; i++){
				stmtAddLocationAnnotation.setInt(1, locations[i].getUNIQUE_ID());
				stmtAddLocationAnnotation.setString(2, annoTags[i]);
				stmtAddLocationAnnotation.setString(3, annotations[i]);					
				stmtAddLocationAnnotation.addBatch();						
				if(++numAdded==50000){
					stmtAddLocationAnnotation.executeBatch();
					dbc.commit();
					stmtAddLocationAnnotation.clearBatch();
					numAdded=0;
				}
			}
			if(numAdded > 0){
				stmtAddLocationAnnotation.executeBatch();
				dbc.commit();
				stmtAddLocationAnnotation.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			dbc.setAutoCommit(true);
		}
	}	
	
	

	/**
	 * Takes List of Object Arrays, of length 3.
	 * Object[0] = Integer - LOCATION_ID
	 * Object[1] = String - LOCATION_ANNO_TAG
	 * Object[2] = String - LOCATION_ANNO
	 */
	public synchronized void locationAnno_UPDATE(LocationSet locationSet, List<Object[]> idTagDesc)
			throws SQLException{
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".LOCATION_ANNO_TABLE")
			.append(locationSet.getUNIQUE_ID()).append(" SET LOCATION_ANNO_TAG=?, LOCATION_ANNO=? ")
			.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		try{
			dbc.setAutoCommit(false);
			int numAdded = 0;
			int i=0;
			for(Object[] data : idTagDesc){
				stmt.setString(1, (String)data[1]);
				stmt.setString(2, (String)data[2]);
				stmt.setInt(3, (Integer)data[0]);
				stmt.addBatch();
				if(++numAdded==50000){
					stmt.executeBatch();
					dbc.commit();
					stmt.clearBatch();
					numAdded=0;
				}
				i++;
			}
			if(numAdded > 0){
				stmt.executeBatch();
				dbc.commit();
				stmt.clearBatch();
			}
		} catch (Exception e){
			throw new SQLException(e);
		} finally{
			stmt.close();
			dbc.setAutoCommit(true);
		}
	}
	
	public synchronized boolean locationAnno_UPDATE(LocationSet locationSet, 
			Location location, String annoTag, String annotation) throws SQLException{
		String sql = new StringBuilder()
			.append("UPDATE ").append(schema).append(".LOCATION_ANNO_TABLE")
			.append(locationSet.getUNIQUE_ID()).append(" SET LOCATION_ANNO_TAG=?, LOCATION_ANNO=? ")
			.append(" WHERE LOCATION_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		
		stmt.setString(1, annoTag);
		stmt.setString(2, annotation);
		stmt.setInt(3, location.getUNIQUE_ID());
		int rows = stmt.executeUpdate();
		
		stmt.close();
		// True only when exactly one annotation row was updated; a location with no annotation row
		// yields false.
		return rows == 1;
	}
	
	
	
	public synchronized void locationAnno_REMOVE(LocationSet locationSet, List<Integer> locationIDs)
			throws SQLException{
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID() + " WHERE LOCATION_ID=?");
		// All IDs go into one batch under the connection's current commit mode; an empty list
		// executes an empty batch.
		for(Integer id : locationIDs){
			stmt.setInt(1, id);
			stmt.addBatch();
		}
		stmt.executeBatch();
		stmt.clearBatch();
		stmt.close();
	}
	
	/**
	 * Deletes all location annotations of the location set. Users must be very careful with this method.
	 */
	public synchronized boolean locationAnno_REMOVE(LocationSet locationSet) throws SQLException{
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema 
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		return rowCount > 0;
	}
	//***************************************LOCATIONANNO CRUD**************************************************
	
	public synchronized boolean locationSet_CONTAINS_LOCATIONANNO(LocationSet locationSet) throws SQLException{
		// Tiled location sets return false without querying their annotation table.
		if(locationSet.getLocationType() == LocationType.Tiled)
			return false; //Tiled LS's have no location annotations
		String sql = "SELECT LOCATION_ID FROM " + schema 
				+ ".LOCATION_ANNO_TABLE" + locationSet.getUNIQUE_ID()
				+ " FETCH FIRST ROW ONLY";
		PreparedStatement stmt = dbc.prepareStatement(sql);
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			results.close();
			stmt.close();
			return true;
		}
		else{
			results.close();
			stmt.close();
			return false;
		}
	}
	
	public synchronized long locationSet_LOCATION_COUNT(LocationSet locationSet) throws SQLException{
		String sql = new StringBuilder()
				.append("SELECT LOCATION_COUNT FROM ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		
		ResultSet results = stmt.executeQuery();
		if(results.next()){
			long count = results.getInt(1);
			results.close();
			stmt.close();
			//counts above Integer.MAX_VALUE are stored as negative ints
			if(count < 0)
				count = Integer.MAX_VALUE + -1L*count;
			return count;
		}
		results.close();
		stmt.close();
		throw new SQLException("Count query for Location Set " + locationSet.getName() + " failed.");
	}
	
	/**
	 * Requires Downcast of location count to int
	 */
	public synchronized void locationSet_SET_LOCATION_COUNT_AND_BUILD_SORT_TABLE(LocationSet locationSet, long count) throws SQLException{
		String sql = new StringBuilder()
				.append("UPDATE ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" SET LOCATION_COUNT=? ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// The encoding runs from 2147483648 to MAX_VALUE - Integer.MIN_VALUE, i.e. 4294967295,
		// stored as -1 to MIN_VALUE; e.g. 3000000000 becomes -852516353. The int cast in the next
		// lines is lossless only within that range.
		if(count > Integer.MAX_VALUE)
			count = Integer.MAX_VALUE-count;
		
		stmt.setInt(1, (int)count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());
		stmt.executeUpdate();
		stmt.close();
		
		// Both the calls below receive the encoded value, not the original count, when count
		// exceeds Integer.MAX_VALUE.
		locations_BUILD_SORT_LOOKUP(locationSet, count);
		
		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, count);
	}
	
	public synchronized void locationSet_SET_GROUP_COUNT(LocationSet locationSet, long count) throws SQLException{
		String sql = new StringBuilder()
				.append("UPDATE ").append(schema).append(".LOCATIONSET_TABLE ")
				.append(" SET GROUP_COUNT=? ")
				.append(" WHERE LOCATIONSET_ID=?").toString();
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// The location set gets the unencoded group count; only the database column is encoded.
		locationSet.setNumGroups(count);
		if(count > Integer.MAX_VALUE)
			count = Integer.MAX_VALUE-count;
		
		stmt.setInt(1, (int)count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());
		stmt.executeUpdate();
		stmt.close();
		
		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, count);
	}

	
}
