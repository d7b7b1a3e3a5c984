/*
 * Reads and writes 32 eight-byte version records in the wrapped array, starting at offset 0x0200,
 * through the parent's little-endian helpers. Bytes 0-3 of a record hold a version and bytes 4-6 a
 * 24-bit revision.
 */
package quasalor.stm32upb.datastruct;

import java.io.Serializable;

public class FVS extends CommonDataStruct implements Serializable {
	
	private static final long serialVersionUID = 8893365244393975668L;
	
	public static final int OFFSET_IN_UID = 0x0200;
	public static final int BLOCK_COUNT = 32;
	
	
	public FVS (byte[] data) {
		// Every relative offset below is added to 0x200, so block 31 starts at data[0x2F8] and
		// data must hold at least 0x300 bytes.
		super(data, OFFSET_IN_UID);
	}
	
	public int getBlockCount() {
		
		return FVS.BLOCK_COUNT;
	}
	
	
	public int getVersion(int block) {
		
		if (block < FVS.BLOCK_COUNT) {
			return getIntValue(block << 3);			// offset block*8
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
	
	
	public String getVersionAsString(int block) {
		
		if (block < FVS.BLOCK_COUNT) {
			int version = getIntValue(block << 3);	// offset block*8
			// The unsigned shift keeps the top byte positive, e.g. 0x01020304 prints "1.2.3b4" and
			// 0xFF000000 prints "255.0.0b0".
			return String.format("%d.%d.%db%d",
				(version & 0xFF000000) >>> 24,
				(version & 0x00FF0000) >> 16,
				(version & 0x0000FF00) >> 8,
				version & 0x000000FF
			);
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
	
	
	public void setVersion(int block, int version) {
		
		if (block < FVS.BLOCK_COUNT) {
			setIntValue(block << 3, version);		// offset block*8
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
	
	
	public int getRevision(int block) {
		
		if (block < FVS.BLOCK_COUNT) {
			int rev = 0;
			// Three little-endian bytes give a value in 0..0xFFFFFF; byte 7 of the block is not
			// read.
			rev |= getByteValue((block << 3) + 4);		// offset block*8 + 4
			rev |= getByteValue((block << 3) + 5) << 8;	// offset block*8 + 5
			rev |= getByteValue((block << 3) + 6) << 16;// offset block*8 + 6
			return rev;
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
	
	
	public String getRevisionAsString(int block) {
		
		if (block < FVS.BLOCK_COUNT) {
			return String.valueOf(getRevision(block));
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
	
	
	public void setRevision(int block, int revision) {
		
		if (block < FVS.BLOCK_COUNT) {
			// Only the low 24 bits are stored, so 0x01000005 reads back as 5.
			setByteValue((block << 3) + 4, (revision & 0x000000FF)); 		// offset block*8 + 4
			setByteValue((block << 3) + 5, (revision & 0x0000FF00) >> 8);	// offset block*8 + 5
			setByteValue((block << 3) + 6, (revision & 0x00FF0000) >> 16);	// offset block*8 + 6
		} else {
			throw new IndexOutOfBoundsException("FVS Block number must be in 0..31 interval.");
		}
	}
}
