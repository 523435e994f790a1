/*
 * Bundles the view options of one plot: legend, grid, spline smoothing, line style, strand
 * display, track options and the IDs of hidden line settings. The no-argument constructor seeds
 * every option from the GlobalSettings singleton, while the other takes each value as given. The
 * fields are final, but the held TrackState has setters and the hidden-ID array is stored and
 * returned as the same reference.
 */
package plot.state;

import settings.GlobalSettings;

public class PlotState {
	private final boolean showSpline;
	private final LineState lineState;
	private final LegendState legendState;
	private final boolean showGrid;
	private final int[] hiddenLineSettingsIDs;
	private final TrackState trackState;
	private final StrandState strandState;
	
	public PlotState() {
		GlobalSettings gs = GlobalSettings.getInstance();
		// Only Normal or Hidden can come out of the defaults; the enlarged states are never chosen
		// here.
		this.legendState = gs.isShowLegendByDefault() ? LegendState.Normal :  LegendState.Hidden;
		this.showGrid = gs.isShowGridByDefault();
		this.showSpline = gs.isShowSplineSmoothingByDefault();
		// An empty array rather than null, so the concatenated form is an empty string.
		this.hiddenLineSettingsIDs = new int[0];
		this.lineState = gs.isShowLineShapesByDefault() ? LineState.Both :  LineState.Lines;
		// Showing both strands by default gives DoubleNotHidden; otherwise a single visible
		// strand, Normal.
		this.strandState = gs.isShowBothStrandsByDefault() ? StrandState.DoubleNotHidden :  StrandState.Normal;
		this.trackState = new TrackState();
	}
	
	
	public PlotState(LegendState legendState, boolean showGrid,
			boolean showSpline, int[] hiddenLineSettingsIDs,
			LineState lineState,
			TrackState trackState, StrandState strandState) {
		super();
		this.legendState = legendState;
		this.showGrid = showGrid;
		this.showSpline = showSpline;
		this.hiddenLineSettingsIDs = hiddenLineSettingsIDs;
		this.lineState = lineState;
		this.trackState = trackState;
		this.strandState = strandState;
	}
	public LegendState getLegendState() {
		return legendState;
	}
	public boolean isShowGrid() {
		return showGrid;
	}
	public boolean isShowSpline() {
		return showSpline;
	}
	public int[] getHiddenLineSettingsIDs() {
		return hiddenLineSettingsIDs;
	}
	/**
	 * Joins the IDs with "|" and no trailing separator, so {3, 7, 12} gives "3|7|12" and an empty
	 * array gives "".
	 */
	public String getHiddenLineSettingsIDsAsConcatString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hiddenLineSettingsIDs.length; i++) {
			if (i > 0) sb.append("|"); 
			sb.append(hiddenLineSettingsIDs[i]);
		}
		return sb.toString();
	}
	public LineState getLineState() {
		return lineState;
	}
	public TrackState getTrackState() {
		return trackState;
	}
	public StrandState getStrandState() {
		return strandState;
	}


	
	
}
