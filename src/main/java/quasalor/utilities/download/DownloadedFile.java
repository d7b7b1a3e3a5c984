package quasalor.utilities.download;

/**
 * The class which contains information about a downloaded file.
 */
public class DownloadedFile
{
	// Variables
	private String src;
	private String dst;
	/**
	 * Stored as given, and getCheckSum returns this same array.
	 */
	private byte[] checksum;
	
	/**
	 * Creates a new {@link DownloadedFile} object with the provided
	 * information.
	 * 
	 * @param src The source of the downloaded file.
	 * @param dst The destination of the downloaded file.
	 * @param checksum The checksum byte array.
	 */
	DownloadedFile(String src, String dst, byte[] checksum)
	{
		this.src = src;
		this.dst = dst;
		this.checksum = checksum;
	}
	
	/**
	 * Returns the source of the downloaded file.
	 * 
	 * @return The source of the downloaded file.
	 */
	public String getSource()
	{
		return src;
	}
	
	/**
	 * Returns the destination of the downloaded file.
	 * 
	 * @return The destination of the downloaded file.
	 */
	public String getDestination()
	{
		return dst;
	}
	
	/**
	 * Returns the checksum value of the downloaded file.
	 * 
	 * @return The checksum value of the downloaded file.
	 */
	public byte[] getCheckSum()
	{
		return checksum;
	}
	
	/**
	 * Returns the checksum as a hexadecimal string.
	 * 
	 * @return The checksum as a hexadecimal string.
	 */
	public String getCheckSumString()
	{
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two uppercase hex digits, so a byte of -1 gives FF.
		for(int i = 0; i < checksum.length; ++i) sb.append(String.format("%02X", checksum[i]));
		return sb.toString();
	}
	
	/**
	 * Compares the provided byte array to the file's checksum.
	 * 
	 * @param checksum The bytes to compare to the file's checksum.
	 * @return {@code true} if the checksum is matching otherwise {@code false}.
	 */
	public boolean compareCheckSum(byte[] checksum)
	{
		// Arrays of different length never match. A null argument throws.
		if (this.checksum.length != checksum.length) return false;
		for(int i = 0; i < this.checksum.length; ++i)
			if (this.checksum[i] != checksum[i]) return false;
		
		return true;
	}
	
	/**
	 * Compares the provided hexadecimal string to the file's checksum.
	 * 
	 * @param checksum The hexadecimal string to compare to the file's checksum.
	 * @return {@code true} if the checksum is matching otherwise {@code false}.
	 */
	public boolean compareCheckSum(String checksum)
	{
		// Check the number of hex digits
		if (checksum.length() % 2 != 0) return false;
		
		// Convert the hex digit string to byte array
		byte[] temp = new byte[checksum.length() / 2];
		for(int i = 0; i < checksum.length(); i += 2)
		{
			int b = Integer.parseInt(checksum.substring(i, i + 2), 16);
			// The cast keeps the low 8 bits, so "FF" gives 255 and then -1, matching signed stored
			// bytes.
			temp[i / 2] = (byte)b;
		}
		
		// Compare the checksum
		return compareCheckSum(temp);
	}
}
