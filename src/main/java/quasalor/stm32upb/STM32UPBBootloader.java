/*
 * Wraps one STM32UPBBootSequencer, built in the constructor, and exposes it through the Bootloader
 * interface. start passes straight through to the sequencer, and processArguments turns
 * command-line switches into sequencer commands, options and settings. Parsing skips args[0] and
 * moves the index past each switch and the values it takes. Once every word is consumed, an opened
 * package is required, or an IllegalArgumentException is thrown. getHelpText is static and needs
 * no instance.
 */
package quasalor.stm32upb;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.Bootloader;
import quasalor.upbuserinterface.UserInterface;

/**
 * This class handles boot sequencer. It creates boot sequencer
 * component and access to it from user interface.  
 *
 */
public class STM32UPBBootloader implements Bootloader
{	
	/**
	 * The only state of this class; set once in the constructor, and every other instance method
	 * forwards to it.
	 */
	private STM32UPBBootSequencer sequencer;
	
	public STM32UPBBootloader(ApplicationInformation appInfo,UserInterface ui)
	{
		// appInfo and ui are handed to the sequencer unchanged; the log file switch later reaches
		// the same ui through sequencer.getUI().
		sequencer = new STM32UPBBootSequencer(appInfo,ui);
	}

	
	/**
	 * Return reference to boot sequencer. 
	 */
	@Override
	public STM32UPBBootSequencer getSequencer() 
	{
		return sequencer;
	}

	
	/**
	 * Delegate the start to the boot sequencer. 
	 */
	@Override
	public int start(boolean loadConfig) throws Exception
	{
		// The sequencer's int result is returned as is, with no change here.
		return sequencer.start(loadConfig);
	}

	
    /**
     * Process commandline arguments.
     * @param args
     */
	@Override
	public void processArguments(String[] args)throws IllegalArgumentException, FileNotFoundException
	{
		// The loop has no increment of its own; each branch advances i past what it used, and any
		// unmatched word throws, so the loop cannot stall. Example:
		// {"x","--package","p.upb","--reset"} opens p.upb at i=1, jumps to i=3 for reset, then
		// stops at i=4.
		for(int i = 1;i<args.length;)
		{
			// Matching uses equalsIgnoreCase, so "--RESET" is accepted too.
			if (args[i].equalsIgnoreCase("--reset"))
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_RESET);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--package") && i<args.length-1)
			{
				// The guard i<args.length-1 makes sure args[i+1] exists; a trailing "--package"
				// with no file fails this test and reaches the final else.
				try 
				{
					sequencer.openPackage(args[i+1]);
					i+=2;
				} 
				catch (IOException ex) 
				{
					// Any IOException from openPackage is reported as a FileNotFoundException
					// naming the path, and the original exception is not attached.
					throw new FileNotFoundException("Package file ("+args[i+1]+") not found.");
				}
			}	
			else if (args[i].equalsIgnoreCase("--listfirmwares"))
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_LISTFIRMWARES);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--script") && i<args.length-1)
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_SCRIPT);
				// The script switch sets both the command and the file it reads.
				sequencer.setScriptFile(args[i+1]);
				i+=2;
			}	
			else if (args[i].equalsIgnoreCase("--set_env") && i<args.length-2)
			{
				// Two values are needed here, so the guard is i<args.length-2; this switch changes
				// no command.
				sequencer.setEnvirontmentVariable(args[i+1], args[i+2]);
				i+=3;
			}
			else if (args[i].equalsIgnoreCase("--install") && i<args.length-1)
			{
				// The command is set before the interface is known, so it is already in place if
				// the UART branch then throws.
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_INSTALL);
				
				// The word "usb", in any case, takes one value; any other word is read as a COM
				// port followed by a baud rate.
				if (args[i+1].equalsIgnoreCase("usb"))
				{
					sequencer.createUSBDFU();
					i+=2;
				}
				else
				{
					// Example: args of length 4 with "--install" at i=2 and a port at 3 gives
					// length-2=2, so i>=2 holds and no baud rate is there, so it throws.
					if (i>=args.length-2)
						throw new IllegalArgumentException("Unknown or not enough argument ("+args[i]+").");
					sequencer.createUARTDFU(args[i+1], args[i+2]);
					i+=3;
				}	
			}
			else if (args[i].equalsIgnoreCase("--export") && i<args.length-1)
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_EXPORT);
				sequencer.setExportFile(args[i+1]);
				i+=2;	
			}	
			else if (args[i].equalsIgnoreCase("--log") && i<args.length-1)
			{
				// The log file is set on the user interface, not on the sequencer.
				sequencer.getUI().setLogFile(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--address") && i<args.length-1)
			{
				sequencer.setAddress(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--device") && i<args.length-1)
			{
				sequencer.selectDevice(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--serial") && i<args.length-1)
			{
				sequencer.selectSerial(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--ignore_uid"))
			{
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_IGNORE_UID);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--zeroboot"))
			{
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_ZEROBOOT);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--firmware") && i<args.length-1)
			{
				sequencer.selectFirmware(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--backup") && i<args.length-1)
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_BACKUP);
				sequencer.setBackupFile(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--restore") && i<args.length-1)
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_RESTORE);
				// Backup and restore both store their path through setBackupFile; the command
				// decides whether it is written or read.
				sequencer.setBackupFile(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--factory_reset"))
			{
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_FACTORY_RESET);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--restore_ip"))
			{
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_RESTORE_IP);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--no_execute"))
			{
				// The no_execute and no_verify switches clear option flags, while the switches
				// above set them.
				sequencer.clearOption(STM32UPBBootSequencer.UPBOPTION_EXECUTE);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--no_verify"))
			{
				sequencer.clearOption(STM32UPBBootSequencer.UPBOPTION_VERIFY);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--production"))
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_PRODUCTION);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--local_ip") && i<args.length-1)
			{
				sequencer.setLocalIP(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--interface") && i<args.length-1)
			{
				sequencer.setBootloadInterface(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--protocol") && i<args.length-1)
			{
				sequencer.setScriptProtocol(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--erase_uid"))
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_ERASE_UID);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--select") && i<args.length-1)
			{
				sequencer.setUpdateSelection(args[i+1]);
				i+=2;
			}
			else if (args[i].equalsIgnoreCase("--batch"))
			{
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_BATCH);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--quiet"))
			{
				// Quiet mode has its own setter and is not stored as an option flag.
				sequencer.setQuietMode(true);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--device_info"))
			{
				sequencer.setCommand(STM32UPBBootSequencer.UPBCOMMAND_DEVICE_INFO);
				i++;
			}
			else if (args[i].equalsIgnoreCase("--debug") && i<args.length-1)
			{
				// Sets the debug option; the value after --debug is consumed and ignored, but it
				// must be given.
				sequencer.setOption(STM32UPBBootSequencer.UPBOPTION_DEBUG);
				i+=2;
			}
			else
			{
				// Reached both by unknown words and by known switches that lack their values.
				throw new IllegalArgumentException("Unknown or not enough argument ("+args[i]+").");
			}
		}
			
		// Checked only after the loop, so "--package" may appear anywhere; with nothing after
		// args[0] this check throws.
		if (!sequencer.isPackageOpened())
			throw new IllegalArgumentException("Package file is not defined.");
	}
	
	/**
	 * Returns shortened help text.
	 */
	public static String getHelpText()
	{
		// Entries are grouped by a blank line made with "\n\n"; the text is fixed and reads no
		// state.
		StringBuilder sb = new StringBuilder();
		
		sb.append("--help                        Display available arguments.\n\n");
		sb.append("--package [package file]      Select [package file] containing the necessary firmware binaries.\n\n");
		sb.append("--listfirmwares               Display available available firmwares.\n\n");
		// Only the UART form is shown here, though processArguments also accepts "usb" after this
		// switch.
		sb.append("--install [com] [baudrate]    Install UPB to the connected device using UART DFU.\n");
		sb.append("--export [file name]          Export configured UPB binary.\n");
		sb.append("--zeroboot                    Start UPB in ZeroBoot mode after installation.\n\n");
		sb.append("--address [IPv4 address]      Connect to the device on [IPv4 address].\n");
		sb.append("--local_ip [IPv4 address]     Bind the client to network interface with [IPv4 address].\n\n");
		sb.append("--device [device name]        Connect to the device having [device name].\n");
		sb.append("--serial [serial number]      Connect to the device having [serial number].\n");
		sb.append("--firmware [device name]      Force the connected device to be updated with the specific [device name] firmware.\n");
		sb.append("--ignore_uid                  Ignore the UID EEPROM.\n\n");
		sb.append("--interface                   Force the specified interface to connect to the device.\n");
		sb.append("--protocol                    Force the specified protocol to communicate with the device.\n\n");
		sb.append("--production                  Do production time operations.\n\n");
		sb.append("--reset                       Reset the device.\n");
		sb.append("--device_info                 Read the device inforamtion.\n\n");
		sb.append("--erase_uid                   Erase the entire content of the device EEPROM.\n");
		sb.append("--backup [backup file]        Backup the entire content of the device EEPROM to the [backup file].\n");
		sb.append("--restore [backup file]       Restore the configuration content of the device EEPROM from the [backup file].\n\n");
		sb.append("--factory_reset               Perform a factory reset after the update.\n");
		sb.append("--restore_ip                  Restore the IP address after the update.\n\n");
		sb.append("--script [script file]        Execute [script file].\n");
		sb.append("--set_env [variable] [value]  Set environment [variable] to [value].\n\n");
		sb.append("--no_execute                  Install UPB or upgrade all the firmwares but do not leave the bootloader.\n");
		sb.append("--no_verify                   Skip programming verification.\n");
		sb.append("--log [log file]              Save log to [log file].\n");
		sb.append("--quiet                       Do not show message dialogs, attempt to run without user interaction.\n");
		
		return sb.toString();
	}
}
