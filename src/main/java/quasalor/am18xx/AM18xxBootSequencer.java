/*
 * Drives the installation of an AM18xx board from a firmware package. The caller first configures
 * it through setters: a 16-bit command word (upper nibble is the command, lower 12 bits are
 * options), the CPU, the selected device, the serial port, the local IP, extra script variables
 * and the package. start() then checks the package, picks a CPU manager from the device's
 * cpumanager attribute and dispatches on the command. Installing can boot a serial flasher over
 * UART to erase and program the bootloader with a generated U-Boot environment. It then serves the
 * setup script, files, kernel and UID image over TFTP, resets the CPU, and waits for the downloads
 * and the NetConsole session to end. The uid, variables and the package nodes carry state from one
 * step to the next, and across repeated runs.
 */
package quasalor.am18xx;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quasalor.am18xx.cpumanager.CPUManager;
import quasalor.am18xx.cpumanager.CPUManagerException;
import quasalor.am18xx.cpumanager.MX160_SBC_CB_CPUManager;
import quasalor.am18xx.cpumanager.Manual_CPUManager;
import quasalor.am18xx.netconsole.NetConsole;
import quasalor.am18xx.tiais.AISConstants;
import quasalor.am18xx.tiais.AISParser;
import quasalor.am18xx.tiais.CRC32;
import quasalor.am18xx.tiais.loader.AISUARTLoader;
import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.BootSequencer;
import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.FirmwarePackageVersion;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.tftp.TFTPServer;
import quasalor.stm32upb.tftp.TFTPServerListener;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.Version;

/** Boot sequencer of the AM18xx bootloader.
 * 
 * The boot sequencer which reads booting information from the package and 
 * boots the module by following the script.
 * 
 */

public class AM18xxBootSequencer implements BootSequencer
{
	/** Reset CPU */
	public static final int UPBCOMMAND_RESET = 0x1000;
	/** Install CPU */
	public static final int UPBCOMMAND_INSTALL_CPU = 0x2000;
	/** Production */
	public static final int UPBCOMMAND_PRODUCTION = 0x3000;
	/** Test TFTP server */
	public static final int UPBCOMMAND_TEST_TFTPSERVER = 0xD000;
	/** Reset the CPU into firmware upgrade mode */
	public static final int UPBCOMMAND_TEST_FUMODE = 0xE000;
	/** Test the CPUManager */
	public static final int UPBCOMMAND_TEST_CPUMAN = 0xF000;
	
	/** Install U-Boot option */
	public static final int UPBOPTION_INSTALL_UBOOT = 0x0001;
	/** Install kernel option */
	public static final int UPBOPTION_INSTALL_KERNEL = 0x0002;
	/** Install setup script option */
	public static final int UPBOPTION_INSTALL_SETUP = 0x0004;
	/** Install backup option */
	public static final int UPBOPTION_INSTALL_BACKUP = 0x0008;
	/** Install the board completely */
	public static final int UPBOPTION_INSTALL_ALL = 0x00FF;
	
	/**
	 * When set, install() adds the package's factoryResetVariable with value "yes"; when clear, it
	 * adds it with "no".
	 */
	public static final int UPBOPTION_FACTORY_RESET = 0x0400;
	/**
	 * Passed to NetConsole as its third constructor argument when install() starts the console.
	 */
	public static final int UPBOPTION_NETCONSOLE_DEBUG = 0x0800;
	
	/** Pulse the reset line when resetting the test */
	public static final int UPBOPTION_TEST_RESET = 0x0100;
	/** Pulse the firmware upgrade line when resetting the test */
	public static final int UPBOPTION_TEST_FWUPGRADE = 0x0200;
	
	/** The timeout for the kernel/script file uploading */
	public static final int INSTALL_TIMEOUT = 120;
	
	/** Uploaded UID file name format 
	 * 
	 * The '%s' format specifier contains the target file name where the UID is stored. 
	 * 
	 */
	private static final String TFTP_UPDATED_FORMAT = "upgraded-%s";
		

	/**
	 * Receives every progress message and table, answers confirmations, and is registered globally
	 * as attribute user input by the constructor.
	 */
	private UserInterface ui;
	private ApplicationInformation appInfo;
	private String localIP;
	private String address;
	/**
	 * Upper nibble (mask 0xf000) holds one UPBCOMMAND_* value; the low 12 bits hold UPBOPTION_*
	 * flags.
	 */
	private int command;
	private String cpu;
	private String selectedFirmware;
	/**
	 * One flag per character given to setUpdateSelection; createSetupScriptVariables uses them, in
	 * order, for each update_select variable.
	 */
	private ArrayList<Boolean> updateSelection;
	/**
	 * Created in install() and updated by updateFVS as firmware is served; it is the base for the
	 * UID image the target downloads. Outside production it is kept between runs.
	 */
	private UID uid;
	/**
	 * Replaced by setComPortandBaudRate and closed at the end of every start(). It must be set
	 * before an install with the U-Boot option.
	 */
	private AISUARTLoader aisloader;
	/**
	 * Chosen in start() from the device's cpumanager attribute; install and the boot helpers use
	 * it to reset the CPU.
	 */
	private CPUManager manager;
	private FirmwarePackage pack;
	/**
	 * Extra script variables that override the package's own values by name. install() appends the
	 * factory reset entry on each call, so later entries with the same alias win in the map.
	 */
	private ArrayList<FirmwarePackageAttribute> variables;
	
