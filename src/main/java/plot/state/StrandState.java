/*
 * Enumerates the strand display states as the four combinations of visible and bothStrands,
 * numbered 1 to 4; toString returns the number and getState(int) maps it back.
 */
package plot.state;

public enum StrandState {
	Normal(1, true, false), DoubleButHidden(2, false, true), Hidden(3, false, false), DoubleNotHidden(4, true, true);
	
	private final int num;
	private final boolean visible, bothStrands;
	
	StrandState(int num, boolean visible, boolean bothStrands) {
		this.num = num;
		this.visible = visible;
		this.bothStrands = bothStrands;
	}
	
	public static StrandState getState(boolean visible, boolean bothStrands) {
		if (visible) {
			if (bothStrands) return DoubleNotHidden;
			else return Normal;
		} else {
			if (bothStrands) return DoubleButHidden;
			else return Hidden;
		}
	}
	
	/**
	 * Values other than 1, 2 or 3 all give DoubleNotHidden, numbered 4.
	 */
	public static StrandState getState(int val) {
		if (val == 1) return Normal;
		if (val == 2) return DoubleButHidden;
		if (val == 3) return Hidden;
		return DoubleNotHidden;
	}
	

	public int getNum() {
		return num;
	}


	public boolean isVisible() {
		return visible;
	}


	public boolean isBothStrands() {
		return bothStrands;
	}


	@Override
	public String toString() {
		return "" + num;
	}
	
	
	
	
}
