/*
 * Describes a tiled region of a sequence along with where its encoded bytes sit in a file, how
 * many values those bytes hold, and the calculator that decodes them.
 */
package io.flatfiles.tiled;

import annotations.Sequence;
import annotations.location.Location;

public class TiledLocation extends Location {

    private final long startOffsetInclusive;
    private final long endOffsetExclusive;
    private final int valueCount;
    private final CompressionCalculator calculator;

    public TiledLocation(int minX, int maxX, Sequence seq, long startOffsetInclusive, long endOffsetExclusive, int valueCount, CompressionCalculator calculator) {
        // The location id is fixed at -1 for every tiled location.
        super(-1, minX, maxX, true, seq);

        this.startOffsetInclusive = startOffsetInclusive;
        this.endOffsetExclusive = endOffsetExclusive;
        this.valueCount = valueCount;
        this.calculator = calculator;
    }

    public String toTiledString() {
        return this.toDetailedString() + "\t" + startOffsetInclusive + "-" + endOffsetExclusive + "\t#VALUES:" + valueCount + "\tMIN/RANGE:" + calculator.getMinVal() + "/" + calculator.getRange();
    }

    public long getStartOffsetInclusive() {
        return startOffsetInclusive;
    }

    public long getEndOffsetExclusive() {
        return endOffsetExclusive;
    }

    /**
     * Gives the byte length of the region; offsets 1000 to 1200 return 200. The cast to int
     * assumes the length fits.
     */
    public int getNumberBytes() {
        return (int) (endOffsetExclusive - startOffsetInclusive);
    }

    public int getValueCount() {
        return valueCount;
    }

    public CompressionCalculator getCalculator() {
        return calculator;
    }


}
