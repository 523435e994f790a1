/*
 * Holds five gradient colors, a line color and a scale flag, and builds a new
 * CompoundColorGradient from them on each getGradient call.
 */
package gui.menus.util.motifDistanceProfiler;

import java.awt.Color;

import utilities.gui.CompoundColorGradient;

public class PlotColors {

	private final Color c1;
	private final Color c2;
	private final Color c3;
	private final Color c4;
	private final Color c5;
	private final Color lineColor;
	private final boolean adjustScaleUpward;
	
	public PlotColors(Color c1, Color c2, Color c3, Color c4, Color c5, Color lineColor, boolean adjustScaleUpward){
		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
		this.c4 = c4;
		this.c5 = c5;
		this.lineColor = lineColor;
		this.adjustScaleUpward = adjustScaleUpward;
	}
	
	public Color getLineColor(){
		return this.lineColor;
	}
	
	public CompoundColorGradient getGradient(){
		// The flag raises both inflection points, from 0.5 and 0.66 to 0.8 and 0.95.
		double inflection1 = adjustScaleUpward ? 0.8 : 0.5;
		double inflection2 = adjustScaleUpward ? 0.95 : 0.66;
		return new CompoundColorGradient(c1,c2,c3,c4,c5,inflection1,inflection2);
	}
	
}
