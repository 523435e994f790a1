/*
 * Performs the same range operations as NonContinuousData, but ranges that only touch stay
 * separate pairs instead of merging. union reads each end through LIUnion as one less than its
 * stored value, so an end and a touching start no longer coincide, and it adds 1 back to the ends
 * on output. selfUnion opens a new range when a start equals the running end, and uniqueToOneSet
 * emits twice a value where a start meets an end. intersection uses the NonContinuousData sweep,
 * and selfIntersect hands its work to NonContinuousData.
 */
package utilities;

import java.util.ArrayList;
import java.util.List;

public class NonContinuousDataPreserveAdjacent implements NonContinuousOperations {

	/**
	 * Works like LI, except that end boundaries are read one lower.
	 */
	private static class LIUnion
	{
		int ndx = -1;
		int[] a;
		int cv;
		boolean in = false;
		final static int maxint = Integer.MAX_VALUE;

		LIUnion(int[] ar)
		{ 
			a = ar; 
		}
		void next() 
		{ 
			ndx++; 
			cv = ndx<a.length ? a[ndx] : maxint; 
			in = !in; 
			// With this decrement, [1,5) and [5,8) present 4 and 5, which differ and both survive.
			// Overlapping [1,5) and [4,8) still meet at 4 and merge.
			if (in == false) {
			    cv--;
			}
		}
	}


	private static class LI
	{
		int ndx = -1;
		int[] a;
		int cv;
		boolean in = false;
		final static int maxint = Integer.MAX_VALUE;

		LI(int[] ar)
		{ 
			a = ar; 
		}
		void next() 
		{ 
			ndx++; 
			cv = ndx<a.length ? a[ndx] : maxint; 
			in = !in; 
		}
	}
	
	@Override
	public int[] union(int[] set1, int[] set2) {
		if (set1.length==0) return set2;
		if (set2.length==0) return set1;

		LIUnion s1 = new LIUnion(set1); 
		LIUnion s2 = new LIUnion(set2); 
		List<Integer> output = new ArrayList<>();
		s1.next(); 
		s2.next();
		while(true)
		{
			if (s1.cv==s2.cv)
			{
				if (s1.cv==LIUnion.maxint) {

                    int [] finalArray = new int[output.size()];
                    int count = 0;
                    
                    for (Integer i : output) {
                        // Odd positions hold ends that were read one lower, and adding 1 restores
                        // them: collected [1,4,5,7] becomes [1,5,5,8].
                        if (count % 2 == 0) finalArray[count] = i;
                        else finalArray[count] = i+1;
                        count++;
                    }                    

			        return finalArray;
				}
				if (s1.in==s2.in) output.add(s1.cv);
				s1.next(); 
				s2.next();
			}
			else
			{
				if (s1.cv<s2.cv) // s1.cv is before s2.cv
            {
					if (s2.in) output.add(s1.cv);
					s1.next();
				}   
				else // s2 is before 
				{ 
					if (s1.in) output.add(s2.cv);
					s2.next(); 
				}
			}
		}
	}

	@Override
	public int[] selfUnion(int[] set1) {
        if (set1.length < 4) return set1;

	    List<Integer> result = new ArrayList<Integer>();

	    result.add(set1[0]);
	    
	    int lastEnd = set1[1];
	    
	    for (int i = 2; i < set1.length; i+=2) {
	    
	        int startInclusive = set1[i];
	        int endExclusive = set1[i+1];
	        
	        // With >=, touching pairs stay apart: {1,10,10,25} remains two ranges.
	        if (startInclusive >= lastEnd) {
	            result.add(lastEnd);
	            result.add(startInclusive);
	        }
	        
	        lastEnd = Math.max(lastEnd, endExclusive);
	    }
	    
	    result.add(lastEnd); // the last one

        int [] finalArray = new int[result.size()];
        int count = 0;
        
        for (Integer i : result) {
            finalArray[count] = i;
	        count++;
	    }
        
        return finalArray;
	}

