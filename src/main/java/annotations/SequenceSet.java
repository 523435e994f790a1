/*
 * Describes a named, species-tagged group of sequences that can be sorted, shown with an HTML
 * tooltip and time-stamped. Its length figures are not stored but summed on each call over the
 * sequences AnnoIndex returns for this set. Its background base frequencies are read from the
 * database when the tooltip is first built. The tooltip is then cached, and the name and
 * description setters drop that cache so the next getToolTip call rebuilds it.
 */
package annotations;

import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math.util.MathUtils;

import utilities.gui.GuiUtilityMethods;

public class SequenceSet implements Annotated, Comparable<SequenceSet>, TimeStamped, ToolTipped{

	/**
	 * Id given by the three-argument constructor, as getDummy uses, for a set that has no id of
	 * its own.
	 */
	private static int DEFAULT_ID = -1;

	private final Species species;
	private final int UNIQUE_ID;

	private String name;
	private String description;

	private String toolTip = null;
	private Date createdDate;


	public SequenceSet (int UNIQUE_ID, Species species, String name, String description){
		this.species = species;
		this.UNIQUE_ID = UNIQUE_ID;
		this.name = name;
		this.description = description;
	}

	public SequenceSet (Species species, String name, String description){
		this(DEFAULT_ID, species, name, description);
	}
	
	public String getName(){return name;}
	public String getDescription() {return description;}
	
	public Species getSpecies(){return species;}	
	public int getUNIQUE_ID() {return UNIQUE_ID;}

	public void setName(String name) {
		this.name = name;
		this.toolTip = null;
	}
	public void setDescription(String description) {
		this.description = description;
		this.toolTip = null;
	}
	
	/**
	 * Yields 0 when the index returns no sequences for this set.
	 */
	public int getMaxSequenceLength(){
		int max = 0;
		for (Sequence s:AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(this)){
			if (s.getLength() > max)
				max = s.getLength();
		}
		return max;
	}
	
	/**
	 * Sums into a long, so a total across many sequences can pass the int range without wrapping.
	 */
	public long getLength(){
		long sum = 0;
		for (Sequence s:AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(this)){
				sum += s.getLength();
		}
		return sum;
	}
	
	public String toString(){
		return getName();
	}

	/**
	 * Orders by species, then by name ignoring case, then by exact name, then by id. For example
	 * "ABC" and "abc" of one species tie on the second step, and the third puts "ABC" first
	 * because uppercase letters have lower char codes.
	 */
	@Override
	public int compareTo(SequenceSet other) {
		if (other.getSpecies() != this.getSpecies())
			return this.getSpecies().compareTo(other.getSpecies());
		if (!(this.getName().equalsIgnoreCase(other.getName())))
			return this.getName().toLowerCase().compareTo(other.getName().toLowerCase());
		if (!(this.getName().equals(other.getName())))
			return this.getName().compareTo(other.getName());
		return ((Integer) this.getUNIQUE_ID()).compareTo((other.getUNIQUE_ID()));
	}

	@Override
	public String getToolTip() {
		if (toolTip != null)
			return toolTip;
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b><font size=4>");
		sb.append(this.getName() );
		sb.append("</b></font><hr>");
		sb.append("<b>Category: </b>Sequence Set");
		sb.append("<br><b>Species: </b>");
		sb.append(species);
		if (!(this.description.isEmpty())){
			sb.append("<br><b>Description: </b>");
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(this.description, 60, "<br>"));
		}
		sb.append("<br><b>BG Freqs: </b>" + getBaseFrequencies());
		toolTip = sb.toString();
		return toolTip;
	}

	/**
	 * Takes the four fractions in A, C, G, T order and prints each as a percent rounded to one
	 * decimal, so 0.2934 becomes A=29.3%. A failed query is logged and yields the fixed
	 * not-available text.
	 */
	public String getBaseFrequencies(){
		StringBuffer sb = new StringBuffer();
		double[] ACGT = null;
		try {
			ACGT = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(this);
		} catch (SQLException e) {
			Logger.getLogger("log").log(Level.SEVERE, "Sequence Set BG not found!", e);
		}
		if (ACGT != null){
			sb.append("A=");sb.append(MathUtils.round(ACGT[0]*100, 1));sb.append("%, ");
			sb.append("C=");sb.append(MathUtils.round(ACGT[1]*100, 1));sb.append("%, ");
			sb.append("G=");sb.append(MathUtils.round(ACGT[2]*100, 1));sb.append("%, ");
			sb.append("T=");sb.append(MathUtils.round(ACGT[3]*100, 1));sb.append("%");
			return sb.toString();
		}
		return "--Not Available--";
	}

	/**
	 * An unset date yields a fresh current time on every call, not a stored one.
	 */
	@Override
	public Date getCreatedDate() {
		if (createdDate == null)
			return new Date();
		return createdDate;
	}

	@Override
	public void setCreatedDate(Date date) {
		this.createdDate = date;		
	}

	public static SequenceSet getDummy(){
		return new SequenceSet(Species.OTHER, "Dummy", "");
	}
}
