/*
 * Learns the column layout of a delimited import file from its header and first data line, then
 * turns single split lines into Locations on the sequences of a location set. The constructor
 * fixes all per-file state: the header-to-column map, which optional columns exist, the highest
 * required column, strand and Agilent offset rules, and whether out-of-range locations may be
 * clipped. The per-line methods only read that state. A line is tested with skipLine and converted
 * with getLocation, which ends in validateLocationAndTruncateIfAllowed; that step clips when
 * allowed and counts clipped ends in counters that grow across lines until
 * resetNumTruncatedLocations.
 */
package utilities;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.ImportFileType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.location.GroupedLocation;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * Utilities needed for parsing files with different formats.  
 */
public class FileParseUtilities {

	/**
	 * Matches probe names such as "seqA:100-250", capturing sequence name and two coordinates; the
	 * greedy name group keeps any earlier colons in the name.
	 */
	private static Pattern agilentNamePattern=Pattern.compile("^(.+):(\\d+)-(\\d+)$");
	
	/**
	 * Maps upper-cased header text with quotes removed to a zero-based column index; for
	 * UCSC-style files only the BED annotation column is put here.
	 */
	private final Map<String,Integer> headerToColumn;
	private final ImportFileType fileType;
	private final LocationSet locationSet;
	
	private final boolean hasAnnoTag;
	private final boolean hasAnnoDesc;

	/**
	 * Key=value pairs from a UCSC-style header line, with upper-cased keys and quotes removed from
	 * values.
	 */
	private final Map<String,String> headerAnno;
	/**
	 * Keyed by upper-cased sequence name so that file entries match regardless of case.
	 */
	private final Map<String, Sequence> nameToSequence;
	
	/**
	 * Holds the largest index of any required header, or the minimum column count minus one for
	 * UCSC-style files.
	 */
	private int minRequiredIndex;  //this is used as a quick check to see if tokens will not provide any Location due to too few entries
	/**
	 * Set only for two species when the global Agilent patch is on; coordinates are then shifted
	 * up by one.
	 */
	private boolean assumeAgilentFormatIsZeroBased=false;
	/**
	 * True when there is no strand column, so every parsed line becomes plus strand.
	 */
	private boolean allLocationsOnPlusStrand=false;
	private boolean allowTruncation=true;  //truncation occurs when locations fall outside of sequence ranges
	private boolean isGrouped=false;
	
	//keeps track of number of locations with invalid coordinates (relaxed settings allow for import with modification)
	private int numTruncatedLocationsUpstream=0;
	private int numTruncatedLocationsDownstream=0;
	
