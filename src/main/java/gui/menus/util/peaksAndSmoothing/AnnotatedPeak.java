package gui.menus.util.peaksAndSmoothing;

import annotations.Sequence;
import annotations.location.Location;

/**
 * A {@link LocalPeak} annotated with its {@link Sequence} and significance sampling results.
 * 
 *
 */
public class AnnotatedPeak extends LocalPeak{
	private final Sequence seq;
	/**
	 * Sampling counts stay 0 and ctrlValue stays NaN until the matching setter runs, so NaN marks
	 * a peak never sampled against a control.
	 */
	private int numSamplesPassing = 0;
	private int numCtrlSamplesPassing = 0;
	private double ctrlValue = Double.NaN;
	/**
	 * Constructor without sampling information
	 */
	public AnnotatedPeak(Sequence seq, int coordinate, double value){
		super(coordinate, value);
		this.seq  = seq;
	}
	/**
	 * Constructor copying coordinate and value from an existing peak
	 * (and its sampling results, if it is an AnnotatedPeak)
	 */
	public AnnotatedPeak(Sequence seq, LocalPeak peak){
		super(peak.getCoordinate(), peak.getValue());
		// Only an AnnotatedPeak has sampling results to copy; a plain LocalPeak keeps the
		// defaults. The Sequence always comes from the argument, not from the source peak.
		if (peak instanceof AnnotatedPeak){
			AnnotatedPeak sp = (AnnotatedPeak)peak;
			setControlResults (sp.getCtrlValue(), sp.getNumCtrlSamplesPassing());
			setExperimentalResults (sp.getNumSamplesPassing());
		}
		this.seq  = seq;
	}
	/**
	 * Set values after sampling against a control
	 */
	public void setControlResults (double ctrlValue, int numCtrlSamplesPassing){
		this.ctrlValue = ctrlValue;
		this.numCtrlSamplesPassing = numCtrlSamplesPassing;
	}
	/**
	 * Set values after sampling
	 */
	public void setExperimentalResults (int numPassing){
		this.numSamplesPassing = numPassing;
	}
	public int getNumSamplesPassing() {
		return numSamplesPassing;
	}
	public int getNumCtrlSamplesPassing() {
		return numCtrlSamplesPassing;
	}
	public double getCtrlValue() {
		return ctrlValue;
	}
	/**
	 * Returns a start/stop location of the given width centered on the peak midpoint.  If the peak
	 * would extend off a side of the Sequence it is truncated.
	 */
	public Location getLocation(int peakWidth){
		int coordinate  = getCoordinate();
		int min, max;
		// Both branches cover exactly peakWidth positions before clamping. Width 500 at coordinate
		// 1000 gives 751..1250, so an even width puts the midpoint just right of center. Width 5
		// gives 998..1002.
		if (peakWidth%2 == 0){
			int half = (peakWidth/2);
			min = coordinate - half + 1;
			max = coordinate + half;
		}else{
			int halfRoundDown = (peakWidth/2);
			min = coordinate - halfRoundDown;
			max = coordinate + halfRoundDown;
		}
		// Clamping can shorten the result: width 500 at coordinate 100 gives 1..350.
		return new Location (Math.max(1, min), Math.min(max, seq.getLength()), true, seq);
	}
	public Sequence getSeq() {
		return seq;
	}

	
}
