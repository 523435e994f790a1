/*
 * Immutable holder pairing an iteration count with a base width; both values are fixed in the
 * constructor.
 */
package gui.menus.util.motifPlotter;

public class PlotIteratorSettings {

    private final int numIterations, baseWidth;

    public PlotIteratorSettings(int numIterations, int baseWidth) {
        this.numIterations = numIterations;
        this.baseWidth = baseWidth;
    }

    public int getNumIterations() {
        return numIterations;
    }

    public int getBaseWidth() {
        return baseWidth;
    }
}
