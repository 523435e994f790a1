/*
 * Stores a value as three big-endian bytes of its low 24 bits, so 0x012345 becomes 0x01, 0x23,
 * 0x45, and any higher bits are dropped. Reading joins three bytes through CompressionUtilities.
 */
package io.flatfiles.tiled;

import java.io.IOException;
import java.io.OutputStream;

public class ByteConverterThree implements ByteConverter {

    @Override
    public int[] getByteValues(int num){
        // Returns the same three bytes that writeByteValues writes, each as 0 to 255.
        return new int[]{0xff & (byte) ((num & 0xff0000L) >> 16),
                0xff & (byte) ((num & 0x00ff00L) >> 8),
                0xff & (byte) (num & 0x0000ffL)};
    }

    @Override
    public int writeByteValues(int num, OutputStream fos) throws IOException {
        fos.write(0xff & (byte) ((num & 0xff0000L) >> 16));
        fos.write(0xff & (byte) ((num & 0x00ff00L) >> 8));
        fos.write(0xff & (byte) (num & 0x0000ffL));
        return 3;
    }

    @Override
    public int getValue(byte[] bytes, int offset){
        return CompressionUtilities.getValue(bytes[offset], bytes[offset + 1], bytes[offset + 2]);
    }

    @Override
    public int getNumberBytesPerValue() {
        return 3;
    }
}
