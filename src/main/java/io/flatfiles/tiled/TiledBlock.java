package io.flatfiles.tiled;

import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;

/**
 * Bytes containing interleaved skip codes and values (encoded into byte values by the enclosing {@link CompressionCalculator}) for
 * the tiled set.
 */
public class TiledBlock {

    /**
     * Entries are either a skip code (RESERVED_SKIP_BYTE plus two bytes holding a position count,
     * 3 bytes in all) or a value of bytesPerValue bytes. Each value advances the position by span.
     */
    private final byte[] bytes;
    private final Location region;
    private final int span;
    /**
     * These bounds are the window the iterator walks.
     * setOffsetBoundariesToMatchOverlappingRegionAndResetIterator narrows them, and only
     * resetOffsetsAndPosition restores the whole array.
     */
    private int startOffsetInclusive;
    private int endOffsetExclusive;
    private final CompressionCalculator calculator;
    private final ByteConverter byteConverter;
    /** Number of bytes per value (excluding potential skip lines) **/
    private final int bytesPerValue;

    // Iterator state used when decoding values
    private int currentPosition;
    /**
     * currentPosition is the coordinate of the entry at currentOffset. It must advance in step
     * with the offset, or decoded start positions drift.
     */
    private int currentOffset;

    /**
     * The whole byte array starts as the window.
     */
    public TiledBlock(byte[] bytes, Location region, int span, CompressionCalculator calculator) {
        this.bytes = bytes;
        this.region = region;
        this.span = span;
        this.startOffsetInclusive = 0;
        this.endOffsetExclusive = bytes.length;
        this.calculator = calculator;
        this.byteConverter = calculator.getByteConverter();
        this.bytesPerValue = byteConverter.getNumberBytesPerValue();
        currentOffset = startOffsetInclusive;
        resetIterator();
    }

    public Location getLocation() {
        return region;
    }

    /**
     * Resets the iterator and advances it to the first position >= the given position.
     * @param position the position to advance to
     * @return false if the end of the bytes was reached, true otherwise
     */
    public boolean scanToPosition(int position) {

        resetIterator();

        // Stops at the first entry whose position is >= position. A skip code may carry the
        // position past the target.
        while (currentPosition < position && currentOffset < endOffsetExclusive) {
            // look to see if the current offset is a skip code
            if ((0xFF & bytes[currentOffset]) == CompressionUtilities.RESERVED_SKIP_BYTE) {
                // handle case has encountered a skip
                int skip = CompressionUtilities.getValue(bytes[currentOffset + 1], bytes[currentOffset + 2]);
                // The skip count comes from the two bytes after the marker, so a skip code
                // consumes 3 bytes.
                currentPosition += skip;
                currentOffset += 3;
            } else {
                // handle normal case
                currentOffset += bytesPerValue;
                currentPosition += span;
            }
        }
        // False means the end of the window was hit, including when the window is empty.
        if (currentOffset == endOffsetExclusive) {
            return false;
        }
        return true;
    }


    /**
     * This method fills in values for this RI. NOTE: this is written to reuse the array objects.
     * @param startPositions min values of the underlying tiles (May be null)
     * @param values decoded values
     */
    public void loadArrays(int[] startPositions, double[] values) {
        // Reads from the current iterator state to the window end without resetting. The arrays
        // must hold at least as many values as remain. Slots past the values written keep whatever
        // the reused arrays held.
        int numberValues = 0;

        assert startPositions == null || startPositions.length == values.length;
        // get all the values and positions

        while (currentOffset < endOffsetExclusive) {

            // look to see if the current offset is a skip code
            if ((0xFF & bytes[currentOffset]) == CompressionUtilities.RESERVED_SKIP_BYTE) {
                // handle case has encountered a skip
                int skip = CompressionUtilities.getValue(bytes[currentOffset + 1], bytes[currentOffset + 2]);
                currentPosition += skip;
                currentOffset += 3;
            } else {

                // get and record value
                int value = byteConverter.getValue(bytes, currentOffset);
                // startPositions may be null when only the values are wanted.
                if (startPositions != null) {
                    startPositions[numberValues] = currentPosition;
                }
                values[numberValues] = calculator.expandValueToDouble(value);

                // prepare for next value
                currentOffset += bytesPerValue;
                currentPosition += span;
                numberValues++;

            }
        }
    }

    /**
     * This method fills in values for this RI. NOTE: this is written to reuse the array objects.
     * @param startPositions min values of the underlying tiles
     * @param values decoded values
     */
    public void loadArrays(int[] startPositions, int[] values) {
        // Unlike the double variant, startPositions must not be null here.
        int numberValues = 0;

        // get all the values and positions

        while (currentOffset < endOffsetExclusive) {

            // look to see if the current offset is a skip code
            if ((0xFF & bytes[currentOffset]) == CompressionUtilities.RESERVED_SKIP_BYTE) {
                // handle case has encountered a skip
                int skip = CompressionUtilities.getValue(bytes[currentOffset + 1], bytes[currentOffset + 2]);
                currentPosition += skip;
                currentOffset += 3;
            } else {

                // get and record value
                int value = byteConverter.getValue(bytes, currentOffset);
                startPositions[numberValues] = currentPosition;
                values[numberValues] = calculator.expandValueToInt(value);

                // prepare for next value
                currentOffset += bytesPerValue;
                currentPosition += span;
                numberValues++;
            }
        }
    }


