package io.database;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.MotifType;
import annotations.indices.AnnoIndex;
import annotations.location.gene.GeneAnno;
import annotations.motifs.AffinityMotifAnno;
import annotations.motifs.SeqMotifAnno;

import io.database.initialize.JavaDBHelper;
import io.flatfiles.tiled.BinnedDataWriter;
import io.flatfiles.tiled.PrimaryDataWriter;
import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledLocation;
import io.flatfiles.tiled.WiggleHeader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utilities.ontology.EvidenceCode;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAspect;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoSubset;

/**
 * Data access for the GO and tiled-set tables in one schema. The public methods that touch the
 * database are synchronized, so calls on one instance use the shared connection one at a time.
 */
public class DatabaseDAO {
	private boolean isConnected = false;
	
	private final JavaDBHelper dbh = new JavaDBHelper(false);

	private Connection dbc;
	
	private StatementManager sm;
	
	private TableManager tm;
	
	private final String schema;

////////////
///////////
// methods for GO
/////////
///////////

	public synchronized void goTable_DROP_AND_CREATE(List<GoSubset> subsets, List<GoAnnotation> goAnnotationsThatWillGetSorted) throws SQLException {
		// The caller's list is sorted in place by GO id, so the caller sees the new order
		// afterwards; the GO_TABLE rows are then batched in ascending id order.
		Collections.sort(goAnnotationsThatWillGetSorted, new Comparator<GoAnnotation>() {
		    @Override
			public int compare( final GoAnnotation arg0, final GoAnnotation arg1 ) {
		    	int id1 = arg0.getId();
		    	int id2 = arg1.getId();
		    	
				if ( id1 < id2 ) { return -1; }
				else if ( id1 > id2 ) { return 1; }
				else { return 0; } 
		    }
		});
		
		// Any existing GO tables are dropped first, so this method replaces all stored GO data
		// rather than merging with it.
		if (dbh.containsTable("GO_TABLE")) {
			tm.dropGoTables();
			
		}
		
		tm.createGoTable(goAnnotationsThatWillGetSorted, subsets.size());
		
		// subsets are numbered from 1 in sorted order
		Map<GoSubset, Integer> subset2number = new HashMap<GoSubset, Integer>();
		List<GoSubset> sortedSubsets = new ArrayList<GoSubset>( subsets );
		Collections.sort(sortedSubsets);
		// Numbering starts at 1 and follows the natural order of GoSubset. Both inserts read this
		// one map, so each subset has the same number in both tables.
		int id = 1;
		for (GoSubset gs : sortedSubsets) {
			subset2number.put(gs, id);
			id++;
		}
		
///////////
///////////
// insert GO annotations
/////////
///////////
		{
			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".GO_TABLE")
			.append(" (ID, NAMESPACE, NAME, DESCRIPTION, ALT_IDS, IS_A, PART_OF, REGULATES, SUBSET)")
			.append(" VALUES(?,?,?,?,?,?,?,?,?)").toString();

			PreparedStatement stmt = dbc.prepareStatement(sql);

			for(GoAnnotation goa : goAnnotationsThatWillGetSorted) {
				stmt.setInt(1, goa.getId());
				stmt.setInt(2, goa.getAspect().getVal());
				stmt.setString(3, goa.getName());
				stmt.setString(4, goa.getDescription());
				stmt.setString(5, GoAnnotation.concatenateObjects( goa.getAltIds(), "|" ));
				stmt.setString(6, GoAnnotation.concatenateIds( goa.getIsaParentSet(), "|" )); 
				stmt.setString(7, GoAnnotation.concatenateIds( goa.getPartOfParentSet(), "|" ) );
				stmt.setString(8, GoAnnotation.concatenateIds( goa.getRegulatesParentSet(), "|" ));
				// SUBSET holds the numbers from subset2number joined by "|", not subset names. For
				// example, the subsets numbered 2 and 5 are stored as "2|5". These numbers must
				// match the IDs written to GOSUBSETS_TABLE below, because goTable_GET_ALL maps
				// them back through those IDs.
				stmt.setString(9, GoAnnotation.concatenateSubsets( subset2number, goa.getSubsets(), "|"));

				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();
		}
		
		
///////////
///////////
// GO subsets
/////////
///////////
		{		
			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".GOSUBSETS_TABLE")
			.append(" (ID, SUBSET, DESCRIPTION)")
			.append(" VALUES(?,?,?)").toString();

			PreparedStatement stmt = dbc.prepareStatement(sql);

			for(GoSubset subset : sortedSubsets) {
				stmt.setInt(1, subset2number.get(subset));
				stmt.setString(2, subset.getName());
				stmt.setString(3, subset.getDesc());

				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();		
			
		}
		

	}
	
	
	public synchronized boolean goOntologyTableExists() throws SQLException {
		return dbh.containsTable("GO_TABLE");
	}
	
