/*
 * Reads a five-column NCBI feature table for one sequence, taken from the web service, a given
 * reader or a file, and moves through it gene by gene. Every constructor first positions the
 * reader on the first gene line. currentGeneLine acts as a one-line lookahead shared by hasNext
 * and nextEntry. nextEntry consumes the buffered gene line and reads on, counting each feature key
 * in type2count, until it meets the next gene line and buffers it. Setting the cancel flag stops
 * the search for the next gene.
 */
package io.ncbi.featuretable;

import annotations.Sequence;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;

import gui.interfaces.CancelListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeatureTableParser implements CancelListener {
	private final Sequence seq;
	private final BufferedReader in;
	/**
	 * volatile so that a cancel request made from another thread is seen by the reading loop.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * A buffered gene header line; null means nothing is buffered.
	 */
	private String currentGeneLine = null;
	/**
	 * Counts of each feature key over the whole parse, printed by printTypes.
	 */
	private Map<String,Integer> type2count = new HashMap<String,Integer>();
	
	
	Pattern tagValueLinePattern = Pattern.compile("^\\t\\t\\t(^\\t+)\\t(^\\t)\\s*$");
	/**
	 * Matches two numbers separated by tabs, each optionally prefixed with < or > to mark a
	 * partial end, for example "<1\t>500\t".
	 */
	Pattern coordinateLinePattern = Pattern.compile("^[<>]?(\\d+)\\t[<>]?(\\d+)\\t.*$");
	Pattern headerLinePattern = Pattern.compile("^[<>]?(\\d+)\\t[<>]?(\\d)+\\t(\\w+)\\s*$");
	Pattern geneLinePattern = Pattern.compile("^[<>]?(\\d+)\\t[<>]?(\\d)+\\tgene\\s*$");

	
	public FeatureTableParser(Sequence seq, String ncbiID) throws IOException {
		this.seq = seq;
		this.in = NcbiFeatureLoader.open(ncbiID);
		advanceToNextGene();
	}

	public FeatureTableParser(Sequence seq, BufferedReader in) throws IOException {
		this.seq = seq;
		this.in = in;
		advanceToNextGene();
	}

	public FeatureTableParser(Sequence seq, File featureTableFile) throws IOException {
		this.seq = seq;
		this.in = new BufferedReader(new FileReader(featureTableFile));
		advanceToNextGene();
	}

	/**
	 * Clears the lookahead and then skips lines until a gene header is found. It returns false at
	 * end of input or on cancel, leaving the lookahead null.
	 */
	private boolean advanceToNextGene() throws IOException {
		currentGeneLine = null;
		String line;
		while ( (line = in.readLine() ) != null) {
			if (cancelRequested) {
				return false;
			}
			Matcher m = geneLinePattern.matcher(line);
			if (m.find()) {
				currentGeneLine = line;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true if a gene entry remains to be parsed in this file.
	 */
	public boolean hasNext() throws IOException {
		// When a gene line is already buffered, no further input is read.
		return currentGeneLine != null || advanceToNextGene();
	}
	
	public GeneAnno nextEntry() throws IOException, NumberFormatException {
		if (currentGeneLine == null) {
			advanceToNextGene();
			if (currentGeneLine == null) {
				return null;
			}
		}
		// Throws NumberFormatException if the buffered gene line's first two fields are not
		// integers.
		getCoordinates(currentGeneLine);
		// Cleared so that the same gene line is not handled twice.
		currentGeneLine = null;
		
		FeatureTableCategory currentCategory = FeatureTableCategory.Gene;
		List<int[]> currentCoordinates = new ArrayList<int[]>();
		Map<String, String> currentTagValuePairs = new HashMap<String,String>();
		
		String line;
		while ( (line = in.readLine() ) != null) {
			System.out.println(line);
			Matcher coorMatcher = coordinateLinePattern.matcher(line);
			if (coorMatcher.find()) {
				Matcher headerMatcher = headerLinePattern.matcher(line);
				// Only lines that end in a single key word are treated as feature headers;
				// continuation coordinate lines fall through.
				if (headerMatcher.find()) {
					String header = headerMatcher.group(3);
					
					// A key's count starts at 0 and is then incremented, so the first "CDS" leaves
					// it at 1.
					if (!type2count.containsKey(header)) {
						type2count.put(header, 0);
					}
					type2count.put(header, type2count.get(header)+1);
					
					currentCategory = FeatureTableCategory.getFromName(header);
					// The next gene has been reached. It is buffered as the lookahead so that
					// hasNext finds it without reading.
					if (currentCategory == FeatureTableCategory.Gene) {
						currentGeneLine = line;
						return null;
					}
					// Any key outside the known categories aborts the read with an IOException.
					if (currentCategory == FeatureTableCategory.other) {
						throw new IOException("Unexpected feature category: "+header);
					}
					currentCoordinates.clear();
					currentTagValuePairs.clear();
				}
				
				
			}
		}
		
		return null;
		
	}

	private List<Location> validateExons(List<int[]> coordinates) throws IOException {
		NonContinuousLocation loc = new NonContinuousLocation(true);
		
		for (int[] pair : coordinates) {
			
		}
		throw new IOException("NOT FINISHED!");
	}

	/**
	 * Takes the first two tab-separated fields as integers, ignoring a leading partial marker.
	 */
	private int[] getCoordinates(String coorString) throws NumberFormatException {
		// For "<100\t>250\tgene" the tokens give the pair [100, 250].
		String[] tokens = coorString.split("\t");
		if (tokens.length < 2) {
			throw new NumberFormatException("Not a valid coordinate line: "+coorString);
		}
		return getCoordinates(tokens[0].replaceFirst("^[<>]", ""), tokens[1].replaceFirst("^[<>]", ""));
	}

	private int[] getCoordinates(String coor1, String coor2) throws NumberFormatException {
		return new int[]{Integer.parseInt(coor1), Integer.parseInt(coor2)};
	}

	/**
	 * Closes the reader however it was opened, including the network stream.
	 */
	public void close() throws IOException {
		if (in != null) {
			in.close();
		}
	}
	
	@Override
	public void cancelRequested() {
		cancelRequested = true;
	}

	public void printTypes() {
		for (String type : type2count.keySet()) {
			System.out.println(type+":\t"+type2count.get(type));
		}
	}
	
	/**
	 * Command-line run that fetches a feature table by accession, walks every gene and prints the
	 * count for each key.
	 */
	public static void main(String[] args) {
		File f = new File("C:\\Users\\exampleuser\\Downloads\\sequences.seq");
		Sequence seq = Sequence.getDummy();
		try {
			FeatureTableParser parser = new FeatureTableParser(seq, "NC_003074");
			try {
				while(parser.hasNext()) {
					GeneAnno geneAnno = parser.nextEntry();
				}
				
				System.out.println("\n\n\n");
				parser.printTypes();
			} finally {
				parser.close();
			}
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
}
