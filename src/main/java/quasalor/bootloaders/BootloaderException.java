/*
 * Checked exception that carries a bootloader's integer error code, which also appears in its
 * message.
 */
package quasalor.bootloaders;

public class BootloaderException extends Exception {
	private int errorCode;
	
	public BootloaderException(int errorCode){
		super("Bootloader returned error code " + errorCode);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;	
	}
}
