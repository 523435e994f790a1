/*
 * Parses a FASTA alignment header of the form "> genome:start-end strand chrom" into its parts.
 * When the full form fails, it keeps only the genome name and marks the header invalid.
 * Coordinates and strand can then be read back or printed in two text forms.
 */
package annotations.align;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignHeader{

	/**
	 * For ">hg19:100-200 + dir/chr1" the groups are hg19, 100, 200, + and dir/chr1; the lazy first
	 * group stops at the earliest colon after which the rest still matches.
	 */
	static Pattern headerPattern = Pattern.compile("^>\\s*(.+?):(\\d+)-(\\d+) ([\\+-]) (.*?)\\s*$");
	/**
	 * Fallback that takes everything after ">" as the genome name, minus one trailing colon and
	 * any trailing spaces.
	 */
	static Pattern lowInfoHeaderPattern = Pattern.compile("^>\\s*(.+?):?\\s*$");
	private String genomeName;

	private int start;
	private int end;
	private String chromName = "";
	private boolean isPlusStrand;
	
	private boolean valid;
	


	public AlignHeader(String genomeName, int start, int end, String chromName, boolean isPlusStrand, boolean valid) {
		this.genomeName = genomeName;
		this.start = start;
		this.end = end;		
		this.chromName = chromName;
		this.isPlusStrand = isPlusStrand;
		this.valid = valid;
	}

	@Override
	public String toString(){
		String strand = isPlusStrand ? "+" : "-";
		return start+"-"+end + " " +strand;
				
	}

	/** Construct an Alignment header given a full FASTA header.
	 * If the header can't be parsed, the header is marked invalid and only the genome name is kept.
	 */
	public AlignHeader(String header) {
		Matcher m = headerPattern.matcher(header);
		boolean match = m.find();
		if (!match){
			valid = false;
			m = lowInfoHeaderPattern.matcher(header);
			if (m.find()){
				genomeName = m.group(1);
			}
			else
				genomeName = "unknown";
			return;
		}
		try{
			genomeName = m.group(1);
			start = Integer.parseInt(m.group(2));
			end = Integer.parseInt(m.group(3));
			isPlusStrand = m.group(4).equals("+");
			// Drops everything up to the last slash or backslash, so dir/chr1 becomes chr1.
			chromName = m.group(5).replaceFirst("^.*[\\\\/]", "");
		}
		catch (NumberFormatException e){
			// Digit runs too large for an int land here and are handled like an unmatched header.
			// Start, end and chrom name then keep their defaults of 0, 0 and empty.
			e.printStackTrace();
			valid = false;
			m = lowInfoHeaderPattern.matcher(header);
			if (m.find()){
				genomeName = m.group(1);
			}
			else
				genomeName = "unknown";
			return;
		}
		valid = true;
	}

	public String getFullString(){
		StringBuffer sb = new StringBuffer();
		sb.append("> " + genomeName + ": " + start + "-" + end);
		if (isPlusStrand)
			sb.append(" + ");
		else
			sb.append(" - ");
		sb.append(chromName);
		return sb.toString();
	}

	public void writeInfo(){
		System.out.println("-------------------------");
		System.out.print(genomeName + ": " + start + "-" + end);
		if (isPlusStrand)
			System.out.print(" + ");
		else
			System.out.print(" - ");
		System.out.print(chromName+"\n");
		System.out.println("-------------------------");
	}

	public int getStart() {
		return start;
	}

	public static Pattern getHeaderPattern() {
		return headerPattern;
	}

	public int getEnd() {
		return end;
	}

	public String getChromName() {
		return chromName;
	}

	public boolean isPlusStrand() {
		return isPlusStrand;
	}
	
	public boolean isValid(){
		return valid;
	}
	
	public void setPlusStrand(boolean isPlusStrand){
		this.isPlusStrand = isPlusStrand;
	}
	
	public String getGenomeName(){
		return genomeName;
	}
}
