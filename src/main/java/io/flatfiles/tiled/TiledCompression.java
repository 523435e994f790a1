/*
 * Defines three compression levels for tiled values. Each level has display text, a tooltip and
 * the largest compressed integer it can hold. getByteConverter maps each level to the byte
 * converter that writes and reads its values, and getByValue finds a level again from a stored
 * maximum.
 */
package io.flatfiles.tiled;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.List;

public enum TiledCompression implements ToolTipped {

    SINGLE_BYTE("High Compression", "Stores values in a single byte.  The data resolution for each Sequence is (dataRange/254).", 254),
    DOUBLE_BYTE("Medium Compression", "Stores values in a single byte.  The data resolution for each Sequence is (dataRange/65279).", 65279),
    TRIPLE_BYTE("Low Compression", "Stores values in a single byte.  The data resolution for each Sequence is (dataRange/16711679).", 16711679);

    private final int maxValue;
    private final String txt;
    private final String tt;

    TiledCompression(String txt, String tt, int maxValue) {
        this.txt = txt;
        this.tt = tt;
        this.maxValue = maxValue;
    }

    public int getMaxCompressedValue() {
        return maxValue;
    }

    /**
     * Matches on the maximum compressed value: 254 gives SINGLE_BYTE, 65279 gives DOUBLE_BYTE, and
     * any other number, unknown ones included, falls through to TRIPLE_BYTE.
     */
    public static TiledCompression getByValue(int value) {
        if (value == SINGLE_BYTE.maxValue) {
            return SINGLE_BYTE;
        }
        if (value == DOUBLE_BYTE.maxValue) {
            return DOUBLE_BYTE;
        }
        return TRIPLE_BYTE;
    }

    /**
     * Lists the levels from least to most compressed, which is the reverse of declaration order.
     */
    public static List<TiledCompression> getOrderedList() {
        List<TiledCompression> list = new ArrayList<TiledCompression>();
        list.add(TRIPLE_BYTE);
        list.add(DOUBLE_BYTE);
        list.add(SINGLE_BYTE);
        return list;
    }

    /**
     * Each call builds a new converter instance rather than sharing one.
     */
    public static ByteConverter getByteConverter(TiledCompression compression) {
        switch (compression) {
            case SINGLE_BYTE:
                return new ByteConverterOne();
            case DOUBLE_BYTE:
                return new ByteConverterTwo();
            case TRIPLE_BYTE:
                return new ByteConverterThree();
            default:
                return null;
        }
    }

    public String toString() {
        return txt;
    }

    @Override
    public String getToolTip() {
        return tt;
    }

}
