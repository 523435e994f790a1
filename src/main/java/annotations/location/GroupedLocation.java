package annotations.location;

import annotations.Sequence;

/**
 * Class represents a location that is actually composed of multiple, disparate regions, as if it is
 * a gene that is made up of exons, while not necessarily introns, etc.  Each location is still recorded
 * as its outermost coordinate, but also has knowledge about which 'group' (AKA gene, transcript) it
 * actually belongs to, and the absolute bounds of that group.
 */
public class GroupedLocation extends Location{

	/**
	 * The group id is fixed at construction, while the group bounds can change through
	 * setGroupStartEnd.
	 */
	private final int group;
	
	private int groupStart;
	private int groupEnd;
	
	public GroupedLocation(int UNIQUE_ID, int minX, int maxX,
			boolean isPlusCoord, Sequence seq, int group) {
		super(UNIQUE_ID, minX, maxX, isPlusCoord, seq);
		this.group = group;
		// Without explicit bounds, the group covers only this location. For example, minX 10 and
		// maxX 50 give groupStart 10 and groupEnd 50.
		groupStart=minX;
		groupEnd=maxX;
	}
	
	public GroupedLocation(int UNIQUE_ID, int minX, int maxX,
			boolean isPlusCoord, Sequence seq, int group, int groupStart, int groupEnd) {
		super(UNIQUE_ID, minX, maxX, isPlusCoord, seq);
		this.group = group;
		this.groupStart = groupStart;
		this.groupEnd = groupEnd;
	}

	public GroupedLocation(int minX, int maxX, boolean isPlusCoord,
			Sequence seq, int group) {
		super(minX, maxX, isPlusCoord, seq);
		this.group = group;
		groupStart=minX;
		groupEnd=maxX;
	}
	
	/**
	 * Nothing checks that min <= max or that the range covers this location.
	 */
	public void setGroupStartEnd(int min, int max){
		groupStart=min;
		groupEnd=max;
	}

	public int getGroup(){ return group; }
	public int getGroupStart(){ return groupStart; }
	public int getGroupEnd(){ return groupEnd; }
}