	public synchronized boolean goOntologyForGeneTableExists(LocationSet locationSet) throws SQLException {
		return dbh.containsTable("GO2GENE_TABLE" + locationSet.getUNIQUE_ID());
	}
	

	public synchronized Map<Integer,GoSubset> goSubsets_GET_ALL() throws SQLException {
		if (!dbh.containsTable("GOSUBSETS_TABLE")) { 
			return new HashMap<Integer,GoSubset>();
		}
		
		String sqlSubset = "SELECT ID, SUBSET, DESCRIPTION FROM " + schema + ".GOSUBSETS_TABLE";

		Statement stmtSubset = dbc.createStatement();
		ResultSet rsSubset = stmtSubset.executeQuery(sqlSubset);
		
		Map<Integer,GoSubset> id2subset = new HashMap<Integer, GoSubset>();
		
		while(rsSubset.next()) {
			int id = rsSubset.getInt(1);
			String subset = rsSubset.getString(2);
			String desc = rsSubset.getString(3);
			
			id2subset.put(id, new GoSubset(subset, desc));
		}
		
		rsSubset.close();
		stmtSubset.close();
		
		return id2subset;
	}
	
	public synchronized Map<Integer,GoAnnotation> goTable_GET_ALL() throws SQLException {
		if (!dbh.containsTable("GO_TABLE")) { 
			return new HashMap<Integer,GoAnnotation>();
		}
		
		
		Map<Integer,GoSubset> id2subset = goSubsets_GET_ALL();
		
		
		String sql = "SELECT  ID, NAMESPACE, NAME, DESCRIPTION, ALT_IDS, IS_A, PART_OF, REGULATES, SUBSET" +
		" FROM " + schema + ".GO_TABLE";

		Statement stmt = dbc.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		Map<Integer,GoAnnotation> id2go = new HashMap<Integer,GoAnnotation>();
		Map<GoAnnotation, List<Integer>> go2isaIDs = new HashMap<GoAnnotation, List<Integer>>();
		Map<GoAnnotation, List<Integer>> go2partOfIDs = new HashMap<GoAnnotation, List<Integer>>();
		Map<GoAnnotation, List<Integer>> go2regIDs = new HashMap<GoAnnotation, List<Integer>>();
		
		while (rs.next()) {
			// main goa
			int id = rs.getInt(1);
			GoAspect namespace = GoAspect.getNamespace(rs.getInt(2));
			String name = rs.getString(3);
			String desc = rs.getString(4);
			
			// id-mediated assignment
			List<Integer> alt_IDs = GoAnnotation.deconcatenateIds(rs.getString(5), "\\|");
			List<Integer> isa_IDs = GoAnnotation.deconcatenateIds(rs.getString(6), "\\|");
			List<Integer> partof_IDs = GoAnnotation.deconcatenateIds(rs.getString(7), "\\|");
			List<Integer> reg_IDs = GoAnnotation.deconcatenateIds(rs.getString(8), "\\|");
			
			// subset
			List<String> subsetIntegers = Arrays.asList(rs.getString(9).split("\\|"));
			List<GoSubset> subsets = new ArrayList<GoSubset>(subsetIntegers.size());
			for (String ssi : subsetIntegers) {
				if (ssi.isEmpty()) { continue; }
				// Each number must be an ID present in GOSUBSETS_TABLE, or a null subset is added.
				subsets.add(id2subset.get(Integer.parseInt(ssi)));
			}
			
			
			GoAnnotation goa = new GoAnnotation( id, name, desc, namespace, alt_IDs, subsets );
			
			id2go.put(id, goa);
			
			if (!isa_IDs.isEmpty()) {
				go2isaIDs.put(goa, isa_IDs);
			}
			
			if (!partof_IDs.isEmpty()) {
				go2partOfIDs.put(goa, partof_IDs);
			}
			
			if (!reg_IDs.isEmpty()) {
				go2regIDs.put(goa, reg_IDs);
			}
		}
		rs.close();
		stmt.close();
		
		
		// handle is-a
		for (GoAnnotation goa : go2isaIDs.keySet()) {
			Set<GoAnnotation> parents = new HashSet<GoAnnotation>();
			
			for (int id : go2isaIDs.get(goa)) {
				parents.add(id2go.get(id));
				id2go.get(id).addToIsaChildSet(goa);
			}
			
			goa.setIsaParentSet(parents);
		}
		
		// handle part of
		for (GoAnnotation goa : go2partOfIDs.keySet()) {
			Set<GoAnnotation> partOfs = new HashSet<GoAnnotation>();
			
			for (int id : go2partOfIDs.get(goa)) {
				partOfs.add(id2go.get(id));
				id2go.get(id).addToPartOfChildSet(goa);
			}
			
			goa.setPartOfParentSet(partOfs);
		}

		// handle regulates
		for (GoAnnotation goa : go2regIDs.keySet()) {
			Set<GoAnnotation> regs = new HashSet<GoAnnotation>();
			
			for (int id : go2regIDs.get(goa)) {
				regs.add(id2go.get(id));
				id2go.get(id).addToRegulatesChildSet(goa);
			}
			
			goa.setRegulatesParentSet(regs);
		}
		
		return id2go;
	}


