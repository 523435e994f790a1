/*
 * Combines two groups of tiled sets position by position: each group is merged into one value
 * stream by its own TiledSetMergeIterator, and next adds or subtracts the two streams. setSequence
 * must be called before iterating, and the two streams advance in lockstep.
 */
package utilities.tiled;

import annotations.Sequence;
import annotations.TiledSet;
import annotations.enums.DataAddSubtractOperation;
import annotations.enums.DataMergeOperation;
import annotations.interfaces.ValueTransform;

import java.sql.SQLException;
import java.util.List;

public class TiledSetAddSubtractIterator {

	private final DataAddSubtractOperation interSetOperation;
	private final TiledSetMergeIterator iter1;
	private final TiledSetMergeIterator iter2;
	
	
	public TiledSetAddSubtractIterator(List<TiledSet> group1, List<TiledSet> group2, DataAddSubtractOperation interSetOperation, DataMergeOperation intraSetOperation, ValueTransform optionalTransform,
			boolean treatMissingAsZero, int minNumberTiledSetsWithValue) {
		this.interSetOperation = interSetOperation;
		this.iter1 = new TiledSetMergeIterator(group1, intraSetOperation, optionalTransform, treatMissingAsZero, minNumberTiledSetsWithValue);
		this.iter2 = new TiledSetMergeIterator(group2, intraSetOperation, optionalTransform, treatMissingAsZero, minNumberTiledSetsWithValue);
	}

	
	public void setSequence(Sequence seq) throws SQLException {
		this.iter1.setSequence(seq);
		this.iter2.setSequence(seq);		
	}
	
	
	/**
	 * Only the first group's iterator is checked, but next still advances both.
	 */
	public boolean hasNext() {
		return this.iter1.hasNext();
	}
	
	
	public double next() throws SQLException {
		double val1 = this.iter1.next();
		double val2 = this.iter2.next();
		// Both values are read before this check so the iterators stay aligned; NaN from either
		// group gives NaN.
		if (Double.isNaN(val1) || Double.isNaN(val2)) return(Double.NaN);
		switch(this.interSetOperation) {
		// Group one minus group two, e.g. 5 and 2 give 3.
		case Subtract: return(val1 - val2);
		case Add: return(val1 + val2);
		}
		throw new IllegalArgumentException("Unsupported operation: " + interSetOperation);
	}

}
