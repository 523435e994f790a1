/*
 * Pairs an id with a value and orders by descending value, so sorting puts the largest value
 * first.
 */
package annotations.motifs;

public class RankableArray implements Comparable<RankableArray>{
	int id;
	double val;
	
	public RankableArray(int id, double value) {
		this.id = id;
		this.val = value;		
	}
	
	@Override
	public int compareTo(RankableArray arg0) {
		if (val > arg0.val) {
			return -1;
		} else if (val < arg0.val) {
			return 1;
		} else {
			return 0;
		}
	}
}
