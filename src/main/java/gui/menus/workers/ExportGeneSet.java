/*
 * Writes the genes of a location set to a tab-separated file, one row per isoform, from a
 * background runnable that the DatabaseTask base runs. The constructor only sets task flags and
 * builds heavyRunnable. When run, it fetches and sorts the genes, writes a header, then writes
 * rows, using the three static helpers to build pipe-joined columns. The inherited success,
 * errorMessage and dialog fields carry the outcome. On cancel (success null) or on an exception,
 * the partly written file is deleted before cleanupDialog.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ExportGeneSet extends DatabaseTask {

  /**
   * Does no I/O itself; the file is opened and written only when the inherited task runs
   * heavyRunnable.
   */
  public ExportGeneSet(final JComponent owner,
    final LocationSet locationSet, final File destinationFile,
    final boolean includeProteinSequence) {
    this.owner = owner;
    cancelSupported = true;

    heavyRunnable = new Runnable() {

      @Override
      public void run() {
        BufferedWriter out = null;
        try {
          // open the file for writing
          dialog.setCurrent("--> Writing gene file to: "
            + destinationFile.getName(), 0);
          out = new BufferedWriter(new FileWriter(destinationFile));

          // write the data
          List<GeneAnno> genes = DatabaseFetcher.getInstance()
            .geneAnno_GET_ALL(locationSet);
          // Cancellation is checked after the database fetch, before any row is written; success
          // null marks a cancel, and the finally block then deletes the file.
          if (isCancelRequested()) {
            dialog.setCurrent("--> CANCELED.", null);
            success = null;
            return;
          }

          Collections.sort(genes);
          dialog.setCurrent("    --> Writing data for " + genes.size()
            + " genes...", 0);
          double progress = 0.0;
          // Each gene adds this share of 100 to the progress value; for example, 200 genes give
          // 0.5 per gene.
          double progressIncrement = 100.0 / genes.size();

          // write the header
          String header = "SEQ_NAME\tSTART\tEND\tSTRAND\tFEATURE_NAME"
            + "\tGENE_NAME\tALIASES\tDESCRIPTION"
            + "\tTXN_START\tTXN_END\tCDS_START\tCDS_END\tEXON_COUNT"
            + "\tEXON_STARTS\tEXON_ENDS\tISOFORM_NAME\tIS_PRIMARY";
          // The protein column is appended only when requested, matching the extra field written
          // in each row below.
          out.write(header);
          if (includeProteinSequence) {
            out.write("\tPROTEIN_SEQUENCE");
          }
          out.newLine();

          int geneCount = 0;
          for (GeneAnno gene : genes) {

            // determine if cancelled
            if (isCancelRequested()) {
              dialog.setCurrent("--> CANCELED.", null);
              success = null;
              return;
            }

            // Joined once per gene and reused on every isoform row.
            String aliases = concatenateAliases(gene.getAliases());
            for (GeneIsoform iso : gene.getGeneIsoforms()) {
              // Gene-level columns are repeated on each isoform row, so a gene with three isoforms
              // yields three rows.
              out.write(Location.getSeqNameMinMaxStrandForFileEntry(gene));
              out.write("\t");
              out.write(gene.getFeatureName());
              out.write("\t");
              out.write(gene.getGeneName());
              out.write("\t");
              out.write(aliases);
              out.write("\t");
              out.write(gene.getDescription());
              out.write("\t");
              out.write("" + iso.getTxnLocation().getMin());
              out.write("\t");
              out.write("" + iso.getTxnLocation().getMax());
              out.write("\t");

              // write CDS locations if valid
              if (iso.getOptionalCdsLocation() != null) {
                out.write("" + iso.getOptionalCdsLocation().getMin());
                out.write("\t");
                out.write("" + iso.getOptionalCdsLocation().getMax());
              } else {
                // With no CDS, one tab leaves both CDS_START and CDS_END empty, keeping the same
                // field count as the min-tab-max branch.
                out.write("\t");
              }

              // write the exons
              out.write("\t");
              out.write("" + iso.getExons().length);
              out.write("\t");
              out.write(concatenateExonStarts(iso.getExons()));
              out.write("\t");
              out.write(concatenateExonEnds(iso.getExons()));

              // write the isoform

              out.write("\t");
              out.write(iso.getName());
              out.write("\t");
              if (iso.isPrimary()) {
                out.write("Y");
              } else {
                out.write("N");
              }

              // write the protein sequence if requested
              if (includeProteinSequence) {
                out.write("\t");
                // The tab is always written, so when the coding exons are not a multiple of three
                // the PROTEIN_SEQUENCE field stays empty but the columns still line up.
                if (iso.doCodingExonsFormMultipleOfThree()) {
                  out.write(iso.getProteinSequenceIfValid(gene
                    .getSpecies()));
                }
              }

              out.newLine();
            }
            progress += progressIncrement;
            geneCount++;
            // The dialog updates about every tenth of the genes; with 250 genes, size/10 is 25, so
            // it updates every 25 genes, capped at 99 percent.
            if (geneCount == genes.size() / 10) {
              geneCount = 0;
              dialog.setCurrent("   ...", Math.min(99, (int) progress));
            }
          }

          // Set only after every row is written; the close in finally can still turn it false.
          success = true;

        } catch (Exception e) {
          Logger.getLogger("log").log(Level.SEVERE, "Export Gene Set", e);
          errorMessage.add("Failed to export data.");
          errorMessage.add(e.getMessage());
          success = false;
        } finally {
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              Logger.getLogger("log").log(Level.SEVERE, "Export Gene Set",
                e);
              errorMessage.add("Failed to export data.");
              success = false;
            }
          }
          // Null (cancelled) or false (failed) both remove the output file, so no partial export
          // remains.
          if (success == null || !success) {
            destinationFile.delete();
          }
          cleanupDialog();
        }

      }
    };

  }

  /**
   * Joins exon ends with "|"; exons 100-200 and 300-450 give "200|450", and an empty array gives
   * "".
   */
  private static String concatenateExonEnds(Location[] exons) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < exons.length; i++) {
      if (i > 0) {
        sb.append("|");
      }
      sb.append("" + exons[i].getMax());
    }
    return sb.toString();
  }

  /**
   * Joins exon starts with "|"; exons 100-200 and 300-450 give "100|300".
   */
  private static String concatenateExonStarts(Location[] exons) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < exons.length; i++) {
      if (i > 0) {
        sb.append("|");
      }
      sb.append("" + exons[i].getMin());
    }
    return sb.toString();
  }

  /**
   * Joins aliases with "|"; no aliases gives an empty field.
   */
  private static String concatenateAliases(String[] aliases) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < aliases.length; i++) {
      if (i > 0) {
        sb.append("|");
      }
      sb.append(aliases[i]);
    }
    return sb.toString();
  }
}