	public synchronized void go2gene_DROP_AND_CREATE(LocationSet geneSet, Map<GoAnnotation, Set<GoAssignment>> go2assignments) throws SQLException {
		String tableName = "GO2GENE_TABLE" + geneSet.getUNIQUE_ID();
		
		if (dbh.containsTable(tableName)) {
			tm.dropGo2GeneTable(geneSet.getUNIQUE_ID());
		}
		
		tm.createGo2GeneTable(geneSet.getUNIQUE_ID());
		
		List<GoAnnotation> goAnnos = new ArrayList<GoAnnotation>(go2assignments.keySet());
		Collections.sort(goAnnos, new Comparator<GoAnnotation>() {
		    @Override
			public int compare( final GoAnnotation arg0, final GoAnnotation arg1 ) {
		    	int id1 = arg0.getId();
		    	int id2 = arg1.getId();
		    	
				if ( id1 < id2 ) { return -1; }
				else if ( id1 > id2 ) { return 1; }
				else { return 0; } 
		    }
		});
		
		String sql = new StringBuilder()
		.append("INSERT INTO ").append(schema).append(".").append(tableName)
		.append(" (GO_ID, GENE_ID, EVIDENCE_CODE)")
		.append(" VALUES(?,?,?)").toString();

		PreparedStatement stmt = dbc.prepareStatement(sql);

		
		for (GoAnnotation goa : goAnnos) {
			Set<GoAssignment> goAsses = go2assignments.get(goa);
			
			for (GoAssignment goAss : goAsses) {
				Set<EvidenceCode> evCodes = goAss.getEvidenceCodes();
				
				// One row is written per GO id, gene and evidence code. An assignment with three
				// codes becomes three rows, which goAssignments_GET_ALL folds back into one
				// assignment.
				for (EvidenceCode ec : evCodes) {

					stmt.setInt(1, goa.getId());
					stmt.setInt(2, goAss.getGene().getUNIQUE_ID());
					stmt.setInt(3, ec.getValue());

					stmt.addBatch();
				}
			}
		}
		
		
		stmt.executeBatch();
		stmt.close();
	}
	
	
	public synchronized Map<GoAnnotation, Set<GoAssignment>> goAssignments_GET_ALL(
			LocationSet geneSet, 
			Map<Integer,GoAnnotation> id2goIfAlreadyFetched) throws SQLException {
		
		Map<GoAnnotation, Set<GoAssignment>> go2ass = new HashMap<GoAnnotation, Set<GoAssignment>>();
		
		if (!dbh.containsTable("GO_TABLE")) { 
			return go2ass;
		}
		
		if (!dbh.containsTable("GO2GENE_TABLE" + geneSet.getUNIQUE_ID())) {
			return go2ass;	
		}
		
		// A map passed in is used as is, and its GoAnnotation instances become the keys of the
		// result. This saves a second read of GO_TABLE.
		Map<Integer,GoAnnotation> id2go = (null != id2goIfAlreadyFetched) ? id2goIfAlreadyFetched : goTable_GET_ALL();
		Map<Integer, GeneAnno> id2gene = DatabaseFetcher.getInstance().geneAnno_GET_ALL_INDEXED_BY_ID(geneSet);
		
		// ORDER BY ensures we get all evidence codes for gene1_goa1 before we see gene1_goa2
		String sql = "SELECT  GO_ID, GENE_ID, EVIDENCE_CODE FROM " + schema + ".GO2GENE_TABLE" + geneSet.getUNIQUE_ID() +
		" ORDER BY GO_ID, GENE_ID ASC";

		Statement stmt = dbc.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		GoAnnotation lastAnnotation = null;
		GoAssignment lastAssignment = null;

		while (rs.next()) {

			GoAnnotation goa = id2go.get(rs.getInt(1));
			GeneAnno gene = id2gene.get(rs.getInt(2));
			
			EvidenceCode ec = EvidenceCode.getEvidenceCode(rs.getInt(3));
			
			// Any GO id or gene id with no match fails the whole read. The result set and
			// statement are closed before throwing.
			if (null == goa || null == gene) {
				rs.close();
				stmt.close();
				
				throw new SQLException("Programmer error: could not fetch GO annotations :(.");
			}
			
			// Identity comparison is enough here, because both lookup maps return one instance per
			// id.
			if (null != lastAssignment && lastAssignment.getGene() == gene && goa == lastAnnotation) {
				lastAssignment.addEvidenceCode(ec);
				continue;
			}
			
			lastAnnotation = goa;
			
			GoAssignment goAss = new GoAssignment( gene, ec );
			lastAssignment = goAss;

			if (!go2ass.containsKey(goa)) {
				go2ass.put(goa, new HashSet<GoAssignment>());
			}
			
			go2ass.get(goa).add(goAss);
			
		}

		rs.close();
		stmt.close();
	
		return go2ass;
	}
	
//////////
/////////
// tiled set public methods
////////
/////////

