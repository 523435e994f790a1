package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignmentManager;
import annotations.enums.ImportFileType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import settings.StaticSettings;

import utilities.sequence.SequenceScannerBasic;
import utilities.sequence.SequenceUtilities;

/**
 * Copies Location Sets, with their annotations and the Data Sets assigned to them, from a source
 * Sequence Set to a target Sequence Set. Each Location is mapped by an exact sequence match, or
 * through an alignment, and is kept only when it maps uniquely. Every Location that does not map
 * is listed in {@link #transferLog}.
 */
public class TransferToDifferentSequenceSet extends DatabaseTask {
	
	/**
	 * The Locations that failed to map, one per line with the reason. Written only when at least
	 * one Location failed; the menu offers to save it and then deletes it.
	 */
	public static File transferLog = new File(StaticSettings.TEMP_PATH + "transfer_log.txt");
	private static File tempFile = new File(StaticSettings.TEMP_PATH + "temp_transfer.tab");
	/**
	 * Seeds are 8-mers encoded as base-4 numbers.
	 */
	private static final int kMerSize = 8;
	
	private final boolean exactMatchesOnly;
	private final int alignmentTargetIndex;
	private final Pattern acgtSeed = Pattern.compile("[ACGT]{" + kMerSize + "}");
	private int[] powers;
	private List<Sequence> targetChromosomes;
	private List<String> targetChromosomeSequences;
	/**
	 * One map per target chromosome from each 8-mer to the 1-based start positions where it
	 * occurs.
	 */
	private List<Map<Integer, List<Integer>>> maps;
	private SequenceScannerBasic scanner;
	private AlignmentManager am;
	