	/**
	 * Only the header and first data line are read, and the reader is closed in finally; an empty
	 * file, empty header, missing data or empty first data line each raise IOException.
	 */
	public FileParseUtilities(File importFile, LocationSet locationSet, ImportFileType fileType) throws IOException {

		// Gene and isoform annotations must fit their sequence exactly, so clipping is turned off
		// for them.
		if (fileType==ImportFileType.GeneAnnotation ||
				fileType==ImportFileType.IsoformAnnotation) {
			allowTruncation=false;
		}
		if (GlobalSettings.getInstance().isApplyAgilentPatch() &&
				(fileType==ImportFileType.AgilentProbe || 
				fileType==ImportFileType.AgilentSegment)) {
			Species sp=locationSet.getSequenceSet().getSpecies();
			if (sp==Species.C_alb || sp==Species.K_lac) assumeAgilentFormatIsZeroBased=true;
		}
				
		this.fileType=fileType;
		
		this.locationSet=locationSet;
		headerAnno=new HashMap<String, String>();
		
		nameToSequence=new HashMap<String, Sequence>();
		for (Sequence seq:AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(locationSet.getSequenceSet())) {
			nameToSequence.put(seq.getName().toUpperCase(), seq);
		}
		
		BufferedReader in=null;
		
		String header=null;
		String firstLine=null;
		
		try {
			in=FileAndStringUtilities.getReader(importFile);
			header=in.readLine();
			if (header==null) throw new IOException("File is empty!");
			if (header.isEmpty()) throw new IOException("Header line is empty!");
			firstLine=in.readLine();
			if (firstLine==null) throw new IOException("File contains no data!");
			if (firstLine.isEmpty()) throw new IOException("No data in first line after header!");
		} finally {
			if (in!=null) in.close();
		}

		headerToColumn=new HashMap<String, Integer>();
		if (!fileType.isUcscStyle()) {
			// Header fields are trimmed, upper-cased and stripped of quotes; if two headers match
			// after this, the later column wins.
			String[] headerFields=header.split(fileType.getDelimiter());
			for (int i=0; i<headerFields.length; i++) {
				String head=headerFields[i].trim().toUpperCase();
				head=head.replaceAll("\"","");
				headerToColumn.put(head, i);
			}
			
			if (!headerToColumn.containsKey(StaticSettings.HEADER_STRAND)) {
				allLocationsOnPlusStrand=true;
			}
	
			minRequiredIndex=-1;
			// Every required header must be present; minRequiredIndex ends as the largest of their
			// columns, e.g. required columns at 0, 1 and 4 give 4.
			for (String s:fileType.getRequiredHeaders()) {
				if (!headerToColumn.containsKey(s.toUpperCase())) throw new IOException("Missing required header field ("+s+") in file.");
				Integer index=headerToColumn.get(s.toUpperCase());
				if (index>minRequiredIndex) minRequiredIndex=index;
			}
	
			hasAnnoTag=headerToColumn.containsKey(StaticSettings.HEADER_ANNO_TAG);
			hasAnnoDesc=headerToColumn.containsKey(StaticSettings.HEADER_ANNO_DESC);

		} else {

			hasAnnoDesc=false;
			
			// UCSC-style files have no column header, so the length check relies on a fixed
			// minimum column count.
			minRequiredIndex=fileType.getMinNumberColumns()-1;
			String[] fields=firstLine.split(fileType.getDelimiter());
			
			if (fileType==ImportFileType.UCSCBed) {
				// BED keeps its name in column 3; the tag only counts as present when the first
				// data line has that fourth field.
				headerToColumn.put(StaticSettings.HEADER_ANNO_TAG, 3);
				hasAnnoTag=fields.length>=4;
			} else {
				hasAnnoTag=false;
			}
			
			// The header is split on whitespace and only tokens with exactly one "=" are kept, so
			// "name=x" is stored but "a=b=c" is not.
			String[] headerFields=header.split("\\s");
			for (int i=0; i<headerFields.length; i++) {
				String[] pair=headerFields[i].split("=");
				if (pair.length==2) {
					headerAnno.put(pair[0].toUpperCase(), pair[1].replaceAll("\"",""));
				}
			}			
			
		}

		isGrouped=headerToColumn.containsKey(StaticSettings.HEADER_GROUP);
		
	}
	
	public boolean hasAnnotation() {
		return hasAnnoTag || hasAnnoDesc;
	}
	
	/**
	 * The match ignores case and surrounding spaces.
	 */
	public boolean containsHeader(String header) throws IOException {

		header=header.toUpperCase().trim();
		if (!headerToColumn.containsKey(header)) return false;

		return true;
		
	}
	
	/**
	 * Returns "" both when the column is absent and when the line is too short, so these look the
	 * same as an empty field.
	 */
	public String getEntryIfAvailable(String[] tokens, String header) {
		
		header=header.toUpperCase();
		if (!headerToColumn.containsKey(header)) return "";

		int col=headerToColumn.get(header);

		if (col>=tokens.length) return "";

		return tokens[col];
		
	}
	
	/**
	 * Unlike the optional variant, no presence or length check is made; only a non-numeric value
	 * is turned into an IOException showing the line.
	 */
	public int getMandatoryIntegerEntry(String[] tokens, String header) throws IOException {
		try {
			return Integer.parseInt(tokens[headerToColumn.get(header.toUpperCase())]);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number format in column '"+header+"': "+tokensToLine(tokens));
		}
	}

