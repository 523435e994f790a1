/*
 * Lists how plot series are drawn: lines, markers or both. Each constant has a number read by
 * getState(int), a flag for lines, a flag for markers, and a label returned by toString.
 */
package plot.state;

public enum LineState {
	Lines(1,"Lines only", false, true), 
	Both(2,"Lines and Markers (markers omitted if plot data too dense)", true, true), 
	Shapes(3,"Markers only", true, false);
	
	private final String txt;
	private final int num;
	private final boolean shapes, lines;
	
	LineState(int num, String txt, boolean shapes, boolean lines) {
		this.num = num;
		this.txt = txt;
		this.shapes = shapes;
		this.lines = lines;
	}
	
	/**
	 * When lines is false the result is Shapes whatever shapes says, so "neither lines nor
	 * markers" maps to Shapes.
	 */
	public static LineState getLineState(boolean shapes, boolean lines) {
		if (lines) {
			if (shapes) return Both;
			else return Lines;
		} else  return Shapes;
	}
	/**
	 * Cycles Lines, then Both, then Shapes, then back to Lines.
	 */
	public LineState getNext() {
		if (this == Lines) return Both;
		if (this == Both) return Shapes;
		return Lines;
	}
	
	/**
	 * Unknown values fall back to Lines, so both 0 and 4 give Lines.
	 */
	public static LineState getState(int val) {
		if (val == 1) return Lines;
		if (val == 2) return Both;
		if (val == 3) return Shapes;
		return Lines;
	}
	
	public int getNum() {
		return num;
	}
	
	

	public boolean isShapes() {
		return shapes;
	}

	public boolean isLines() {
		return lines;
	}
	@Override
	public String toString() {
		return txt;
	}
	
	
	
}
