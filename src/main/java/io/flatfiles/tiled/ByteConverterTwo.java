/*
 * Stores a value as two big-endian bytes of its low 16 bits, so 0x1234 becomes 0x12 then 0x34.
 * Reading joins two bytes through CompressionUtilities.
 */
package io.flatfiles.tiled;

import java.io.IOException;
import java.io.OutputStream;

public class ByteConverterTwo implements ByteConverter {

    @Override
    public int[] getByteValues(int num){
       // The shift binds tighter than the outer mask, so the first element is the high byte.
       return new int[]{0xff & (num & 0x00ff00) >> 8,
               0xff & (num & 0x0000ff)};
    }

    @Override
    public int writeByteValues(int num, OutputStream fos) throws IOException {
        fos.write(0xff & (num & 0x00ff00) >> 8);
        fos.write(0xff & (num & 0x0000ff));
        return 2;
    }

    @Override
    public int getValue(byte[] bytes, int offset) {
        return CompressionUtilities.getValue(bytes[offset], bytes[offset + 1]);
    }

    @Override
    public int getNumberBytesPerValue() {
        return 2;
    }
}
