/*
 * Settings for a base-composition line, chosen by a set of integer indices that toString renders
 * as the letters A, C, G, T and N followed by a percent sign. This type never has subsettings, so
 * getNumberSubSettings always returns 0.
 */
package gui.menus.util.compactXYPlot.settings;

import java.util.Set;

public class CompactXySettingsAcgt implements CompactXySettings {
	private Set<Integer> indicesToInclude;
	private final CompactXyLineConfig lineConfig;
	
	public CompactXySettingsAcgt(CompactXyLineConfig lineConfig, Set<Integer> indicesToInclude) {
		this.lineConfig = lineConfig;
		this.indicesToInclude = indicesToInclude;
	}

	public Set<Integer> getIndicesToInclude() {
		return indicesToInclude;
	}

	public void setIndicesToInclude(Set<Integer> indicesToInclude) {
		this.indicesToInclude = indicesToInclude;
	}
	
	/**
	 * True only for exactly the indices 1 and 2, which toString shows as C and G; any extra index
	 * makes it false.
	 */
	public boolean isGC(){
		return indicesToInclude.size() == 2 && indicesToInclude.contains(1) && indicesToInclude.contains(2);
	}
	
	public boolean isAT(){
		return indicesToInclude.size() == 2 && indicesToInclude.contains(0) && indicesToInclude.contains(3);
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if (indicesToInclude.contains(0)){
			sb.append("A");
		}
		if (indicesToInclude.contains(2)){
			sb.append("G");
		}
		if (indicesToInclude.contains(1)){
			sb.append("C");
		}
		if (indicesToInclude.contains(3)){
			sb.append("T");
		}
		// -1 stands for N
		if (indicesToInclude.contains(-1)){
			sb.append("N");
		}
		sb.append("%");
		return sb.toString();
	}
	
	@Override
	public CompactXyLineConfig getLineConfig(){
		return lineConfig;
	}

	@Override
	public int getNumberSubSettings() {
		return 0;
	}
	
}
