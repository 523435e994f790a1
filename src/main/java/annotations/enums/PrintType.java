/*
 * Lists the four ways plots can be printed, built from two flags: vector versus raster, and one
 * file versus a file per plot. Each constant carries a display label and an HTML tooltip. The
 * label is used by toString and by the case-insensitive reverse lookup getPrintType.
 */
package annotations.enums;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

import utilities.gui.GuiUtilityMethods;

/**
 * Printing options
 */
public enum PrintType implements ToolTipped {
	VectorSingleFile("Vector (single pdf)", true, true, "<html>Vector-based (i.e. editable " +
			"in Adobe Illustrator) plots all contained in a single pdf file."), 
	VectorMultiFile("Vector (pdf-per-plot)", false, true, "<html>Vector-based (i.e. editable " +
			"in Adobe Illustrator) plots saved in individual pdf files."), 
	RasterSingleFile("Raster (single pdf)", true, false, "<html>Each plot is embedded in a " +
			"pdf file as a rasterized (png) image."), 
	RasterMultiFile("Raster (png-per-plot)", false, false, "<html>Each plot is saved as a " +
			"png image in an individual file.");	
	
	private final String description;
	private final String tooltip;
	private final boolean vector;
	private final boolean singleFile;
	
	private PrintType(String description, boolean singleFile, boolean vector, String tooltip) {
		this.description = description;
		this.singleFile = singleFile;
		this.vector = vector;
		// The tooltip passes through GuiUtilityMethods.wrapTextWithNewLine with width 100 and
		// "<br>" as the break, so the stored text is already wrapped for HTML display.
		this.tooltip = GuiUtilityMethods.wrapTextWithNewLine(tooltip, 100, "<br>");
	}
	
	/**
	 * Returns describing string
	 */
	public String toString() {
		return description;
	}
	
	/**
	 * Returns print type described by String, or null if none matches
	 */
	public static PrintType getPrintType(String text) {
		for (PrintType oc : PrintType.values()) {
			// A null text never matches, so the loop ends and null is returned.
			if (oc.description.equalsIgnoreCase(text)) return oc;
		}
		return null;
	}

	/**
	 * Print types in display order
	 */
	public static List<PrintType> getSortedList() {
		// Single-file options come before per-plot ones, and vector comes before raster within
		// each pair, which differs from declaration order.
		final List<PrintType> sorted = new ArrayList<PrintType>();
		sorted.add(VectorSingleFile);
		sorted.add(RasterSingleFile);
		sorted.add(VectorMultiFile);
		sorted.add(RasterMultiFile);
		return sorted;
	}

	/**
	 * Returns tooltip
	 */
	public String getToolTip() {
		return tooltip;
	}

	public boolean isPlotVectorBased() {
		return vector;
	}
	
	public boolean isPDF() {
		// Any vector output and any single-file output is a pdf, so RasterMultiFile is the only
		// type that returns false.
		return vector || isSingleFile();
	}

	public boolean isSingleFile() {
		return singleFile;
	}	
}
