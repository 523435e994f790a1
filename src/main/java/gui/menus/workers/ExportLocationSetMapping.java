/*
 * Maps each location of a source set onto a target sequence set and writes one tab-separated row
 * per source location, holding the unique target location or a comment on why there is none. The
 * run first loads every target chromosome sequence and builds a per-chromosome index from 8-mer
 * code to 1-based start positions. For each source location it takes the sequence to find: the
 * alignment's target row via AlignmentManager, or the source's own sequence when exactMatchesOnly
 * is set. It then looks up the first all-ACGT 8-mer on both strands and checks the full sequence
 * against the chromosome, falling back to a sequence scanner when no such 8-mer exists. writeEntry
 * formats rows; cancel or failure deletes the file.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignmentManager;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.sequence.SequenceScannerBasic;
import utilities.sequence.SequenceUtilities;

public class ExportLocationSetMapping extends DatabaseTask {

  /**
   * Read by writeEntry to decide whether the "SEQUENCE CHANGED?" field is written, so rows match
   * the header built in run.
   */
  private final boolean exactMatchesOnly;

  public ExportLocationSetMapping(final JComponent owner,
    final SequenceSet sourceSequenceSet,
    final SequenceSet targetSequenceSet,
    final ProjectAnno optionalProject,
    final LocationSet alignment,
    final int alignmentTargetIndex,
    final LocationSet sourceLocationSet, final boolean exactMatchesOnly,
    final File destinationFile) {

    this.owner = owner;
    // Every setCurrent call in this task passes a null progress value.
    indeterminate = true;
    cancelSupported = true;
    this.exactMatchesOnly = exactMatchesOnly;

    heavyRunnable = new Runnable() {

      @Override
      public void run() {

        BufferedWriter out = null;
        try {

          // setup the writer
          out = new BufferedWriter(new FileWriter(destinationFile));

          // fetch the target chromosomes
          List<Sequence> targetChromosomes = AnnoIndex.getInstance()
            .sequences_GET_ORDERED(targetSequenceSet);
          // Index i refers to the same chromosome in targetChromosomes, targetChromosomeLocations,
          // targetChromsomeSequences and maps; the hit loop relies on these lists staying in step.
          List<Location> targetChromosomeLocations = new ArrayList<Location>();
          for (Sequence seq : targetChromosomes) {
            targetChromosomeLocations.add(seq.getAsLocation());
          }

          // pull target chromosome sequences
          List<String> targetChromsomeSequences = new ArrayList<String>();
          for (Location chr : targetChromosomeLocations) {

            // determine if cancelled
            if (isCancelRequested()) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }

            // Plus-strand strings are indexed from 0, while Location coordinates are 1-based; the
            // offsets below convert between the two.
            targetChromsomeSequences.add(chr
              .attemptToFetchSequence(SequenceDirection.plusStrand));
          }

          dialog.setCurrent("--> Creating 8-mer lookup of target genome...",
            null);
          int kMerSize = 8;
          int[] powers = SequenceUtilities
            .getPowersForConversionFunction(kMerSize, 4);

          // min and max are sums of the powers weighted by 1 and by 4; they are used only to size
          // each map's initial capacity as max - min + 1.
          int min = 0;
          int max = 0;
          for (int i = 0; i < powers.length; i++) {
            min += powers[i];
            max += 4 * powers[i];
          }

          // for each chromosome, make a hashmap of 8-mers as keys,
          // with the start locations of the 8mer as values
          List<Map<Integer, List<Integer>>> maps = new ArrayList<Map<Integer, List<Integer>>>(
            targetChromosomeLocations.size());

          int index = -1;
          for (String chrSeq : targetChromsomeSequences) {

            // make the map
            Map<Integer, List<Integer>> bin2locStarts = new HashMap<Integer, List<Integer>>(
              max - min + 1);
            index++;

            // split the location for scanning
            List<Location> split = Location.splitLocationForScan(
              targetChromosomeLocations.get(index), 500000, kMerSize);

            // scan each location for 8mers
            for (Location chunk : split) {

              // determine if cancelled
              if (isCancelRequested()) {
                dialog.setCurrent("--> CANCELED.", null);
                success = null;
                return;
              }

              // convert the chromosome sequence to kmers and add to map
              int[] charIndices = MotifUtilities
                .convertSequenceToMatrixIndicesNegOneIfNotRecognized(chrSeq
                  .substring(chunk.getMin() - 1, chunk.getMax()));

              // The k-mer at index i of a chunk starts at chromosome position chunk.getMin() + i;
              // for a chunk starting at 500001, i = 3 records start 500004.
              int lastIndex = charIndices.length - kMerSize;
              for (int i = 0; i <= lastIndex; i++) {
                int bin = SequenceUtilities.convert(charIndices, powers, i,
                  kMerSize);

                // skip k-mers that could not be converted
                if (bin != -1) {

                  // if actually mapped the kmer => that start position
                  if (bin2locStarts.containsKey(bin)) {
                    bin2locStarts.get(bin)
                      .add(chunk.getMin() + i);
                  }
                  // create list of start positions for kmer if necessary
                  else {
                    List<Integer> starts = new ArrayList<Integer>(1);
                    starts.add(chunk.getMin() + i);
                    bin2locStarts.put(bin, starts);
                  }
                }
              }
            }

            // store the map of start positions
            maps.add(bin2locStarts);
          }

          // Annotation columns appear only when the set has annotated locations; the same flag is
          // passed to writeEntry so rows match the header.
          boolean locSetHasAnno = sourceLocationSet
            .isContainsAnnotatedLocations();
          // handle mapping of sequences from source to target for
          // internal mapping scheme (via aligments)
          List<Location> alignLocs = exactMatchesOnly ? null
            : DatabaseFetcher.getInstance().locations_GET(alignment);
          AlignmentManager am = exactMatchesOnly ? null : new AlignmentManager(
            alignment, alignLocs);

          // perform the mappings
          int ttlNumHits = 0;

          // Header order: source location columns, optional annotation columns, target location
          // columns, optional changed flag, then comments.
          out.write(Location.getHeaderForFileEntry());
          if (locSetHasAnno) {
            out.write("\t" + StaticSettings.HEADER_ANNO_TAG + "\t"
              + StaticSettings.HEADER_ANNO_DESC);
          }
          out.write("\t");
          out.write(Location.getHeaderForFileEntry());
          if (!exactMatchesOnly) {
            out.write("\tSEQUENCE CHANGED?");
          }
          out.write("\tCOMMENTS");
          out.newLine();

          // Built once and reused as the fallback search for sequences that have no all-ACGT
          // 8-mer.
          SequenceScannerBasic scanner = new SequenceScannerBasic(
            targetChromosomeLocations, targetChromsomeSequences, true, true);

          // Only an 8-mer made of ACGT alone is used as the lookup seed.
          Pattern p = Pattern.compile("[ACGT]{" + kMerSize + "}");

          // for every source location
          List<Location> sourceLocs = DatabaseFetcher.getInstance()
            .locations_GET(sourceLocationSet);
          dialog.setCurrent("--> Mapping " + sourceLocationSet.getName()
            + "...", null);
          for (Location sourceLoc : sourceLocs) {

            String[] anno;
            if (locSetHasAnno) {
              anno = DatabaseFetcher.getInstance().locationAnno_GET(
                sourceLocationSet, sourceLoc);
            } else {
              anno = null;
            }

            // determine if cancelled
            if (isCancelRequested()) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }

            // if the sequence is too small just skip
            if (sourceLoc.getLength() < 10) {
              writeEntry(out, sourceLoc, anno, null, "Source too small ("
                + sourceLoc.getLength() + "bp)", locSetHasAnno);
              continue;
            }

            // determine the sequence to match to
            String targetSeq;

            // handle mapping via the alignment
            if (!exactMatchesOnly) {
              String[] seqs = am.getSequencesIfAvailable(sourceLoc);

              // if no sequence, write mapping failure
              if (seqs == null || seqs[alignmentTargetIndex] == null) {
                writeEntry(out, sourceLoc, anno, null, "No Alignment",
                  locSetHasAnno);
                continue;
              }

              // otherwise, get the target sequence stripped of dashes
              targetSeq = seqs[alignmentTargetIndex].replaceAll("-", "");
              if (targetSeq.isEmpty()) {
                writeEntry(out, sourceLoc, anno, null, "No Alignment",
                  locSetHasAnno);
                continue;
              }
              if (targetSeq.length() < 10) {
                writeEntry(out, sourceLoc, anno, null, "Target too small ("
                  + targetSeq.length() + "bp; min=10bp)", locSetHasAnno);
                continue;
              }
            }

            // handle exact matching of the source sequence, on the plus strand as the alignment
            // gives it, since the hit strands below are relative to the source strand
            else {
              targetSeq = sourceLoc
                .attemptToFetchSequence(SequenceDirection.plusStrand);
            }

            // find the first 8-mer made only of ACGT
            int offset;
            // For example, "NNACGTACGTAA" gives offset 2, the first index where eight ACGT bases
            // follow.
            Matcher m = p.matcher(targetSeq);
            if (m.find()) {
              offset = m.start();
            } else {
              offset = -1;
            }

            // perform either the fast 8-mer lookup strategy or the
            // regular strategy which simply scans the genome
            List<Location> matches = new ArrayList<Location>();
            if (offset == -1) {
              // With no usable seed, the scanner searches the targets directly; its cancel state
              // is reset after every call.
              matches = scanner.startScanInForeground(targetSeq, 10);
              scanner.resetCancelState();
            } else {
              String subseq = targetSeq.substring(offset, kMerSize + offset);

              // map fwd and rev
              int binFwd = SequenceUtilities.convert(
                MotifUtilities
                  .convertSequenceToMatrixIndicesNegOneIfNotRecognized(subseq),
                powers, 0, kMerSize);
              // Code of the seed's reverse complement, used to find places where the target's
              // other strand carries the sequence.
              int binRev = SequenceUtilities.convert(
                MotifUtilities
                  .convertSequenceToMatrixIndicesNegOneIfNotRecognized(SequenceUtilities
                    .reverseComplement(subseq)), powers, 0, kMerSize);

              int numHits = 0;
              for (int i = 0; i < targetChromosomeLocations.size()
                && numHits < 10; i++) {
                List<Integer> startMatches = maps.get(i).get(binFwd);
                if (startMatches != null) {
                  for (Integer match : startMatches) {
                    if (numHits >= 10) {
                      break;
                    }
                    // match is the seed's 1-based start, so the whole sequence starts at 0-based
                    // index match - 1 - offset. With offset 2, match 101 and length 20, this gives
                    // indices 98 to 117, stored as Location 99..118.
                    int chromStartIndex = match - 1 - offset;
                    int chromEndIndex = chromStartIndex + targetSeq.length();
                    // The bounds check drops seeds too near a chromosome end to hold the whole
                    // sequence, and the equality test confirms the full sequence, not just the
                    // seed.
                    if (chromStartIndex >= 0
                      && chromEndIndex <= targetChromsomeSequences.get(i)
                      .length()
                      && targetSeq.equals(targetChromsomeSequences.get(i)
                        .subSequence(chromStartIndex, chromEndIndex))) {
                      numHits++;
                      matches.add(new Location(chromStartIndex + 1,
                        chromEndIndex, sourceLoc.isPlusStrand(),
                        targetChromosomes.get(i)));
                    }
                  }
                }

                startMatches = maps.get(i).get(binRev);
                if (startMatches != null) {
                  String revTargetSeq = SequenceUtilities
                    .reverseComplement(targetSeq);
                  for (Integer match : startMatches) {
                    if (numHits >= 10) {
                      break;
                    }
                    // In the reverse complement, the seed lies offset bases before the end, so the
                    // sequence ends at match - 1 + offset + kMerSize. With offset 2, match 101 and
                    // length 20, the end is 110 and the start is 90, stored as Location 91..110.
                    int chromEndIndex = match - 1 + offset + kMerSize;
                    int chromStartIndex = chromEndIndex - targetSeq.length();
                    if (chromStartIndex >= 0
                      && chromEndIndex <= targetChromsomeSequences.get(i)
                        .length()
                      && revTargetSeq.equals(targetChromsomeSequences.get(i)
                        .subSequence(chromStartIndex, chromEndIndex))) {
                      numHits++;
                      // A reverse-complement hit lies on the strand opposite the source's.
                      matches.add(new Location(chromStartIndex + 1,
                        chromEndIndex, !sourceLoc.isPlusStrand(),
                        targetChromosomes.get(i)));
                    }
                  }
                }
              }
            }

            // if no mappings write failure
            if (matches.isEmpty()) {

              String truncated = targetSeq;
              if (truncated.length() > 100) {
                truncated = truncated.substring(0, 97) + "...";
              }

              writeEntry(out, sourceLoc, anno, null, "No Match", locSetHasAnno);
              continue;

            }
            // if multiple mappings, write failure
            else if (matches.size() > 1) {
              // Fewer than 10 prints the exact count; 10 or more prints "10+".
              String val = matches.size() < 10 ? ("" + matches.size()) : "10+";
              writeEntry(out, sourceLoc, anno, null, "Not unique ("
                + val
                + " matches)", locSetHasAnno);
              continue;
            } else {
              // unique mapping
              ttlNumHits++;
              // Only a unique hit is counted and written with its target location and an empty
              // comment.
              writeEntry(out, sourceLoc, anno, matches.get(0), "",
                locSetHasAnno);
            }
          }

          // notify the user if no Locations were mapped
          if (ttlNumHits == 0) {
            // invokeAndWait shows the message on the Swing event thread and blocks this worker
            // until it is dismissed; success null then makes finally delete the file.
            SwingUtilities.invokeAndWait(new Runnable() {

              @Override
              public void run() {
                JOptionPane.showMessageDialog(dialog,
                  "No Locations were mapped successfully.");
              }
            });
            success = null;
            return;
          }

          dialog.setCurrent("--> "
            + NumberFormat.getInstance().format(ttlNumHits) + " of "
            + NumberFormat.getInstance().format(sourceLocs.size())
            + " Locations mapped successfully.", null);
          success = true;
        } catch (

        Exception e)

        {
          Logger.getLogger("log").log(Level.SEVERE, "Map between Seq Sets", e);
          errorMessage.add("Mapping failed.");
          errorMessage.add(e.getMessage());
          success = false;
        }

        finally

        {
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              Logger.getLogger("log").log(Level.SEVERE, "Map Location Export",
                e);
              errorMessage.add("Failed to export data.");
              errorMessage.add(e.getMessage());
              success = false;
            }
          }

          // Cancel, no-match and failure all remove the output file.
          if (success == null || !success) {
            destinationFile.delete();
          }
          cleanupDialog();
        }

      }
    };

  }

  /**
   * Writes one row: source location columns, annotation fields if the set has them, target
   * location columns or empty fields, the optional changed flag, then the comment.
   */
  private void writeEntry(BufferedWriter out, Location loc1, String[] anno,
    Location loc2, String comment, boolean locSetHasAnno) throws IOException {
    out.write(Location.getSeqNameMinMaxStrandForFileEntry(loc1));
    out.write("\t");

    if (locSetHasAnno) {
      // Missing annotation values leave empty fields, but their tabs are still written so columns
      // line up.
      if (anno != null && anno[0] != null) {
        out.write(anno[0]);
      }
      out.write("\t");
      if (anno != null && anno[1] != null) {
        out.write(anno[1]);
      }
      out.write("\t");
    }

    if (loc2 != null) {
      out.write(Location.getSeqNameMinMaxStrandForFileEntry(loc2));
    } else {
      // With no target location, tabs stand in for its columns so later fields stay in their
      // header positions.
      out.write("\t\t\t");
    }
    out.write("\t");
    if (!exactMatchesOnly) {
      // if cannot say if it's been changed while no loc2 (no matching
      // location found to compare)
      if (loc2 != null) {
        // Each location's sequence is fetched in its own direction, so a reverse-strand mapping
        // compares like with like; "Yes" means they differ.
        boolean same = loc1.attemptToFetchSequence(
          SequenceDirection.locationDirection).equals(
          loc2.attemptToFetchSequence(SequenceDirection.locationDirection));
        if (!same) {
          out.write("Yes");
        } else {
          out.write("No");
        }
      }
      // Written even when loc2 is null, leaving the changed field blank without shifting COMMENTS.
      out.write("\t");
    }
    out.write(comment);
    out.newLine();
  }
}
