/*
 * Builds a Markov model of a given order from the genomic sequence under a location set and writes
 * its frequency tables to a text file on a background worker. Locations are fetched, sorted and
 * passed through NonContinuousLocation, and its ordered pieces are fed in chunks to a MarkovChain.
 * The chain is then read back one order at a time through a MarkovIterator. Cancellation is polled
 * between stages and before each chunk, and the shared success field drives the cleanup in the
 * finally block.
 */
package gui.menus.workers;

import annotations.LocationSet;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifUtilities;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import utilities.sequence.MarkovChain;
import utilities.sequence.MarkovIterator;

public class ExportMarkovModel extends DatabaseTask {

    public ExportMarkovModel(final JComponent owner, final LocationSet locSet, final int markovOrder, final File destinationFile) {

        super.owner = owner;
        super.cancelSupported = true;
        // No percentage is ever reported; every dialog update passes a null progress.
        super.indeterminate = true;
        super.heavyRunnable = new Runnable() {
            public void run() {
                BufferedWriter out = null;
                try {
                    dialog.setCurrent("--> Fetching Locations from: " + locSet.getName(), null);

                    List<Location> locs = DatabaseFetcher.getInstance().locations_GET(locSet);
                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        success = null;
                        return;
                    }

                    Collections.sort(locs);

                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        success = null;
                        return;
                    }

                    dialog.setCurrent("    --> Found " + NumberFormat.getInstance().format(locs.size()) + " Locations.", null);

                    dialog.setCurrent("--> Merging any overlapping Locations...", null);
                    // The status line calls this a merge: the set's locations are replaced by the
                    // ordered pieces of one NonContinuousLocation before any sequence is read.
                    locs = new NonContinuousLocation(locs).getOrderedUnidirectionalLocations();

                    if (isCancelRequested()) {
                        dialog.setCurrent("--> CANCELED", null);
                        success = null;
                        return;
                    }

                    dialog.setCurrent("--> Building Markov model...", null);
                    MarkovChain markov = new MarkovChain(markovOrder);

                    for (Location loc : locs) {
                        // Each piece is fetched in chunks of the given size 5000000, with a cancel
                        // check before each fetch, so a long piece is not read in one call.
                        List<Location> split = Location.splitIntoChunks(loc, 5000000);
                        for (Location subLoc : split) {

                            if (isCancelRequested()) {
                                dialog.setCurrent("--> CANCELED", null);
                                success = null;
                                return;
                            }

                            // Only plus-strand sequence is added to the chain.
                            markov.addString(subLoc.attemptToFetchSequence(SequenceDirection.plusStrand));
                        }
                    }

                    dialog.setCurrent("--> Writing Markov file to: " + destinationFile.getName(), null);
                    out = new BufferedWriter(new FileWriter(destinationFile));

                    // Orders run from 0 to markovOrder inclusive, and each writes one section for
                    // k-mer length order + 1; markovOrder 2 yields 1-mer, 2-mer and 3-mer
                    // sections.
                    for (int currentOrder = 0; currentOrder <= markovOrder; currentOrder++) {
                        if (isCancelRequested()) {
                            dialog.setCurrent("--> CANCELED", null);
                            success = null;
                            // The finally block deletes the file again here because out is already
                            // open.
                            destinationFile.delete();
                            return;
                        }

                        out.write("# " + (currentOrder + 1) + " -mers");
                        out.newLine();
                        MarkovIterator iter = new MarkovIterator(currentOrder, false);
                        // The array is fetched once and read after every next(), so each line
                        // depends on next() updating it in place; each line holds the lower-case
                        // k-mer, a tab, then its frequency from the chain.
                        int[] indices = iter.getCharIndices();
                        while (iter.next()) {
                            double freq = markov.getFrequency(indices);
                            out.write(MotifUtilities.getSequenceFromCharIndices(indices).toLowerCase() + "\t" + freq);
                            out.newLine();
                        }
                    }

                    //done
                    success = true;
                } catch (Exception e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Export Markov", e);
                    errorMessage.add("Failed to export data.");
                    errorMessage.add(e.getMessage());
                    success = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Logger.getLogger("log").log(Level.SEVERE, "Export Markov", e);
                            errorMessage.add("Failed to export data.");
                            errorMessage.add(e.getMessage());
                            success = false;
                        }
                    }

                    // Reached on a cancel, on any exception and on a failed close, once the file
                    // has been opened.
                    if (out != null && (success == null || !success)) {
                        destinationFile.delete();
                    }

                    //end the data dialog
                    cleanupDialog();

                }
            }
        };
    }
}