	/**
	 * Returns null when the column is absent, the line is too short or the field is empty; only a
	 * non-empty, non-numeric value throws.
	 */
	public Integer getOptionalIntegerEntry(String[] tokens, String header) throws IOException {
		
		header=header.toUpperCase();
		if (!headerToColumn.containsKey(header)) return null;

		int col=headerToColumn.get(header);

		if (col>=tokens.length) return null;

		try {
			String val=tokens[headerToColumn.get(header.toUpperCase())];
			if (val.isEmpty()) return null;
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number format in column '"+header+"': "+tokensToLine(tokens));
		}
		
	}

	/**
	 * Splits on "|": "3|10|7" gives {3,10,7}. A field of only pipes splits to nothing and is
	 * reported missing, while an empty field fails as an invalid number.
	 */
	public int[] getMandatoryPipeDelimitedIntegerEntry(String[] tokens, String header) throws IOException {
		
		int col=headerToColumn.get(header.toUpperCase());
		if (col>=tokens.length) throw new IOException("Missing entry in column: '"+header+"'");

		String[] valStrings=tokens[headerToColumn.get(header.toUpperCase())].split("\\|");
		int[] vals=new int[valStrings.length];
		
		if (vals.length==0) throw new IOException("Missing entry in column: '"+header+"'");

		for(int i=0; i<valStrings.length; i++) {
			try {
				vals[i]=Integer.parseInt(valStrings[i]);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid number format in column '"+header+"': "+valStrings[i]);
			}
		}

		return vals;
	}

	public int getIndexForHeader(String header) throws IOException {

		//should simplify this abuse of ucsc
		if (fileType.isUcscStyle()) {
			// For GFF and BED the header argument is ignored and a fixed index is returned, 5 and
			// 4, the score columns in those standard layouts.
			if (fileType==ImportFileType.Gff) return 5;
			if (fileType==ImportFileType.UCSCBed) return 4;
		}
		
		header=header.toUpperCase().trim();
		if (!headerToColumn.containsKey(header)) throw new IOException("Header not found: "+header);

		return headerToColumn.get(header);
		
	}
	
	/**
	 * Returns null when the file has no tag column or this line is too short to reach it; the
	 * description getter below works the same way.
	 */
	public String getAnnoTagIfAvailable(String[] tokens) {
		if (!hasAnnoTag) return null;
		if (tokens.length-1<headerToColumn.get(StaticSettings.HEADER_ANNO_TAG)) return null;
		return tokens[headerToColumn.get(StaticSettings.HEADER_ANNO_TAG)];
	}
	
	public String getAnnoDescIfAvailable(String[] tokens) {
		if (!hasAnnoDesc) return null;
		if (tokens.length-1<headerToColumn.get(StaticSettings.HEADER_ANNO_DESC)) return null;
		return tokens[headerToColumn.get(StaticSettings.HEADER_ANNO_DESC)];
	}
	
