/*
 * Set operations over int arrays read as consecutive start and end pairs of ranges.
 */
package utilities;

public interface NonContinuousOperations {
    
    int[] union(int[] set1, int[] set2);
    
    int[] selfUnion(int[] set1);

    int[] uniqueToOneSet(int[] set1, int[] set2);

    int[] selfUnique(int[] set1);

    int[] intersection(int[] set1, int[] set2);

    int[] selfIntersect(int[] set1);
    
    
}
