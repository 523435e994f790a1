/*
 * Immutable set of colors and font sizes for the plot border, fixed at construction and read
 * through getters. The sequence name in the border has its own font size, separate from the other
 * border text.
 */
package plot.settings;

import java.awt.Color;

public class PlotAestheticSettings {
	
	private final Color plotBorderBGColor; 
	private final Color plotBorderFontColor;
	private final float plotBorderFontSize;
	private final float plotBorderSeqNameFontSize;


	public PlotAestheticSettings(Color plotBorderBGColor, Color plotBorderFontColor, float plotBorderFontSize, float plotBorderSeqNameFontSize) {
		super();
		this.plotBorderBGColor=plotBorderBGColor;
		this. plotBorderFontColor=plotBorderFontColor;
		this. plotBorderFontSize=plotBorderFontSize;
		this. plotBorderSeqNameFontSize=plotBorderSeqNameFontSize;
	}
	
	public Color getPlotBorderBGColor(){
		return plotBorderBGColor;
	}

	public Color getPlotBorderFontColor(){
		return plotBorderFontColor;
	}
	
	
	public float getPlotBorderFontSize(){
		return plotBorderFontSize;
	}
	
	
	public float getPlotBorderSeqNameFontSize(){
		return plotBorderSeqNameFontSize;
	}
	
}
