/*
 * Drives a USB FTDI device through a native library: opening it, setting and disabling bit-bang
 * mode, reading the pins, writing a byte, and closing it. A single lazily created instance records
 * whether the device is open. Every call except open needs it open, otherwise it throws its own
 * exception type with the shared not-open code. A negative native return becomes that exception
 * carrying the native code. Callers open first, then set the mode, then read or write, and close
 * last.
 */
package quasalor.ftdi.wrapper;

import quasalor.ftdi.wrapper.exceptions.FtdiCloseException;
import quasalor.ftdi.wrapper.exceptions.FtdiDisableBitbangException;
import quasalor.ftdi.wrapper.exceptions.FtdiOpenException;
import quasalor.ftdi.wrapper.exceptions.FtdiReadPinsException;
import quasalor.ftdi.wrapper.exceptions.FtdiSetBitModeException;
import quasalor.ftdi.wrapper.exceptions.FtdiWriteException;

public class FtdiManager 
{
	/**
	 * Default IDs that FtdiTest passes to openDevice; they are not final, so other code can
	 * reassign them.
	 */
	public static int DEFAULT_VENDOR_ID = 0x0403;
	public static int DEFAULT_PRODUCT_ID = 0x6001;
	
	private static final String NOT_OPEN_ERROR_MSG = "The device is NOT OPEN";
	private static final String ALREADY_OPEN_ERROR_MSG = "The device is ALREADY OPEN";
	
	private static FtdiManager instance = null;
	/**
	 * Set only after a successful native open and cleared only after a successful native close, so
	 * a failed close leaves it true.
	 */
	private boolean isOpen = false;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static FtdiManager getInstance(){
		if(instance == null)
			instance = new FtdiManager();
		
		return instance;
	}
	
	private FtdiManager() {
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	public void openDevice(int vendorId, int productId) throws FtdiOpenException {
		if(!isOpen()) {
			int errcode = ftdi_open( vendorId, productId);
			// On a negative code the exception is thrown before isOpen is set, so the manager
			// still counts as closed.
			if( errcode < 0 )
				throw new FtdiOpenException(errcode);
			isOpen = true;
		} else
			throw new FtdiOpenException(FtdiOpenException.ERROR_CONN_ALREADY_OPEN_CODE);
	}
	
	public void setBitBangMode(byte bitMask, byte mode) throws FtdiSetBitModeException {
		if(isOpen) {
			int errcode = ftdi_set_bitbang_mode(bitMask, mode);
			if(errcode < 0 )
				throw new FtdiSetBitModeException(errcode);
		}
		else
			throw new FtdiSetBitModeException(FtdiSetBitModeException.ERROR_CONNECTION_NOT_OPEN_CODE);
	}
	
	public byte getPinsValue() throws FtdiReadPinsException {
		if(isOpen) {
			// One-byte buffer; the native call fills index 0 with the pin states.
			byte[] value = new byte[1];
			int errCode = ftdi_read_pins(value, 0, 1);
			if(errCode < 0)
				throw new FtdiReadPinsException(errCode);
			
			return value[0];
		} 
		
		else
			throw new FtdiReadPinsException(FtdiReadPinsException.ERROR_CONNECTION_NOT_OPEN_CODE);
	}
	
	public void write(byte value) throws FtdiWriteException {
		if(isOpen) {
			int errCode = ftdi_write(value);
			if(errCode < 0)
				throw new FtdiWriteException(errCode);
		}
		
		else
			throw new FtdiWriteException(FtdiWriteException.ERROR_CONNECTION_NOT_OPEN_CODE);
		
	}
	
	public void disableBitBangMode() throws FtdiDisableBitbangException {
		if(isOpen) {
			int errCode = ftdi_disable_bitbang_mode();
			if(errCode < 0)
				throw new FtdiDisableBitbangException(errCode);
		} else 
			throw new FtdiDisableBitbangException(FtdiDisableBitbangException.ERROR_CONNECTION_NOT_OPEN_CODE);
			
	}
	
	public void closeDevice() throws FtdiCloseException {
		if(isOpen) {
			int errCode = ftdi_close();
			if(errCode < 0)
				throw new FtdiCloseException(errCode);
			isOpen = false;
		}
		else 
			throw new FtdiCloseException(FtdiCloseException.ERROR_CONNECTION_NOT_OPEN_CODE);
	}
	
	/**
	 * Loads the native library when the class is initialised; if it cannot be found, class
	 * initialisation fails with an UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("ftdi_wrapper");
	}
	
	/**
	 * Each native call returns a negative code on failure; the exception classes turn that code
	 * into a message.
	 */
	private native int ftdi_open(int vendorId, int productId);
	private native int ftdi_set_bitbang_mode(byte bitMask, byte mode);
	private native int ftdi_read_pins(byte[] value, int offset, int length);
	private native int ftdi_write(byte value);
	private native int ftdi_disable_bitbang_mode();
	private native int ftdi_close();

}
