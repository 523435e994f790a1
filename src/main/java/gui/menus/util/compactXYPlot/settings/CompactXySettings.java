/*
 * Common view of plot line settings: a line config and a subsetting count.
 */
package gui.menus.util.compactXYPlot.settings;

public interface CompactXySettings {
	
	public int getNumberSubSettings();
	
	public CompactXyLineConfig getLineConfig();
	
}
