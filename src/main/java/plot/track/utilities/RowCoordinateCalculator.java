package plot.track.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for calculating the y values of the borders for each row of a track.
 */
public class RowCoordinateCalculator {

    private final int maxStackSize;
    private final double defaultYSpacerPixels;
    private final double squashedYSpacerPixels;
    private final double yTopPixels;
    private final double yBottomPixels;
    private final double fullTrackHeight;
    private final double defaultRowHeight;
    private final double[] standardYtops;
    private final double[] standardYbots;
    private final boolean isPlusStrand;
    Map<Integer, double[]> numRowsToYTops = new HashMap<Integer, double[]>();
    Map<Integer, double[]> numRowsToYBots = new HashMap<Integer, double[]>();

    /**
     * Prepopulates Y bots and tops for rows with size equal to maxStackSize
     *
     * @param maxStackSize
     * @param defaultYSpacerPixels
     * @param squashedYSpacerPixels
     * @param yTopPixels
     * @param yBottomPixels
     * @param fullTrackHeight
     * @param defaultRowHeight
     * @param isPlusStrand
     */
    public RowCoordinateCalculator(int maxStackSize, double defaultYSpacerPixels, double squashedYSpacerPixels, double yTopPixels, double yBottomPixels, double fullTrackHeight, double defaultRowHeight, boolean isPlusStrand) {
        this.maxStackSize = maxStackSize;
        this.defaultYSpacerPixels = defaultYSpacerPixels;
        this.squashedYSpacerPixels = squashedYSpacerPixels;
        this.yTopPixels = yTopPixels;
        this.yBottomPixels = yBottomPixels;
        this.fullTrackHeight = fullTrackHeight;
        this.defaultRowHeight = defaultRowHeight;
        this.isPlusStrand = isPlusStrand;

        // Index i holds row i+1 for a stack of exactly maxStackSize rows.
        standardYbots = new double[maxStackSize];
        standardYtops = new double[maxStackSize];
        for (int i = 0; i < maxStackSize; i++) {
            double[] vals = getYcoordinatesForRow(i + 1, maxStackSize);
            standardYbots[i] = vals[0];
            standardYtops[i] = vals[1];
        }
    }

    /**
     * Calculates the yBot and yTop for the given row, or retrieves, from a map, if it has already been calculated
     *
     * @param rowNumber
     * @param numRows   used if getting a value for a row count other than maxStackSize, rather than using the stored value
     * @return yBot, yTop
     */
    public double[] getYtopYbotForRow(int rowNumber, int numRows) {
        // if exactly equal to maxStackSize, use pre-populated value
        if (numRows == maxStackSize) {
            // rowNumber is 1-based; 0 or anything above numRows throws
            // ArrayIndexOutOfBoundsException. A fresh array is returned each time, so callers
            // cannot alter the cached values.
            return new double[]{standardYbots[rowNumber - 1], standardYtops[rowNumber - 1]};
        } else if (numRowsToYBots.containsKey(numRows)) {
            return new double[]{numRowsToYBots.get(numRows)[rowNumber - 1], numRowsToYTops.get(numRows)[rowNumber - 1]};
        } else {
            // The first request for a new row count computes every row of that count and caches it
            // by numRows.
            double[] yBots = new double[numRows];
            double[] yTops = new double[numRows];
            for (int i = 0; i < numRows; i++) {
                double[] vals = getYcoordinatesForRow(i + 1, numRows);
                yBots[i] = vals[0];
                yTops[i] = vals[1];
            }
            numRowsToYBots.put(numRows, yBots);
            numRowsToYTops.put(numRows, yTops);
            return new double[]{numRowsToYBots.get(numRows)[rowNumber - 1], numRowsToYTops.get(numRows)[rowNumber - 1]};
        }
    }

    /**
     * Gets Y coordinates for a given row, where the first row is 1
     *
     * @param rowNumber
     * @param numRows   - can just use maxStackSize
     * @return yBot, yTop
     */
    private double[] getYcoordinatesForRow(int rowNumber, int numRows) {

        double spacer;
        // Stacks that fit within maxStackSize keep the fixed spacer and row height. Deeper stacks
        // are squashed so that all rows share fullTrackHeight.
        if (numRows <= maxStackSize) {
            spacer = defaultYSpacerPixels;
        } else {
            // The spacer scales with each row's share of the height, capped at 10 pixels. For
            // example, a 100-pixel track with 20 rows and a factor of 0.2 gives 5 × 0.2 = 1.
            spacer = Math.min(10, (fullTrackHeight / numRows) * squashedYSpacerPixels);
        }

        double rowHeight;
        if (numRows <= maxStackSize) {
            rowHeight = defaultRowHeight;
        } else {
            // The rows fill what the spacers leave. With the numbers above, (100 − 19 × 1) / 20 =
            // 4.05 pixels per row.
            rowHeight = (fullTrackHeight - (numRows - 1) * spacer) / numRows;
        }

        double yRowBot, yRowTop;
        // Pixel y grows downward. The plus strand therefore stacks upward from yBottomPixels, and
        // the minus strand stacks downward from yTopPixels.
        if (isPlusStrand) {
            if (rowNumber == 1 && numRows <= maxStackSize) {
                yRowBot = yBottomPixels;
                yRowTop = yRowBot - defaultRowHeight;
            } else {
                yRowBot = yBottomPixels - (spacer * (rowNumber - 1)) - (rowHeight * (rowNumber - 1));
                yRowTop = yRowBot - rowHeight;
            }
        } else {
            if (rowNumber == 1 && numRows <= maxStackSize) {
                yRowTop = yTopPixels;
                yRowBot = yRowTop + defaultRowHeight;
            } else {
                yRowTop = yTopPixels + (spacer * (rowNumber - 1)) + (rowHeight * (rowNumber - 1));
                yRowBot = yRowTop + rowHeight;
            }
        }
        // Bottom comes first, then top.
        return new double[]{yRowBot, yRowTop};
    }


}
