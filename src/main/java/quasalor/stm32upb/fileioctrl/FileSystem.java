package quasalor.stm32upb.fileioctrl;

/**
 * Device filesystem. Represents the content of the device in the current state.
 * Contains information about the files and their current parameters.
 * 
 * TODO: Multiple file instances
 */
public class FileSystem
{
	// definitions
	private static final int FILESYS_FILENAME_TEMPLATE_MAXLENGTH = 14;
	/**
	 * A name is read for at most this many bytes, starting at byte 4 of its item.
	 */
	private static final int FILESYS_FILENAME_MAXLENGTH = 16;
	/**
	 * Each table item is 18 bytes: identifier at offset 0, instance count at 1, access mode at 2,
	 * name length at 3, name from 4.
	 */
	private static final int FILESYS_ITEM_LENGTH = 18;
	
	/** Access by control component (Binary installer). */
	public static final int FILEACCESS_CONTROL = 0x01;
	/** Internal file read access. */
	public static final int FILEACCESS_READ = 0x02;
	/** Internal file write access. */
	public static final int FILEACCESS_WRITE = 0x04;	
	/** Internal read and write file access. */
	public static final int FILEACCESS_READWRITE = 0x06;	
	/** Internal read and write file access, control component included. */
	public static final int FILEACCESS_CTRL_READWRITE = 0x07;	
	/** TFTP file read access. */
	public static final int FILEACCESS_TFTP_READ = 0x10;
	/** TFTP file write access. */
	public static final int FILEACCESS_TFTP_WRITE = 0x20;	
	/** TFTP read and write file access. */
	public static final int FILEACCESS_TFTP_READWRITE = 0x30;	
	/** TFTP read and write file access, control component included. */
	public static final int FILEACCESS_CTRL_TFTP_READWRITE = 0x31;
	
	/** Internal and TFTP full file access, control component included. */
	public static final int FILEACCESS_FULL = 0x37;	
	
	/**
	 * Private copy of the table without the leading message type byte. All reads index into it by
	 * item number times the item length.
	 */
	private byte[] table;
	
	
	
