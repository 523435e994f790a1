/*
 * Pairs a list of passing items with the number of values tested, storing both exactly as given.
 */
package data.filters;

import java.util.List;

public class FilterResult<T> {
    
    private final List<T> passing;
    private final int numTested;

    public FilterResult(List<T> passing, int numNonNull) {
        this.passing = passing;
        this.numTested = numNonNull;
    }

    public List<T> getPassing() {
        return passing;
    }

    public int getNumTested() {
        return numTested;
    }
}
