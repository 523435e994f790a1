/*
 * Writes a tab-separated E-value matrix with one column per key of col2results and one row per
 * target motif, taking the row order from the first column's result list. The whole matrix is
 * built and checked in memory before the file is opened, so an empty map or a size mismatch throws
 * IOException before the destination is written.
 */
package gui.menus.util.motifComparison;

import annotations.motifs.ScorableSeq;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;

/**
 * Writes out a matrix result of our fine comparison set as 
 * a tab-delimited file.
 */
public class MotifComparisonWriter {

	public static void writeToFile(File destination, 
			Map<ScorableSeq,List<MotifComparisonResult>> col2results,
			double minEvalForRealResults) throws IOException {
		
		List<ScorableSeq> cols = new ArrayList<ScorableSeq>(col2results.keySet());
		if (cols.isEmpty()) {
			throw new IOException("No data");
		}
		
		// verify that we're writing to a proper matrix
		if (cols.size() > 1) {
			int properListSize = col2results.get(cols.get(0)).size();
			for (int i=1; i < cols.size(); i++) {
				if (col2results.get(cols.get(i)).size() != properListSize) {
					throw new IOException("Programmer error in motif results");
				}
			}
		}
		
		// get the rows: all motifs represented in target side of our results
		List<ScorableSeq> rows = new ArrayList<ScorableSeq>();
		// Other columns find their row by an equals lookup on the target motif in this list.
		for (MotifComparisonResult m: col2results.get(cols.get(0))) {
			rows.add(m.getTargetMotif());
		}

		double[][] evals = new double[rows.size()][cols.size()];
		for (ScorableSeq col : cols) {
			int colIndex = cols.indexOf(col);
			for (MotifComparisonResult m: col2results.get(col)) {
				int rowIndex = rows.indexOf(m.getTargetMotif());
				double eVal = m.getEValue();
				// E-values above the threshold become NaN, as does an E-value that was never set.
				// Both print as the threshold rounded to one decimal plus "+", so threshold 10
				// prints "10.0+".
				if (eVal > minEvalForRealResults) {
					eVal = Double.NaN;
				}
				evals[rowIndex][colIndex] = eVal;
			}
		}

		// only write to file if everything passed.
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(destination));

			// The header starts with a tab so the names sit above the value columns, after the
			// row-name column.
			for (ScorableSeq col : cols) out.write("\t" + col.getName());
			out.newLine();
			
			int rowNum = 0;
			for (ScorableSeq row : rows) {
				out.write(row.getName());

				int colNum = 0;
				for (colNum = 0; colNum < cols.size(); colNum++) {
					double eval = evals[rowNum][colNum];
					if (Double.isNaN(eval)) {
						out.write("\t" + MathUtils.round(minEvalForRealResults, 1) + "+");
					} else {
						out.write("\t" + MathUtils.round(eval, 3));
					}
				}
				out.newLine();
				rowNum++;
			}
		} finally {
			if (out != null) out.close();
		}
	}
	
}
