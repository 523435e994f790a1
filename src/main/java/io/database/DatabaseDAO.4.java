package io.database;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignedLocation;
import annotations.align.PreDBAlignedLocation;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.GroupedLocation;
import annotations.location.Location;

import io.database.initialize.JavaDBHelper;

import java.io.File;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every public method is synchronized on the instance, so the shared connection, its auto-commit
 * switching and the cached statements are used by one thread at a time.
 */
public class DatabaseDAO {

	// Stored STRAND value for the plus strand
	public static short PLUS = 0;

	// One sort lookup entry is stored per this many locations
	private static int PAGE_SIZE = 1000;

	/*
	 * Database variables
	 */

	private final JavaDBHelper dbh = new JavaDBHelper(false);

	private Connection dbc;

	private StatementManager sm;
	private TableManager tm;

	private final String schema;

	/*************************************************************************************************/
	/*************************************************************************************************/
	// LocationSet functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	public synchronized void locationSet_SET_LOCATION_COUNT(
			LocationSet locationSet, long count) throws SQLException {
		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATION_COUNT=? " + " WHERE "
				+ "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		// Counts that do not fit into an INT column are stored as negative
		// values
		if (count > Integer.MAX_VALUE) {
			// Counts above Integer.MAX_VALUE are folded into negative numbers, e.g.
			// Integer.MAX_VALUE + 5 is stored as -5. The read side adds the magnitude back onto
			// Integer.MAX_VALUE. This only fits the INT column for counts up to 2 *
			// Integer.MAX_VALUE + 1.
			count = Integer.MAX_VALUE - count;
		}

		stmt.setInt(1, (int) count);
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		stmt.executeUpdate();
		stmt.close();

		// By this point count holds the stored form, so the fetcher gets the negative value for
		// counts above Integer.MAX_VALUE.
		DatabaseFetcher.getInstance().locationSet_CHANGE_LOCATION_COUNT(locationSet, count);
	}

	/**
	 * Updates the name, description, project and location type of a
	 * LocationSet.
	 * 
	 * @param locationSet
	 * @return true if exactly one row was updated
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(
			LocationSet locationSet)
			throws SQLException {

		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATIONSET_NAME=?, " + "LOCATIONSET_DESC=?,"
				+ "EXPERIMENT_ID=?, " + "LOCATION_TYPE=? "

				+ " WHERE " + "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, locationSet.getName());
		stmt.setString(2, locationSet.getDescription());
		// Global sets have no project and are stored with EXPERIMENT_ID -100.
		final int projectID = locationSet.isGlobal() ? -100 : locationSet
				.getProjectAnno().getUNIQUE_ID();
		stmt.setInt(3, projectID);
		stmt.setInt(4, locationSet.getLocationType().getValue());
		stmt.setInt(5, locationSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();

		stmt.close();

		// A LOCATIONSET_ID that matches no row yields false.
		return (rows == 1);
	}

	/**
	 * If you change this on an un-empty table, you will get null returns and
	 * exceptions. Use with care.
	 * 
	 * @param locationSet
	 * @param newType
	 * @return true if exactly one row was updated
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_UPDATE_TYPE_USE_WITH_CARE(
			LocationSet locationSet, LocationType newType)
			throws SQLException {

		String sql = "UPDATE " + schema + ".LOCATIONSET_TABLE " + " SET "
				+ "LOCATION_TYPE=? " + " WHERE "
				+ "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, newType.getValue());
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		int rows = stmt.executeUpdate();

		stmt.close();

		return (rows == 1);
	}

	/**
	 * Does not set created date or count in supplied Location Set. Use
	 * setCreatedDate to manually enter that data in the Location Set Object.
	 * 
	 * @param locationSet
	 * @return a copy of the LocationSet carrying the new UNIQUE_ID
	 * @throws SQLException
	 */
	public synchronized LocationSet locationSet_ADD(LocationSet locationSet)
			throws SQLException {
		String sql = "INSERT INTO "
				+ schema
				+ ".LOCATIONSET_TABLE"
				+ " (GENOME_ID, LOCATIONSET_NAME, LOCATIONSET_DESC, LOCATION_TYPE, EXPERIMENT_ID, LOCATION_COUNT, CREATED_DATE)"
				+ " VALUES(?,?,?,?,?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql,
				Statement.RETURN_GENERATED_KEYS);

		if (locationSet.getSequenceSet().getUNIQUE_ID() == -1)
			throw new SQLException(
					"New LocationSet must have Sequence Set with UNIQUE_ID != -1");

		// The row ID is generated by the database, so only unsaved sets (ID -1) are accepted.
		// Their Sequence Set must already be stored.
		if (locationSet.getUNIQUE_ID() != -1)
			throw new SQLException("New LocationSet must have UNIQUE_ID of -1");

		final int PROJECT_ID = locationSet.isGlobal() ? -100 : locationSet
				.getProjectAnno().getUNIQUE_ID();

		stmt.setInt(1, locationSet.getSequenceSet().getUNIQUE_ID());
		stmt.setString(2, locationSet.getName());
		stmt.setString(3, locationSet.getDescription());
		stmt.setInt(4, locationSet.getLocationType().getValue());
		stmt.setInt(5, PROJECT_ID);
		// LOCATION_COUNT starts at 0. The created date is stored as epoch milliseconds.
		stmt.setInt(6, 0);
		stmt.setLong(7, locationSet.getCreatedDate().getTime());

		stmt.executeUpdate();

		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		final int UNIQUE_ID = results.getInt(1);
		results.close();
		stmt.close();

		// The caller's object keeps UNIQUE_ID -1, and only the returned copy carries the new ID.
		LocationSet newLocationSet = locationSet.clone(UNIQUE_ID);

		// Runs after the insert because the per-set tables are named after the generated ID.
		tm.createTables(newLocationSet);

		return newLocationSet;
	}

	/**
	 * Also drops the location table associated with this LocationSet. Be
	 * careful.
	 * 
	 * @param locationSet
	 * @return true if the LocationSet row was deleted
	 * @throws SQLException
	 */
	public synchronized boolean locationSet_REMOVE(LocationSet locationSet)
			throws SQLException {

		// Background frequency rows are deleted only when the lookup finds some.
		if (locationSet_GET_BG_FREQ_ACGT(locationSet,
				locationSet.getSequenceSet()) != null) {
			PreparedStatement stmt = dbc
					.prepareStatement("DELETE FROM " + schema
							+ ".BG_FREQ_TABLE WHERE LOCATIONSET_ID=?");
			stmt.setInt(1, locationSet.getUNIQUE_ID());
			stmt.executeUpdate();
			stmt.close();
		}

		tm.dropTables(locationSet);

		// Only AlignmentBlock sets have a row in ALIGN_ANNO_TABLE.
		if (locationSet.getLocationType() == LocationType.AlignmentBlock) {
			PreparedStatement stmtDeleteAnno = dbc
					.prepareStatement("DELETE FROM " + schema
							+ ".ALIGN_ANNO_TABLE WHERE LOCATIONSET_ID=?");
			stmtDeleteAnno.setInt(1, locationSet.getUNIQUE_ID());
			stmtDeleteAnno.executeUpdate();
			stmtDeleteAnno.close();
		}

		// The LocationSet row is deleted last, after the rows and tables keyed by its ID.
		PreparedStatement stmt = dbc
				.prepareStatement("DELETE FROM " + schema
						+ ".LOCATIONSET_TABLE WHERE LOCATIONSET_ID=?");
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		return rowCount > 0;
	}

	/**
	 * Loads all Location Sets stored in the database.
	 * 
	 * @return the Location Sets
	 * @throws SQLException
	 */
	public synchronized Set<LocationSet> locationSets_GET_ALL()
			throws SQLException {
		String sql = "SELECT LOCATIONSET_ID, LOCATIONSET_NAME, LOCATIONSET_DESC, LOCATION_TYPE, GENOME_ID, EXPERIMENT_ID, GROUP_COUNT, CREATED_DATE FROM "
				+ schema + ".LOCATIONSET_TABLE";
		Statement stmt = dbc.createStatement();

		ResultSet results = stmt.executeQuery(sql);

		Set<LocationSet> lsSet = new HashSet<LocationSet>();

		while (results.next()) {
			final int LOCATIONSET_ID = results.getInt(1);
			final String LOCATIONSET_NAME = results.getString(2);
			final String LOCATIONSET_DESC = results.getString(3);
			final int LOCATION_TYPE = results.getInt(4);
			final int SEQSET_ID = results.getInt(5);

			// Global Location Sets are stored with an EXPERIMENT_ID of -100
			// instead of NULL.
			final int EXPERIMENT_ID = results.getInt(6);

			// Counts that did not fit into the INT column are stored as
			// negative values; convert them back.
			long GROUP_COUNT = results.getInt(7);
			if (GROUP_COUNT < 0) {
				// Reverses the negative encoding: a stored -5 becomes Integer.MAX_VALUE + 5. Since
				// GROUP_COUNT is a long, even Integer.MIN_VALUE negates without overflow.
				GROUP_COUNT = Integer.MAX_VALUE + -1 * GROUP_COUNT;
			}

			final Date createdDate = new Date(results.getLong(8)); // CREATED_DATE

			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance()
					.sequenceSet_GET_BY_ID(SEQSET_ID);
			// Result set and statement are closed before throwing.
			if (SEQUENCE_SET == null) {
				results.close();
				stmt.close();
				throw new SQLException(
						"Sequence Set for Location Set not found in AnnoIndex ("
								+ SEQSET_ID + ")");
			}

			ProjectAnno proj = null;
			// -100 marks a global set, which has no project.
			if (EXPERIMENT_ID == -100) {
				proj = null;
			} else {

				proj = AnnoIndex.getInstance().projectAnno_GET_BY_ID(
						EXPERIMENT_ID);

				if (proj == null)
					throw new SQLException(
							"Project for Location Set not found in AnnoIndex ("
									+ EXPERIMENT_ID + ")");
			}

			LocationSet ls = new LocationSet(LOCATIONSET_ID, LOCATIONSET_NAME,
					LOCATIONSET_DESC, LocationType.getValue(LOCATION_TYPE),
					proj, SEQUENCE_SET);
			ls.setNumGroups(GROUP_COUNT);
			ls.setCreatedDate(createdDate);

			lsSet.add(ls);
		}
		results.close();
		stmt.close();

		// Done in a second pass, after the listing result set and statement are closed.
		for (LocationSet ls : lsSet) {
			ls.setContainsAnnotatedLocations(locationSet_CONTAINS_LOCATIONANNO(ls));
		}
		return lsSet;
	}

	/*************************************************************************************************/
	/*************************************************************************************************/
	// Alignment Functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	/**
	 * Gets the Aligned Sequence Names
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @return The sequence names, split from the stored '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized String[] align_anno_GET(LocationSet locationSet)
			throws SQLException {

		String sql = "SELECT NAMES FROM " + schema
				+ ".ALIGN_ANNO_TABLE WHERE LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);
		stmt.setInt(1, locationSet.getUNIQUE_ID());
		ResultSet rs = stmt.executeQuery();

		String concat = "";

		while (rs.next())
			concat = rs.getString(1);

		rs.close();
		stmt.close();

		// With no row this returns a single empty string, not an empty array. If several rows
		// match, the last one wins.
		return concat.split("\\|");
	}

	/**
	 * Update the Aligned Sequence Names
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param names
	 *            The names, stored as a '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized void align_anno_UPDATE(LocationSet locationSet,
			String[] names) throws SQLException {

		StringBuilder sb = new StringBuilder();
		// Names are joined with '|', so a name containing '|' would come back as several names.
		for (int i = 0; i < names.length; i++) {
			if (i != 0) {
				sb.append("|");
			}
			sb.append(names[i]);
		}

		String sql = "UPDATE " + schema + ".ALIGN_ANNO_TABLE" + " SET "
				+ "NAMES=? " + " WHERE " + "LOCATIONSET_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setString(1, sb.toString());
		stmt.setInt(2, locationSet.getUNIQUE_ID());

		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Set the aligned sequence names when creating a new location set.
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param names
	 *            The names, stored as a '|' delimited string.
	 * @throws SQLException
	 */
	public synchronized void align_anno_ADD(LocationSet locationSet,
			String[] names) throws SQLException {

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < names.length; i++) {
			if (i != 0) {
				sb.append("|");
			}
			sb.append(names[i]);
		}

		String sql = "INSERT INTO " + schema + ".ALIGN_ANNO_TABLE"
				+ " (LOCATIONSET_ID, NAMES)" + " VALUES(?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sql);

		stmt.setInt(1, locationSet.getUNIQUE_ID());
		stmt.setString(2, sb.toString());

		stmt.executeUpdate();

		stmt.close();
	}

	/**
	 * Gets the Aligned Sequences
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param location
	 * @return The aligned sequences, at least one entry per genome.
	 * @throws SQLException
	 */
	public synchronized String[] align_GET_SEQS(LocationSet locationSet,
			AlignedLocation location) throws SQLException {

		PreparedStatement stmtGetAlignSeqsForLocation = sm
				.getStmtLs2alignGetSeqs(locationSet);
		stmtGetAlignSeqsForLocation.setInt(1, location.getUNIQUE_ID());
		// The Clob is read while the transaction stays open. The finally block switches
		// auto-commit back on whether or not the read fails.
		dbc.setAutoCommit(false);

		try {

			ResultSet rs = stmtGetAlignSeqsForLocation.executeQuery();

			// If no row matches, seq stays null, and the resulting exception is rethrown as
			// SQLException.
			String[] seq = null;

			while (rs.next()) {
				Clob seqs = rs.getClob(1);
				// This should be no larger than an INT
				seq = seqs.getSubString(1, (int) seqs.length()).split("\\|");
			}

			rs.close();

			// split drops trailing empty strings, so genomes whose sequences were null at the end
			// go missing. Padding restores the length with nulls: for 3 genomes, "ACG|+|" splits
			// to ["ACG","+"] and is returned as ["ACG","+",null]. Entries of "+" are returned as
			// stored, not expanded.
			if (seq.length >= location.getGenomes().length) {
				return seq;
			} else {
				String[] newseq = new String[location.getGenomes().length];
				for (int i = 0; i < seq.length; i++) {
					newseq[i] = seq[i];
				}
				return newseq;
			}

		} catch (Exception e) {
			throw new SQLException(e);

		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/**
	 * Sets the scores and headers of an AlignedLocation.
	 * 
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @param location
	 * @throws SQLException
	 */
	public synchronized void align_LOAD_HEADERS_AND_SCORES(
			LocationSet locationSet, AlignedLocation location)
			throws SQLException {

		PreparedStatement stmtGetAlignForLocation = sm
				.getStmtLs2alignGet(locationSet);

		stmtGetAlignForLocation.setInt(1, location.getUNIQUE_ID());
		dbc.setAutoCommit(false);

		try {

			ResultSet rs = stmtGetAlignForLocation.executeQuery();

			while (rs.next()) {

				final String[] headers = rs.getString(1).split("\\|");

				Clob scores = rs.getClob(2);
				String[] scoreSplit = scores
						.getSubString(1, (int) scores.length()).split("\\|");

				// Rows are sized by the header count, but the stored score string begins with '|'.
				// So index 0 gets an empty array, and each digit becomes one window score. For 3
				// genomes, "|12|3" gives [], [1,2], [3]. Trailing empty entries are dropped by
				// split, which leaves those rows null.
				int[][] scoreInts = new int[headers.length][];
				for (int i = 0; i < scoreSplit.length; i++) {
					scoreInts[i] = new int[scoreSplit[i].length()];
					for (int pos = 0; pos < scoreSplit[i].length(); pos++) {
						// Each window score is read as a single character, so stored scores must
						// be single digits 0-9. A stored 12 comes back as two windows, 1 and 2.
						scoreInts[i][pos] = Integer.parseInt(scoreSplit[i]
								.substring(pos, pos + 1));
					}
				}

				location.setScores(scoreInts);
				location.setHeaders(headers);
			}
			rs.close();

		} catch (Exception e) {
			throw new SQLException(e);

		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/**
	 * Adds an Alignment Block to a Location Set
	 * 
	 * @param alignBlock
	 * @param locationSet
	 *            This should be a LocationSet object of type AlignmentBlock.
	 * @throws Exception
	 */
	public synchronized void align_ADD(PreDBAlignedLocation alignBlock,
			LocationSet locationSet) throws Exception {

		final int LOCATION_ID = alignBlock.getUNIQUE_ID();

		final int numGenomes = alignBlock.getGenomes().length;

		StringBuilder headerSB = new StringBuilder();
		for (int i = 0; i < numGenomes; i++) {
			if (i > 0) {
				headerSB.append("|");
			}
			// Null headers become "N/A" so that every genome keeps a header slot.
			if (alignBlock.getHeaders()[i] == null) {
				headerSB.append("N/A");
			} else {
				headerSB.append(alignBlock.getHeaders()[i]);
			}
		}

		final int[][] seq2windowScore = alignBlock.getScores();
		StringBuffer winScores = new StringBuffer();

		// Genome 0 gets no scores. Every other genome is prefixed with '|', so the string starts
		// with a separator and a null score row leaves an empty slot, which keeps positions
		// aligned with the headers.
		for (int i = 1; i < numGenomes; i++) {
			winScores.append("|");
			if (seq2windowScore[i] != null) {
				for (int win = 0; win < seq2windowScore[i].length; win++) {
					winScores.append(seq2windowScore[i][win]);
				}
			}
		}

		StringBuffer seqs = new StringBuffer();

		for (int i = 0; i < numGenomes; i++) {
			if (i > 0) {
				seqs.append("|");
			}

			// Sequences identical to the first one are stored as "+"
			if (alignBlock.getAlignSeqs()[i] != null) {
				if (i != 0 && alignBlock.getAlignSeqs()[i]
						.equals(alignBlock.getAlignSeqs()[0])) {
					seqs.append("+");
				} else {
					seqs.append(alignBlock.getAlignSeqs()[i]);
				}
			}
		}

		PreparedStatement stmtAddAlign = sm.getStmtLs2alignAdd(locationSet);

		// The insert is committed explicitly. Auto-commit is restored in finally even when writing
		// a Clob or executing throws.
		dbc.setAutoCommit(false);

		try {
			stmtAddAlign.setInt(1, LOCATION_ID);
			stmtAddAlign.setString(2, headerSB.toString());
			Clob c = dbc.createClob();
			Writer w = c.setCharacterStream(1);
			w.write(winScores.toString());
			w.flush();
			w.close();
			Clob c2 = dbc.createClob();
			Writer w2 = c2.setCharacterStream(1);
			w2.write(seqs.toString());
			w2.flush();
			w2.close();
			stmtAddAlign.setClob(3, c);
			stmtAddAlign.setClob(4, c2);

			stmtAddAlign.executeUpdate();
			// The statement is cached per LocationSet by the StatementManager, so its parameters
			// are cleared and it is not closed here.
			stmtAddAlign.clearParameters();
			dbc.commit();

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			dbc.setAutoCommit(true);
		}

	}

	/**
	 * Adds an AlignmentBlock from already serialized headers, scores and
	 * sequences.
	 */
	public synchronized void align_ADD(int LOCATION_ID, String headers,
			String scores, String seqs, LocationSet locationSet, int bin)
			throws Exception {

		PreparedStatement stmtAddAlign = sm.getStmtLs2alignAdd(locationSet);

		dbc.setAutoCommit(false);

		try {
			stmtAddAlign.setInt(1, LOCATION_ID);
			stmtAddAlign.setString(2, headers);
			Clob c = dbc.createClob();
			Writer w = c.setCharacterStream(1);
			w.write(scores);
			w.flush();
			w.close();
			Clob c2 = dbc.createClob();
			Writer w2 = c2.setCharacterStream(1);
			w2.write(seqs);
			w2.flush();
			w2.close();
			stmtAddAlign.setClob(3, c);
			stmtAddAlign.setClob(4, c2);

			stmtAddAlign.executeUpdate();
			stmtAddAlign.clearParameters();
			dbc.commit();

		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			dbc.setAutoCommit(true);
		}
	}

	/*************************************************************************************************/
	/*************************************************************************************************/
	// Location functions
	/*************************************************************************************************/
	/*************************************************************************************************/

	public synchronized void locations_ADD_FROM_FILE_AND_CREATE_INDEX(
			LocationSet locationSet, File inFile) throws SQLException {

		String tableName = "LOCATION_TABLE" + locationSet.getUNIQUE_ID();

		String indexName = "locLookup" + locationSet.getUNIQUE_ID();

		// Drop the index before the import; it is rebuilt afterwards.
		if (dbh.containsIndex(tableName, indexName)) {
			final String sql = "DROP INDEX " + schema + "." + indexName;
			Statement statement = dbc.createStatement();
			statement.execute(sql);
			statement.close();
		}

		// Must run before the import, because the grouped import names GROUP_NUM, GROUP_START and
		// GROUP_END.
		if (locationSet.getNumGroups() > 0) {
			// We're making grouped Location objects. Upgrade tables to have
			// needed columns.
			tm.upgradeToGroupedTables(locationSet);
		}

		// Quotes in the file path are escaped for the SQL string literal
		final String fileName = String.valueOf(inFile).replace("'", "''");

		// Write TABLE here
		String sql;
		if (locationSet.getNumGroups() == 0) {
			// The file's columns must come in the listed order. The null delimiters take Derby's
			// defaults, and the final 0 appends to existing rows instead of replacing them.
			sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('" + schema + "' "
					+ ", '" + tableName + "', " + "'MIN_X, MAX_X, STRAND"
					+ ", CHROMOSOME_ID, BIN', null, '" + fileName
					+ "', null, null, null, 0)";
		} else {
			sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA ('"
					+ schema
					+ "' "
					+ ", '"
					+ tableName
					+ "', "
					+ "'MIN_X, MAX_X, STRAND"
					+ ", CHROMOSOME_ID, BIN, GROUP_NUM, GROUP_START, GROUP_END', null, '"
					+ fileName + "', null, null, null, 0)";
		}

		Statement stmt = dbc.createStatement();
		stmt.executeUpdate(sql);
		stmt.close();

		// Rebuild index
		final String sqlIndex = "CREATE INDEX " + indexName + " ON " + schema
				+ "." + tableName + " (CHROMOSOME_ID, BIN)";

		stmt = dbc.createStatement();
		stmt.executeUpdate(sqlIndex);
		stmt.close();

		if (locationSet.getNumGroups() > 0) {
			// We're making grouped Location objects. Need to fill in group
			// counts.
			locationSet_SET_GROUP_COUNT(locationSet, locationSet.getNumGroups());
		}
	}

	private synchronized void locations_BUILD_SORT_LOOKUP(
			LocationSet locationSet, long numLocs) throws SQLException {
		String sqlGet = "SELECT CHROMOSOME_ID, MIN_X FROM " + schema
				+ ".LOCATION_TABLE" + locationSet.getUNIQUE_ID()
				+ " ORDER BY LOCATION_ID ASC";
		PreparedStatement stmtGet = dbc.prepareStatement(sqlGet);

		String sqlAdd = "INSERT INTO " + schema + ".SORT_LOCS_TABLE"
				+ locationSet.getUNIQUE_ID() + " (LOC_ID, CHROMOSOME_ID, MIN_X)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtAdd = dbc.prepareStatement(sqlAdd);

		ResultSet results = stmtGet.executeQuery();

		int locNumber = 0;
		int batchNum = 0;
		while (results.next()) {
			// One lookup row is written per PAGE_SIZE locations, in LOCATION_ID order. locNumber
			// is incremented first, so LOC_ID holds the 1-based row position (1, 1001, 2001, ...),
			// not the LOCATION_ID.
			boolean doEntry = locNumber % PAGE_SIZE == 0;
			locNumber++;
			if (doEntry) {
				stmtAdd.setInt(1, locNumber);
				stmtAdd.setInt(2, results.getInt(1));
				stmtAdd.setInt(3, results.getInt(2));
				stmtAdd.addBatch();

				batchNum++;
				// The batch is flushed every 1001 queued entries, and the remainder is flushed
				// after the loop.
				if (batchNum > 1000) {
					stmtAdd.executeBatch();
					batchNum = 0;
				}
			}
		}

		if (batchNum > 0) {
			stmtAdd.executeBatch();
		}

		results.close();
		stmtAdd.close();
		stmtGet.close();
	}

	private synchronized List<Location> locations_GET_FROM_LOCATIONSET_AND_CHROMOSOME(
			LocationSet locationSet, Sequence chromosomeAnno)
			throws SQLException {

		PreparedStatement stmtGetLocationForChromosome = sm
				.getStmtLs2locGetForChrom(locationSet);
		stmtGetLocationForChromosome.setInt(1, chromosomeAnno.getUNIQUE_ID());

		List<Location> locationList = new ArrayList<Location>();

		ResultSet results = stmtGetLocationForChromosome.executeQuery();

		while (results.next()) {
			// Columns are MIN_X, MAX_X, STRAND and one more int that the Location constructor
			// takes first. The statement is cached, so it is only cleared here.
			locationList.add(new Location(results.getInt(1), results.getInt(2),
					results.getInt(3), results.getShort(4) == PLUS,
					chromosomeAnno));
		}

		results.close();
		stmtGetLocationForChromosome.clearParameters();

		return locationList;
	}

	/**
	 * Creates brand new location object from ID.
	 * 
	 * @param locationSet
	 * @param LOCATION_ID
	 * @return the location, or null if no row has this ID
	 * @throws SQLException
	 */
	public synchronized Location location_GET_FROM_ID(LocationSet locationSet,
			int LOCATION_ID) throws SQLException {

		PreparedStatement stmtGetLocationFromID = sm
				.getStmtLs2locGetForID(locationSet);
		stmtGetLocationFromID.setInt(1, LOCATION_ID);

		ResultSet results = stmtGetLocationFromID.executeQuery();

		// Grouped sets return seven columns, ending with group number, start and end. Ungrouped
		// sets return four.
		if (locationSet.isGrouped()) {
			if (results.next()) {
				final int minX = results.getInt(1);
				final int maxX = results.getInt(2);
				final boolean plus = (results.getShort(3) == PLUS);
				final Sequence chromo = AnnoIndex.getInstance()
						.sequence_GET_BY_ID(results.getInt(4));
				final int groupNum = results.getInt(5);
				final int groupStart = results.getInt(6);
				final int groupEnd = results.getInt(7);

				Location loc = new GroupedLocation(LOCATION_ID, minX, maxX,
						plus, chromo, groupNum, groupStart, groupEnd);
				stmtGetLocationFromID.clearParameters();
				results.close();
				return loc;
			}
		} else {

			if (results.next()) {
				Location loc = new Location(LOCATION_ID, results.getInt(1),
						results.getInt(2), results.getShort(3) == PLUS, AnnoIndex
								.getInstance().sequence_GET_BY_ID(
										results.getInt(4)));
				stmtGetLocationFromID.clearParameters();
				results.close();
				return loc;
			}
		}

		// No matching row gives null.
		results.close();
		return null;
	}

}