	/**
	 * The token count is checked against minRequiredIndex first so that reads of required columns
	 * stay in range. Each case yields start, end, strand and sequence, and most order the two
	 * coordinates so reversed ends are accepted before validation.
	 */
	public Location getLocation(String[] tokens) throws Exception {
		
		if (tokens.length<=minRequiredIndex) throw new IOException("Invalid line... does not contain enough data fields: "+tokensToLine(tokens));
		
		int x1;
		int x2;
		boolean isPlusStrand;
		String seqName;
		
		switch (fileType) {

		case Normal:
		case GeneAnnotation:
		case IsoformAnnotation:

			try {
				x1=Integer.parseInt(tokens[headerToColumn.get(StaticSettings.HEADER_START)]);
				x2=Integer.parseInt(tokens[headerToColumn.get(StaticSettings.HEADER_END)]);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid number format in line: "+tokensToLine(tokens));
			}

			// Only an exact "-" marks minus strand; with no strand column the short-circuit means
			// that token is never read.
			isPlusStrand=allLocationsOnPlusStrand ||
						 !tokens[headerToColumn.get(StaticSettings.HEADER_STRAND)].equals("-"); //plus strand not specified or plus strand
			
			seqName=tokens[headerToColumn.get(StaticSettings.HEADER_SEQUENCE)].trim().toUpperCase();
			
			if (!nameToSequence.containsKey(seqName)) {
				throw new IOException("Cannot find record of Sequence ("+seqName+")");
			}
			
			if (isGrouped) {
				try {
					int group=Integer.parseInt(tokens[headerToColumn.get(StaticSettings.HEADER_GROUP)]);
					// A non-numeric group number aborts the line with IOException.
					return validateLocationAndTruncateIfAllowed(new GroupedLocation(Math.min(x1, x2), Math.max(x1, x2), isPlusStrand, nameToSequence.get(seqName),group));
				} catch (NumberFormatException e) {
					throw new IOException("Invalid group number format in line: "+tokensToLine(tokens));
				}
			} else {
				return validateLocationAndTruncateIfAllowed(new Location(Math.min(x1, x2), Math.max(x1, x2), isPlusStrand, nameToSequence.get(seqName)));
			}

		case LocationByGene:

			String geneName=tokens[headerToColumn.get(StaticSettings.HEADER_GENE)].trim();
			// Gene-name lines come straight from the database lookup and skip validation and
			// truncation.
			return DatabaseFetcher.getInstance().geneAnno_GET_IF_SINGLE(locationSet, geneName);

		case AgilentProbe:

			Matcher m=agilentNamePattern.matcher(tokens[headerToColumn.get("NAME")].trim());
			if (!m.find()) {
				throw new IOException("Unexpected name format: "+tokens[headerToColumn.get("NAME")].trim());
			}

			seqName=m.group(1).toUpperCase();

			try {
				x1=Integer.parseInt(m.group(2));
				x2=Integer.parseInt(m.group(3));
			} catch (NumberFormatException e) {
				throw new IOException("Invalid number format in line: "+tokensToLine(tokens));
			}

			// Example: probe "seqA:99-199" in zero-based mode becomes 100..200.
			if (assumeAgilentFormatIsZeroBased) {
				x1++;
				x2++;
			}
			
			if (!nameToSequence.containsKey(seqName)) {
				throw new IOException("Cannot find record of Sequence ("+m.group(1)+")");
			}
			// Strand follows coordinate order, so a reversed pair such as 200-100 gives a
			// minus-strand location 100..200.
			return validateLocationAndTruncateIfAllowed(new Location(Math.min(x1, x2), Math.max(x1, x2), x1<=x2, nameToSequence.get(seqName)));

		case AgilentSegment:

			try {
				x1=Integer.parseInt(tokens[headerToColumn.get(StaticSettings.HEADER_START)]);
				x2=Integer.parseInt(tokens[headerToColumn.get(StaticSettings.HEADER_END)]);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid number format in line: "+tokensToLine(tokens));
			}

			if (assumeAgilentFormatIsZeroBased) {
				x1++;
				x2++;
			}
			
			// The sequence column is found through the first required header for this type rather
			// than a fixed name.
			String seqHeader=ImportFileType.AgilentSegment.getRequiredHeaders()[0];
			seqName=tokens[headerToColumn.get(seqHeader)].trim().toUpperCase();

			if (!nameToSequence.containsKey(seqName)) {
				throw new IOException("Cannot find record of Sequence ("+seqName+")");
			}
			return validateLocationAndTruncateIfAllowed(new Location(Math.min(x1, x2), Math.max(x1, x2), x1<=x2, nameToSequence.get(seqName)));

		case Gff:

			seqName=tokens[0].trim().toUpperCase();

			if (!nameToSequence.containsKey(seqName)) {
				throw new IOException("Cannot find record of Sequence ("+seqName+")");
			}

			// Parse failures here surface as NumberFormatException, not IOException; column 6
			// holds the strand and defaults to plus when absent.
			x1=Integer.parseInt(tokens[3]);
			x2=Integer.parseInt(tokens[4]);
			isPlusStrand=tokens.length<7 || !tokens[6].equalsIgnoreCase("-"); //plus strand not specified
			
			return validateLocationAndTruncateIfAllowed(new Location(Math.min(x1, x2), Math.max(x1, x2), isPlusStrand, nameToSequence.get(seqName)));
			
		case UCSCBed:

			seqName=tokens[0].trim().toUpperCase();

			if (!nameToSequence.containsKey(seqName)) {
				throw new IOException("Cannot find record of Sequence ("+seqName+")");
			}

			isPlusStrand=tokens.length<6 || !tokens[5].equalsIgnoreCase("-");

			// BED starts are zero-based and ends exclusive, so start 0, end 100 becomes 1..100;
			// these coordinates are not reordered.
			x1=Integer.parseInt(tokens[1])+1;  //ucsc is 0-based
			x2=Integer.parseInt(tokens[2]);
			
			return validateLocationAndTruncateIfAllowed(new Location(x1, x2, isPlusStrand, nameToSequence.get(seqName)));

		default:
			throw new IOException("Unsupported file type: "+fileType.toString());
		}
	}

