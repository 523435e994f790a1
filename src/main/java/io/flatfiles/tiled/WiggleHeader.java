/*
 * Holds the parsed details of one section header of a .wig file: the sequence, the minimum,
 * maximum and count of its values, the span, the step and start when it is fixed-step, and the
 * 1-based line where it appears. TiledEncoder reads these to recognise header lines while
 * streaming the file, to build a compression calculator from the range and minimum, and to compute
 * fixed-step positions.
 */
package io.flatfiles.tiled;

import annotations.Sequence;

public class WiggleHeader {
    private final Sequence seq;
    private final double minVal;
    private final double maxVal;
    private final int counts;
    private final double range;
    private final int span;
    private final boolean isFixedStep;
    private final int stepSizeFixedStepOnly;
    private final int startPositionFixedStepOnly;
    private final long lineNum;

    public WiggleHeader(Sequence seq, double minVal, double maxVal, int counts, int span, boolean isFixedStep, int stepSizeFixedStepOnly, int startPositionFixedStepOnly, long lineNum) {
        this.seq = seq;
        this.minVal = minVal;
        this.maxVal = maxVal;
        this.counts = counts;
        // The range is derived once from the bounds; a minimum of -2 and a maximum of 6 give 8.
        this.range = maxVal - minVal;
        this.span = span;
        this.isFixedStep = isFixedStep;
        this.stepSizeFixedStepOnly = stepSizeFixedStepOnly;
        this.startPositionFixedStepOnly = startPositionFixedStepOnly;
        this.lineNum = lineNum;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SEQUENCE=" + this.seq.getName());
        sb.append(", ");
        sb.append("#VALUES=" + this.counts);
        sb.append(", ");
        sb.append("SPAN=" + this.span);
        if (isFixedStep) {
            sb.append(", ");
            sb.append("STEP=" + this.stepSizeFixedStepOnly);
        }
        sb.append(", ");
        sb.append("MIN/MAX=" + this.minVal + "/" + this.maxVal);
        sb.append(", ");
        sb.append("LINE#=" + this.lineNum);
        return sb.toString();
    }

    public Sequence getSeq() {
        return seq;
    }

    public double getMinVal() {
        return minVal;
    }

    public double getMaxVal() {
        return maxVal;
    }

    public int getCounts() {
        return counts;
    }

    public double getRange() {
        return range;
    }

    public int getSpan() {
        return span;
    }

    public boolean isFixedStep() {
        return isFixedStep;
    }

    /**
     * The encoder reads this only while the current header is fixed-step, adding it to the
     * previous position for each data line after the first.
     */
    public int getStepSizeFixedStepOnly() {
        return stepSizeFixedStepOnly;
    }

    public long getLineNum() {
        return lineNum;
    }

    public int getStartPositionFixedStepOnly() {
        return startPositionFixedStepOnly;
    }
}
