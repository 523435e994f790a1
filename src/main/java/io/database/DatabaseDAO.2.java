package io.database;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;
import annotations.motifs.ScorableSeq;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import settings.DefaultSettings;

public class DatabaseDAO {
	private Connection dbc;
	/** Access to the SQL statements we will use */
	private StatementManager sm;

	/** Layer that generates SQL statements for creating and managing tables */
	private TableManager tm;

	/* Very important parameter */
	/** The schema to use throughout these calls. Must exist in the database. */
	private final String schema;

	/** Update the frequency matrix of the motif */
	protected synchronized void motif_FREQS_UPDATE(ScorableSeq motif) throws SQLException {
		// The motif must carry an optional annotation, because its ID selects the rows to update.
		int MOTIF_ID = motif.getOptionalAnnotation().getUNIQUE_ID();
		String sqlUpdateMotif = "UPDATE " + schema + ".MOTIF_FREQMATRIX_TABLE"
				+ " SET "
				+ " A_FREQ=?, C_FREQ=?, T_FREQ=?, G_FREQ=? WHERE MOTIF_ID=? AND POSITION=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlUpdateMotif);
		double[][] fm = motif.getMatrix();
		// Matrix columns 0 to 3 map to A, C, T and G in that order. Row pos is stored as POSITION
		// pos+1, because positions are 1-based. Only rows that already exist are changed; nothing
		// is inserted.
		for (int pos = 0; pos < fm.length; pos++) {
			stmt.setDouble(1, fm[pos][0]);
			stmt.setDouble(2, fm[pos][1]);
			stmt.setDouble(3, fm[pos][2]);
			stmt.setDouble(4, fm[pos][3]);
			stmt.setInt(5, MOTIF_ID);
			stmt.setInt(6, pos + 1);
			stmt.addBatch();
		}
		stmt.executeBatch();
		stmt.close();
	}

	/** Add a SequenceSet (genome) entry. */
	public synchronized SequenceSet sequenceSet_ADD(SequenceSet seqSet) throws SQLException {
		String sqlAddSequenceSet = "INSERT INTO " + schema + ".GENOME_TABLE" + "   (GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE)" + "   VALUES(?,?,?,?)";
		PreparedStatement stmt = dbc.prepareStatement(sqlAddSequenceSet, Statement.RETURN_GENERATED_KEYS);
		stmt.setString(1, seqSet.getName());
		stmt.setString(2, seqSet.getDescription());
		stmt.setString(3, seqSet.getSpecies().getShortName());
		// The creation date is stored as epoch milliseconds and read back with new Date(long).
		stmt.setLong(4, seqSet.getCreatedDate().getTime());
		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		int UNIQUE_ID = results.getInt(1);

		results.close();
		stmt.close();

		// The set is read back so the caller receives the stored ID and date. The per-genome DNA
		// table is created only after that, because its name depends on the new ID.
		SequenceSet ss = sequenceSet_GET(UNIQUE_ID);
		tm.createTable(ss);
		return ss;
	}