	public synchronized Collection<TiledSet> tiledSet_GET_ALL() throws SQLException {
		AnnoIndex ai = AnnoIndex.getInstance();
		
		String sql = "SELECT DATASET_ID, LOCATIONSET_ID, COMPRESSION_VALUE, PRIMARY_SPAN, BIN_SIZES, SEQ_MINMAX FROM " + schema + ".WIGGLE_TABLE";
		
		PreparedStatement stmt = dbc.prepareStatement(sql); 
		ResultSet results = stmt.executeQuery();
		
		Collection<TiledSet> tiledSets = new HashSet<TiledSet>();
		
		while (results.next()) {
			DataSet dataSet = ai.dataSet_GET_BY_ID(results.getInt(1));
			LocationSet locationSet = ai.locationSet_GET_BY_ID(results.getInt(2));
			// COMPRESSION_VALUE holds what tiledSet_CREATE stored, which is
			// compression.getMaxCompressedValue().
			TiledCompression compression = TiledCompression.getByValue(results.getInt(3));
			int primarySpan = results.getInt(4);
			
			String[] binTokens = results.getString(5).split("\\|");
			String[] seqMinMaxTokens = results.getString(6).split("\\|");
			

			int[] binWidths;
			
			// An empty BIN_SIZES string splits to [""], which means the set has no bin widths.
			if (binTokens[0].isEmpty()) {
				binWidths = new int[0];
			} else {
				binWidths = new int[binTokens.length];
				for (int i=0; i < binWidths.length; i++) {
					binWidths[i] = Integer.parseInt(binTokens[i]);
				}
			}
			
			Map<Sequence,double[]> seq2minmax = new HashMap<Sequence,double[]>();
			
			// tokens come in triples: sequence id, min, max
			if (!seqMinMaxTokens[0].isEmpty()) {
				// For example, "3|0.5|12.0|7|-1.0|4.0" gives sequence 3 -> {0.5, 12.0} and
				// sequence 7 -> {-1.0, 4.0}. The token count must be a multiple of three.
				for (int i=0; i < seqMinMaxTokens.length; i+=3) {
					Sequence seq = ai.sequence_GET_BY_ID(Integer.parseInt(seqMinMaxTokens[i]));
					double[] minmax = { Double.parseDouble(seqMinMaxTokens[i+1]), Double.parseDouble(seqMinMaxTokens[i+2])};
					seq2minmax.put(seq, minmax);
				}
			}
			
			tiledSets.add(new TiledSet(dataSet, locationSet, compression, primarySpan, binWidths, seq2minmax));
			
		}
		
		
		return tiledSets;
	}
	
