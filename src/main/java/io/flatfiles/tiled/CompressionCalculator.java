/*
 * Maps values linearly between a real range starting at minVal and the integer scale from 0 to the
 * compression's maximum compressed value, and back again. It also supplies the byte converter
 * matching the compression.
 */
package io.flatfiles.tiled;

public class CompressionCalculator {

    private final double range;
    private final double minVal;

    private final int compressionLevelAsInt;
    private final double compressionLevelAsDouble;

    private final TiledCompression compression;

    public CompressionCalculator(TiledCompression compression, double range, double minVal){
        this.compression = compression;
        this.range = range;
        this.minVal = minVal;
        compressionLevelAsInt = compression.getMaxCompressedValue();
        compressionLevelAsDouble = compression.getMaxCompressedValue();
    }

    public ByteConverter getByteConverter(){
        return TiledCompression.getByteConverter(compression);
    }

    /**
     * For example, with a maximum of 255, minVal 0 and range 10, the value 5 compresses to
     * round(127.5) = 128, which expands back to about 5.02. Values outside the range give results
     * outside the scale.
     */
    public int compressValue(int value) {
        return (int) Math.round(compressionLevelAsInt * ((value - minVal) / range));
    }

    public int compressValue(double value) {
        return (int) Math.round(compressionLevelAsInt * ((value - minVal) / range));
    }

    public double expandValueToDouble(int value) {
        return minVal + (range * ((double) value / compressionLevelAsDouble));
    }

    public int expandValueToInt(int value) {
        return (int) Math.round(minVal + (range * ((double) value / compressionLevelAsDouble)));
    }

    public double getRange() {
        return range;
    }

    public double getMinVal() {
        return minVal;
    }
}
