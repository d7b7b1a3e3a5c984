/*
 * Integer result codes for a bootloader run: zero means it completed, and every failure code is
 * negative, grouped by tens according to the area that failed.
 */
package quasalor.bootloaders;

/**
 * To store constants as return values.
 *
 */
public abstract class ReturnValues {
	/**
	 * Callers compare against COMPLETED to tell success apart from any failure.
	 */
	public static final int COMPLETED = 0;
	public static final int ABORTED = -1;
	public static final int WRONG_ARGUMENT = -2;
	public static final int UNSUPPORTED_FEATURE = -3;
	public static final int PACKAGE_FILE_NOT_DEFINED = -4;
	public static final int PACKAGE_FILE_NOT_FOUND = -5;
	/**
	 * Codes from -10 to -12 cover reading configuration and other input files.
	 */
	public static final int CONFIG_FILE_PROCESSING_ERROR = -10;
	public static final int CONFIG_FILE_SYNTAX_ERROR = -11;
	public static final int FILE_NOT_FOUND = -12;
	
	/**
	 * Codes in the twenties cover selection, host lookup and USB enumeration.
	 */
	public static final int SWVERSION_FAILED = -20;
	public static final int NO_DEVICE_SELECTED = -21;
	public static final int NO_FIRMWARE_SELECTED = -22;
	public static final int UNKNOWN_HOST = -23;
	
	public static final int USB_ENUMERATE_FAILED = -24;
	
	/**
	 * Codes in the thirties cover serial-port and programming steps.
	 */
	public static final int CANNOT_OPEN_COMPORT = -30;
	public static final int CANNOT_ENTER_UART_DFU = -31;
	
	/**
	 * This code and the next share -31 with CANNOT_ENTER_UART_DFU, so a caller comparing the value
	 * cannot tell these three apart.
	 */
	public static final int CANNOT_ERASE_DEVICE = -31;
	public static final int CANNOT_PROGRAM_DEVICE = -31;
	
	/**
	 * From -40 on, each group of ten belongs to one area, following the prefix of its constant
	 * names.
	 */
	public static final int NO_DEVICE_FOUND = -40;
	public static final int UNSUPPORTED_INTERFACE = -41;
	public static final int UNKNOWN_INTERFACE = -42;
	
	public static final int FAILED_TO_READ_BIR = -51;
	public static final int FAILED_TO_READ_UID = -52;
	public static final int INCOMPATIBLE_FIRMWARE = -53;
	public static final int NO_FIRMWARE_AVAILABLE = -54;
	public static final int FAILED_TO_WRITE_UID = -55;
	public static final int FAILED_TO_CREATE_UID = -56;
	
	public static final int UPB_COMPONENT_NO_SUPPORTED = -60;
	public static final int UPB_COMPONENT_ERROR = -61;
	
	public static final int PROGRAMMING_FAILED = -70;
	
	public static final int FAILED_TO_START_DEVICE = -80;
	public static final int FAILED_TO_INIT_BEX = -81;
	
	public static final int UNSUPPORTED_PROTOCOL = -90;
	public static final int SCRIPT_FILE_SYNTAX_ERROR = -91;
	public static final int WRONG_RESPONSE = -92;
	
	public static final int CPUMANAGER_NOT_SUPPORTED = -100;
	public static final int CPUMANAGER_ERROR = -101;
	
	public static final int AIS_SFT_BOOTING_FAILED = -110;
	public static final int AIS_SFT_ERASING_FAILED = -111;
	public static final int AIS_SFT_PROGRAMMING_FAILED = -112;
	public static final int AIS_SFT_NO_FINAL_DONE = -113;
	
	public static final int UPLOADING_KERNEL_FAILED = -120;
	public static final int UPLOADING_SETUP_SCRIPT_FAILED = -121;
	
	public static final int INSTALL_FAILED = -122;
	
	/**
	 * The two catch-all codes sit far below the grouped ranges so they cannot collide with them.
	 */
	public static final int BOOTLOADER_NOT_SUPPORTED = -999;
	public static final int UNHANDLED_EXCEPTION = -1000;
}