	/**
	 * Tables and files are dropped first, then the location set and data set, and only then the
	 * lookup row. The result is true only if a WIGGLE_TABLE row was deleted.
	 */
	public synchronized boolean wiggle_REMOVE(TiledSet tiledSet) throws SQLException {
		tm.dropTiledSetTablesAndFiles(tiledSet);
		
		locationSet_REMOVE(tiledSet.getLocationSet());
		
		dataSet_REMOVE(tiledSet.getDataSet());
		
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema + ".WIGGLE_TABLE WHERE DATASET_ID=?");
		stmt.setInt(1, tiledSet.getDataSet().getUNIQUE_ID());
		
		int rowCount = stmt.executeUpdate();
		stmt.close();
		
		boolean success = rowCount > 0;
		
		return success;
	}
	
////////
/////////
// tiled set CREATE
////////
/////////
	public synchronized TiledSet tiledSet_CREATE(
					LocationSet locationSet,
					DataSet dataSet,
					TiledCompression compression,
					List<WiggleHeader> headers,
					PrimaryDataWriter primaryWriter,
					List<BinnedDataWriter> binnedWriters) throws SQLException {
		
		StringBuilder seq2minmaxString = new StringBuilder();
		Map<Sequence,double[]> seq2minmax = new HashMap<Sequence,double[]>();
		
		int num = 0;
		for (WiggleHeader header : headers) {
			// Headers with no counts are left out of SEQ_MINMAX, so their sequences have no
			// min/max entry when read back.
			if (header.getCounts() == 0) { continue; }
			if (num > 0) { seq2minmaxString.append("|"); }
			seq2minmaxString.append(header.getSeq().getUNIQUE_ID()).append("|").append(header.getMinVal()).append("|").append(header.getMaxVal());
			seq2minmax.put(header.getSeq(), new double[] { header.getMinVal(), header.getMaxVal() } );
			num++;
		}
		
		// the SEQ_MINMAX column cannot hold longer strings
		if (seq2minmaxString.toString().length() > 32672) {
			throw new SQLException("Sorry, your Tiled Set contains too many Sequences!  Contact MochiView's author for a fix.");
		}
		
		StringBuilder binSizesString = new StringBuilder();
		// Bin widths keep the order of binnedWriters. That order also decides the table suffixes
		// and index numbers below.
		int[] binSizes = new int[binnedWriters.size()];
		
		num = 0;
		for (BinnedDataWriter writer : binnedWriters) {
			if (num > 0) { binSizesString.append("|"); }
			binSizesString.append(writer.getGridWidth());
			binSizes[num] = writer.getGridWidth();
			num++;
		}
		
////////
/////////
// tiled set lookup table
////////
/////////
		{
			String sqlWiggleTable = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".WIGGLE_TABLE ")
			.append(" (DATASET_ID, LOCATIONSET_ID, COMPRESSION_VALUE, PRIMARY_SPAN, BIN_SIZES, SEQ_MINMAX)")
			.append(" VALUES (?,?,?,?,?,?)").toString();
			PreparedStatement stmtWiggleTable = dbc.prepareStatement(sqlWiggleTable);
		
			stmtWiggleTable.setInt(1, dataSet.getUNIQUE_ID());
			stmtWiggleTable.setInt(2, locationSet.getUNIQUE_ID());
			stmtWiggleTable.setInt(3, compression.getMaxCompressedValue());
			stmtWiggleTable.setInt(4, primaryWriter.getBaseSpan());
			stmtWiggleTable.setString(5, binSizesString.toString());
			stmtWiggleTable.setString(6, seq2minmaxString.toString());
		
			stmtWiggleTable.executeUpdate();
			stmtWiggleTable.close();
		}
