/*
 * Enumerates the legend display states as the four combinations of visible and enlarged, each
 * numbered 1 to 4; toString returns the number and getState(int) maps it back.
 */
package plot.state;

public enum LegendState {
	Normal(1, true, false), EnlargedButHidden(2, false, true), Hidden(3, false, false), EnlargedNotHidden(4, true, true);
	
	private final int num;
	private final boolean visible, enlarged;
	
	LegendState(int num, boolean visible, boolean enlarged) {
		this.num = num;
		this.visible = visible;
		this.enlarged = enlarged;
	}
	
	public static LegendState getState(boolean visible, boolean enlarged) {
		if (visible) {
			if (enlarged) return EnlargedNotHidden;
			else return Normal;
		} else {
			if (enlarged) return EnlargedButHidden;
			else return Hidden;
		}
	}
	
	/**
	 * Any value other than 1, 2 or 3, including 0 or negatives, yields EnlargedNotHidden, numbered
	 * 4.
	 */
	public static LegendState getState(int val) {
		if (val == 1) return Normal;
		if (val == 2) return EnlargedButHidden;
		if (val == 3) return Hidden;
		return EnlargedNotHidden;
	}
	

	public int getNum() {
		return num;
	}


	public boolean isVisible() {
		return visible;
	}


	public boolean isEnlarged() {
		return enlarged;
	}


	@Override
	public String toString() {
		return "" + num;
	}
	
	
	
	
}