	public TransferToDifferentSequenceSet(final JComponent owner, 
			final SequenceSet sourceSequenceSet,
			final SequenceSet targetSequenceSet, 
			final ProjectAnno optionalProject, 
			final LocationSet alignment,
			final int alignmentTargetIndex, 
			final boolean exactMatchesOnly,
			final Map<LocationSet, List<DataSet>> sourceLs2Ds) {
		this.owner = owner;
		indeterminate = true;
		cancelSupported = true;
		this.exactMatchesOnly = exactMatchesOnly;
		this.alignmentTargetIndex = alignmentTargetIndex;
		
		if (transferLog.exists()) transferLog.delete();
		
		heavyRunnable = new Runnable() {
			public void run() {
				// Every planned target set, in memory only until it is imported. The catch block
				// removes the ones that made it into the database.
				List<LocationSet> targetLocationSets = new ArrayList<LocationSet>();
				List<DataSet> targetDataSets = new ArrayList<DataSet>();
				BufferedWriter log = null;
				try {
					dialog.setCurrent("--> Creating 8-mer lookup of target Sequence Set...", null);
					if (!buildTargetLookup(targetSequenceSet)) {
						dialog.setCurrent("--> CANCELED.", null);
						success = null;
						return;
					}
					if (!exactMatchesOnly) {
						am = new AlignmentManager(alignment, DatabaseFetcher.getInstance().locations_GET(alignment));
					}
					
					Set<String> newLsNames = new HashSet<String>();
					Set<String> newDsNames = new HashSet<String>();
					DatabaseFetcher df = DatabaseFetcher.getInstance();
					
					List<LocationSet> sourceLocationSets = new ArrayList<LocationSet>(sourceLs2Ds.keySet());
					Collections.sort(sourceLocationSets);
					for (LocationSet sourceLs : sourceLocationSets) {
						dialog.setCurrent("--> Mapping " + sourceLs.getName() + "...", null);
						List<Location> sourceLocs = df.locations_GET(sourceLs);
						boolean hasAnno = sourceLs.isContainsAnnotatedLocations();
						
						// Unique hits, with the source Location each came from.
						List<Location> mappedSource = new ArrayList<Location>();
						List<Location> mappedTarget = new ArrayList<Location>();
						// Two source Locations mapping onto the same target keep only the first.
						Set<Location> taken = new TreeSet<Location>();
						for (Location sourceLoc : sourceLocs) {
							if (isCancelRequested()) {
								dialog.setCurrent("--> CANCELED.", null);
								success = null;
								return;
							}
							List<Location> matches = new ArrayList<Location>();
							String failure = mapLocation(sourceLoc, matches);
							if (failure == null && !taken.add(matches.get(0))) failure = "Target already taken by another Location";
							if (failure != null) {
								if (log == null) {
									log = new BufferedWriter(new FileWriter(transferLog));
									log.write("LOCATION_SET\t" + Location.getHeaderForFileEntry() + "\tCOMMENTS");
									log.newLine();
								}
								log.write(sourceLs.getName() + "\t" + Location.getSeqNameMinMaxStrandForFileEntry(sourceLoc) + "\t" + failure);
								log.newLine();
								continue;
							}
							mappedSource.add(sourceLoc);
							mappedTarget.add(matches.get(0));
						}
						dialog.setCurrent("    --> " + NumberFormat.getInstance().format(mappedTarget.size()) + " of "
								+ NumberFormat.getInstance().format(sourceLocs.size()) + " Locations mapped uniquely.", null);
						if (mappedTarget.isEmpty()) {
							dialog.setCurrent("    --> Skipping " + sourceLs.getName() + " (no Locations mapped)...", null);
							continue;
						}
						
						// plan the target sets
						String lsName = getUniqueName(sourceLs, newLsNames);
						newLsNames.add(lsName);
						LocationSet targetLs = new LocationSet(lsName, sourceLs.getDescription(), sourceLs.getLocationType(), optionalProject, targetSequenceSet);
						targetLocationSets.add(targetLs);
						// A Data Set without a value on any mapped Location is skipped, since an
						// import of no data fails.
						int[] sourceIDs = new int[mappedSource.size()];
						for (int i = 0; i < sourceIDs.length; i++) sourceIDs[i] = mappedSource.get(i).getUNIQUE_ID();
						Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
						List<DataSet> planned = new ArrayList<DataSet>();
						List<Number[]> values = new ArrayList<Number[]>();
						for (DataSet sourceDs : sourceLs2Ds.get(sourceLs)) {
							Number[] vals = sourceDs.isDecimal() ? df.data_GET_DECIMAL(sourceDs, sourceIDs) : df.data_GET_INTEGER(sourceDs, sourceIDs);
							if (!hasValue(vals)) {
								dialog.setCurrent("    --> Skipping " + sourceDs.getName() + " (no valid data)...", null);
								continue;
							}
							values.add(vals);
							String dsName = getUniqueName(sourceDs, newDsNames);
							newDsNames.add(dsName);
							DataSet targetDs = new DataSet(optionalProject, targetLs, sourceDs.getDataType(), dsName, sourceDs.getDescription());
							targetDataSets.add(targetDs);
							planned.add(targetDs);
						}
						
						// write the mapped Locations with annotations and data to the temp file
						writeTempFile(sourceLs, hasAnno, mappedSource, mappedTarget, values);
						
						LocationSet dbTargetLs = ClearingHouseForImport.importLocationSet(dialog, targetLs);
						ClearingHouseForImport.importLocations(tempFile, ImportFileType.Normal, mappedTarget.size(), dialog, dbTargetLs, null);
						if (hasAnno) {
							ClearingHouseForImport.importAnnotations(dialog, mappedTarget.size(), dbTargetLs, tempFile, ImportFileType.Normal);
						}
						for (int i = 0; i < planned.size(); i++) {
							DataSet targetDs = planned.get(i);
							DataSet dbTargetDs = ClearingHouseForImport.importDataSet(dialog, new DataSet(targetDs.getProjectAnno(), dbTargetLs, 
									targetDs.getDataType(), targetDs.getName(), targetDs.getDescription()));
							dataSet2header.put(dbTargetDs, "DATA_" + i);
						}
						if (!dataSet2header.isEmpty()) {
							ClearingHouseForImport.importData(dialog, mappedTarget.size(), dbTargetLs, tempFile, ImportFileType.Normal, dataSet2header, false);
						}
					}
					if (targetLocationSets.isEmpty()) {
						errorMessage.add("No Locations were mapped successfully.");
						success = false;
						return;
					}
					success = true;
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Transfer between Seq Sets", e);
					errorMessage.add("Transfer failed.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					if (log != null) {
						try {
							log.close();
						} catch (IOException e) {
							Logger.getLogger("log").log(Level.SEVERE, "Transfer log", e);
						}
					}
					if (tempFile.exists()) tempFile.delete();
					// Failure and cancel both leave nothing of the transfer in the database.
					if (success == null || !success) doCleanUp(targetLocationSets, targetDataSets);
					cleanupDialog();
				}
			}
		};
	}
	