///////
//////
// BIN table
/////
////////	
		TiledSet tiledSet = new TiledSet(dataSet, locationSet, compression, primaryWriter.getBaseSpan(), binSizes, seq2minmax);
		tm.createTiledSetTables(tiledSet);
		
		// From here on, num holds the data set id, which is used for table suffixes.
		num = dataSet.getUNIQUE_ID();
		
		List<List<TiledLocation>> tiledSets = new ArrayList<List<TiledLocation>>();
		List<String> suffixes = new ArrayList<String>();
		
		tiledSets.add(primaryWriter.getTiledLocs());
		// The primary table is WIGGLE_BIN_TABLE<id>, and each binned table is
		// WIGGLE_BIN_TABLE<id>_<width>. For example, data set 12 with width 100 gives
		// WIGGLE_BIN_TABLE12_100.
		suffixes.add(""+num);
		
		for (BinnedDataWriter writer : binnedWriters) {
			tiledSets.add(writer.getTiledLocs());
			suffixes.add(num + "_" + writer.getGridWidth());
		}
		
		// used for filling in the BIN column of each bin table
		Map<Sequence,BinProfile> seq2bin = BinProfile.getSeq2Binner(dataSet.getSequenceSet());
		
		int index = 0;
		
		for (List<TiledLocation> locs : tiledSets) {
			
			// Each writer's list is sorted in place before it is inserted.
			Collections.sort(locs);
			
			String tableName = "WIGGLE_BIN_TABLE" + suffixes.get(index);

			
			String sql = new StringBuilder()
			.append("INSERT INTO ").append(schema).append(".").append(tableName)
			.append("  (CHROMOSOME_ID, BIN, MIN_X, MAX_X, COUNT, START_OFFSET, END_OFFSET)")
			.append("  VALUES(?,?,?,?,?,?,?)").toString();
			
			PreparedStatement stmt = dbc.prepareStatement(sql);
			
			for (TiledLocation loc : locs) {
				stmt.setInt(1, loc.getSequence().getUNIQUE_ID());
				// Every sequence in locs must have an entry in the data set's sequence set binner,
				// or this throws.
				stmt.setInt(2, seq2bin.get(loc.getSequence()).getBin(loc));
				stmt.setInt(3, loc.getMin());
				stmt.setInt(4, loc.getMax());
				stmt.setInt(5, loc.getValueCount());
				stmt.setLong(6, loc.getStartOffsetInclusive());
				stmt.setLong(7, loc.getEndOffsetExclusive());
				
				stmt.addBatch();
			}
			
			stmt.executeBatch();
			stmt.close();
			
			// The index is built after the batch insert. Its name uses the table's position (0 for
			// primary, then 1, 2, …), which keeps index names unique within one data set.
			String sqlIndex = "CREATE INDEX wigLookup" + dataSet.getUNIQUE_ID() + "_" + index + " ON " + schema + "." + tableName + " (CHROMOSOME_ID, BIN)";
			
			Statement stmtIndex = dbc.createStatement();
			stmtIndex.executeUpdate(sqlIndex);
			stmtIndex.close();
			
			
			index++;
		}
		
		// set background frequencies for the locationSet
		double[] bg = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(locationSet.getSequenceSet());
		// The four background frequencies come from the location set's sequence set.
		locationSet_ADD_BG_FREQUENCIES(locationSet, locationSet.getSequenceSet(), bg[0], bg[1], bg[2], bg[3]);
		
		// write the location count to LocationSet and DataSet
		long count = primaryWriter.getTotalCount();
		locationSet_SET_LOCATION_COUNT(locationSet, count);
		dataSet_LOCATION_COUNT_SET(dataSet, count);
		
		return tiledSet;
	}
	
	public boolean isConnected() { return isConnected; }
	
	protected StatementManager getSm() { return sm; }
	
	protected TableManager getTm() { return tm; }

	/**
	 * Holds a motif's row fields. Both annotation fields stay null until set.
	 */
	private class PartialMotifInfo {
		int id;
		int length;
		String name;
		MotifType type;
		AffinityMotifAnno affAnno = null;
		SeqMotifAnno freqAnno = null;
		Date createdDate = null;

		public PartialMotifInfo(int id, int length, String name, MotifType type, Date createdDate) {
			this.id = id;
			this.name = name;
			this.length = length;
			this.type = type;
			this.createdDate = createdDate;
		}

		public void setAffAnno(AffinityMotifAnno affAnno) {
			this.affAnno = affAnno;
		}

		public void setFreqAnno(SeqMotifAnno freqAnno) {
			this.freqAnno = freqAnno;
		}
	}

}
