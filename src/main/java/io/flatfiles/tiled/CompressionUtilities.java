/*
 * Packs unsigned values into big-endian runs of two or three bytes and reads them back, plus a
 * main routine that checks the same masking and shifting by round-tripping one, two, three and
 * four byte values and printing each result. Both getValue overloads mask each signed Java byte
 * with 0xFF before shifting, so a byte such as -22 counts as 234 instead of sign-extending into
 * the upper bits. main also writes one two-byte value to a file and decodes it with getValue.
 */
package io.flatfiles.tiled;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import utilities.FileAndStringUtilities;

public class CompressionUtilities {
	
	/**
	 * 255 is the largest value a single unsigned byte can hold.
	 */
	public static int RESERVED_SKIP_BYTE = 255;

	/**
	 * 65535 is 2^16 - 1, the largest value getValue(byte, byte) can return.
	 */
	public static int MAX_SKIP_IN_TWO_BYTES = 65535;
	
	/**
	 * First byte is the high byte: (byte)0xEA (-22 as a Java byte) and 0x60 give 234 << 8 | 96 =
	 * 60000.
	 */
	public static int getValue(byte byte1, byte byte2) {
		return (0xFF & byte1) << 8 | (0xFF & byte2);
	}
	
	/**
	 * Same big-endian rule over three bytes, giving 0 to 16777215; bytes 1, 0, 2 give 65536 + 0 +
	 * 2 = 65538.
	 */
	public static int getValue(byte byte1, byte byte2, byte byte3) {
		return (0xFF & byte1) << 16 | (0xFF & byte2) << 8 | (0xFF & byte3);
	}
	
	public static void main (String[] args) {
		try {
			
			// Masking maps each of the 256 byte patterns back to 0..255; i = 200 casts to byte
			// -56, and 0xFF & -56 gives 200 again.
			for (int i = 0; i < 256; i++) {
			    final byte b = (byte)(i & 0xFF);
			    
			    final int b2 = 0xFF & b;
			    
			    int anUnsigned = b2;

			    System.out.println(b2 + " --> " + anUnsigned);
			    
			    if (i != anUnsigned) System.out.println("WTF!");
			}
			
			
			ByteConverter bc2 = new ByteConverterTwo();
			
			// 2^16 = 65536, so the loop covers every unsigned two-byte value 0..65535.
			int maxUnsignedShort = (int) Math.pow(2, 16);
			
			// Test two bytes:
			for (int i = 0; i < maxUnsignedShort; i++) {
					    
		        // High byte by mask and shift, low byte by mask: i = 300 gives 1 and 44, and (1 <<
		        // 8) | 44 rebuilds 300.
		        final byte b1 = (byte)((i & 0xFF00) >> 8);
		        final byte b2 = (byte)(i & 0xFF);
		        
				final int b1U = 0xFF & b1;
				final int b2U = 0xFF & b2;
				
				// The high and low bytes split out above are compared with the two entries bc2
				// returns, and the run stops at the first mismatch.
				int[] test = bc2.getByteValues(i);
				
				System.out.println(test[0] + " vs " + b1U + " and " + test[1] + " vs " + b2U);
				
				if (test[0] != b1U || test[1] != b2U) System.exit(0);
				
			    int anUnsigned2 = (b1U << 8) | (b2U);
	
			    System.out.println(b1U + ", " + b2U + " --> " + anUnsigned2);
			    
			    if (i != anUnsigned2) System.out.println("WTF!");
			}
			
			File out = new File("C:\\Users\\exampleuser\\Desktop\\WIG FILES\\sample_I_mask3\\test");
			FileOutputStream fos = new FileOutputStream(out);
			
			
			// 60000 is written as 234 then 96; read back as signed bytes it prints -22,96, and
			// getValue restores 60000.
			int num = 60000;
			fos.write(0xFF & ((num & 0xFF00) >> 8));
			fos.write(0xFF & ((num & 0x00FF)));
			fos.close();
			
			try (FileInputStream fis = new FileInputStream(out)) {
			byte[] bytes = new byte[2];
			fis.read(bytes, 0, 2);
			System.out.println(bytes[0] + "," + bytes[1] + " --> " + CompressionUtilities.getValue(bytes[0], bytes[1]));
			}
			
			System.exit(0);
			
			
			// 2^24 = 16777216, one past the largest three-byte value.
			final int max3byte = (int) Math.pow(2, 24);
			
			
			long start = System.currentTimeMillis();
			
			
			
			// Test three bytes:
			for (int i = 0; i < max3byte; i++) {
					    
		        final byte b1 = (byte)((i & 0x00FF0000) >> 16);
		        final byte b2 = (byte)((i & 0x0000FF00) >> 8);
		        final byte b3 = (byte)(i & 0x000000FF);
		        
				final int b1U = 0xFF & b1;
				final int b2U = 0xFF & b2;
				final int b3U = 0xFF & b3;
			    
			    int unsigned3byte = (b1U << 16) | (b2U << 8) | (b3U);
	
			    if (i != unsigned3byte) {
			    	System.out.println("WTF: " + i + " vs " + unsigned3byte);
			    	System.out.println(b1U + ", " + b2U + ", " + b3U + " --> " + unsigned3byte);
			    	System.exit(0);
			    }
			    
			    // The loop stops at the first value whose top byte is 255, which is 255 << 16 =
			    // 16711680.
			    if (b1U == 255) {
			    	System.out.println("VAL: " + i);
			    	System.out.println(b1U + ", " + b2U + ", " + b3U + " --> " + unsigned3byte);
			    	break;
			    }
			}
			
			
			long stop = System.currentTimeMillis();
			
			System.out.println("--> Time elapsed: " + FileAndStringUtilities.getTime(start, stop));
			System.exit(0);
			
			
			
			// 2^32 does not fit in an int, so the four-byte loop counter and limit are longs.
			final long maxUnsignedInt = 4294967296L;
			
			// Test four bytes:
			for (long i = 0; i < maxUnsignedInt; i++) {
					    
		        final byte b1 = (byte)((i & 0xFF000000L) >> 24);
		        final byte b2 = (byte)((i & 0x00FF0000L) >> 16);
		        final byte b3 = (byte)((i & 0x0000FF00L) >> 8);
		        final byte b4 = (byte)(i & 0x000000FFL);
		        
				final int b1U = 0xFF & b1;
				final int b2U = 0xFF & b2;
				final int b3U = 0xFF & b3;
				final int b4U = 0xFF & b4;
			    
			    // The shifts run in int arithmetic, so b1U >= 128 gives a negative int; widening
			    // to long and masking with 0xFFFFFFFFL restores the unsigned value, e.g. 255,0,0,0
			    // becomes 4278190080.
			    long unsignedInteger = ((b1U << 24) | (b2U << 16) | (b3U << 8) | (b4U)) & 0xFFFFFFFFL;
	
			    if (i != unsignedInteger) {
			    	System.out.println("WTF: " + i + " vs " + unsignedInteger);
			    	System.out.println(b1U + ", " + b2U + ", " + b3U + ", " + b4U + " --> " + unsignedInteger);
			    	System.exit(0);
			    }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
}
