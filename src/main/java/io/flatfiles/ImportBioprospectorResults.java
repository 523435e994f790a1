/*
 * Reads a Bioprospector text report and turns each reported motif into a SequenceMotif with an
 * attached SeqMotifAnno. Parsing skips to the line beginning "The highest scoring ", then scans
 * the rest line by line. Each "Motif #" header starts a fixed-layout block: an info line, then a
 * per-position percentage table. Other lines are ignored, and motifs are returned in file order.
 */
package io.flatfiles;

import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utilities.FileAndStringUtilities;

public class ImportBioprospectorResults {
    /**
     * Returns an empty list when the results section exists but holds no "Motif #" header; the
     * reader is closed even when parsing throws.
     */
    public static List<SequenceMotif> getBioprospectorResultsFromFile(File bioprospectorFile,
                                                                      boolean addPseudoCount) throws Exception {
        List<SequenceMotif> motifs = new ArrayList<SequenceMotif>();
        BufferedReader in = null;
        try {
            in = FileAndStringUtilities.getReader(bioprospectorFile);
            String line = null;
            // Seek to the motif results section.
            while((line = in.readLine()) != null && !line.startsWith("The highest scoring "));
            // A null line means end of file was reached without finding the results marker.
            if(line == null) {
                throw new Exception("No motifs found in output file.");
            }
            // Parse each motif.
            int currentMotifIndex = -1;
            while((line = in.readLine()) != null) {
                if(line.startsWith("Motif #")) {
                    int positionOfMotifNumber = "Motif #".length();
                    // The number between "Motif #" and the first colon is one-based, so "Motif
                    // #3:" gives index 2; the names add the one back.
                    currentMotifIndex = Integer.parseInt(
                            line.substring(positionOfMotifNumber, line.indexOf(":", positionOfMotifNumber))) - 1;
                    // The line right after the header is skipped; the next one carries length,
                    // score and site count.
                    in.readLine();
                    String motifInfo = in.readLine();
                    // Length is the text between the first "(" and the first comma, so "(12, ..."
                    // yields 12 table rows.
                    int motifLength = Integer.parseInt(
                            motifInfo.substring(
                                    motifInfo.indexOf("(") + 1, motifInfo.indexOf(",")));
                    Pattern pat = Pattern.compile("MotifScore (.+); Sites (\\d+)$");
                    Matcher m = pat.matcher(motifInfo);
                    if(!m.find()) {
                        throw new Exception("Unexpected file format.");
                    }
                    double score = Double.parseDouble(m.group(1));
                    int numSites = Integer.parseInt(m.group(2));

                    SeqMotifAnno anno = new SeqMotifAnno();
                    anno.setDescription("Bioprospector motif #" + (currentMotifIndex+1));
                    anno.setNumSequences(numSites);
                    anno.setEValue(score);

                    in.readLine();
                    in.readLine();
                    double[][] matrix = new double[motifLength][4];
                    double[][] baseCounts = new double[motifLength][4];
                    for(int i = 0; i < motifLength; i++) {
                        String[] tokens = in.readLine().split(" +");
                        // Columns one to four are percentages turned into fractions and floored at
                        // 0.001 so none is zero: 45 becomes 0.45, and 0 becomes 0.001.
                        matrix[i][0] = Math.max(Double.parseDouble(tokens[1]) / 100, 1.0 / 1000);
                        matrix[i][1] = Math.max(Double.parseDouble(tokens[2]) / 100, 1.0 / 1000);
                        matrix[i][2] = Math.max(Double.parseDouble(tokens[3]) / 100, 1.0 / 1000);
                        matrix[i][3] = Math.max(Double.parseDouble(tokens[4]) / 100, 1.0 / 1000);
                        // Counts are fractions times sites: with 20 sites, 0.45 gives 9 and the
                        // floor gives 0.02.
                        baseCounts[i][0] = matrix[i][0] * numSites;
                        baseCounts[i][1] = matrix[i][1] * numSites;
                        baseCounts[i][2] = matrix[i][2] * numSites;
                        baseCounts[i][3] = matrix[i][3] * numSites;
                    }

                    SequenceMotif motif = new SequenceMotif("Motif#" + (currentMotifIndex+1), baseCounts, matrix, numSites, null);
                    motif.setName("Motif#" + (currentMotifIndex+1));

                    motif.setOptionalAnnotation(anno);
                    motifs.add(motif);
                }
            }
        } finally {
            if(in != null) in.close();
        }
        return motifs;
    }
}