	/** Update a Set */
	public synchronized boolean sequenceSet_UPDATE(SequenceSet seqSet) throws SQLException {
		PreparedStatement stmt = dbc.prepareStatement("UPDATE " + schema
				+ ".GENOME_TABLE SET GENOME_NAME=?, GENOME_DESC=? WHERE GENOME_ID=?");
		stmt.setString(1, seqSet.getName());
		stmt.setString(2, seqSet.getDescription());
		stmt.setInt(3, seqSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		// Returns false when no row, or more than one row, matched the ID.
		if (rowCount != 1) {
			stmt.close();
			return false;
		} else {
			stmt.close();
			return true;
		}
	}

	/** Remove an existing entry. */
	public synchronized boolean sequenceSet_REMOVE(SequenceSet seqSet) throws SQLException {
		// Remove BG Frequencies
		if(locationSet_GET_BG_FREQ_ACGT(null, seqSet) != null) {
			PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema
					+ ".BG_FREQ_TABLE WHERE GENOME_ID=?");
			stmt.setInt(1, seqSet.getUNIQUE_ID());
			stmt.executeUpdate();
			stmt.close();
		}
		
		// Remove the DNA strings
		tm.dropTable(seqSet);
		
		// Remove all linked Sequences
		PreparedStatement stmtSeq2 = dbc.prepareStatement("DELETE FROM " + schema
				+ ".CHROMOSOME_TABLE WHERE GENOME_ID=?");
		stmtSeq2.setInt(1, seqSet.getUNIQUE_ID());
		stmtSeq2.executeUpdate();
		stmtSeq2.close();
		
		// Remove the Sequence Set
		PreparedStatement stmt = dbc.prepareStatement("DELETE FROM " + schema + ".GENOME_TABLE WHERE GENOME_ID=?");
		stmt.setInt(1, seqSet.getUNIQUE_ID());
		int rowCount = stmt.executeUpdate();
		stmt.close();
		
		if (rowCount == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a SequenceSet.
	 * 
	 * @param UNIQUE_ID
	 *            The UNIQUE_ID in the Database
	 * @return The SequenceSet, or null if it does not exist.
	 */
	private SequenceSet sequenceSet_GET(int UNIQUE_ID) throws SQLException {
		String sqlFetchSequenceSet = "SELECT GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE FROM " + schema
				+ ".GENOME_TABLE WHERE GENOME_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchSequenceSet);
		stmt.setInt(1, UNIQUE_ID);
		ResultSet results = stmt.executeQuery();
		SequenceSet ss = null;

		// If more than one row matches, the last one wins. If none match, null is returned.
		while (results.next()) {
			String SEQSET_NAME = results.getString(1);
			String SEQSET_DESC = results.getString(2);
			Species SPECIES = Species.getSpecies(results.getString(3));
			Date CREATED_DATE = new Date(results.getLong(4));

			ss = new SequenceSet(UNIQUE_ID, SPECIES, SEQSET_NAME, SEQSET_DESC);
			ss.setCreatedDate(CREATED_DATE);
		}
		results.close();
		stmt.close();
		return ss;
	}

	/**
	 * Returns the set of the all the GenomeAnnos in the database. Does not
	 * include their DNA sequence
	 * 
	 * @return The GenomeAnnos
	 */
	public synchronized Set<SequenceSet> sequenceSets_GET_ALL() throws SQLException {
		String sqlFetchSequenceSet = "SELECT GENOME_ID, GENOME_NAME, GENOME_DESC, SPECIES, CREATED_DATE FROM " + schema
				+ ".GENOME_TABLE";

		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchSequenceSet);
		Set<SequenceSet> ssSet = new HashSet<SequenceSet>();
		while (results.next()) {
			int SEQSET_ID = results.getInt(1);
			String SEQSET_NAME = results.getString(2);
			String SEQSET_DESC = results.getString(3);
			Species SPECIES = Species.getSpecies(results.getString(4));
			Date CREATED_DATE = new Date(results.getLong(5));

			SequenceSet newSeqSet = new SequenceSet(SEQSET_ID, SPECIES, SEQSET_NAME, SEQSET_DESC);
			newSeqSet.setCreatedDate(CREATED_DATE);
			ssSet.add(newSeqSet);
		}

		results.close();
		stmt.close();
		return ssSet;
	}

	/** Add the specified DNA to the chromosome */
	public synchronized void sequence_ADD_DNA(Sequence chromosomeAnno, String ucSequence, int start)
			throws SQLException {
		int num = chromosomeAnno.getSequenceSet().getUNIQUE_ID();
		String sqlAddChromosomeSequence = "INSERT INTO " + schema + ".CHROMOSOME_SEQUENCE_TABLE" + num
				+ " (CHROMOSOME_ID, SEQUENCE_CHUNK, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?,?)";
		PreparedStatement stmt = dbc.prepareStatement(sqlAddChromosomeSequence);
		stmt.setInt(1, chromosomeAnno.getUNIQUE_ID());
		stmt.setString(2, ucSequence);
		stmt.setInt(3, start);
		// END_LOCATION is inclusive. A chunk of 1000 characters starting at 1001 is stored as 1001
		// to 2000.
		stmt.setInt(4, start + ucSequence.length() - 1);
		stmt.executeUpdate();
		stmt.close();
	}

	/** Adds a Chromosome */
	public synchronized Sequence sequence_ADD(Sequence seq) throws SQLException {
		String sqlAddSeq = "INSERT INTO " + schema + ".CHROMOSOME_TABLE"
				+ " (CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID)" + " VALUES(?,?,?)";

		PreparedStatement stmt = dbc.prepareStatement(sqlAddSeq, Statement.RETURN_GENERATED_KEYS);

		// The parent set must already be stored. Otherwise the insert is refused with an
		// SQLException before anything is written.
		if (sequenceSet_GET(seq.getSequenceSet().getUNIQUE_ID()) == null) {
			throw new SQLException("Tried to insert Sequence linked to Sequence Set that isn't in database");
		}
		stmt.setString(1, seq.getName());
		stmt.setInt(2, seq.getLength());
		stmt.setInt(3, seq.getSequenceSet().getUNIQUE_ID());

		stmt.executeUpdate();
		ResultSet results = stmt.getGeneratedKeys();
		results.next();
		int UNIQUE_ID = results.getInt(1);
		results.close();
		stmt.close();
		return sequence_GET(UNIQUE_ID);
	}

	/**
	 * Returns A Sequence with the specified UNIQUE_ID in the database.
	 */
	private Sequence sequence_GET(int UNIQUE_ID) throws SQLException {
		String sqlFetchChromosomeAnno = "SELECT CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID FROM " + schema
				+ ".CHROMOSOME_TABLE " + " WHERE CHROMOSOME_ID=?";
		PreparedStatement stmt = dbc.prepareStatement(sqlFetchChromosomeAnno);
		stmt.setInt(1, UNIQUE_ID);
		ResultSet results = stmt.executeQuery();

		if (results.next()) {
			String CHROMOSOME_NAME = results.getString(1);
			int CHROMOSOME_LENGTH = results.getInt(2);
			int SEQSET_ID = results.getInt(3);
			// The parent set is resolved through AnnoIndex rather than the database, so it must
			// already be loaded there. Otherwise this throws.
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if (SEQUENCE_SET == null) {
				results.close();
				stmt.close();
				throw new SQLException("Sequence Set ID for chromosome did not match an existing Sequence Set");
			}
			results.close();
			stmt.close();
			return new Sequence(UNIQUE_ID, CHROMOSOME_NAME, SEQUENCE_SET, CHROMOSOME_LENGTH);
		} else {
			results.close();
			stmt.close();
			return null;
		}
	}

	/**
	 * Returns all the Sequences in the database.
	 */
	public synchronized Set<Sequence> sequences_GET_ALL() throws SQLException {
		String sqlFetchChromosomeAnnos = "SELECT CHROMOSOME_ID, CHROMOSOME_NAME, CHROMOSOME_LENGTH, GENOME_ID FROM "
				+ schema + ".CHROMOSOME_TABLE";
		Statement stmt = dbc.createStatement();
		ResultSet results = stmt.executeQuery(sqlFetchChromosomeAnnos);
		Set<Sequence> caSet = new HashSet<Sequence>();
		while (results.next()) {
			int CHROMOSOME_ID = results.getInt(1);
			String CHROMOSOME_NAME = results.getString(2);
			int CHROMOSOME_LENGTH = results.getInt(3);
			int SEQSET_ID = results.getInt(4);
			// Every chromosome's set must already be in AnnoIndex. A single missing one aborts the
			// whole load.
			SequenceSet SEQUENCE_SET = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(SEQSET_ID);
			if (SEQUENCE_SET == null) {
				results.close();
				throw new SQLException("Sequence Set ID for chromosome did not match an existing Sequence Set: "
						+ SEQSET_ID + " (" + CHROMOSOME_NAME + ")");
			}
			caSet.add(new Sequence(CHROMOSOME_ID, CHROMOSOME_NAME, SEQUENCE_SET, CHROMOSOME_LENGTH));
		}
		results.close();
		stmt.close();
		return caSet;
	}

	/**
	 * Fetch a segment of DNA from the database. All the chunks that the
	 * specified Location spans are fetched and the flanking sequence is then
	 * cut away with substring().
	 * 
	 * @param chromosomeLocation
	 *            The Location to fetch
	 * @return The String
	 * @throws SQLException
	 */
	public synchronized String sequence_GET_DNA_PLUS_STRAND(Location chromosomeLocation) throws SQLException {
		PreparedStatement stmtGetChromosomeSequence = sm.getStmtGetSeq(chromosomeLocation.getSequenceSet());

		// The capacity is the location length, which the assembled string should reach exactly.
		StringBuilder sb = new StringBuilder(chromosomeLocation.getLength());
		// Start is 1-based, End is 1-based
		int firstChunkIndex = (chromosomeLocation.getMin() - 1) / DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE;
		int lastChunkIndex = (chromosomeLocation.getMax() - 1) / DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE;
		int seqStart = chromosomeLocation.getMin();
		int seqEnd = chromosomeLocation.getMax();
		int chunkStart;
		int chunkEnd;
		for (int i = firstChunkIndex; i <= lastChunkIndex; i++) {
			// Chunk i covers positions i*size+1 through (i+1)*size. The query looks a chunk up by
			// this start value, so stored START_LOCATION values must line up with these
			// boundaries.
			chunkStart = i * DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE + 1;
			chunkEnd = chunkStart + DefaultSettings.DATABASE_SEQUENCE_CHUNK_SIZE - 1;

			// The statement comes from the StatementManager and is reused for every chunk, so it
			// is not closed here.
			stmtGetChromosomeSequence.clearParameters();
			stmtGetChromosomeSequence.setInt(1,
					chromosomeLocation.getSequence()
							.getUNIQUE_ID());
			stmtGetChromosomeSequence.setInt(2, chunkStart);
			ResultSet results = stmtGetChromosomeSequence.executeQuery();
			while (results.next()) {
				String seq = results.getString(1);
				// Only the first chunk can begin before the requested start, and only the last can
				// run past the requested end. Inner chunks are copied whole. With chunkStart 1001,
				// Min 1500 and Max 2200, the first chunk gives substring(499, 1000) and the second
				// gives substring(0, 200).
				int substringStartIndex = Math.max(seqStart - chunkStart, 0);
				int substringEndIndex = Math.min(seqEnd - chunkStart,
						chunkEnd - chunkStart) + 1;

				sb.append(seq.substring(substringStartIndex, substringEndIndex));

			}
			results.close();
		}
		return sb.toString();
	}

	/** Adds a collection of GeneAnnos to the database */
	public synchronized void geneAnnos_ADD(LocationSet locationSet, List<GeneAnno> genes,
			List<GeneIsoform[]> isoforms) throws SQLException {
		int num = locationSet.getUNIQUE_ID();
		// All genes, isoforms and exons are written with auto-commit off and committed once at the
		// end. The finally block turns auto-commit back on whether or not the work succeeded.
		dbc.setAutoCommit(false);

		String sqlAddGeneAnno = "INSERT INTO "
				+ schema
				+ ".GENE_ANNO_TABLE"
				+ num
				+ " (GENE_FEATURE_NAME, GENE_NAME, GENE_DESC, LOCATION_ID, ALIASES, NUM_ISOFORMS)"
				+ " VALUES(?,?,?,?,?,?)";
		PreparedStatement stmtGene = dbc.prepareStatement(sqlAddGeneAnno);
		String sqlAddExon = "INSERT INTO " + schema + ".ISOFORM_EXON_TABLE"
				+ num + " (ISOFORM_ID, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtExon = dbc.prepareStatement(sqlAddExon);

		String sqlAddIsoform = "INSERT INTO "
				+ schema
				+ ".GENE_ISOFORMS_TABLE"
				+ num
				+ " (LOCATION_ID, ISOFORM_NUM, TXN_START, TXN_END, CDS_START, CDS_END, EXON_COUNT, ISOFORM_NAME)"
				+ " VALUES(?,?,?,?,?,?,?,?)";
		PreparedStatement stmtIsoform = dbc.prepareStatement(sqlAddIsoform,
				Statement.RETURN_GENERATED_KEYS);

		try {
			int index = 0;
			for (GeneAnno geneAnno : genes) {
				stmtGene.setString(1, geneAnno.getFeatureName());
				stmtGene.setString(2, geneAnno.getGeneName());
				stmtGene.setString(3, geneAnno.getDescription());
				stmtGene.setInt(4, geneAnno.getUNIQUE_ID());
				StringBuffer aliases = new StringBuffer();
				String[] aList = geneAnno.getAliases();
				int numValid = 0;
				for (int i = 0; i < aList.length; i++) {
					if (!aList[i].isEmpty()) {
						int length = aliases.toString().length();
						// Empty aliases are skipped. The loop stops at the first alias that would
						// not fit, so later, shorter aliases are dropped. The separator is not
						// counted in the check, which keeps the joined string at most 500
						// characters.
						if (length + aList[i].length() > 499) {
							break;
						} else {
							if (numValid > 0) {
								aliases.append("|");
							}
							aliases.append(aList[i]);
							numValid++;
						}
					}
				}
				stmtGene.setString(5, aliases.toString());
				stmtGene.setInt(6, geneAnno.getNumIsoforms());
				stmtGene.executeUpdate();

				// The isoforms list runs parallel to genes. Entry index must hold the isoforms of
				// the gene at the same position, and it must exist for every gene.
				for (GeneIsoform isoform : isoforms.get(index)) {
					// The gene's UNIQUE_ID is stored as LOCATION_ID, and that is the key that ties
					// isoforms to their gene.
					geneIsoformExon_ADD(stmtIsoform, stmtExon, isoform,
							geneAnno.getUNIQUE_ID());
				}

				index++;
			}
			dbc.commit();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			dbc.setAutoCommit(true);
			stmtGene.close();
			stmtIsoform.close();
			stmtExon.close();
		}
	}

	/** Updates a collection of GeneAnnos in the database */
	public synchronized void geneAnnos_UPDATE(LocationSet locationSet, List<GeneAnno> genes,
			List<GeneIsoform[]> isoforms) throws SQLException {
		int num = locationSet.getUNIQUE_ID();
		String sqlUpdateGeneAnno = "UPDATE "
				+ schema
				+ ".GENE_ANNO_TABLE"
				+ num
				+ " SET GENE_FEATURE_NAME=?, GENE_NAME=?, GENE_DESC=?, ALIASES=?, NUM_ISOFORMS=?"
				+ " WHERE LOCATION_ID=?";
		PreparedStatement stmtUpdateGene = dbc.prepareStatement(sqlUpdateGeneAnno);
		PreparedStatement stmtDeleteIsoform = dbc.prepareStatement("DELETE FROM "
				+ schema + ".GENE_ISOFORMS_TABLE" + num
				+ " WHERE LOCATION_ID=?");
		PreparedStatement stmtDeleteExon = dbc.prepareStatement("DELETE FROM "
				+ schema + ".ISOFORM_EXON_TABLE" + num
				+ " WHERE ISOFORM_ID=?");
		PreparedStatement stmtGetIsoIDs = dbc.prepareStatement("SELECT ISOFORM_ID FROM "
				+ schema + ".GENE_ISOFORMS_TABLE" + num
				+ " WHERE LOCATION_ID=?");
		String sqlAddExon = "INSERT INTO " + schema + ".ISOFORM_EXON_TABLE"
				+ num + " (ISOFORM_ID, START_LOCATION, END_LOCATION)"
				+ " VALUES(?,?,?)";
		PreparedStatement stmtExon = dbc.prepareStatement(sqlAddExon);

		String sqlAddIsoform = "INSERT INTO "
				+ schema
				+ ".GENE_ISOFORMS_TABLE"
				+ num
				+ " (LOCATION_ID, ISOFORM_NUM, TXN_START, TXN_END, CDS_START, CDS_END, EXON_COUNT, ISOFORM_NAME)"
				+ " VALUES(?,?,?,?,?,?,?,?)";
		PreparedStatement stmtIsoform = dbc.prepareStatement(sqlAddIsoform,
				Statement.RETURN_GENERATED_KEYS);

		try {
			dbc.setAutoCommit(false);

			int index = 0;
			for (GeneAnno gene : genes) {
				stmtUpdateGene.clearParameters();
				stmtUpdateGene.setString(1, gene.getFeatureName());
				stmtUpdateGene.setString(2, gene.getGeneName());
				stmtUpdateGene.setString(3, gene.getDescription());
				StringBuffer aliases = new StringBuffer();
				String[] aList = gene.getAliases();
				int length = 0;
				for (int i = 0; i < aList.length; i++) {
					// Here the separator is always counted and empty aliases are kept, so the
					// joined string is also at most 500 characters, but it can contain empty
					// fields between separators.
					if (length + aList[i].length() + 1 <= 500) {
						if (i > 0) {
							aliases.append("|");
							length++;
						}
						aliases.append(aList[i]);
						length += aList[i].length();
					} else {
						break;
					}
				}
				stmtUpdateGene.setString(4, aliases.toString());
				stmtUpdateGene.setInt(5, gene.getNumIsoforms());
				stmtUpdateGene.setInt(6, gene.getUNIQUE_ID());
				stmtUpdateGene.executeUpdate();

				// Exon rows are keyed by isoform ID, so the old isoform IDs are read before
				// anything is deleted. The exons are then removed before their isoforms, and the
				// new isoforms are inserted last.
				stmtGetIsoIDs.setInt(1, gene.getUNIQUE_ID());
				ResultSet results = stmtGetIsoIDs.executeQuery();
				while (results.next()) {
					stmtDeleteExon.setInt(1, results.getInt(1));
					stmtDeleteExon.addBatch();
				}
				stmtDeleteIsoform.setInt(1, gene.getUNIQUE_ID());

				stmtDeleteExon.executeBatch();
				stmtDeleteIsoform.executeUpdate();

				for (GeneIsoform isoform : isoforms.get(index)) {
					geneIsoformExon_ADD(stmtIsoform, stmtExon, isoform,
							gene.getUNIQUE_ID());
				}
				index++;
			}

			dbc.commit();
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			dbc.setAutoCommit(true);
			stmtDeleteIsoform.close();
			stmtDeleteExon.close();
			stmtGetIsoIDs.close();
			stmtUpdateGene.close();
			stmtIsoform.close();
			stmtExon.close();
		}
	}

	/** Adds the Isoform and all it's Exons to the database */
	private synchronized void geneIsoformExon_ADD(
			PreparedStatement stmtIsoform, PreparedStatement stmtExon,
			GeneIsoform isoform, int LOCATION_ID) throws SQLException {
		stmtIsoform.setInt(1, LOCATION_ID);
		stmtIsoform.setInt(2, isoform.getIsoformNum());
		stmtIsoform.setInt(3, isoform.getTxnLocation().getStart());
		stmtIsoform.setInt(4, isoform.getTxnLocation().getEnd());

		Location optionalCDSLocation = isoform.getOptionalCdsLocation();
		if (optionalCDSLocation == null) {
			// -1 in both CDS columns marks an isoform without a coding region.
			stmtIsoform.setInt(5, -1);
			stmtIsoform.setInt(6, -1);
		} else {
			stmtIsoform.setInt(5, optionalCDSLocation.getStart());
			stmtIsoform.setInt(6, optionalCDSLocation.getEnd());
		}
		Location[] exons = isoform.getExons();
		stmtIsoform.setInt(7, exons.length);
		stmtIsoform.setString(8, isoform.getName());

		stmtIsoform.executeUpdate();
		// The generated isoform key becomes ISOFORM_ID on each exon row, which is why stmtIsoform
		// must be prepared with RETURN_GENERATED_KEYS.
		ResultSet resultsIsoform = stmtIsoform.getGeneratedKeys();
		resultsIsoform.next();
		int UNIQUE_ID_ISOFORM = resultsIsoform.getInt(1);
		resultsIsoform.close();

		for (Location exon : exons) {
			stmtExon.setInt(1, UNIQUE_ID_ISOFORM);
			stmtExon.setInt(2, exon.getStart());
			stmtExon.setInt(3, exon.getEnd());
			stmtExon.executeUpdate();
		}
	}
}