	/**
	 * Fetches the target chromosomes and indexes every 8-mer of plain ACGT on them. Returns false
	 * when canceled.
	 */
	private boolean buildTargetLookup(SequenceSet targetSequenceSet) {
		targetChromosomes = AnnoIndex.getInstance().sequences_GET_ORDERED(targetSequenceSet);
		List<Location> targetChromosomeLocations = new ArrayList<Location>();
		targetChromosomeSequences = new ArrayList<String>();
		for (Sequence seq : targetChromosomes) {
			if (isCancelRequested()) return false;
			Location chr = seq.getAsLocation();
			targetChromosomeLocations.add(chr);
			targetChromosomeSequences.add(chr.attemptToFetchSequence(SequenceDirection.plusStrand));
		}
		powers = SequenceUtilities.getPowersForConversionFunction(kMerSize, 4);
		maps = new ArrayList<Map<Integer, List<Integer>>>(targetChromosomes.size());
		for (int index = 0; index < targetChromosomes.size(); index++) {
			Map<Integer, List<Integer>> bin2locStarts = new HashMap<Integer, List<Integer>>();
			String chrSeq = targetChromosomeSequences.get(index);
			for (Location chunk : Location.splitLocationForScan(targetChromosomeLocations.get(index), 500000, kMerSize)) {
				if (isCancelRequested()) return false;
				int[] charIndices = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(
						chrSeq.substring(chunk.getMin() - 1, chunk.getMax()));
				int lastIndex = charIndices.length - kMerSize;
				for (int i = 0; i <= lastIndex; i++) {
					int bin = SequenceUtilities.convert(charIndices, powers, i, kMerSize);
					if (bin == -1) continue;
					List<Integer> starts = bin2locStarts.get(bin);
					if (starts == null) {
						starts = new ArrayList<Integer>(1);
						bin2locStarts.put(bin, starts);
					}
					starts.add(chunk.getMin() + i);
				}
			}
			maps.add(bin2locStarts);
		}
		// Used only for sequences without an 8-mer of plain ACGT to seed the lookup.
		scanner = new SequenceScannerBasic(targetChromosomeLocations, targetChromosomeSequences, true, true);
		return true;
	}
	
