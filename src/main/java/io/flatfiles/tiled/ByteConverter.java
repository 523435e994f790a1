/*
 * Converts compressed integer values to a fixed number of bytes per value and reads them back.
 */
package io.flatfiles.tiled;

import java.io.IOException;
import java.io.OutputStream;

public interface ByteConverter {
    int[] getByteValues(int num);

    int writeByteValues(int num, OutputStream fos) throws IOException;

    int getValue(byte[] bytes, int offset);

    int getNumberBytesPerValue();
}