	/**
	 * Locations already within 1..sequence length are returned as they are. Otherwise, when
	 * truncation is allowed and some overlap remains, a new location clipped to the sequence is
	 * returned and each clipped side bumps its counter. With length 1000, -5..50 becomes 1..50 and
	 * counts one upstream, while 1200..1300 leaves min 1200 above max 1000 and throws.
	 */
	public Location validateLocationAndTruncateIfAllowed(Location loc) throws IOException {
		
		if (loc.getMin()>=1 && loc.getMax()<=loc.getSequence().getLength()) return loc;
			
		if (allowTruncation) {

			int min=Math.max(1, loc.getMin());
			int max=Math.min(loc.getMax(), loc.getSequence().getLength());

			if (min<=max) {
			
				if (loc.getMin()<1) numTruncatedLocationsUpstream++;
				if (loc.getMax()>loc.getSequence().getLength()) numTruncatedLocationsDownstream++;
			
				return new Location(min, max, loc.isPlusStrand(), loc.getSequence());
				
			}
		}

		throw new IOException("Location ("+loc+") falls outside of sequence: "+loc.getSequence().getName()+" ("+loc.getSequence().getLength()+"bp)");
		
	}

	public boolean skipLine(String[] tokens) throws IOException {
		
		// Blank lines, with no tokens or a single blank token, are skipped for every file type.
		if (tokens.length==0 || (tokens.length==1 && tokens[0].trim().isEmpty())) return true;

		if (fileType==ImportFileType.AgilentProbe) {
			// Agilent probes are skipped when the start location reads "NONE" or EXCLUDE is 1; any
			// EXCLUDE other than 0 or 1 throws.
			if (tokens[headerToColumn.get("START LOCATION")].trim().equalsIgnoreCase("NONE")) return true;
			try {
				int exclude=Integer.parseInt(tokens[headerToColumn.get("EXCLUDE")].trim());
				switch (exclude) {
				case 1: return true;
				case 0: return false;
				default: throw new IOException("Invalid 'EXCLUDE' entry (need '0' or '1'): "+tokens[headerToColumn.get("EXCLUDE")]);
				}
			} catch (NumberFormatException e) {
				throw new IOException("Invalid 'EXCLUDE' entry (need '0' or '1'): "+tokens[headerToColumn.get("EXCLUDE")]);
			}
		}

		if (fileType==ImportFileType.Gff) {
			// GFF lines starting with "##" are skipped.
			if (tokens[0].startsWith("##")) return true;
		}

		return false;

	}	
	
	/**
	 * Joins tokens with tabs so error messages show the offending line.
	 */
	private static String tokensToLine(String[] tokens) {

		StringBuffer sb=new StringBuffer();
		boolean first=true;
		
		for (String s:tokens) {
			if (!first) sb.append("\t");
			sb.append(s);
			first=false;
		}
		
		return sb.toString();
		
	}
	
	public int getNumTruncatedLocationsUpstream() {
		return numTruncatedLocationsUpstream;
	}

	public int getNumTruncatedLocationsDownstream() {
		return numTruncatedLocationsDownstream;
	}

	/**
	 * The counters build up across every validated line until this is called.
	 */
	public void resetNumTruncatedLocations() {
		numTruncatedLocationsUpstream=0;
		numTruncatedLocationsDownstream=0;
	}
	
}