    /**
     * Moves the offset boundaries of this RI so they only encompass values within the passed in min/max coordinates.
     * Moves the data iterator as well.  Returned is the number of overlapping values.
     * @param minX min coordinate of the region
     * @param maxX max coordinate of the region
     * @param lsCriterion criterion dictating what is used
     * @return number values this RI has from minPosition to maxPosition
     */
    public int setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(int minX, int maxX, LocationOverlapCriterion lsCriterion) {

        // decide which test positions to use (NOTE: stored value map to min of LS via (x - span + 1) )
        int minPosition;
        int maxPosition;

        // First, reset offsets back to beginning, includes reseting iterator

        resetOffsetsAndPosition();
        switch (lsCriterion) {
            // advance to the first min coordinate that is within the LS range
            case AnyOverlap:
                // run up to LS.max, but use LS.min - span + 1 for the test if should advance
                minPosition = minX - span + 1;
                maxPosition = maxX;
                break;
            case FullyContained:
                // LS.min <= coordinate AND coordinate + span <= (LS.max + 1)
                minPosition = minX;
                // With span 10 and maxX 200, maxPosition is 191. A value at 191 covers 191..200
                // and ends inside the region.
                maxPosition = maxX - span + 1;
                if (minPosition > maxPosition) {
                    // regions smaller than span hit this
                    startOffsetInclusive = endOffsetExclusive;
                    currentOffset = endOffsetExclusive;
                    return 0;
                }
                break;
            case ContainsMidpoint:
                // midpoint of the value's span must lie within LS.min..LS.max
                {
                    // With span 5, minX 100 and maxX 200, the bounds are 98..198; a value at 98
                    // covers 98..102 and centres on 100. With span 10, they are 96..196.
                    boolean even = span % 2 == 0;
                    minPosition = minX - (span) / 2;
                    if (even) {
                        minPosition++;
                    }
                    maxPosition = maxX - span / 2;
                    if (even) {
                        maxPosition++;
                    }
                    break;
                }
            default:
                // A new criterion constant needs its own case here.
                throw new IllegalArgumentException("Location overlap criterion not supported: " + lsCriterion);
        }

        // Second, search through offsets, looking for the first that has a value that will overlap
        while (currentPosition < minPosition && currentOffset < endOffsetExclusive) {

            // look to see if the current offset is a skip code
            if ((0xFF & bytes[currentOffset]) == CompressionUtilities.RESERVED_SKIP_BYTE) {
                // handle case has encountered a skip
                int skip = CompressionUtilities.getValue(bytes[currentOffset + 1], bytes[currentOffset + 2]);
                currentPosition += skip;
                currentOffset += 3;
            } else {
                // handle normal case
                currentOffset += bytesPerValue;
                currentPosition += span;
            }
        }
        // No entry lies at or after minPosition, so the window is left empty.
        if (currentOffset == endOffsetExclusive) {
            startOffsetInclusive = endOffsetExclusive;
            return 0;
        }
        // Third, read to end of region that will overlap
        startOffsetInclusive = currentOffset;
        int startPosition = currentPosition;
        int numValues = 0;

        // Only value entries are counted; skip codes inside the window stay in its bytes. The
        // first entry past maxPosition is excluded.
        while (currentPosition <= maxPosition && currentOffset < endOffsetExclusive) {

            // look to see if the current offset is a skip code
            if ((0xFF & bytes[currentOffset]) == CompressionUtilities.RESERVED_SKIP_BYTE) {
                // handle case has encountered a skip
                int skip = CompressionUtilities.getValue(bytes[currentOffset + 1], bytes[currentOffset + 2]);
                currentPosition += skip;
                currentOffset += 3;
            } else {
                // handle normal case
                numValues++;
                currentOffset += bytesPerValue;
                currentPosition += span;
            }
        }

        // Fourth, reset offsets endpoints of this RI
        endOffsetExclusive = currentOffset;
        currentOffset = startOffsetInclusive;
        currentPosition = startPosition;

        return numValues;
    }

    /**
     * Uses AnyOverlap by default.
     */
    public int setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(int minX, int maxX) {
        return setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(minX, maxX, LocationOverlapCriterion.AnyOverlap);
    }

    private void resetOffsetsAndPosition() {
        startOffsetInclusive = 0;
        endOffsetExclusive = bytes.length;
        resetIterator();
    }

    /**
     * Rewinds the offset to the current window start. The window bounds are kept.
     */
    public void resetIterator() {
        currentOffset = startOffsetInclusive;
        currentPosition = region.getMin();
    }

    @Override
    public String toString() {
        return this.region.toDetailedString() + "\tBYTES:" + bytes.length + ", SPAN:" + span + ",STARTOFFSET=" + startOffsetInclusive + ", ENDOFFSET=," + endOffsetExclusive;
    }


}
