/*
 * Writes natural-log factorials for 0 through a maximum count to a text file, one value per line,
 * and reads such a file back into an array indexed by count. A file made by makeLookup(n) passes
 * getLookup(f, n), because both expect exactly n+1 lines.
 */
package utilities.ontology;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.math.util.MathUtils;

import utilities.FileAndStringUtilities;

public class ConstructHypergeometricLookup {

	/**
	 * Create a text file lookup containing the log factorials of the values 0 to maxNumber.
	 * 
	 * @param maxNumber
	 */
	static public void makeLookup(int maxNumber) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter("C:\\HyperGeometricLookup.txt"));
			for (int i=0; i<=maxNumber; i++) {
				double result = MathUtils.factorialLog(i);
				out.write(result+"");
				out.newLine();
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (out!=null) try {out.close();} catch (IOException ce) {ce.printStackTrace();}
			// A write failure ends the whole program with status 1 instead of reaching the caller.
			System.exit(1);
		}
	}
		
	static public double[] getLookup(File f, int lastCount) throws IOException {
		BufferedReader in = null;
		double[] lookup = new double[lastCount+1];
		try {
			in = FileAndStringUtilities.getReader(f);
			String line;
			int num = 0;
			while((line=in.readLine())!=null){
				// This check runs before parsing, so with lastCount=3 a fifth line fails here
				// instead of writing past the array.
				if (num > lastCount) throw new java.io.IOException("Invalid hypergeometric lookup file");
				try {lookup[num] = Double.parseDouble(line); num++;}
				catch (java.lang.NumberFormatException e) {
					e.printStackTrace();
					throw new java.io.IOException("Invalid hypergeometric lookup file");
				}
			}
			// Fewer lines than lastCount+1 also fail, and blank or non-numeric lines already
			// failed through NumberFormatException.
			if (num != lastCount+1) throw new java.io.IOException("Invalid hypergeometric lookup file");
		} finally {
			if (in!=null) in.close();			
		}  
		return lookup;
		
    }
}
