/*
 * Holds a list of numbered locations as given, without copying it; the list counts as decimal only
 * when its first entry is decimal, and never when it is empty.
 */
package plot.browser.data.small;

import annotations.location.NumberedLocation;

import java.util.List;

public class NumberedLocationList{

	private final  List<NumberedLocation> locs;

	public NumberedLocationList(List<NumberedLocation> locs){
		this.locs = locs;
	}

	
	public List<NumberedLocation> getLocs(){
		return locs;
	}
	
	public boolean isDecimal(){
		return !locs.isEmpty() && locs.get(0).isDecimal();
	}
	
	
}
