/*
 * Lists the strand choices, each carrying the display text that toString returns.
 */
package gui.menus.util.motifDistanceProfiler;

import java.util.ArrayList;
import java.util.List;

public enum RelativeStrand {

	BothStrands("Both strands"),	
	TopStrand("Top strand (relative to Location direction)"),
	BottomStrand("Bottom strand (relative to Location direction)");
	
	private final String text;
	
	private RelativeStrand(String text){
		this.text = text;
	}
	/**
	 * Returns a new list in a fixed order (Both, Top, Bottom) that callers may modify.
	 */
	public static List<RelativeStrand> getSortedList(){
		List<RelativeStrand> list = new ArrayList<RelativeStrand>();
		list.add(RelativeStrand.BothStrands);
		list.add(RelativeStrand.TopStrand);
		list.add(RelativeStrand.BottomStrand);		
		return list;
	}

	@Override
	public String toString(){
		return this.text;
	}
}
