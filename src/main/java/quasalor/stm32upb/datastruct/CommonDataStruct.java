package quasalor.stm32upb.datastruct;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class representing data structure that reads/writes values from/to provided byte array at the given offset.
 * This class is designed to be parent class for concrete data structure wrappers.
 */
public class CommonDataStruct implements Serializable {
	
	/**
	 * Changing this breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 7513852869244201716L;
	
    /** Data value that should be read or written by this object (byte array). */
	protected byte[] data;
	
	/** Offset from the beginning of the provided data where the wrapped structure actually starts. */
	protected int offset;
	
	
	/**
	 * Creates a new data structure object.
	 */
	protected CommonDataStruct() {
		this.data = null;
		this.offset = 0;
	}
	
	
	/**
	 * Creates a new data structure object wrapping the given byte array with zero offset.
	 * @param data data value that should be read or written by this object
	 */
	protected CommonDataStruct(byte[] data) {
		this.data = data;
		this.offset = 0;
	}
	
	
    /**
	 * Creates a new data structure object wrapping the given byte array at the given offset.
	 * @param data data value that should be read or written by this object
	 * @param offset offset in the given array, where this wrapped structure starts
	 */
	protected CommonDataStruct(byte[] data, int offset) {
		// Every accessor adds this offset. Offsets passed to them are relative to the structure,
		// not the array. No bounds are checked, so reads past the array end throw
		// ArrayIndexOutOfBoundsException.
		this.data = data;
		this.offset = offset;
	}


