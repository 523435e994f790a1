/*
 * Writes a list of scorable motifs to a text file on a background worker, one record per motif.
 * Each record is a header line starting with '/' that holds NAME and TYPE plus optional fields
 * from the motif's annotation, followed by the motif matrix with one position per line. Records
 * are separated by a blank line, cancellation is polled before each motif, and the finally block
 * deletes the file whenever the task did not succeed.
 */
package gui.menus.workers;

import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class ExportMotifFrequencies extends DatabaseTask {

    public ExportMotifFrequencies(final JComponent owner, final List<ScorableSeq> motifs, final File destinationFile) {

        super.owner = owner;
        super.cancelSupported = true;
        super.heavyRunnable = new Runnable() {
            public void run() {
                BufferedWriter out = null;
                try {
                    dialog.setCurrent("--> Writing " + motifs.size() + " motif(s) to file: " + destinationFile.getName(), null);
                    out = new BufferedWriter(new FileWriter(destinationFile));

                    int motifCount = 0;
                    // Progress is reported roughly 100 times: with 250 motifs the step is 3, so
                    // every third motif updates the dialog. An empty list gives 0, but then the
                    // loop body, and with it the modulo, never runs.
                    int reportProgressEveryXmotifs = (int) Math.ceil(motifs.size() / 100.0);

                    for (ScorableSeq motif : motifs) {
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED", null);
                            success = null;
                            return;
                        }

                        // Every record ends with newLine after its matrix, so this extra newLine
                        // before each later record leaves one blank line between records.
                        if (motifCount > 0) {
                            out.newLine();
                        }

                        motifCount++;
                        out.write("/");

                        out.write("NAME=" + motif.getName());
                        out.write(" TYPE=" + motif.getMotifType().getShortText());

                        MotifAnnotation anno = motif.getOptionalAnnotation();
                        if (anno != null) {
                            Double cutoff = anno.getOptionalPreferredCutoff();
                            if (cutoff != null) {
                                out.write(" CUTOFF=" + cutoff);
                            }

                            // Background frequencies are read only for FrequencyMotif types, whose
                            // annotation is cast to SeqMotifAnno; the values are joined with '|',
                            // e.g. BGFREQ=0.3|0.2|0.2|0.3.
                            double[] acgt = motif.getMotifType() == MotifType.FrequencyMotif ? ((SeqMotifAnno) anno).getOptionalPreferredBackgroundFrequencies() : null;
                            if (acgt != null) {
                                out.write(" BGFREQ=");
                                for (int i = 0; i < acgt.length; i++) {
                                    if (i > 0) {
                                        out.write("|");
                                    }
                                    out.write("" + acgt[i]);
                                }
                            }

                            Species sp = anno.getSourceSpecies();
                            // Species.OTHER writes no SPECIES field, and a description that is
                            // blank after trimming writes no DESCRIPTION field.
                            if (sp != Species.OTHER) {
                                out.write(" SPECIES=" + sp.getShortName());
                            }

                            String desc = anno.getDescription().trim();
                            if (!desc.isEmpty()) {
                                out.write(" DESCRIPTION=" + desc);
                            }
                        }

                        out.newLine();

                        //write the matrix -- one position per line
                        double[][] matrix = motif.getMatrix();
                        for (int pos = 0; pos < matrix.length; pos++) {
                            // Only the first four columns of each matrix row are written,
                            // separated by tabs.
                            for (int base = 0; base < 4; base++) {
                                if (base != 0) {
                                    out.write("\t");
                                }
                                out.write(matrix[pos][base] + "");
                            }
                            out.newLine();
                        }

                        if (motifCount % reportProgressEveryXmotifs == 0) {
                            // The percentage is round(count / size * 99), held between 1 and 99;
                            // motif 3 of 250 gives round(1.188) = 1.
                            dialog.setCurrent(null, (int) Math.max(1, Math.min(99, Math.round(((double) motifCount / (double) motifs.size()) * (99)))));
                        }
                    }

                    //done
                    success = true;
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Export Motif Freqs", e);
                    errorMessage.add("Failed to export motifs.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Logger.getLogger("log").log(Level.SEVERE, "Export Motif Freqs", e);
                            errorMessage.add("Failed to export motifs.");
                            errorMessage.add(e.getMessage());
                            success = false;
                        }
                    }

                    // Deletion here does not check out, so it is attempted even when the writer
                    // was never opened, including after an early cancel.
                    if (success == null || !success) {
                        destinationFile.delete();
                    }

                    //end the data dialog
                    cleanupDialog();

                }

            }
        };
    }
}