	/**
	 * Registering ui through a static setter affects every FirmwarePackageAttribute, not just this
	 * instance. The default command installs everything (0x20FF).
	 */
	public AM18xxBootSequencer(ApplicationInformation appInfo, UserInterface ui)
	{
		this.appInfo = appInfo;
		this.ui = ui;
		FirmwarePackageAttribute.setUserInput(ui);
		command = UPBCOMMAND_INSTALL_CPU | UPBOPTION_INSTALL_ALL;
		cpu = "";
		variables = new ArrayList<FirmwarePackageAttribute>();
	}
	
	@Override
	public UserInterface getUI()
	{
		return ui;
	}

	public String getLocalIP()
	{
		return localIP;
	}

	public void setLocalIP(String localIP)
	{
		this.localIP = localIP;
	}
	
	/**
	 * Restores only the command word; the package, uid, variables and port stay as they were.
	 */
	public void reset()
	{
		command = UPBCOMMAND_INSTALL_CPU | UPBOPTION_INSTALL_ALL;
	}
	
	/**
	 * Keeps the option bits and replaces the command nibble. For example, 0x20FF with
	 * setCommand(0x3000) becomes 0x30FF.
	 */
	public void setCommand(int cmd)
	{
		command &= 0x0fff;
		command |= cmd & 0xf000;
	}
	
	/**
	 * Only the low 12 bits of option are applied, so passing a UPBCOMMAND_* value has no effect
	 * here.
	 */
	public void setOption(int option)
	{
		command |= 0x0fff & option;
	}
	
	/**
	 * XOR with 0xffff builds the inverse mask. For example, 0x20FF with clearOption(0x0002)
	 * becomes 0x20FD. Bits above 0x0fff in option also clear command bits.
	 */
	public void clearOption(int option)
	{
		command &= 0xffff ^ option;
	}
	
	/**
	 * True only when every bit of option is set. Because commands share bits,
	 * testOption(UPBCOMMAND_INSTALL_CPU) (0x2000) is also true for PRODUCTION (0x3000), so
	 * production runs the U-Boot and kernel branches when those options are set.
	 */
	public boolean testOption(int option)
	{
		return (command & option) == option;
	}
	
	@Override
	public void selectFirmware(String device)
	{
		selectedFirmware = device;
	}
	public String getSelectedFirmware()
	{
		return selectedFirmware;
	}
	
	public void selectCPU(String cpu)
	{
		this.cpu = cpu;
		
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}	
	
	/**
	 * @return the address which set by setAddress()
	 */
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * Closes any package already held before opening the one at path with a new parser.
	 */
	public void openPackage(String path) throws IOException
	{
		if (pack != null)
			pack.close();
		pack = new FirmwarePackage(new PackageParser());
		pack.open(new PackageSource(path));
	}
	
	/**
	 * Replaces the reference without closing a package already held.
	 */
	public void setPackage(FirmwarePackage pack)
	{
		this.pack = pack;
	}
	
	public boolean isPackageOpened()
	{
		return pack != null;
	}
	
	public FirmwarePackage getPackage()
	{
		return pack;
	}
	
	public void closePackage() throws IOException
	{
		if (pack != null)
		{
			pack.close();
			pack = null;
		}
	}
	
	/**
	 * A '1' selects an entry and any other character deselects it; for example "101" gives true,
	 * false, true.
	 */
	public void setUpdateSelection(String select)
	{
		updateSelection = new ArrayList<Boolean>();
		for (int i = 0; i < select.length(); i++)
			updateSelection.add(select.charAt(i) == '1');
	}
		
	/**
	 * Closes the previous loader before building the new one. A non-numeric baudrate throws
	 * NumberFormatException from parseInt.
	 */
	public void setComPortandBaudRate(String port, String baudrate)
	{
		if (aisloader != null)
			aisloader.close();
		aisloader = new AISUARTLoader(port, Integer.parseInt(baudrate));
	}
	
	/**
	 * Returns false, and adds nothing, when the attribute cannot be created.
	 */
	public boolean setVariable(String alias, String value)
	{
		try
		{
			variables.add(FirmwarePackageAttribute.createAttribute(alias, value, null));
			return true;
		}
		catch (FirmwarePackageException e)
		{
			return false;
		}
	}
	