	/**
	 * Reads an unsigned integer byte and return its given bit value.
	 * @param offset the read data offset relative to the offset of this structure
	 * @param bit index of required bit (0-7)
	 * @return bit value (0 or 1)
	 */
	protected int getBitValue(int offset, int bit) {
		
		// Read-modify-write on a single byte; the other seven bits are preserved.
		int b = getByteValue(offset);
		return (b >> bit) & 0x01;
	}
	
	
	/**
	 * Modifies the given data offset changing its given bit value.
	 * @param offset the written data offset relative to the offset of this structure
	 * @param bit index of required bit (0-7)
	 * @param value new bit value (only the lowest bit is used)
	 */
	protected void setBitValue(int offset, int bit, int value) {
		
		int b = getByteValue(offset);
		// Only bit 0 of value counts, so 2 clears the bit and 3 sets it. A bit index above 7 is
		// lost by the byte mask in setByteValue and changes nothing.
		boolean v = (value & 0x01) == 0x01;
		if (v) {
			b = b | (1 << bit);			// Sets appropriate bit to 1
		} else {
			b = b & (~(1 << bit));		// Sets appropriate bit to 0
		}
		
		setByteValue(offset, b);
	}
	
	
	/**
	 * Reads an unsigned integer byte at the required offset position relative to the offset of this structure.
	 * @param offset the read data offset
	 * @return value of the unsigned byte
	 */
	protected int getByteValue(int offset) {
		return data[this.offset + offset] & 0x000000FF;
	}
	
	
	/**
	 * Modifies the unsigned byte at the required offset position relative to the offset of this structure.
	 * @param offset the written data offset
	 * @param value 32-bit value corresponding to the unsigned byte that should be written
	 */
	protected void setByteValue(int offset, int value) {
		data[this.offset + offset] = (byte) (value & 0x000000FF);
	}
	
	
	/**
	 * Reads an unsigned integer short at the required offset position relative to the offset of this structure (integer values have to be little-endian coded).
	 * @param offset the read data offset
	 * @return value of the unsigned short
	 */
	protected int getShortValue(int offset) {
		return (data[this.offset + offset] & 0x000000FF) | ((data[this.offset + offset + 1] & 0x000000FF) << 8);
	}
	
	
	/**
	 * Modifies the unsigned short at the required offset position relative to the offset of this structure (integer values have to be little-endian coded).
	 * @param offset the written data offset
	 * @param value 32-bit value corresponding to the unsigned short that should be written
	 */
	protected void setShortValue(int offset, int value) {
		data[this.offset + offset] = (byte) (value & 0x000000FF);
		data[this.offset + offset + 1] = (byte) ((value & 0x0000FF00) >> 8);
	}
	
	
	/**
	 * Reads an unsigned integer value at the required offset position relative to the offset of this structure (integer values have to be little-endian coded).
	 * @param offset the read data offset
	 * @return value of the integer
	 */
	protected int getIntValue(int offset) {
		// Byte 3 shifted by 24 lands in the sign bit, so stored values from 0x80000000 upward read
		// back negative.
		return (data[this.offset + offset] & 0x000000FF) | ((data[this.offset + offset + 1] & 0x000000FF) << 8) |
			((data[this.offset + offset + 2] & 0x000000FF) << 16) | ((data[this.offset + offset + 3] & 0x000000FF) << 24);
	}
	
	
	/**
	 * Modifies the unsigned integer value at the required offset position relative to the offset of this structure (integer values have to be little-endian coded).
	 * @param offset the written data offset
	 * @param value 32-bit integer value to write
	 */
	protected void setIntValue(int offset, int value) {
		data[this.offset + offset] = (byte) (value & 0x000000FF);
		data[this.offset + offset + 1] = (byte) ((value & 0x0000FF00) >> 8);
		data[this.offset + offset + 2] = (byte) ((value & 0x00FF0000) >> 16);
		// The long mask avoids sign-extension, keeping the shifted top byte within 0..255.
		data[this.offset + offset + 3] = (byte) ((value & 0xFF000000L) >> 24);
	}
	
	
	/**
	 * Reads a string value at the required offset position relative to the offset of this structure.
	 * @param offset the read data offset
	 * @param limit defined string length limit
	 * @return read string value (0-terminated)
	 */
	protected String getStringValue(int offset, int limit) {
		int len = 0;
		// The scan stops at the first NUL or after limit bytes, so a field filled to the limit has
		// no terminator.
		for (len = 0; len < limit && data[this.offset + offset + len] != '\0'; len++) {}
		// Bytes are decoded with the platform default charset.
		return new String(data, this.offset + offset, len);
	}
	
	
	/**
	 * Modifies the string value at the required offset position relative to the offset of this structure.
	 * If the length of the provided value is different than required limit, the string is padded with zero bytes.
	 * @param offset the written data offset
	 * @param limit size of memory that should be overwritten with the given value
	 * @param value string value to write
	 */
	protected void setStringValue(int offset, int limit, String value) {
		// Exactly limit bytes are always written: longer values are cut to limit, shorter ones are
		// zero-filled to limit.
		for (int i=0; i<limit; i++) {
			if (i < value.length()) {
				data[this.offset + offset + i] = value.getBytes()[i];
			} else {
				data[this.offset + offset + i] = '\0';
			}
		}
	}
	
	
	/**
	 * Returns current date represented by string of the format: MMM dd yyyy.
	 * @return current date string
	 */
	protected String getCurrentDate() {
		Calendar currentDate = Calendar.getInstance();
		// Locale.US keeps month abbreviations English, whatever the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy", Locale.US);
		return formatter.format(currentDate.getTime());
	}
	
	
	/**
	 * Returns current date and time represented by string of the 
	 * format: yyyy/MM/dd HH:mm
	 * @return current date and time string
	 */
	protected String getCurrentDateAndTime() {
		Calendar currentDate = Calendar.getInstance();
		// This one uses the default locale, unlike getCurrentDate.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return formatter.format(currentDate.getTime());
	}
	
	
	/**
	 * Calculates checksum value of the provided data with given length as difference of 0xFFFFFFFF and their sum.
	 * @param offset beginning of the checksummed data
	 * @param length length of the data being checksummed
	 * @return image checksum
	 */
	protected int calculateChecksum(int offset, int length) {
		int checksum = 0;
		for (int i=0; i<length; i++) {
			// The sum wraps modulo 2^32 on overflow.
			checksum += (data[this.offset + offset + i] & 0x000000FF);
		}
		
		// -1 - sum equals 0xFFFFFFFF - sum (bitwise NOT). For example, bytes 01 02 sum to 3,
		// giving 0xFFFFFFFC.
		return -1 - checksum;
	}
	
	
	/**
	 * Returns a copy of a part of the internal byte array of this object.
	 * @param offset the read data offset relative to the offset of this structure
	 * @param length the length of array part that should be returned
	 * @return byte[] byte array with data that should be returned
	 */
	protected byte[] getArray(int offset, int length) {
		
		byte[] array = new byte[length];
		System.arraycopy(data, this.offset + offset, array, 0, length);
		
		return array;
	}
	
	
	/**
	 * Modifies the internal byte array of this object.
	 * @param array the byte array to copy to the internal array
	 * @param offset the written data offset relative to the offset of this structure
	 * @param length the amount of written data
	 */
	protected void setArray(byte[] array, int offset, int length) {
		
		System.arraycopy(array, 0, this.data, this.offset + offset, length);
	}
	
	
	/**
	 * Returns the data array of this object. This method is intended for external purposes.
	 * If this object has a non-zero offset, it does not return the data object.
	 * @return byte array of data or null if this object has a non-zero offset
	 */
	public byte[] getData() {
		
		// With offset 0 this returns the live wrapped array, so changes made by the caller show up
		// in this object.
		if (this.offset == 0) {
			return this.data;
		}
		
		// For structures with an offset, use getDataCopy, which returns only the bytes from the
		// offset onward.
		return null;
	}
	
	
	/**
	 * Returns the data array of this object. This method is intended for external purposes.
	 * The resulting byte array is a copy of the data object so it can be safely used in other operations (e.g. file saving).
	 * @return byte array of data
	 */
	public byte[] getDataCopy() {
		
		// Returns copy of the data object.
		byte[] temp = new byte[this.data.length - this.offset];
		// Throws NullPointerException when constructed without data; getLength returns 0 in that
		// case.
		System.arraycopy(this.data, this.offset, temp, 0, temp.length);

		return temp;
	}
	
	
	/**
	 * Returns length of the wrapped data array.
	 * @return length of the wrapped data
	 */
	public int getLength() {
		
		// The no-argument constructor leaves data null.
		if (this.data == null) {
			return 0;
		}
		
		// Bytes before the offset are not counted.
		return this.data.length - this.offset;
	}


	/**
	 * Saves the wrapped data array to a file with given name.
	 * @param filename name of file to which the wrapped data array should be saved
	 * @throws FileNotFoundException if the provided filename is invalid or unwritable
	 * @throws IOException if a I/O error occurs during wrapped data array saving
	 */
	public void saveToFile(String filename) throws FileNotFoundException, IOException {
		
		// Defines output stream and opens specified file.
		FileOutputStream out = new FileOutputStream(filename);

		try {
			// Writes the data array.
			out.write(this.data);
		} finally {
			// Closes file.
			out.close();
		}
	}
}