	/**
	 * Creates a new FileSystem object from the given 
	 * message. The message starts with the filesystem response
	 * message type (0xA3), followed by the table contents.
	 * 
	 * @param filesystem Message received from the device.
	 * @return FileSystem object, or null if the message type does not match.
	 */
	public static FileSystem createFromDeviceAnswer( byte[] filesystem )
	{
		// Only the first byte is checked. An empty array throws ArrayIndexOutOfBoundsException
		// here rather than returning null.
		if ((filesystem[0] & 0xFF) == 0xA3) 
		{
			// Drops the type byte so item 0 starts at offset 0, as the constructor expects. A
			// one-byte message gives an empty table with zero items.
			final byte[] temp = new byte[filesystem.length - 1];
			System.arraycopy(filesystem, 1, temp, 0, filesystem.length - 1);
			return new FileSystem(temp);
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Creates a new FileSystem object from the given table.
	 * 
	 * @param filesystem The table retrieved from the device, without the
	 *                   message type.
	 */
	public FileSystem( byte[] filesystem )
	{
		// Cloned so later changes to the caller's array do not alter this table.
		this.table = filesystem.clone();
	}	
	
	
	/**
	 * Returns the number of templates (files) in the table.
	 * @return The number of files in the table.
	 */
	public int getFileTemplateCount()
	{
		// Integer division ignores a trailing partial item: a 40-byte table holds 2 items and its
		// last 4 bytes are never read.
		return this.table.length / FILESYS_ITEM_LENGTH;
	}
	
	
	/**
	 * Returns the identifier of the given file template (file) in the table.
	 * @param itemNumber The ordinal number of the item in the table, between
	 *                   0 and getFileTemplateCount()-1.
	 * @return The identifier contained in the file.
	 */
	public int getFileTemplateIdentifier(int itemNumber)
	{
		// There is no range check. Item 2 reads offset 36, and numbers past the table end throw
		// ArrayIndexOutOfBoundsException. Masking gives 0..255 instead of a negative byte value.
		return this.table[itemNumber*FILESYS_ITEM_LENGTH] & 0xFF;
	}
	
	
	
	/**
	 * Returns the number of instances (i.e. opened file handles) of
	 * the given file template (file) in the table.
	 * @param itemNumber The ordinal number of the item in the table, between
	 *                   0 and getFileTemplateCount()-1.
	 * @return The number of instances (opened handles) of the given file.
	 */
	public int getFileInstanceCount(int itemNumber)
	{
		return this.table[itemNumber*FILESYS_ITEM_LENGTH+1] & 0xFF;
	}
	
	
	/**
	 * Returns the access mode of the given file.
	 * @param itemNumber The ordinal number of the item in the table, between
	 *                   0 and getFileTemplateCount()-1.
	 * @return The access mode of the file.
	 */
	public int getFileTemplateAccessMode(int itemNumber)
	{
		return this.table[itemNumber*FILESYS_ITEM_LENGTH+2] & 0xFF;
	}
	
	
	/**
	 * Returns a text representation of the access mode of the given file.
	 * 
	 * Allowed values: cliriwtrtw (control, in-system read and write, TFTP read and write),
	 * a missing right is shown as "--".
	 * 
	 * @param itemNumber The ordinal number of the item in the table, between
	 *                   0 and getFileTemplateCount()-1.
	 * @return The access mode of the file.
	 */
	public String getFileTemplateAccessModeString(int itemNumber)
	{
		String mode = "";
		
		// Always yields 10 characters, two per right, in the order control, internal read,
		// internal write, TFTP read, TFTP write. For example, 0x31 gives "cl----trtw". Bits 0x08,
		// 0x40 and 0x80 are not shown.
		int access = this.table[itemNumber*FILESYS_ITEM_LENGTH+2] & 0xFF;
		
		if ((access & FILEACCESS_CONTROL) == FILEACCESS_CONTROL)
			mode+="cl";
		else
			mode+="--";
		
		if ((access & FILEACCESS_READ) == FILEACCESS_READ)
			mode+="ir";
		else
			mode+="--";
		
		if ((access & FILEACCESS_WRITE) == FILEACCESS_WRITE)
			mode+="iw";
		else
			mode+="--";
		
		if ((access & FILEACCESS_TFTP_READ) == FILEACCESS_TFTP_READ)
			mode+="tr";
		else
			mode+="--";
		
		if ((access & FILEACCESS_TFTP_WRITE) == FILEACCESS_TFTP_WRITE)
			mode+="tw";
		else
			mode+="--";
		
		return mode;
	}
	
	
	/**
	 * Returns the file name of the given file in the table.
	 * 
	 * @param itemNumber The ordinal number of the item in the table, between
	 *                   0 and getFileTemplateCount()-1.
	 * @return The name of the file.
	 */
	public String getFileTemplateFileName(int itemNumber)
	{
		// The stored length is capped at the maximum file name length.
		if ((this.table[itemNumber*FILESYS_ITEM_LENGTH+3]&0xFF) < FILESYS_FILENAME_MAXLENGTH)
			return new String(this.table, itemNumber*FILESYS_ITEM_LENGTH+4, (this.table[itemNumber*FILESYS_ITEM_LENGTH+3]&0xFF));
		else
			return new String(this.table, itemNumber*FILESYS_ITEM_LENGTH+4, FILESYS_FILENAME_MAXLENGTH);
	}
	

	/**
	 * Returns the file templates (file) content in a format:
	 *   "Filename (instances) [access]"
	 * 
	 * @param item The ordinal number of the item in the table, between
	 *             0 and getFileTemplateCount()-1.
	 * @return The file template (template) item in the above
	 *         format.
	 */
	public String getFileTemplate( int item )
	{
		// Names shorter than 20 characters are right-aligned with spaces, and longer ones are not
		// cut. Counts above 99 widen their field.
		return String.format( "%20s (%2d) [%s]", getFileTemplateFileName(item), getFileInstanceCount(item), getFileTemplateAccessModeString(item) );
	}	
}
