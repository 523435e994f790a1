package io.flatfiles.tiled;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer for tiled documents
 */
public class TiledWriter {

    /**
     * calculator may be null at construction. setCalculator must run before writeValue.
     */
    private CompressionCalculator calculator;
    private OutputStream out;
    private ByteConverter byteConverter;
    private final ByteConverter skipConverter;
    private long numBytesWritten = 0;

    /**
     * Instantiates a new Tiled writer.
     *
     * @param calculator the calculator
     * @param outFile    the out file
     * @throws IOException if had problems establishing the output file
     */
    public TiledWriter(CompressionCalculator calculator, File outFile) throws IOException {
        this.calculator = calculator;
        this.out = new BufferedOutputStream(new FileOutputStream(outFile));
        if (calculator != null) {
            this.byteConverter = calculator.getByteConverter();
        }
        // Skip counts are always two bytes, matching how TiledBlock reads a skip code as a marker
        // plus two bytes.
        skipConverter = new ByteConverterTwo();
    }

    /**
     * Reset calculator.
     *
     * @param calculator the calculator
     */
    public void setCalculator(CompressionCalculator calculator) {
        this.calculator = calculator;
        this.byteConverter = calculator.getByteConverter();
    }

    /**
     * Writes skip codes covering the given number of positions to the file
     *
     * @param numLines the num lines
     * @throws IOException if an error occurred in writing
     */
    public void writeSkip(long numLines) throws IOException {
        // Skips longer than MAX_SKIP_IN_TWO_BYTES become several codes. With maximum M, a skip of
        // 2M+1 writes M, M and 1: 9 bytes. Zero or less writes nothing.
        while (numLines > 0) {
            out.write(CompressionUtilities.RESERVED_SKIP_BYTE);
            this.skipConverter.writeByteValues((int) Math.min(numLines, CompressionUtilities.MAX_SKIP_IN_TWO_BYTES), out);
            numLines -= CompressionUtilities.MAX_SKIP_IN_TWO_BYTES;
            numBytesWritten += 3;
        }
    }

    /**
     * Handles compressing the value given the min/max values of the file and writes it
     *
     * @param valBeforeCompression the original value, compressed based on the min/max of the file
     * @throws IOException if an error occurred in writing
     */
    public void writeValue(double valBeforeCompression) throws IOException {
        int compressedVal = calculator.compressValue(valBeforeCompression);
        // numBytesWritten counts skip codes and values alike, so it tracks the current byte offset
        // in the file.
        numBytesWritten += byteConverter.writeByteValues(compressedVal, out);
    }

    /**
     * Close.
     *
     * @throws IOException if had error in flushing or closing the file out.
     */
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    public long getNumBytesWritten() {
        return numBytesWritten;
    }
}
