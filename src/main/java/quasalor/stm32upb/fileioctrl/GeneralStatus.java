package quasalor.stm32upb.fileioctrl;

/**
 * In-system programming general status message.
 */
public class GeneralStatus
{
	/**
	 * Byte 0 must equal this value exactly, so any extra bit set in that byte reads as not
	 * configured.
	 */
	private final static int FILEIOCTRL_FLAG_CONFIGURED = 0x01;
	
	
	
	/**
	 * Byte offset where data after the general counters starts. This class reads only bytes 0 and
	 * 2 to 15, and byte 1 is never read.
	 */
	protected static final int OFFSET_COMPONENTSTATUS = 16;
	
	protected byte[] status;
	
	
	/**
	 * Constructs the general status from the message.
	 * @param message Message array.
	 */
	public GeneralStatus( byte[] message )
	{
		// At least 16 bytes are needed for every getter and toString, or they throw
		// ArrayIndexOutOfBoundsException.
		this.status = message.clone();	
	}

	
	/**
	 * Returns if the Control has already been configured, 
	 * and the general-purpose file system is available for use.
	 * @return True if the component is configured and the file system
	 *         is available for use.
	 */
	public boolean isComponentConfigured()
	{
		return (this.status[0] & 0xFF) == FILEIOCTRL_FLAG_CONFIGURED;
	}

	
	/**
	 * Returns the number of open file handles having the "Control"
	 * access rights. 
	 * @return The number of open file handles having the controller access rights.
	 */
	public int getControlAccessCounter()
	{
		// 16-bit little-endian: bytes 0x34, 0x12 give 0x1234 = 4660, within a range of 0..65535.
		return (this.status[2] & 0xFF) | ((this.status[3] & 0xFF)<<8);
	}
	
	
	/**
	 * Returns the number of open file handles having the "Read" or "TFTPRead"
	 * access rights. 
	 * @return The number of open file handles having the read access rights.
	 */
	public int getReadAccessCounter()
	{
		return (this.status[4] & 0xFF) | ((this.status[5] & 0xFF)<<8);
	}
	
	
	/**
	 * Returns the number of open file handles having the "Write" or "TFTPWrite"
	 * access rights. 
	 * @return The number of open file handles having the write access rights.
	 */
	public int getWriteAccessCounter()
	{
		return (this.status[6] & 0xFF) | ((this.status[7] & 0xFF)<<8);
	}

	
	/**
	 * Returns the anknowledged blocks counter. (Debug information)
	 * @return The number of anknowledged blocks.
	 */
	public int getAnknowledgedCounter()
	{
		// 32-bit little-endian into an int, so a top byte of 0x80 or more gives a negative result.
		return (this.status[8] & 0xFF) | ((this.status[9] & 0xFF)<<8) | ((this.status[10] & 0xFF)<<16) | ((this.status[11] & 0xFF)<<24);
	}	

	
	/**
	 * Returns the not-anknowledged blocks counter. (Debug information)
	 * @return The number of not-anknowledged blocks.
	 */
	public int getNotAnknowledgedCounter()
	{
		return (this.status[12] & 0xFF) | ((this.status[13] & 0xFF)<<8) | ((this.status[14] & 0xFF)<<16) | ((this.status[15] & 0xFF)<<24);
	}	
	
	
	/**
	 * Default toString() format. Returns the complete state of the general layer.
	 */
	@Override
	public String toString()
	{
		// Repeats the getter decoding inline, so both must change together if the layout changes.
		return String.format( "F:%02X  CAC:%05d  RAC:%05d  WAC:%05d  AC:%010d  NAC:%010d", 
			this.status[0] & 0xFF, 
			(this.status[2] & 0xFF) | ((this.status[3] & 0xFF)<<8),
			(this.status[4] & 0xFF) | ((this.status[5] & 0xFF)<<8),
			(this.status[6] & 0xFF) | ((this.status[7] & 0xFF)<<8),
			(this.status[8] & 0xFF) | ((this.status[9] & 0xFF)<<8) | ((this.status[10] & 0xFF)<<16) | ((this.status[11] & 0xFF)<<24),
			(this.status[12] & 0xFF) | ((this.status[13] & 0xFF)<<8) | ((this.status[14] & 0xFF)<<16) | ((this.status[15] & 0xFF)<<24)
		);
	}	
}