	/**
	 * Return codes: 0 for success (also for TEST_FUMODE and TEST_CPUMAN), -3 after a reset, -20
	 * when the version check fails, -11 on a package error, -100 for an unknown manager, -101 on a
	 * CPU manager error, plus the codes install and testTFTPServer return. Other exceptions
	 * propagate. The finally block closes the serial loader on every exit.
	 */
	@Override
	public int start(boolean loadConfig) throws Exception
	{
		try
		{
			ui.showAndLogMessage(0, "Processing config file...", null);
			ui.showMessage(0, "", null);
			int ret = 0;
			try
			{
				if (loadConfig)
					pack.processConfigFile();
				// Adds every device name of the package to the UI list on each call.
				for (int i = 0; i < pack.getInformation().getDeviceCount(); i++)
					ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());
				showPackageBrief();
				// The result may be null for an unknown name; checkVersion reports that case.
				DeviceTree device = pack.getDevice(selectedFirmware);
				if (!checkVersion(device))
					ret = -20;
				else
				{
					String man = device.getDevice().getAttribute("cpumanager").getValueAsString();
					// The cpumanager attribute is matched case-insensitively; any other value
					// clears the manager.
					if (man.equalsIgnoreCase("25G-160-SBCCB"))
						manager = new MX160_SBC_CB_CPUManager();
					else if (man.equalsIgnoreCase("MANUAL"))
						manager = new Manual_CPUManager();
					else
						manager = null;
					if (manager != null)
					{
						// A command nibble that matches no case leaves ret at 0.
						switch (command & 0xf000)
						{
						case UPBCOMMAND_RESET:
							ui.showAndLogMessage(0, "Restarting CPU.", null);
							manager.reset(cpu, false);
							ret = -3;
							break;
						case UPBCOMMAND_INSTALL_CPU:
							ret = install(device);
							break;
						case UPBCOMMAND_PRODUCTION:
							ret = install(device);
							break;
						case UPBCOMMAND_TEST_TFTPSERVER:
							ret = testTFTPServer(device);
							break;
						case UPBCOMMAND_TEST_FUMODE:
							ui.showAndLogMessage(0, "Restarting CPU and trigger firmware upgrade mode.", null);
							manager.reset(cpu, true);
							break;
						case UPBCOMMAND_TEST_CPUMAN:	
							ui.showAndLogMessage(0, "Testing CPU Manager.", null);
							// Pairs of label and state for the table; the states are switched to
							// SET from the test options.
							String[] table = {
								"RESET", "CLEARED",
								"FWUPGRADE", "CLEARED",};
							if (testOption(UPBOPTION_TEST_RESET))
								table[1] = "SET";
							if (testOption(UPBOPTION_TEST_FWUPGRADE))
								table[3] = "SET";
							ui.showAndLogTable("Test Information", table);
							manager.test(cpu, testOption(UPBOPTION_TEST_RESET), testOption(UPBOPTION_TEST_FWUPGRADE));
							break;
						}
					}
					else
					{
						ret = -100;
						ui.showAndLogMessage(-2, "CPU Manager not supported.", null);
					}
				}
			}
			catch (FirmwarePackageException fpe)
			{
				ui.showAndLogMessage(-2, fpe.getMessage(), null);
				ret = -11;
			}
			catch (CPUManagerException cme)
			{
				ui.showAndLogMessage(-2, cme.getMessage(), null);
				ret = -101;
			}
			return ret;
		}
		finally
		{
			if (aisloader != null)
				aisloader.close();
		}
	}
	
	/**
	 * Each step counts as 100 units of progress. For example, an install with setup, kernel and
	 * U-Boot options and 5 INSTALL children gives (5+1+3)*100 = 900. Without the setup option the
	 * base is 1. Commands other than install and production report -1.
	 */
	private void setupProgress(FirmwarePackageNode board) throws FirmwarePackageException
	{
		int total = -1;
		switch (command & 0xf000)
		{
		case UPBCOMMAND_INSTALL_CPU:
			total = testOption(UPBOPTION_INSTALL_SETUP) ? board.getNode("INSTALL").getNodeCount() : 1;
			total = testOption(UPBOPTION_INSTALL_KERNEL) ? total+1 : total;
			total = testOption(UPBOPTION_INSTALL_UBOOT) ? total+3 : total;
			total *= 100;
			break;
		case UPBCOMMAND_PRODUCTION:
			total = board.getNode("PRODUCTION").getNodeCount() * 100;
			break;
		}
		ui.setTotalProgress(total);
	}
	
	/**
	 * Runs the checks in order: firmware selected, device found, device type AM18xx, interface
	 * ETH, package version, then software version. Each failure is logged and returns false. A
	 * package needing newer software continues only if the user answers 1.
	 */
	private boolean checkVersion(DeviceTree device) throws FirmwarePackageException
	{
		if (selectedFirmware == null)
		{
			ui.showAndLogMessage(-2, "No device selected.", null);
			return false;
		}
		
		if (device == null)
		{
			ui.showAndLogMessage(-2, "No such device: " + selectedFirmware, null);
			return false;
		}

		FirmwarePackageNode node = device.getDevice();
		String req_interface = node.getAttribute("interface").getValueAsString();
		String deviceType = node.getAttribute("device").getValueAsString();
		String lfpVersion = FirmwarePackageVersion.getPackageVersion(pack);
		String swVersion = Version.convertVersionToString(appInfo.getVersion(), false);
		// Packages without swversion default to "0", which never exceeds the application version.
		int req_sw_version = pack.getGeneral().getAttributeDefault("swversion", "0").getValueAsIntVersion(); 
		
		ui.showAndLogTable("Version Check",
			new String[] {
				"Required UPB Software Version", Version.convertVersionToString(req_sw_version, false),
				"Used UPB Software Version", swVersion,
				"Required LFP Version", FirmwarePackageVersion.convIntToLfpVersion(0x100),
				"Package LFP Version", lfpVersion,
				"Firmware Upgrade Interface", req_interface
		});
		
		if (!deviceType.equalsIgnoreCase("AM18xx"))
		{
			ui.showAndLogMessage(-2, "Can not process package with this bootloader.", null);
			return false;
		}
		
		if (!req_interface.equalsIgnoreCase("ETH"))
		{
			ui.showAndLogMessage(-2, "This version of the software supports only the ETHERNET interface.", null);
			return false;
		}

		if (!FirmwarePackageVersion.checkPackageVersion(pack))
		{
			ui.showAndLogMessage(-2, "The firmware package is incompatible with this version of the software.", null);
			return false;			
		}
		
		if (req_sw_version > appInfo.getVersion())
		{
			int opt = ui.getConfirmation(1,
										 "The firmware package requires newer version of the UPB software.\n" +
										 "Do you want to continue anyway? (Not recommended)",
										 1);
			if (opt != 1)
				return false;
		}
		
		ui.showMessage(0, "Interface and Software Version checked.", null);
		ui.showMessage(0, "", null); 
		return true;
	}
	
	private void showPackageBrief() throws FirmwarePackageException
	{
		ui.showAndLogTable("Package Information",
			new String[] {
				"Package", pack.getInformation().getName(),
				"Version", pack.getInformation().getVersion(),
				"Company", pack.getInformation().getCompany(),
				"Description", pack.getInformation().getDescription(),
				"Created by", pack.getInformation().getCreatedBy()
		});
		ui.showMessage(0, "", null); 
	}
	
	/**
	 * Layout: bytes 0-3 hold a CRC32 of the rest, least significant byte first. Then come
	 * name=value pairs, each ended by '\0', then one more '\0', then zeros up to environment_size.
	 * For size 16 and a single pair a=b: bytes 4-7 hold 'a','=','b',0, byte 8 is 0, and bytes 9-15
	 * are padding.
	 */
	private byte[] createUBootEnvironment(FirmwarePackageNode board) throws FirmwarePackageException
	{
		ui.showAndLogMessage(0, "Creating U-Boot Environment...", null);
		ui.showMessage(0, "", null); 
		FirmwarePackageNode env = board.getNode("BOOTLOADER").getNode("ENVIRONMENT");
		// Pairs that do not fit in environment_size make arraycopy or the index writes throw.
		byte[] raw = new byte[env.getAttribute("environment_size").getValueAsInt()];
		String[] table = new String[2 * env.getAttributeCount()];
		int p = 4;
		for (int i = 0; i < env.getAttributeCount(); i++)
		{
			// The size attribute is left out of the image but still listed in the table.
			if (!env.getAttribute(i).getAlias().equalsIgnoreCase("environment_size"))
			{
				byte[] var = env.getAttribute(i).getAlias().getBytes();
				System.arraycopy(var, 0, raw, p, var.length);
				raw[p + var.length] = '=';
				p += var.length + 1;
				var = env.getAttribute(i).getValueAsString().getBytes();
				System.arraycopy(var, 0, raw, p, var.length);
				raw[p + var.length] = '\0';
				p += var.length + 1;
			}
			table[i * 2] = env.getAttribute(i).getAlias();
			table[i * 2 + 1] = env.getAttribute(i).getValueAsString();
		}
		ui.showAndLogTable("Environment Variables", table); 
		raw[p++] = '\0';
		for (; p < raw.length; p++) // Padding
			raw[p] = '\0';
		CRC32 crc = new CRC32();
		// The CRC covers everything after the 4-byte header, padding included.
		crc.update(raw, 4, raw.length - 4);
		raw[0] = (byte)(crc.getValue() & 0xFF);
		raw[1] = (byte)((crc.getValue() >> 8) & 0xFF);
		raw[2] = (byte)((crc.getValue() >> 16) & 0xFF);
		raw[3] = (byte)((crc.getValue() >> 24) & 0xFF);
		ui.showAndLogMessage(0, String.format("Environment CRC is 0x%08X", crc.getValue()), null); 
		return raw;
	}
	
	/**
	 * Returns the variable block that is placed before the setup script. It also rewrites the
	 * value attributes of update_select nodes in the package, and those changes stay.
	 */
	private byte[] createSetupScriptVariables(FirmwarePackageNode work) throws FirmwarePackageException
	{
		ui.showAndLogMessage(0, "Setting Variables in Setup Script...", null);
		ui.showMessage(0, "", null); 
		FirmwarePackageNode var = work.getNode("VARIABLES");
		HashMap<String, String> varMap = new HashMap<String, String>();
		// Without the setup option every update_select becomes "no". With it and a selection, the
		// k-th update_select takes the k-th flag, and missing flags count as false. With it and no
		// selection, the package values stay.
		if (!testOption(UPBOPTION_INSTALL_SETUP) || updateSelection != null)
		{
			int fwCount = 0;
			for (int i = 0; i < var.getNodeCount(); i++)
				if(var.getNode(i).getAttribute("type").getValueAsString().equalsIgnoreCase("update_select"))
				{
					boolean selection = (updateSelection != null && updateSelection.size() > fwCount ? updateSelection.get(fwCount++) : false);
					if (testOption(UPBOPTION_INSTALL_SETUP) && selection)
						var.getNode(i).getAttribute("value").setValue("yes");
					else if (!testOption(UPBOPTION_INSTALL_SETUP) || !selection)
						var.getNode(i).getAttribute("value").setValue("no");
				}
		}
		for (int i = 0; i < var.getNodeCount(); i++)
			varMap.put(var.getNode(i).getAttribute("name").getValueAsString(), var.getNode(i).getAttribute("value").getValueAsString());
		// Variables set by the caller or by install() override package values with the same name.
		for (int i = 0; i < variables.size(); i++)
			varMap.put(variables.get(i).getAlias(), variables.get(i).getValueAsString());
		// Starts at 2 for the leading and trailing newline. Each entry adds the name, '=', the
		// value, two quotes and a newline; for example {A:"1"} yields "\nA=\"1\"\n\n", 8 bytes.
		int length = 2;
		for (Map.Entry<String,String> entry : varMap.entrySet())
		    length += entry.getKey().length() + 1 + entry.getValue().length() + 3;
		byte[] raw = new byte[length];
		int p = 0;
		String[] table = new String[2*varMap.size()];
		raw[p++] = '\n';
		int i = 0;
		// HashMap iteration gives no fixed order, so the variable lines may come out in any order.
		for (Map.Entry<String,String> entry : varMap.entrySet())
		{
			byte[] tmp = entry.getKey().getBytes();
			System.arraycopy(tmp, 0, raw, p, tmp.length);
			p += tmp.length;
			raw[p++] = '=';
			table[i++] = entry.getKey();
			tmp = entry.getValue().getBytes();
			raw[p++] = '"';
			System.arraycopy(tmp, 0, raw, p, tmp.length);
			p += tmp.length;
			raw[p++] = '"';
			raw[p++] = '\n';
			table[i++] = entry.getValue();
		}
		raw[p++] = '\n';
		ui.showAndLogTable("Script Variables", table);
		ui.showMessage(0, "", null); 
		return raw;
	}
	
	/**
	 * Prepends name="file" for every non-VARIABLES child of work that has a non-empty file. It
	 * then copies the original lines, dropping the first line that starts with name= for each such
	 * name. Later lines with the same name are kept. For example, a child with variable KERNEL and
	 * file uImage adds KERNEL="uImage" and drops the first existing KERNEL= line. All lines end
	 * with '\n' in the result.
	 */
	private byte[] assignFileNames(byte[] original, FirmwarePackageNode work) throws FirmwarePackageException, IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(original), "UTF-8"));
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(result);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < work.getNodeCount(); i++)
		{
			FirmwarePackageNode node = work.getNode(i);
			if (!node.getAlias().equalsIgnoreCase("VARIABLES"))
			{
				String var = node.getAttribute("variable").getValueAsString();
				String val = node.getAttribute("file").getValueAsString();
				if (!val.isEmpty())
				{
					out.printf("%s=\"%s\"\n", var, val);
					list.add(var);
				}
			}
		}
		String line;
		while ((line = in.readLine()) != null)
		{
			if (!line.isEmpty() && !list.isEmpty())
			{
				boolean found = false;
				for (Iterator<String> i = list.iterator(); i.hasNext();)
				{
					// Removing the name after its first match means only one old assignment per
					// name is dropped.
					if (line.startsWith(i.next() + "="))
					{
						i.remove();
						found = true;
						break;
					}
				}
				if (found)
					continue;
			}
			out.print(line + "\n");
		}
		out.close();
		in.close();
		return result.toByteArray();
	}
	
	/**
	 * install() passes the board node here. Loads the serial flasher image, records its version in
	 * the UID, and resets the CPU with the second argument true, as TEST_FUMODE does. It then
	 * boots the image with the erase magic and erases flash. Returns -12 for a missing file, -110
	 * if booting fails, -111 if erasing fails.
	 */
	private int bootSerialFlasherAndErase(FirmwarePackageNode work) throws FirmwarePackageException, IOException, CPUManagerException
	{
		FirmwarePackageNode uboot = work.getNode("BOOTLOADER");
		String fname = uboot.getNodeAttribute("SFT", "file").getValueAsString();
		byte[] ais;
		try
		{
			ais = pack.getFile(fname);
		}
		catch (FileNotFoundException | NoSuchFileException e)
		{
			ui.showAndLogMessage(-2, "File not found: " + fname, null);
			return -12;
		}
		updateFVS(fname, uboot.getNode("SFT"));
		AISParser parser = new AISParser(AISConstants.HOSTTYPE_UART, AISConstants.SECURETYPE_NONE, aisloader, ui);
		manager.reset(cpu, true);
		if (parser.boot(ais, AISConstants.UBL_MAGIC_ERASE_KEEP_MAC) != 0)
			return -110;
		if (parser.eraseFlash(10000) != 0)
			return -111;
		return 0;
	}
	
	/**
	 * Reboots the serial flasher with the flash magic after another reset. It then sends the UBL
	 * image, and then U-Boot with the generated environment appended through concatImages, and
	 * waits for the final done. Returns -12, -110, -112 or -113 on the matching failure. Unlike
	 * the erase step, it does not record the flasher's version.
	 */
	private int bootSerialFlasherAndProgram(FirmwarePackageNode work) throws FirmwarePackageException, IOException, CPUManagerException
	{
		FirmwarePackageNode uboot = work.getNode("BOOTLOADER");
		String fname = uboot.getNodeAttribute("SFT", "file").getValueAsString();
		byte[] ais;
		try
		{
			ais = pack.getFile(fname);
		}
		catch (FileNotFoundException | NoSuchFileException e)
		{
			ui.showAndLogMessage(-2, "File not found: " + fname, null);
			return -12; 
		}
		ui.showAndLogMessage(0, "Serial Flasher Target Application Image Script file : " + fname + " (" + pack.getInformation().getFile(fname).getRevision() + ")", "Booting...");
		AISParser parser = new AISParser(AISConstants.HOSTTYPE_UART, AISConstants.SECURETYPE_NONE, aisloader, ui);
		manager.reset(cpu, true);
		if (parser.boot(ais, AISConstants.UBL_MAGIC_FLASH) != 0)
			return -110;
		fname = uboot.getNodeAttribute("UBL", "file").getValueAsString();
		byte[] ubl;
		try
		{
			ubl = pack.getFile(fname);
		}
		catch (FileNotFoundException | NoSuchFileException e)
		{
			ui.showAndLogMessage(-2, "File not found: " + fname, null);
			return -12;
		}
		updateFVS(fname, uboot.getNode("UBL"));
		if (parser.transferImage(AISConstants.UBL_MAGIC_BINARY_BOOT, 0x100, 0x20, ubl) != 0)
			return -112;
		fname = uboot.getNodeAttribute("UBOOT", "file").getValueAsString();
		byte[] bin;
		try
		{
			bin = pack.getFile(fname);
		}
		catch (FileNotFoundException | NoSuchFileException e)
		{
			ui.showAndLogMessage(-2, "File not found: " + fname, null);
			return -12;
		}
		updateFVS(fname, uboot.getNode("UBOOT"));
		byte[] env = createUBootEnvironment(work);
		// The environment is joined to the U-Boot binary at the fixed offset given, so both are
		// sent as one image.
		bin = AISParser.concatImages(bin, 0x2ffec, env, env.length, (byte)0);
		ui.showAndLogMessage(0, "Transferring U-Boot...", null);
		if (parser.transferImage(AISConstants.UBL_MAGIC_BINARY_BOOT, 0xC1080000, 0xC1080000, bin) != 0)
			return -112;
		if (parser.waitForFinalDone() != 0)
			return -113;
		return 0;
	}
	
	/**
	 * Returns null when the script file is missing; install reports that case. Otherwise it joins
	 * the variable block and the script, then applies assignFileNames to the combined text.
	 */
	private byte[] createSetupScript(FirmwarePackageNode work) throws FirmwarePackageException, IOException
	{		
		String fname = work.getAttribute("script").getValueAsString();
		byte[] script;
		try
		{
			script= pack.getFile(fname);
		}
		catch (FileNotFoundException | NoSuchFileException e)
		{
			return null;
		}
		String version = pack.getInformation().getFile(fname).getVersion();
		ui.showAndLogMessage(0, "Script file : " + fname + " (v" + version + ")" + "...", null);
		byte[] variables = createSetupScriptVariables(work);
		byte[] bin = new byte[variables.length + script.length];
		System.arraycopy(variables, 0, bin, 0, variables.length);
		System.arraycopy(script, 0, bin, variables.length, script.length);
		bin = assignFileNames(bin, work);
		return bin;
	}
	
	/**
	 * Needs the manager chosen in start() and, with the U-Boot option, a loader from
	 * setComPortandBaudRate. Return codes: 0, -12 for a missing file, -30 or -31 when the port
	 * fails, the serial boot codes, -120 or -121 when a download times out, and -122 when the
	 * console does not end cleanly.
	 */
	private int install(DeviceTree device) throws CPUManagerException, FirmwarePackageException, IOException
	{
		FirmwarePackageNode board = device.getBoard(0);
		FirmwarePackageNode work; 
		// testOption(0x3000) is true only for the PRODUCTION nibble among the commands that reach
		// install().
		if (testOption(UPBCOMMAND_PRODUCTION))
			work = board.getNode("PRODUCTION");
		else
			work = board.getNode("INSTALL");
		
		if (testOption(UPBCOMMAND_PRODUCTION))
		{
			ui.getVariables(device.getDevice());
		}
		setupProgress(board);
		// A missing UIDEEPROM/UIDCREATOR node falls back to a blank UID without a creator.
		if (testOption(UPBCOMMAND_PRODUCTION) || uid == null)
			try
			{
				uid = UID.createBlank(work.getNode("UIDEEPROM").getNode("UIDCREATOR"));
			}
			catch (FirmwarePackageException ex)
			{
				uid = UID.createBlank();
			}
		if (testOption(UPBCOMMAND_INSTALL_CPU) && testOption(UPBOPTION_INSTALL_UBOOT))
		{
			// On each connect failure the loader is closed before returning, so no port stays
			// open.
			try 
			{
				aisloader.connect();
			}
			catch (UnsupportedCommOperationException e)
			{
				aisloader.close();
				ui.showAndLogMessage(-2, "Unsupported UARTDFU operation.", null);
				return -31;
			}
			catch (PortInUseException e)
			{
				aisloader.close();
				ui.showAndLogMessage(-2, "Cannot open port: already in use.", null);
				return -30;
			}
			catch (NoSuchPortException e)
			{
				aisloader.close();
				ui.showAndLogMessage(-2, "Cannot open port: no such port.", null);
				return -30;
			}
			// Erasing must finish before programming, because programming reboots the flasher into
			// flash mode.
			int ret = bootSerialFlasherAndErase(board); 
			if (ret != 0)
				return ret;
			ret = bootSerialFlasherAndProgram(board);
			if (ret != 0)
				return ret;
		}
		TFTPServer server = new TFTPServer(ui, localIP); 
		ServerListener serverListener = new ServerListener(server, board);
		server.setServerListener(serverListener);
		ui.showAndLogMessage(0, "Setting up TFTP server...", null);
		// Two entries per served file. The setup count assumes exactly one VARIABLES child in
		// work. For example, VARIABLES plus 3 files, with the setup and kernel options and a uid,
		// gives 2+6+2+2 = 12 entries.
		int tableLen = 2;
		if (testOption(UPBOPTION_INSTALL_SETUP))
			tableLen += (work.getNodeCount()-1)*2;
		if (testOption(UPBCOMMAND_INSTALL_CPU) && testOption(UPBOPTION_INSTALL_KERNEL))
			tableLen += 2;
		if (uid != null)
			tableLen += 2;
		String[] table = new String[tableLen];
		// The option test sits in the loop condition, so the whole loop is skipped without the
		// setup option.
		for (int i = 0; testOption(UPBOPTION_INSTALL_SETUP) && i < work.getNodeCount(); i++)
		{
			FirmwarePackageNode fnode = work.getNode(i);
			if (!fnode.getAlias().equalsIgnoreCase("VARIABLES"))
			{
				byte[] bin;
				String name = fnode.getAttribute("file").getValueAsString();
				try
				{
					bin = pack.getFile(name);
				}
				catch (FileNotFoundException | NoSuchFileException e)
				{
					ui.showAndLogMessage(-2, "File not found: " + name, null);
					return -12;
				}
				// A UIDCREATOR child replaces the packaged bytes with the data of a freshly
				// generated UID.
				for (int j = 0; j < fnode.getNodeCount(); j++)
				{
					FirmwarePackageNode node = fnode.getNode(j);
					if(node.getAlias().equalsIgnoreCase("UIDCREATOR"))
					{
						UID uidTemp = UID.createBlank();
						uidTemp.parseFromFirmwarePackageNode(node);
						bin = uidTemp.getData();
					}
				}
				
				FileInformation file = pack.getInformation().getFile(name);
				server.addFile(name, bin);
				serverListener.addFile(name, fnode);
				// Rows are indexed by the server's file count, so each row follows the order in
				// which files were added.
				table[(server.getFileCount()-1)*2] = fnode.getAttribute("description").getValueAsString();
				table[(server.getFileCount()-1)*2+1] = name + (file == null ? "" : " (v" + file.getVersion() + ")");
			}
		}
		
		// *** Set the factory reset variable from the factory reset option
		try
		{
			// Packages without factoryResetVariable throw here and skip the variable.
			final String factoryResetVariable = work.getAttribute("factoryResetVariable").getValueAsString();
			final String factoryResetValue = testOption(UPBOPTION_FACTORY_RESET) ? "yes" : "no";
			variables.add(FirmwarePackageAttribute.createAttribute(factoryResetVariable, factoryResetValue, null));
		}
		catch (FirmwarePackageException nex) {} // Ignore if attribute is not used in this package
		
		// *** Setup script
		final String scriptName = work.getAttribute("script").getValueAsString();
		final byte[] script = createSetupScript(work);
		if (script == null)
		{
			ui.showAndLogMessage(-2, "File not found: " + scriptName, null);
			return -12;
		}
		
		server.addFile(scriptName, script);
		serverListener.addFile(scriptName, work);
		table[(server.getFileCount()-1)*2] = "Setup script";
		table[(server.getFileCount()-1)*2+1] = scriptName + " (v" + pack.getInformation().getFile(scriptName).getVersion() + ")";
		
		String kernel = null;
		if (testOption(UPBCOMMAND_INSTALL_CPU) && testOption(UPBOPTION_INSTALL_KERNEL))
		{
			final FirmwarePackageNode node = board.getNode("BOOTLOADER").getNode("ENVIRONMENT").getNode("BOOTFILE");
			kernel = node.getAttribute("file").getValueAsString();
			
			byte[] bin;
			try
			{
				bin = pack.getFile(kernel);
			}
			catch (FileNotFoundException | NoSuchFileException e)
			{
				ui.showAndLogMessage(-2, "File not found: " + kernel, null);
				return -12;
			}
			
			server.addFile(kernel, bin);
			serverListener.addFile(kernel, node);
			table[(server.getFileCount()-1)*2] = "Kernel file";
			table[(server.getFileCount()-1)*2+1] = kernel + " (v" + pack.getInformation().getFile(kernel).getVersion() + ")";
		}
		
		// *** UID file
		if (uid != null)
		{
			// The UID is served as "upgraded-" plus the backup uid name; for example uid.bin
			// becomes upgraded-uid.bin. ServerListener uses the same name for the merged upload.
			final String file = String.format(TFTP_UPDATED_FORMAT, board.getNodeAttribute("BACKUP", "uid").getValueAsString());
			server.addFile(file, uid.getData());
			table[(server.getFileCount()-1)*2] = "UID file";
			table[(server.getFileCount()-1)*2+1] = file;
		}

		ui.showAndLogTable("Available Files", table); 
		ui.showMessage(0, "", null);
		
		// The console and the TFTP server start before the CPU reset, so the target's output and
		// downloads are not missed.
		NetConsole nc = new NetConsole(ui, localIP, testOption(UPBOPTION_NETCONSOLE_DEBUG));
		try
		{
			nc.start();
			ui.showAndLogMessage(0, "Starting NetConsole...", "Listening on UDP port 49981."); 
			ui.showMessage(0, "", null);
			server.start();
			ui.showAndLogMessage(0, "TFTP Server started.", null); 
			ui.showMessage(0, "", null);
			
			ui.showAndLogMessage(0, "Restarting CPU...", null);
			ui.showMessage(0, "", null);
			manager.reset(cpu, false);
			
			// The kernel is awaited before the script, each wait limited to INSTALL_TIMEOUT.
			if (testOption(UPBCOMMAND_INSTALL_CPU) && testOption(UPBOPTION_INSTALL_KERNEL))
			{
				ui.showAndLogMessage(0, "Waiting for CPU downloading Kernel file...", null);
				ui.showMessage(0, "", null);
				
				boolean result = server.waitForFileUploaded(kernel, INSTALL_TIMEOUT);
				if (!result)
				{
					ui.showMessage(-2, "Failed to upload Kernel file.", null);
					return -120;
				}
			}
			
			ui.showAndLogMessage(0, "Waiting for CPU downloading Setup Script...", null);
			ui.showMessage(0, "", null);
			final boolean result = server.waitForFileUploaded(scriptName, INSTALL_TIMEOUT);
			if (!result)
			{
				ui.showMessage(-2, "Failed to upload setup script.", null);
				return -121;
			}
			int ret;
			// After the script has been fetched, the result depends only on how the NetConsole
			// session ends.
			if (nc.waitForEnd())
				ret = 0;
			else
				ret= -122;
			return ret;
		}
		finally
		{
			// Both servers are stopped on every exit from the try, including timeouts and
			// exceptions.
			nc.terminate();
			server.terminate();
		}
	}
	
	/**
	 * Reads fvs_block_number; a missing attribute or a null node leaves -1, which skips the
	 * update. With a block, a uid and file information present, the file's version and revision
	 * are stored in that block. A non-numeric revision throws NumberFormatException. It then shows
	 * a table comparing the stored and the packaged version.
	 */
	private void updateFVS(String fileName, FirmwarePackageNode node)
	{
		int fvs_block = -1;
		if (node != null)
		{
			try
			{
				fvs_block = node.getAttribute("fvs_block_number").getValueAsInt();
			}
			catch (FirmwarePackageException e) {}
		}
		FileInformation file = pack.getInformation().getFile(fileName);
		if (fvs_block >= 0 && uid != null && file != null)
			uid.getFirmwareVersionStorage().setVersion(fvs_block, Version.convertStringToVersion(file.getVersion(), true));
		if (fvs_block >= 0 && uid != null && file != null)
			uid.getFirmwareVersionStorage().setRevision(fvs_block, Integer.parseInt(file.getRevision()));
		ui.showAndLogTable("Firmware Information",
			new String[] {
				"Firmware", file == null ? fileName : 
					file.getDescription().isEmpty() ? fileName : file.getDescription(),
				"Current Version", uid == null || fvs_block < 0 ? "N/A" : uid.getFirmwareVersionStorage().getVersionAsString(fvs_block),
				"Upgrade Version", file == null ? "N/A" : file.getVersion(),
				"Current Revision", uid == null || fvs_block < 0 ? "N/A" : uid.getFirmwareVersionStorage().getRevisionAsString(fvs_block),
				"Upgrade Revision", file == null ? "N/A" : file.getRevision(),
				"File", fileName
		});
		ui.showMessage(0, "", null); 
	}
	
	/**
	 * Merges into the UID image the target uploaded. If the upload cannot be parsed, the local UID
	 * image is returned instead. Otherwise each block both sides have, where the local version or
	 * revision is non-zero, is copied over, and the rest of the uploaded content is kept. For
	 * example, if only local block 2 was set, only block 2 changes.
	 */
	private byte[] createUIDFile(byte[] data)
	{
		UID readUID = UID.createFromMemoryFile(data);
		if (readUID == null)
			return uid.getData();
		FVS readFVS = readUID.getFirmwareVersionStorage();
		FVS fvs = uid.getFirmwareVersionStorage();
		for (int i = 0; i < fvs.getBlockCount() && i < readFVS.getBlockCount(); i++)
		{
			if (fvs.getVersion(i) > 0 || fvs.getRevision(i) > 0)
			{
				readFVS.setVersion(i, fvs.getVersion(i));
				readFVS.setRevision(i, fvs.getRevision(i));
			}
		}
		return readUID.getData();
	}
	
	/**
	 * Serves every non-VARIABLES file of INSTALL, with no listener. It then blocks, polling once a
	 * second and ignoring interrupts, until the server thread ends. Returns 0, or -12 for a
	 * missing file. The table size assumes exactly one VARIABLES child.
	 */
	private int testTFTPServer(DeviceTree device) throws CPUManagerException, FirmwarePackageException, IOException
	{
		FirmwarePackageNode board = device.getBoard(0);
		TFTPServer server = new TFTPServer(ui, localIP);
		ui.showAndLogMessage(0, "Setting up TFTP server...", null);
		String[] table = new String[(board.getNode("INSTALL").getNodeCount()-1)*2];
		for (int i = 0; i < board.getNode("INSTALL").getNodeCount(); i++)
		{
			FirmwarePackageNode fnode = board.getNode("INSTALL").getNode(i);
			if (!fnode.getAlias().equalsIgnoreCase("VARIABLES"))
			{
				byte[] bin;
				try
				{
					bin = pack.getFile(fnode.getAttribute("file").getValueAsString());
				}
				catch (FileNotFoundException | NoSuchFileException e)
				{
					ui.showAndLogMessage(-2, "File not found: " + fnode.getAttribute("file").getValueAsString(), null);
					return -12;
				}
				String fname = fnode.getAttribute("file").getValueAsString();
				server.addFile(fname, bin);
				table[(server.getFileCount()-1)*2] = fnode.getAttribute("description").getValueAsString();
				table[(server.getFileCount()-1)*2+1] = fname + " (v" + pack.getInformation().getFile(fname).getVersion() + ")";
			}
		}
		ui.showAndLogTable("Available Files", table); 		
		server.start();
		ui.showAndLogMessage(0, "TFTP Server started.", null); 
		ui.showMessage(0, "", null);
		while (server.isAlive())
			try
			{Thread.sleep(1000);}
			catch (InterruptedException e) {}
		return 0;
	}
	
	/**
	 * Ties TFTP events to the boot state. Each read of a served file records that file's version
	 * in the UID. A write of the board's backup UID file is merged and offered back under the
	 * upgraded- name.
	 */
	private class ServerListener implements TFTPServerListener
	{
		private TFTPServer server;
		private String uidFile;
		/**
		 * Maps each served file name to the package node holding its fvs_block_number; names
		 * without an entry give null, which updateFVS accepts.
		 */
		private HashMap<String, FirmwarePackageNode> fileMap;
		
		public ServerListener(TFTPServer server, FirmwarePackageNode board) throws FirmwarePackageException
		{
			this.server = server;
			uidFile = board.getNodeAttribute("BACKUP", "uid").getValueAsString();
			fileMap = new HashMap<String, FirmwarePackageNode>();
		}
		
		public void addFile(String fileName, FirmwarePackageNode node)
		{
			fileMap.put(fileName, node);
		}
		
		@Override
		public void readRequestForFile(String fileName)
		{
			updateFVS(fileName, fileMap.get(fileName));
		}

		@Override
		public void writeRequestForFile(String fileName)
		{
			if(uidFile.equals(fileName))
			{
				// Works on a copy, so the merge cannot alter the array the server holds for the
				// uploaded file.
				final byte[] readUid = server.getFile(fileName).getBinary();
				final byte[] updatedUid = createUIDFile(Arrays.copyOf(readUid, readUid.length));
				server.addFile(String.format(TFTP_UPDATED_FORMAT, fileName), updatedUid);
			}
		}
	}
}
