/*
 * Scans a list of motifs over either the locations of a location set or the whole sequences of a
 * sequence set, and writes each window whose score passes a cutoff to a tab-separated file. The
 * constructor only stores a Runnable in heavyRunnable, which the DatabaseTask base runs. That
 * Runnable may first sample score distributions, which turns a -log10 p-value cutoff into
 * per-motif score cutoffs. It then merges the locations, writes header lines and scans each
 * location in overlapping chunks of one million bases. The shared success field ends as true on
 * completion, false on an exception, and null on cancel, too many hits or no hits; in the last two
 * cases the output file is removed.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.MotifType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;

import utilities.BinnedWeightedDistribution;
import utilities.sequence.SequenceUtilities;

/** Scans motifs against sequences or locations and writes the hits to a file. */
@SuppressWarnings("serial")
public class ExportMotifScans extends DatabaseTask {

	/**
	 * optionalFlankExtension may be null, in which case only the motif bases are written.
	 * maxNumberHitsBeforeCancel counts hits over all motifs together, not per motif.
	 */
	public ExportMotifScans(
			JComponent owner,
			final SequenceSet sequenceSet,
			final LocationSet optionalLocationSet,
			final double psfmCutoff,
			final double psamCutoff,
			final boolean usePreferredPsfmWhenAvailable,
			final boolean usePreferredPsamWhenAvailable,
			final double pvalCutoff,
			final MotifLocationScoringSettings scoreSettings,
			final boolean includePValColumn,
			final boolean usePValAsCutoff,
			final List<ScorableSeq> motifs,
			final int maxNumberHitsBeforeCancel,
			final Integer optionalFlankExtension,
			final File destinationFile) {
		this.owner = owner;
		this.cancelSupported = true;

		heavyRunnable = new Runnable() {
			
			@Override
			@SuppressWarnings("resource")
			public void run() {
				BufferedWriter out = null;
				try {
					dialog.setCurrent(
							"--> Writing motif hit file to: " + destinationFile.getName(),
							0);
					
					Map<ScorableSeq, BinnedWeightedDistribution> motif2dist = null;
					Map<ScorableSeq, Double> motif2adjustedCutoff = new HashMap<ScorableSeq, Double>();
					
					// Distributions are sampled only when a p-value is needed; otherwise
					// motif2dist stays null, and both later uses of it sit behind these same
					// flags. Cancellation is polled after each of the two long sampling steps.
					if (includePValColumn ||
							usePValAsCutoff) {
						MotifSamplerSetup sampler = new MotifSamplerSetup(scoreSettings, motifs, dialog, ExportMotifScans.this);
						sampler.calculateMarkov();
						
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}
						
						motif2dist = sampler.loadDistributions();
						
						if (isCancelRequested()) {
							dialog.setCurrent("--> CANCELED.", null);
							success = null;
							return;
						}

						// The cutoff is given as -log10 p, so it is turned back into a frequency
						// and then into the score reached at that frequency or rarer; for example,
						// a cutoff of 3 looks up the score whose upper-tail frequency is 10^-3 =
						// 0.001.
						if (usePValAsCutoff) {
							for(ScorableSeq motif: motifs)
								motif2adjustedCutoff.put(
										motif,
										motif2dist.get(motif).getValueFromFrequencyEqualOrHigher(Math.pow(10, -pvalCutoff)));
						}
					}
					
					// These flags only decide which of the PSFM and PSAM cutoffs are written into
					// the header line.
					boolean[] fa = MotifUtilities.getPSFMandPSAMarePresent(motifs);
					boolean hasPSFM = fa[0];
					boolean hasPSAM = fa[1];
					
					DatabaseFetcher ldf = DatabaseFetcher.getInstance();
					List<Location> locations;
					if (optionalLocationSet != null) {
						dialog.setCurrent("--> Fetching Locations...", 0);
						locations = ldf.locations_GET(optionalLocationSet);
						dialog.setCurrent("  --> Found " + NumberFormat.getInstance().format(locations.size()) + " Location(s)", 0);
					} else {
						locations = new ArrayList<Location>();
						Set<Sequence> sequences = AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet);
						for (Sequence s: sequences)
							locations.add(s.getAsLocation());
					}
					
					// The input locations are passed through NonContinuousLocation and replaced by
					// its ordered unidirectional list, which is what gets counted and scanned from
					// here on.
					NonContinuousLocation ncl = new NonContinuousLocation(locations);
					locations = ncl.getOrderedUnidirectionalLocations();
					ncl = null;
					// The total is summed as a long because a whole sequence set can hold more
					// bases than an int; it only drives the progress percentage.
					long ttlNumBases = 0;
					for (Location loc: locations)
						ttlNumBases += (long) loc.getLength();
					
					dialog.setCurrent("--> Scanning " + NumberFormat.getInstance().format(ttlNumBases) + " bases...", 0);
					
					//so this can be incremented as we scan
					final double progressIncrementPerBase = 100.0 / ttlNumBases;

					if (isCancelRequested()) {
						dialog.setCurrent("--> CANCELLED", null);
						success = null;
						return;
					}
					
					// maxMotifLength sets the overlap between chunks below, so that a window of
					// any motif can cross a chunk boundary.
					int maxMotifLength = 0;
					int minMotifLength = Integer.MAX_VALUE;
					for (ScorableSeq m: motifs) {
						maxMotifLength = Math.max(maxMotifLength, m.getLength());
						minMotifLength = Math.min(minMotifLength, m.getLength());
					}
	
					// The writer is opened only after all fetching and sampling, so a cancel
					// before this point leaves no file; the finally block relies on out being
					// non-null to know that a file may exist.
					out = new BufferedWriter(new FileWriter(destinationFile));
					
					if (motifs.size() > 1)
						out.write("# Scan of motifs '");
					else
						out.write("# Scan of motif '");
					int mNum = 0;
					for (ScorableSeq m: motifs) {
						if (mNum > 0)
							out.write(", ");
						out.write(m.getName());
						++mNum;
					}
					out.write("' against '");
					if (optionalLocationSet != null)
						out.write(optionalLocationSet.getName());
					else
						out.write(sequenceSet.getName());
					out.write("'. ");
					
					if (usePValAsCutoff)
						out.write(" [-log10 PVAL Cutoff: " + MathUtils.round(pvalCutoff, 3) + "]");
					else {
						String addendum = " (using preferred cutoffs when available)";
						if (hasPSFM)
							out.write(" [PSFM Cutoff: " + MathUtils.round(psfmCutoff, 3) + (usePreferredPsfmWhenAvailable ? addendum: "") + "]");
						if (hasPSAM)
							out.write(" [PSAM Cutoff: " + MathUtils.round(psamCutoff, 3) + (usePreferredPsamWhenAvailable ? addendum: "") + "]");
					}
					
					if (optionalFlankExtension != null)
						out.write(" [Flank extension: " + NumberFormat.getInstance().format(optionalFlankExtension) + "bp]");
					
					// A motif-name column appears only when several motifs are scanned, matching
					// the per-hit rows below, and the p-value column appears only when requested.
					out.newLine();
					if (motifs.size() > 1)
						out.write("MOTIF_NAME\t");
					out.write(Location.getHeaderForFileEntry());
					out.write("\tSCORE");
					if (includePValColumn) {
						out.write("\tP-VALUE (-log10)");
					}
					out.write("\tSEQUENCE");
					out.newLine();
	
					// numHitsPerMotif follows the order of motifs, and motifIndex keeps it in step
					// inside the scan loop.
					int[] numHitsPerMotif = new int[motifs.size()];
					int numHits = 0;
					//bases scanned so far, for the progress bar
					long numBasesScanned = 0;
					
					int progress = 0;
					
					for (Location loc: locations) {
						if (optionalLocationSet == null)
							dialog.setCurrent("  --> Scanning " + loc.getSequence().getName() + "...", progress);
						//break up the scans into chunks
						int CHUNK_SIZE = 1000000;
						
						// Each location is cut into chunks of at most CHUNK_SIZE bases, so only
						// one chunk's sequence is fetched and converted at a time.
						// subLocationNumber marks the first chunk, which is the only one whose
						// windows start at offset 0.
						int currentPosition = loc.getMin();
						boolean done = false;
						int subLocationNumber = 0;
						// This count also includes the bases shared by neighbouring chunks, so
						// progress can run slightly ahead; the cap of 99 below keeps it short of
						// completion.
						long approxNumSubLocationBasesScanned = 0;
						while (!done) {
							int newProgress = (int) Math.min(99, Math.round((progressIncrementPerBase * (numBasesScanned + approxNumSubLocationBasesScanned))));
							
							// The dialog is only updated when the whole-number percentage changes.
							if (newProgress != progress) {
								progress = newProgress;
								dialog.setCurrent(null, progress);
							}
							
							// end is inclusive, so a chunk starting at 1 ends at 1,000,000 unless
							// the location ends sooner.
							int end = Math.min(
									currentPosition + CHUNK_SIZE - 1, 
									loc.getMax());
							Location subLocation = new Location(currentPosition, end, true, loc.getSequence());
							++subLocationNumber;
							approxNumSubLocationBasesScanned += (long) subLocation.getLength();
							
							// The chunk's plus-strand sequence is converted once into matrix
							// indices, with -1 for unrecognised characters, and shared by every
							// motif and both strands.
							int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(
									subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
							int motifIndex = -1;
							for (ScorableSeq motif: motifs) {
								// The threshold is chosen per motif: the sampled p-value score if
								// usePValAsCutoff is set; else the motif's preferred cutoff when
								// the matching flag is set and one exists; else the global PSFM
								// cutoff for frequency motifs, or the PSAM cutoff for every other
								// type.
								double cutoff;
								if (usePValAsCutoff)
									cutoff = motif2adjustedCutoff.get(motif);
								else if (motif.getMotifType() == MotifType.FrequencyMotif) {
									if (usePreferredPsfmWhenAvailable &&
											motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null)
										cutoff = motif.getOptionalAnnotation().getOptionalPreferredCutoff();
									else
										cutoff = psfmCutoff;
								} else {
									if (usePreferredPsamWhenAvailable &&
											motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null)
										cutoff = motif.getOptionalAnnotation().getOptionalPreferredCutoff();
									else
										cutoff = psamCutoff;
								}
								++motifIndex;
								// After the first chunk, the first maxMotifLength - 1 bases repeat
								// the end of the previous chunk. Starting at maxMotifLength minus
								// the motif length skips window starts that were already scanned.
								// Example with maxMotifLength 10: chunk one covers 1..1,000,000,
								// and its last 6-base window starts at 999,995. Chunk two starts
								// at 999,992, so a 6-base motif begins at offset 4, position
								// 999,996, with no window repeated or missed.
								int startIndex = (subLocationNumber == 1) ? 0 : maxMotifLength - motif.getLength(); 
								// stopIndex is exclusive, so the last window ends exactly on the
								// chunk's last base.
								int stopIndex = subLocation.getLength() - motif.getLength() + 1;
								for (int i=startIndex; i<stopIndex; i++) {
									// Cancellation is checked before every window, so even a
									// single long chunk stops promptly.
									if (isCancelRequested()) {
										dialog.setCurrent("--> CANCELLED", null);
										success = null;
										return;
									}
									double scorePlus = motif.scoreSequenceWindowPlusStrand(charToInt, i);
									double scoreMinus = motif.scoreSequenceWindowMinusStrand(charToInt, i);
									
									if (scorePlus >= cutoff ||
											scoreMinus >= cutoff) {
										++numHits;
										++numHitsPerMotif[motifIndex];
										
										// Only one hit is reported per window even if both strands
										// pass; the strand with the higher score is kept, and ties
										// go to the plus strand.
										boolean isPlusStrand = (scorePlus >= scoreMinus) ? true : false;
										double motifScore = isPlusStrand ? scorePlus : scoreMinus;
										
										// Window offset i maps back to inclusive sequence
										// coordinates counted from the chunk's start.
										int hitStart = subLocation.getMin() + i;
										int hitEnd = subLocation.getMin() + i + motif.getLength() - 1;
										
										Location hitLocation = new Location(
												hitStart,
												hitEnd,
												isPlusStrand,
												loc.getSequence());
										
										//get the actual sequence
										String hitSequence;
										if (optionalFlankExtension == null)
											hitSequence = hitLocation.attemptToFetchSequence(SequenceDirection.getFromLocation(hitLocation));
										else {
											// With a flank, the window is widened by the flank on
											// both sides and clipped to 1..sequence length. The
											// clipped-off bases are counted so that N padding
											// restores the full width. Example: hitStart 3 with a
											// flank of 5 gives newStart -2, so leftEdgeFill is 1 -
											// (-2) = 3 N's, for positions -2, -1 and 0.
											int newStart = hitStart - optionalFlankExtension;
											int newEnd = hitEnd + optionalFlankExtension;
											
											int chromLength = loc.getSequence().getLength();
											
											//check for overlap outside edges
											int leftEdgeFill = (newStart > 0) ? 0 : 1 - newStart;
											int rightEdgeFill = (newEnd <= chromLength) ? 0 : newEnd - chromLength;
											
											Location expandedLoc = new Location(Math.max(1, newStart), Math.min(chromLength, newEnd), hitLocation.isPlusStrand(), loc.getSequence());
											String seq = expandedLoc.attemptToFetchSequence(SequenceDirection.getFromLocation(hitLocation));
											
											// On the plus strand, padding for the left genomic
											// edge goes at the start of the string and padding for
											// the right edge at the end. On the minus strand the
											// sides are swapped.
											if (leftEdgeFill > 0) {
												String fill = SequenceUtilities.getCharacterChain('N', leftEdgeFill);
												if (hitLocation.isPlusStrand())
													seq = fill + seq;
												else
													seq = seq + fill;
											}
											
											if (rightEdgeFill > 0) {
												String fill = SequenceUtilities.getCharacterChain('N', rightEdgeFill);
												if (hitLocation.isPlusStrand())
													seq = seq + fill;
												else
													seq = fill + seq;
											}
											
											// The padded string always has flank + motif length +
											// flank characters, so fixed offsets split it. The
											// flanks are lowercased, while the motif part keeps
											// its fetched case.
											hitSequence = seq.substring(0, optionalFlankExtension).toLowerCase() +
													seq.substring(optionalFlankExtension, optionalFlankExtension + motif.getLength()) + 
													seq.substring(optionalFlankExtension + motif.getLength(), seq.length()).toLowerCase();
										}
										
										if (motifs.size() > 1) {
											out.write(motif.getName());
											out.write("\t");
										}

										out.write(Location.getSeqNameMinMaxStrandForFileEntry(hitLocation));
										out.write("\t" +  MathUtils.round(motifScore, 4));
										if (includePValColumn) {
											double pScore;
											// A score of negative infinity gets 0 in the p-value
											// column. A sampled frequency of zero is replaced by
											// the lowest non-zero one, so log10 never receives 0
											// and the reported value is capped at the sampler's
											// resolution.
											if (motifScore == Double.NEGATIVE_INFINITY)
												pScore = 0.0;
											else {
												double p = motif2dist.get(motif).getFrequencyOfEqualOrHigher(motifScore);
												if (p <= 0.0)
													p = motif2dist.get(motif).getLowestNonZeroFrequencyEqualOrHigher();
												pScore = - Math.log10(p);
											}
											out.write("\t" + MathUtils.round(pScore, 3));
										}
										out.write("\t");
										out.write(hitSequence);
										out.newLine();

										// Once the running total passes the limit, the partial
										// file is deleted. The message is shown on the event
										// thread with invokeAndWait, so the worker waits until it
										// is dismissed, and success null marks the run as aborted.
										if (numHits > maxNumberHitsBeforeCancel) {
											destinationFile.delete();
											SwingUtilities.invokeAndWait(new Runnable() { public void run() {
												JOptionPane.showMessageDialog(dialog, "Exceeded maximum number of hits.  Scan aborted.");
											}});
				
											dialog.setCurrent("--> CANCELLED", null);
											success = null;
											return;
										}
									}
								}
							}
							
							// Otherwise the next chunk starts maxMotifLength - 2 bases before end.
							// It therefore shares maxMotifLength - 1 bases with this chunk, so
							// every window crossing the boundary fits inside one chunk.
							if (end == loc.getMax())
								done = true;
							else {
								//otherwise, recompute
								currentPosition = end - maxMotifLength + 2;
							}
						}
						// The progress count advances by the location's real length only after all
						// of its chunks are done.
						numBasesScanned += (long) loc.getLength();
					}
					
					// With no hits, the file holding only header lines is deleted and the run is
					// reported as cancelled rather than successful.
					if (numHits == 0) {
						destinationFile.delete();
						SwingUtilities.invokeAndWait(new Runnable() { public void run() {
							JOptionPane.showMessageDialog(dialog, "No hits found!");
						}});
						dialog.setCurrent("--> CANCELLED", null);
						success = null;
						return;
					}
					
					for (int i=0; i<motifs.size(); i++)
						dialog.setCurrent("--> " + motifs.get(i).getName() + ": " + NumberFormat.getInstance().format(numHitsPerMotif[i]) + " hit(s)", 99);
					
					success = true;					
				} catch (Exception e) {
					Logger.getLogger("log").log(Level.SEVERE, "Export Motif Scan", e);
					errorMessage.add("Failed to export.");
					errorMessage.add(e.getMessage());
					success = false;
				} finally {
					// The writer is closed on every path, and a close failure also sets the result
					// to false. Afterwards the file is deleted whenever a writer was opened and
					// the run did not end with success true, which covers errors as well as
					// cancels.
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Logger.getLogger("log").log(Level.SEVERE, "Export Motif Scan", e);
							errorMessage.add("Failed to export.");
							errorMessage.add(e.getMessage());
							success = false;
						}
					}
					if (out != null && (success == null || !success))
						destinationFile.delete();
					cleanupDialog();
				}
			}
		};	
	}
}
