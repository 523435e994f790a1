/*
 * Writes a tab-separated table of stretches inside each location of ncl that hold no ATG on the
 * plus strand or no CAT, the reverse complement of ATG, which marks ATG on the minus strand. Each
 * location's plus-strand bases are scanned twice, once for each motif, and the bases between
 * matches, before the first and after the last, form a region. Regions at least minSize long are
 * written with their length, and the region count and the largest gap seen are printed afterwards.
 */
package utilities;

import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.StaticSettings;

public class StopGap {

	private final NonContinuousLocation ncl;
	
	public StopGap(NonContinuousLocation ncl){
		this.ncl = ncl;
	}
	
	
	
	
	public void writeGaps(File outFile, int minSize) throws IOException{
		List<Location> locs = ncl.getOrderedUnidirectionalLocations();

		BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
		try {
		out.write(StaticSettings.HEADER_SEQUENCE + "\t"+StaticSettings.HEADER_START 
				+ "\t" + StaticSettings.HEADER_END + "\t"+StaticSettings.HEADER_STRAND+"\t"+"Length");
		out.newLine();
		
		int numRegions=0;
		int maxSize=0;
		
		for (Location l : locs){
			// Offsets into this string map to coordinates by adding l.getMin().
			String seq = l.attemptToFetchSequence(SequenceDirection.plusStrand);
			
			// Holds the offset just past the previous match, or 0 before any match.
			int lastNonAGTindex=0;
			Pattern p = Pattern.compile("(?i)ATG");
			Matcher m = p.matcher(seq);
			while (m.find()){
				MatchResult mr = m.toMatchResult();
				int index = mr.start();
				// For "GGATGCC", the match at offset 2 gives a 2-base gap at offsets 0-1; the next
				// gap then begins at offset 5.
				int seqSize = index-lastNonAGTindex;
				maxSize = Math.max(seqSize, maxSize);
				if (seqSize>=minSize){
					numRegions++;
					Location lm = new Location(l.getMin()+lastNonAGTindex, l.getMin()+index-1, true, l.getSequence());
					write(seqSize, lm, out);
				}
				lastNonAGTindex = index+3;
			}
			// The stretch after the last match runs to the end of the string.
			int seqSize = seq.length()-lastNonAGTindex;
			maxSize = Math.max(seqSize, maxSize);
			if (seqSize>=minSize){
				numRegions++;
				Location lm = new Location(l.getMin()+lastNonAGTindex, l.getMin()+seq.length()-1, true, l.getSequence());
				
				
				write(seqSize, lm, out);
			}
			
			
			// The gap start is reset so the CAT pass begins again at offset 0.
			lastNonAGTindex=0;
			p = Pattern.compile("(?i)CAT");
			m = p.matcher(seq);
			while (m.find()){
				MatchResult mr = m.toMatchResult();
				int index = mr.start();
				seqSize = index-lastNonAGTindex;
				maxSize = Math.max(seqSize, maxSize);
				if (seqSize>=minSize){
					numRegions++;
					Location lm = new Location(l.getMin()+lastNonAGTindex, l.getMin()+index-1, false, l.getSequence());
					
					write(seqSize, lm, out);
				}
				lastNonAGTindex = index+3;
			}
			seqSize = seq.length()-lastNonAGTindex;
			// maxSize counts every gap, including those shorter than minSize.
			maxSize = Math.max(seqSize, maxSize);
			if (seqSize>=minSize){
				numRegions++;
				Location lm = new Location(l.getMin()+lastNonAGTindex, l.getMin()+seq.length()-1, false, l.getSequence());
				write(seqSize, lm, out);
			}
		}
		System.out.println(numRegions + " regions...");
		System.out.println("MAX: " + maxSize);
		} finally {
			// The writer is closed even when fetching or writing fails.
			out.close();
		}
	}

	/**
	 * Writes one row: sequence name, start, end, strand sign and region length.
	 */
	private void write(int seqSize, Location lm, BufferedWriter out) throws IOException {
		out.write(lm.getSequence().getName());
		out.write("\t");
		out.write(lm.getStart()+"");
		out.write("\t");
		out.write(lm.getEnd()+"");
		out.write("\t");
		if (lm.isPlusStrand()) out.write("+"); else out.write("-");
		out.write("\t");
		out.write(seqSize+"");
		out.newLine();
	}
}
