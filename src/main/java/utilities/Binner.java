/*
 * Numbers bins along a sequence of given length at three block sizes, 20000, 33333 and 177777
 * positions, plus bin 1 covering the whole sequence. Numbers run consecutively: 1, then the
 * 20000-blocks from 2, then the 33333-blocks from increment2firstBin, then the 177777-blocks from
 * increment3firstBin. getBin picks the smallest block that wholly holds a region,
 * getBinsThatOverlap lists every block it touches, and getSpan maps a number back to positions.
 * Positions are 1-based and inclusive.
 */
package utilities;

import java.util.ArrayList;
import java.util.List;

public class Binner {

    private final int seqLength;
    private final int increment1 = 20000;
    private final int increment2 = 33333;
    private final int increment3 = 177777;
    private int increment2firstBin;
    private int increment3firstBin;

    public Binner(int seqLength) {
        this.seqLength = seqLength;

        //the bin that starts after increment1 bins
        this.increment2firstBin = (seqLength / increment1)+2;
        // A partial last block needs its own number. With length 200000, bins 2-11 are exact and
        // increment2firstBin is 12; with 200001 it would be 13.
        if (seqLength % increment1!=0){
            increment2firstBin++;
        }
        
        // With length 200000: 200000/33333 = 6, plus 12 gives 18, and the remainder 2 adds one for
        // the partial block, giving 19.
        this.increment3firstBin = (seqLength / increment2) + this.increment2firstBin;

        if (seqLength % increment2!=0){
            increment3firstBin++;
        }
    }

    /**
     * Get the lowest bin number that contains the region completely
     * @param start
     * @param end
     * @return 
     */
    public int getBin(int start, int end) {
        int length;
        int startBin;
        int endBin;

        //check bounds
        if (end>seqLength){ 
                // Positions past the sequence end are clamped to it.
                end=seqLength;
        }
        
        length = end - start + 1;


        if (length <= increment1) {
            // Dividing by the block size and subtracting one for exact multiples maps position
            // 20000 to bin 2 and 20001 to bin 3. Block k therefore covers (k-2)*20000+1 to
            // (k-1)*20000.
            startBin = (start / increment1)+2;
            endBin =  (end / increment1)+2 ;
           
            if (start%increment1==0){
                startBin--;
            }
                  
            if (end%increment1==0){
                endBin--;
            }
            
            
            // If start and end fall in different blocks, the next larger size is tried.
            if (startBin == endBin) {
                return startBin;
            }
        }

        if (length <= increment2) {
            startBin = ((start / increment2) + this.increment2firstBin );
            endBin = ((end / increment2) + this.increment2firstBin );
            
            if (start%increment2==0){
                startBin--;
            }
                  
            if (end%increment2==0){
                endBin--;
            }
            
            if (startBin == endBin) {
                return startBin;
            }
        }

        if (length <= increment3) {
            startBin = ( (start / increment3) + this.increment3firstBin ); 
            endBin =( (end / increment3) + this.increment3firstBin );
            
            if (start%increment3==0){
                startBin--;
            }
                  
            if (end%increment3==0){
                endBin--;
            }
            
            if (startBin == endBin) {
                return startBin;
            }
        }
        

        //fell through, return
        return 1;


    }

    public List<Integer> getBinsThatOverlap(int start, int end) {
        
        if (end>seqLength){
            end=seqLength;
        }
        
        //bin 1 spans the whole sequence, so it always overlaps
        List<Integer> bins = new ArrayList<Integer>();
        bins.add(1);
        
        int startBin;
        int endBin;

        //assumes input is closed interval 1-based starting pos
        startBin =(start / increment1)+2;
        endBin =(end / increment1)+2;

        if (start%increment1==0){
            startBin--;
        }

        if (end%increment1==0){
            endBin--;
        }

        
        // Adds every block from the start's block to the end's block. The list is grouped by size
        // and has no duplicates, since the number ranges do not overlap.
        for (int i = startBin; i <= endBin; i++) {
            bins.add(i);
        }

        startBin = (start / increment2) + this.increment2firstBin ;
        endBin = (end / increment2) + this.increment2firstBin ;

        if (start%increment2==0){
            startBin--;
        }

        if (end%increment2==0){
            endBin--;
        }
        
        for (int i = startBin; i <= endBin; i++) {
            bins.add(i);
        }

        startBin = (start / increment3) +  this.increment3firstBin;
        endBin = (end / increment3) +  this.increment3firstBin;

        if (start%increment3==0){
            startBin--;
        }

        if (end%increment3==0){
            endBin--;
        }
        
        for (int i = startBin; i <= endBin; i++) {
            bins.add(i);
        }

       
        return bins;
    }

    /**
     * Return start/end of bin
     * @param bin
     * @return 
     */
    public int[] getSpan(int bin) {
        // The end of the last block at each size is clamped to seqLength: with length 200000, bin
        // 18 spans 199999-200000.
        if (bin == 1) {
            return new int[]{1, seqLength};
        } else if (bin < this.increment2firstBin) {
            return new int[]{((bin-2) * this.increment1) + 1,
                        Math.min(seqLength, ( (bin-1) * this.increment1))};
        } else if (bin < this.increment3firstBin) {
               return new int[]{((bin-this.increment2firstBin) * this.increment2) + 1,
                        Math.min(seqLength, ( (bin-this.increment2firstBin+1) * this.increment2))};
        } else {
             return new int[]{((bin-this.increment3firstBin) * this.increment3) + 1,
                        Math.min(seqLength, ( (bin-this.increment3firstBin+1) * this.increment3))};
        }
    }
    
    /**
     * Region 40004-50000 falls in 20000-block 4 (40001-60000), 33333-block 13 (33334-66666) and
     * 177777-block 19 (1-177777), so this prints bins 1, 4, 13 and 19.
     */
    public static void main(String[] args){
        int length = 200000;
        Binner b = new Binner(length);
        
        List<Integer> bins = b.getBinsThatOverlap(40004, 50000);
        
        for (Integer i: bins){
            int[] span = b.getSpan(i);
             System.out.println("--> "+i+"\t"+span[0]+"-"+span[1]);
        }
        
        
        
    }
}
