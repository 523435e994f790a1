/*
 * Stores a value as its low 8 bits in one byte, so 300 is written as 44, and reads it back as 0 to
 * 255.
 */
package io.flatfiles.tiled;

import java.io.IOException;
import java.io.OutputStream;

public class ByteConverterOne implements ByteConverter {

    @Override
    public int[] getByteValues(int num){
        return new int[]{0xff & (num & 255)};
    }

    @Override
    public int writeByteValues(int num, OutputStream fos) throws IOException {
        fos.write(0xff & (num & 255));
        return 1;
    }

    @Override
    public int getValue(byte[] bytes, int offset) {
        return ((int) bytes[offset]) & 0xff;
    }

    @Override
    public int getNumberBytesPerValue() {
        return 1;
    }
}