	/**
	 * Looks for the source Location's plus-strand sequence (or, with an alignment, the aligned
	 * target sequence) on both strands of the target, collecting at most 10 hits in matches. A hit
	 * in the same orientation keeps the source's strand; a reverse hit gets the other strand.
	 * @return null when the Location maps uniquely, otherwise the reason it does not
	 */
	private String mapLocation(Location sourceLoc, List<Location> matches) {
		if (sourceLoc.getLength() < 10) return "Source too small (" + sourceLoc.getLength() + "bp)";
		String targetSeq;
		if (!exactMatchesOnly) {
			String[] seqs = am.getSequencesIfAvailable(sourceLoc);
			if (seqs == null || seqs[alignmentTargetIndex] == null) return "No Alignment";
			targetSeq = seqs[alignmentTargetIndex].replaceAll("-", "");
			if (targetSeq.isEmpty()) return "No Alignment";
			if (targetSeq.length() < 10) return "Target too small (" + targetSeq.length() + "bp; min=10bp)";
		} else {
			targetSeq = sourceLoc.attemptToFetchSequence(SequenceDirection.plusStrand);
		}
		
		Matcher m = acgtSeed.matcher(targetSeq);
		if (!m.find()) {
			for (Location hit : scanner.startScanInForeground(targetSeq, 10)) {
				matches.add(new Location(hit.getMin(), hit.getMax(), hit.isPlusStrand() == sourceLoc.isPlusStrand(), hit.getSequence()));
			}
			scanner.resetCancelState();
		} else {
			int offset = m.start();
			String subseq = targetSeq.substring(offset, offset + kMerSize);
			int binFwd = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subseq), powers, 0, kMerSize);
			int binRev = SequenceUtilities.convert(MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(
					SequenceUtilities.reverseComplement(subseq)), powers, 0, kMerSize);
			String revTargetSeq = SequenceUtilities.reverseComplement(targetSeq);
			for (int i = 0; i < targetChromosomes.size() && matches.size() < 10; i++) {
				String chrSeq = targetChromosomeSequences.get(i);
				List<Integer> startMatches = maps.get(i).get(binFwd);
				if (startMatches != null) {
					for (Integer match : startMatches) {
						if (matches.size() >= 10) break;
						// The seed sits offset bases into targetSeq.
						int chromStartIndex = match - 1 - offset;
						int chromEndIndex = chromStartIndex + targetSeq.length();
						if (chromStartIndex >= 0 && chromEndIndex <= chrSeq.length()
								&& targetSeq.equals(chrSeq.substring(chromStartIndex, chromEndIndex))) {
							matches.add(new Location(chromStartIndex + 1, chromEndIndex, sourceLoc.isPlusStrand(), targetChromosomes.get(i)));
						}
					}
				}
				// A reverse hit is the seed's reverse complement, so its end is computed first.
				startMatches = maps.get(i).get(binRev);
				if (startMatches != null) {
					for (Integer match : startMatches) {
						if (matches.size() >= 10) break;
						int chromEndIndex = match - 1 + offset + kMerSize;
						int chromStartIndex = chromEndIndex - targetSeq.length();
						if (chromStartIndex >= 0 && chromEndIndex <= chrSeq.length()
								&& revTargetSeq.equals(chrSeq.substring(chromStartIndex, chromEndIndex))) {
							matches.add(new Location(chromStartIndex + 1, chromEndIndex, !sourceLoc.isPlusStrand(), targetChromosomes.get(i)));
						}
					}
				}
			}
		}
		if (matches.isEmpty()) return "No Match";
		// At most 10 hits are collected, so 10 is shown as "10+".
		if (matches.size() > 1) return "Not unique (" + (matches.size() < 10 ? ("" + matches.size()) : "10+") + " matches)";
		return null;
	}
	
	private static boolean hasValue(Number[] vals) {
		for (Number val : vals) {
			if (val != null) return true;
		}
		return false;
	}
	
	/**
	 * Writes one line per mapped Location: the target Location, then the source's annotation
	 * (when it has any), then one DATA_i column per Data Set; a missing value is left empty.
	 */
	private static void writeTempFile(LocationSet sourceLs, boolean hasAnno, List<Location> mappedSource, 
			List<Location> mappedTarget, List<Number[]> values) throws Exception {
		BufferedWriter out = new BufferedWriter(new FileWriter(tempFile));
		try {
			out.write(Location.getHeaderForFileEntry());
			if (hasAnno) out.write("\t" + StaticSettings.HEADER_ANNO_TAG + "\t" + StaticSettings.HEADER_ANNO_DESC);
			for (int i = 0; i < values.size(); i++) out.write("\tDATA_" + i);
			out.newLine();
			for (int j = 0; j < mappedTarget.size(); j++) {
				out.write(Location.getSeqNameMinMaxStrandForFileEntry(mappedTarget.get(j)));
				if (hasAnno) {
					String[] anno = DatabaseFetcher.getInstance().locationAnno_GET(sourceLs, mappedSource.get(j));
					out.write("\t" + (anno != null && anno[0] != null ? anno[0] : ""));
					out.write("\t" + (anno != null && anno[1] != null ? anno[1] : ""));
				}
				for (Number[] vals : values) {
					out.write("\t" + (vals[j] == null ? "" : vals[j].toString()));
				}
				out.newLine();
			}
		} finally {
			out.close();
		}
	}
	
	/**
	 * Looks up each planned target set by name and removes the ones found, Data Sets first. A
	 * failed removal is logged, and the loop moves on.
	 */
	private static void doCleanUp(List<LocationSet> targetLocationSets, List<DataSet> targetDataSets) {
		DatabaseUpdater du = DatabaseUpdater.getInstance();
		for (DataSet ds : targetDataSets) {
			DataSet newDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(ds.getName(), ds.getProjectAnno(), true);
			if (newDataSet != null) {
				try {
					du.dataSet_REMOVE(newDataSet);
				} catch (Exception e1) {
					Logger.getLogger("log").log(Level.SEVERE, "Transfer cleanup", e1);
				}
			}
		}
		for (LocationSet ls : targetLocationSets) {
			LocationSet newLocationSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(ls.getName());
			if (newLocationSet != null) {
				try {
					du.locationSet_REMOVE(newLocationSet);
				} catch (Exception e1) {
					Logger.getLogger("log").log(Level.SEVERE, "Transfer cleanup", e1);
				}
			}
		}
	}
	
	/**
	 * Appends " [Map]", then " [Map1]", " [Map2]" and so on until a free name is found. The source
	 * name is cut to leave room for the tag. Names planned earlier in the same run count as taken.
	 */
	private static String getUniqueName(Annotated anno, Collection<String> takenNamesNotYetInDatabase) {
		int suffix = -1;
		while (true) {
			suffix++;
			String tag = suffix == 0 ? " [Map]" : " [Map" + suffix + "]";
			String sourceName = anno.getName();
			String targetName = sourceName.substring(0, Math.min(sourceName.length(), StaticSettings.MAX_NAME_SIZE - tag.length())) + tag;
			if (!takenNamesNotYetInDatabase.contains(targetName)) {
				if (anno instanceof LocationSet && AnnoIndex.getInstance().locationSet_GET_BY_NAME(targetName) == null) {
					return targetName;
				} else if (anno instanceof DataSet && !AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(targetName)) {
					return targetName;
				}
			}
		}
	}
}
