/*
 * Represents one named sequence of fixed length inside a sequence set, with every identifying
 * field set at construction. compareTo orders by sequence set, then by name with trailing numbers
 * compared numerically when the prefixes match, then by exact case, length and ID. The tooltip is
 * built on first request and cached, because no member here changes after construction.
 */
package annotations;

import annotations.interfaces.ToolTipped;
import annotations.location.Location;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sequence implements Comparable<Sequence>,ToolTipped {
	
	private String toolTip=null;
	
	private static int DEFAULT_ID = -1;
	private final SequenceSet sequenceSet;
	private final int UNIQUE_ID;
	private final String name;
	private final int length;
	
	public Sequence(int UNIQUE_ID, String name, SequenceSet sequenceSet, int length) {
		this.UNIQUE_ID = UNIQUE_ID;
		this.name = name;
		this.sequenceSet = sequenceSet;
		this.length = length;
	}
	public Sequence(String name, SequenceSet sequenceSet, int length) {
		this(DEFAULT_ID, name, sequenceSet, length);
	}
	
	public SequenceSet getSequenceSet() {return sequenceSet;}
	public int getLength() {return length;}
	public String getName() {return name;}
	public int getUNIQUE_ID() {return UNIQUE_ID;}
	
	 public String toString() {return getName();}

	 public Location getAsLocation() {
		 return new Location(1, length, true, this);
	 }
	 
	 // Splits a name into a prefix and a trailing number, so e.g. "chr2" sorts before "chr10"
	 Pattern sortPat = Pattern.compile("^(.*?)(\\d+)$");
	 public int compareTo(Sequence ca) {
			if (this.getSequenceSet()!=ca.getSequenceSet()) {
				return this.getSequenceSet().compareTo(ca.getSequenceSet());
			}
			
			if (!this.getName().equalsIgnoreCase(ca.getName())) {
				
				// The pattern is only tried when names differ ignoring case. A name with no
				// trailing digits, such as "chrX", skips the numeric step, so against "chr1" the
				// plain lowercase compare puts "chr1" first because '1' precedes 'x'.
				Matcher mThis = sortPat.matcher(this.getName());
				if (mThis.find()) {
					Matcher mThat = sortPat.matcher(ca.getName());
					if (mThat.find()) {
						if (mThis.group(1).equalsIgnoreCase(mThat.group(1))) {
							// BigInteger holds a digit run of any length without overflow. Equal
							// numbers with different padding, like "chr01" and "chr1", give numCmp
							// 0 and fall through to the string compare, which puts "chr01" first.
							BigInteger chrNumThis = new BigInteger(mThis.group(2));
							BigInteger chrNumThat = new BigInteger(mThat.group(2));
							int numCmp = chrNumThis.compareTo(chrNumThat);
							if (numCmp!=0) return numCmp;
						}						
					}
				}
				
				return this.getName().toLowerCase().compareTo(ca.getName().toLowerCase()); //NOTE: Should make case stand for something..
			} else if (!this.getName().equals(ca.getName())) {
				return this.getName().compareTo(ca.getName());			
			} else if (this.getLength()!=ca.getLength()){
				return Integer.valueOf(this.getLength()).compareTo(ca.getLength());
			} else {
				return Integer.valueOf(this.getUNIQUE_ID()).compareTo(ca.UNIQUE_ID);
			}
		}

	 public String getToolTip() {
			if (toolTip!=null) return toolTip;
			
			StringBuffer sb = new StringBuffer();
			sb.append("<html><b><font size=4>"); sb.append(getName()); sb.append("</b></font><hr>");
			sb.append("<b>Category: </b>");sb.append("Sequence");
			
			sb.append("<br><b>Sequence Set: </b>"); sb.append(sequenceSet.getName());
			// Formats the length with the default locale's digit grouping, e.g. 1234567 shows as
			// "1,234,567bp" in an English locale.
			sb.append("<br><b>Length: </b>"); sb.append(NumberFormat.getInstance().format(getLength()) + "bp");


			toolTip = sb.toString();
			return toolTip;
	   }

	 public static Sequence getDummy() {
		 return new Sequence("Dummy", SequenceSet.getDummy(), 1000000000);
	 }
}
