/*
 * Puts a RemoteBootSequencer behind the Bootloader interface. The constructor builds the
 * sequencer, and getSequencer and start hand work straight to it. processArguments turns
 * command-line options into sequencer settings, so it has to run before start. It also refuses to
 * finish unless a firmware package has been opened.
 */
package quasalor.remote;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.Bootloader;
import quasalor.upbuserinterface.UserInterface;

public class RemoteBootloader implements Bootloader
{
	private RemoteBootSequencer sequencer;
	
	public RemoteBootloader(ApplicationInformation appInfo, UserInterface ui)
	{
		sequencer = new RemoteBootSequencer(appInfo, ui);
	}

	@Override
	public RemoteBootSequencer getSequencer()
	{
		return sequencer;
	}

	@Override
	public int start(boolean loadConfig) throws Exception
	{
		return sequencer.start(loadConfig);
	}

	@Override
	public void processArguments(String[] args) throws IllegalArgumentException, FileNotFoundException
	{
		int i = 0;
		// Scanning starts at index 1, so args[0] is never read as an option. Each branch advances
		// i itself: by 2 for an option with a value, by 1 for a bare flag. The `i < args.length -
		// 1` guard makes sure a value follows, so a value option given last falls through to the
		// unknown-argument exception.
		for(i = 1; i < args.length; )
		{
			if(args[i].equalsIgnoreCase("--package") && i < args.length - 1)
			{
				// An IOException from opening the package is rethrown as FileNotFoundException
				// carrying the given path.
				try
				{
					sequencer.openPackage(args[i + 1]);
					i += 2;
				}
				catch(IOException ex) { throw new FileNotFoundException("Package file (" + args[i + 1] + ") not found."); }
			}
			else if(args[i].equalsIgnoreCase("--log") && i < args.length - 1)
			{
				sequencer.getUI().setLogFile(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--address") && i < args.length - 1)
			{
				sequencer.setAddress(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--device") && i < args.length - 1)
			{
				sequencer.selectDevice(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--serial") && i < args.length - 1)
			{
				sequencer.selectSerial(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--portid") && i < args.length - 1)
			{
				String portID = args[i + 1];
				// A "0x" prefix selects hex, otherwise decimal. Parsing through Long and then
				// casting lets IDs with the top bit set fit, e.g. "0x81915001" becomes the
				// negative int 0x81915001, where Integer.parseInt would throw. A bad number throws
				// NumberFormatException, which is an IllegalArgumentException.
				if(portID.startsWith("0x"))
					sequencer.setPortID((int)Long.parseLong(portID.substring(2), 16));
				else
					sequencer.setPortID((int)Long.parseLong(portID));
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--firmware") && i < args.length - 1)
			{
				sequencer.selectFirmware(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--select") && i < args.length - 1)
			{
				sequencer.setUpdateSelection(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--interface") && i < args.length - 1)
			{
				sequencer.setBootloadInterface(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--local_ip") && i < args.length - 1)
			{
				sequencer.setLocalIP(args[i + 1]);
				i += 2;
			}
			else if(args[i].equalsIgnoreCase("--no_execute"))
			{
				sequencer.clearOption(RemoteBootSequencer.UPBOPTION_EXECUTE);
				i++;
			}
			else if(args[i].equalsIgnoreCase("--no_verify"))
			{
				sequencer.clearOption(RemoteBootSequencer.UPBOPTION_VERIFY);
				i++;
			}
			else if(args[i].equalsIgnoreCase("--device_info"))
			{
				sequencer.setCommand(RemoteBootSequencer.UPBCOMMAND_DEVICE_INFO);
				i++;
			}
			else if(args[i].equalsIgnoreCase("--debug") && i < args.length - 1)
			{
				// --debug and its value are consumed without changing the sequencer.
				i += 2;
			}
			else
			{
				// Also reached by a value-taking option placed as the last argument.
				throw new IllegalArgumentException("Unknown or not enough argument (" + args[i] + ").");
			}
		}
		
		// Checked after the loop, so --package may appear at any position. It also fails when
		// nothing follows args[0].
		if(!sequencer.isPackageOpened())
		{
			throw new IllegalArgumentException("Package file is not defined.");
		}
	}
	
	/**
	 * Returns a fixed help string with one line per option and blank lines between groups.
	 */
	public static String getHelpText()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("--help                     Display available arguments.\n");
		sb.append("\n");
		sb.append("--package [package file]   Select [package file] containing the necessary firmware binaries.\n");
		sb.append("\n");
		sb.append("--address [IPv4 address]   Connect to the device on [IPv4 address].\n");
		sb.append("--local_ip [IPv4 address]  Bind the client to network interface with [IPv4 address].\n");
		sb.append("\n");
		sb.append("--device [device name]     Connect to the device having [device name].\n");
		sb.append("--serial [serial number]   Connect to the device having [serial number].\n");
		sb.append("\n");
		sb.append("--firmware [device name]   Update with the specified [device name] firmware.\n");
		sb.append("--portid [portID]          Upgrade the remote device with the specified [portID].\n");
		sb.append("--ignore_uid               Ignore the UID contents.\n");
		sb.append("--no_execute               Upgrade all the firmwares but do not restart the device.\n");
		sb.append("--no_verify                Skip programming verification.\n");
		sb.append("\n");
		sb.append("--device_info              Read the device inforamtion.\n");
		sb.append("\n");
		sb.append("--log [log file]           Save log to [log file].\n");
		return sb.toString();
	}
}
