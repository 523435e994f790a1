/*
 * Holds the metadata of a tiled dataset. It pairs a data set with a location set, keeps the tiling
 * spans and each sequence's value range, and builds one CompressionCalculator per sequence from
 * that range at construction. Name, description, project and created date are read from the
 * location set but written to both wrapped sets, so the two stay in step. Each setter that changes
 * what the tooltip shows clears the cached tooltip.
 */
package annotations;

import annotations.enums.ValueType;
import annotations.interfaces.Annotated;
import annotations.interfaces.TimeStamped;
import annotations.interfaces.ToolTipped;

import io.flatfiles.tiled.CompressionCalculator;
import io.flatfiles.tiled.TiledCompression;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import utilities.gui.GuiUtilityMethods;

/** A tiled set represents a dataset that has been tiled at a primary span and
 * at various further bin sizes. The tiles themselves are not part of this object.  
 * The tiled dataset is a DataSet, along with its locations of type LocationSet.
 * For each sequence a CompressionCalculator transforms the raw data
 * into compressed values based on the TiledCompression scheme.
 */
public class TiledSet implements Comparable<TiledSet>, ToolTipped, Annotated, TimeStamped{

	private final DataSet dataSet;
	private final LocationSet locationSet;
	private final TiledCompression compression;
	private final int primarySpan;
	private final int[] binSizes;
	/**
	 * Per-sequence value range as {min, max}; the constructor reads index 0 as the minimum and
	 * index 1 as the maximum.
	 */
	private final Map<Sequence, double[]> seq2minmax;
	/**
	 * Filled only in the constructor from seq2minmax, so a sequence missing from that map gets
	 * null from getCompressionCalculator.
	 */
	private final Map<Sequence, CompressionCalculator> seq2calc;

	private String toolTip = null;
	
	
	/** Create a new TiledSet referring to a specific dataset/locationset with the specified tiling parameters. */
	public TiledSet(DataSet dataSet, LocationSet locationSet, TiledCompression compression, int primarySpan, int[] binSizes, Map<Sequence, double[]> seq2minmax) {
		this.dataSet = dataSet;
		this.locationSet = locationSet;
		this.compression = compression;
		this.primarySpan = primarySpan;
		this.binSizes = binSizes; 
		this.seq2minmax = seq2minmax;
		seq2calc = new HashMap<Sequence, CompressionCalculator>();
		for (Sequence seq : seq2minmax.keySet()){
			double[] minmax = seq2minmax.get(seq);
			// Each calculator gets the width and the offset of its sequence's range: a sequence
			// with min 2 and max 10 gets width 8 and offset 2.
			seq2calc.put(seq, new CompressionCalculator(compression, minmax[1]-minmax[0], minmax[0])); 
		}
	}
	
	public DataSet getDataSet() {
		return dataSet;
	}

	public LocationSet getLocationSet() {
		return locationSet;
	}
	
	public SequenceSet getSequenceSet(){
		return locationSet.getSequenceSet();
	}
	
	public ProjectAnno getProjectAnno() {
		return locationSet.getProjectAnno();
	}

	/**
	 * Updates both wrapped sets, but only the location set's project is read back, so isGlobal and
	 * the tooltip follow it.
	 */
	public void setProject(ProjectAnno project) {
		locationSet.setProject(project);
		dataSet.setProject(project);
		toolTip = null;
	}

	public boolean isGlobal() {
		// A location set without a project counts as global, and the tooltip shows it as
		// --GLOBAL--.
		return locationSet.getProjectAnno() == null;
	}

	public String getName() {
		return locationSet.getName();
	}

	public void setName(String name) {
		locationSet.setName(name);
		dataSet.setName(name);
		toolTip = null;
	}
	
	public String getDescription() {
		return locationSet.getDescription();
	}

	public void setDescription(String description) {
		locationSet.setDescription(description);
		dataSet.setDescription(description);
		toolTip = null;
	}
	
	public DataType getDataType() {
		return dataSet.getDataType();
	}

	public void setDataType(DataType dataType) {
		dataSet.setDataType(dataType);
		toolTip = null;
	}
	
	public TiledCompression getCompression() {
		return compression;
	}
	
	public CompressionCalculator getCompressionCalculator(Sequence seq) {
		return seq2calc.get(seq);
	}
	
	public int getPrimarySpan() {
		return primarySpan;
	}

	/**
	 * Returns the stored array itself, without the primary span.
	 */
	public int[] getBinSizes() {
		return binSizes;
	}
	
	/**
	 * Puts the primary span first, then the bin sizes in their order: primary 1 with bins {10,
	 * 100} gives {1, 10, 100}.
	 */
	public int[] getBinSizesIncludingPrimary(){
		int[] spans = new int[binSizes.length+1];
		spans[0] = primarySpan;
		for (int i=0; i<binSizes.length; i++)
			spans[i+1] = binSizes[i];
		return spans;
	}
	
	public Map<Sequence, double[]> getSeq2minmax() {
		return seq2minmax;
	}

	public double[] getMinMax(Sequence seq) {
		return seq2minmax.get(seq);
	}
	
	/**
	 * Takes the lowest minimum and the highest maximum over all sequences. For integer-valued data
	 * both are rounded, so a range of 1.6 to 9.4 becomes 2 to 9.
	 */
	public Number[] getMinMax(){
		double min = Double.MAX_VALUE;
		double max = Double.NEGATIVE_INFINITY;
		for (double[] mm : seq2minmax.values()){
			min = Math.min(mm[0], min);
			max = Math.max(mm[1], max);
		}
		if (getDataType().getValueType() == ValueType.Integer)
			return new Number[]{(int)Math.round(min), (int)Math.round(max)};
		else
			return new Number[]{min, max};
	}

	public Map<Sequence, CompressionCalculator> getSeq2calc() {
		return seq2calc;
	}

	@Override
	public String toString(){
		return dataSet.getName();
	}

	/**
	 * Ordering and tie-breaking are those of the wrapped location sets.
	 */
	public int compareTo(TiledSet other){
		return this.getLocationSet().compareTo(other.getLocationSet());
	}
	
	@Override
	public String getToolTip() {
		// Built once and cached; the setters for shown fields clear the cache.
		if (toolTip != null)
			return toolTip;
		StringBuffer sb = new StringBuffer();
		sb.append("<html><b>TILED SET: </b>");
		sb.append(getName());
		sb.append("<hr>");
		
		sb.append("<b>Project: </b>");
		ProjectAnno p = this.getProjectAnno();
		if (p != null)
			sb.append(p.getName());
		else
			sb.append("<i>--GLOBAL--</i>");
		
		String desc = getDescription();
		if (!desc.isEmpty()){
			sb.append("<br><b>Description: </b>");
			sb.append(GuiUtilityMethods.wrapTextWithNewLine(desc, 60, "<br>"));
		}
		
		sb.append("<br><b>Data Type: </b>");
		sb.append(getDataType().getName());
		sb.append("<br><b>Value Type: </b>");
		sb.append(getDataType().getValueType().toString());
		
		toolTip = sb.toString();
		return toolTip;
	}

	@Override
	public Date getCreatedDate() {
		return locationSet.getCreatedDate();
	}

	@Override
	public void setCreatedDate(Date date) {
		locationSet.setCreatedDate(date);
		dataSet.setCreatedDate(date);		
	}

}