	@Override
	public int[] uniqueToOneSet(int[] set1, int[] set2) {
		
		LI s1 = new LI(set1); 
		LI s2 = new LI(set2); 
		ArrayList<Integer> output = new ArrayList<>();
		s1.next(); 
		s2.next();
		while(true)
		{
			if (s1.cv==s2.cv)
			{
				if (s1.cv==LI.maxint) {

		            int [] finalArray = new int[output.size()];
		            int count = 0;
		            
		            for (Integer i : output) {
		                finalArray[count] = i;
			            count++;
			        }
		            
		            return finalArray;
				}
				
				
				// When a start of one set meets an end of the other, the value is emitted and only
				// the cursor on the start moves on. The end is then met again and emitted a second
				// time, so [1,5] and [5,8] give [1,5,5,8].
				if (s1.in && !s2.in){
					output.add(s1.cv);
					s1.next(); 
				}  
				else 
				if (!s1.in && s2.in){
                    output.add(s1.cv);
                    s2.next(); 
                }  
				else {
                    s1.next();
                    s2.next();
                }
			}
			else
			{
				if (s1.cv<s2.cv) // s1.cv is before s2.cv
            {
					// The boundary is added unless an open range (odd size) began at this same
					// value.
					if (output.isEmpty() || output.size() %2 == 0 || output.get(output.size()-1) != s1.cv){
						output.add(s1.cv);
					}
					else {
                        // an open range ending right here is empty, so pull its start back off
					    output.remove(output.size()-1);
					}
					s1.next();
				}   
				else // s2 is before 
				{ 
					if (output.isEmpty() || output.size() %2 == 0 || output.get(output.size()-1) != s2.cv){
						output.add(s2.cv);
					}
                    else {
                        // an open range ending right here is empty, so pull its start back off
                        output.remove(output.size()-1);
                    }
					s2.next();
				}
			}
		}
	}

	@Override
	public int[] selfUnique(int[] set1) {
		
        int[] selfIntersect = selfIntersect(set1);
       
       return uniqueToOneSet(selfUnion(set1), selfIntersect);
	}

	/**
	 * Uses the same sweep as NonContinuousData.intersection; a start meeting an end is never kept,
	 * so touching ranges add nothing.
	 */
	@Override
	public int[] intersection(int[] set1, int[] set2) {
		
		LI s1 = new LI(set1); 
		LI s2 = new LI(set2); 
		ArrayList<Integer> output = new ArrayList<>();
		s1.next(); 
		s2.next();
		while(true)
		{
			if (s1.cv==s2.cv)
			{
				if (s1.cv==LI.maxint) {

		            int [] finalArray = new int[output.size()];
		            int count = 0;
		            
		            for (Integer i : output) {
		                finalArray[count] = i;
			            count++;
			        }
		            
		            return finalArray;
				}
				if (s1.in==s2.in) output.add(new Integer(s1.cv));
				s1.next(); 
				s2.next();
			}
			else
			{
				if (s1.cv<s2.cv) // s1.cv is before s2.cv
            {
					if (!s2.in) output.add(new Integer(s1.cv));
					s1.next();
				}   
				else // s2 is before 
				{ 
					if (!s1.in) output.add(new Integer(s2.cv));					
					s2.next(); 
				}
			}
	    }
	}

	/**
	 * Overlap detection comes from NonContinuousData unchanged; its strict comparison means
	 * touching pairs record no overlap.
	 */
	@Override
	public int[] selfIntersect(int[] set1) {
		
		NonContinuousOperations nco = new NonContinuousData();
		
		return nco.selfIntersect(set1);
	}
	
	
	public static void main( String[] args)
	{
	    // Demonstration that prints the self-intersection and self-unique results for a sample
	    // array of pairs.
	    NonContinuousDataPreserveAdjacent nco = new NonContinuousDataPreserveAdjacent();
	    int [] existing = {1, 10, 10, 25, 20, 50, 2, 10, 30, 80, 60, 80, 60, 90, 80, 100, 140, 360, 160, 500};
	    
	    int[] selfIntersect = nco.selfIntersect(existing);
	    
	    printArray("SELF_INTERSECT", selfIntersect);

	    printArray("SELF_UNIQUE", nco.selfUnique(existing));
	    
	}
	
    // just to run the main method
    public static void printArray(String name, int[] a) {
        
        // Uses the same output format as NonContinuousData.printArray.
        System.out.print(name + ":\t");
        
        if (name.length() < 6) System.out.print("\t");
        
        for (int i = 0; i < a.length; i++) {
            
            System.out.print(a[i]);
            
            if (i < a.length-1) {
                if ((i % 2) == 0)
                    System.out.print(",");
                else
                    System.out.print("\t");
            }
        }
        
        System.out.print("\n");
    }

}
