/*
 * Holds one device's bootload settings: a user-given or detected name, chip type, task, connection
 * interfaces, protocol, sync group, pre-run and post-run actions, and three step flags. Type and
 * Task turn text into constants and return null for unknown text, while getFinalName and toString
 * build a label from the stored fields.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public class BootloadDevice
{
	private String name;
	private String detectedName;
	/**
	 * With these defaults a new device updates an STM32, gathers device info and enters bootload
	 * mode, without a factory reset.
	 */
	private Type type = Type.STM32;
	private Task task = Task.UPDATE;
	private DiscoveryData discoveryData;
	private BootloadInterface iface;
	private BootloadInterface upbIface;
	private Protocol protocol;
	private int syncGroup = 0;
	private String preRunAction;
	private String postRunAction;
	private boolean doDeviceInfo = true;
	private boolean doEnterBootloadMode = true;
	private boolean doFactroyReset = false;
	
	public enum Type
	{
		STM32, AM18XX, EXEC;
		
		public static Type parseString(String input)
		{
			// The alias SBC maps to EXEC before the name lookup, in any letter case.
			if (input.equalsIgnoreCase("SBC"))
				return EXEC;
			
			try
			{
				// Upper-casing lets stm32 match STM32; an unknown name throws inside valueOf and
				// falls through to null.
				return Type.valueOf(input.toUpperCase());
			}
			catch (Exception ex) {}
			
			return null;
		}
	}
	
	public enum Task
	{
		INSTALL, UPDATE, UPDATE_BOOTLOADER, INSTALL_SELECTED, UPDATE_SELECTED;
		
		public static Task parseString(String input)
		{
			try
			{
				// A null or unknown input throws here and is caught, so the method returns null.
				return Task.valueOf(input.toUpperCase());
			}
			catch (Exception ex) {}

			return null;
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDetectedName()
	{
		return detectedName;
	}

	public void setDetectedName(String name)
	{
		this.detectedName = name;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Task getTask()
	{
		return task;
	}

	public void setTask(Task task)
	{
		this.task = task;
	}
	
	public DiscoveryData getDiscoveryData()
	{
		return discoveryData;
	}

	public void setDiscoveryData(DiscoveryData discoveryData)
	{
		this.discoveryData = discoveryData;
	}
	
	public BootloadInterface getInterface()
	{
		return iface;
	}

	public void setInterface(BootloadInterface iface)
	{
		this.iface = iface;
	}
	
	public BootloadInterface getUpbInterface()
	{
		return upbIface;
	}
	
	public void setUpbInterface(BootloadInterface iface)
	{
		this.upbIface = iface;
	}
	
	public Protocol getProtocol()
	{
		return protocol;
	}

	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
	}
	
	public int getSyncGroup()
	{
		return syncGroup;
	}
	
	public void setSyncGroup(int group)
	{
		this.syncGroup = group;
	}
	
	public String getPreRunAction()
	{
		return preRunAction;
	}

	public void setPreRunAction(String action)
	{
		this.preRunAction = action;
	}

	public String getPostRunAction()
	{
		return postRunAction;
	}

	public void setPostRunAction(String action)
	{
		this.postRunAction = action;
	}
	
	public boolean doDeviceInfo()
	{
		return this.doDeviceInfo;
	}
	
	public void setDeviceInfo(boolean value)
	{
		this.doDeviceInfo = value;
	}
	
	public boolean doEnterBootloadMode()
	{
		return this.doEnterBootloadMode;
	}
	
	public void setEnterBootloadMode(boolean value)
	{
		this.doEnterBootloadMode = value;
	}
	
	public boolean doFactoryReset()
	{
		return this.doFactroyReset;
	}
	
	public void setFactoryReset(boolean value)
	{
		this.doFactroyReset = value;
	}
	
	public String getFinalName()
	{
		// A name set by the user takes priority over the detected one; null means none was set.
		if (name != null)
			return name;
		else
			return detectedName;
	}
	
	@Override
	public String toString()
	{
		String name = getFinalName();
		// Null fields get fallbacks. For example, task INSTALL, no name, detected name X and a
		// UART on COM3 at 115200 give 'INSTALL - X over UART: COM3 @ 115200'; with no interface
		// the ' over' part is dropped.
		return (task == null ? "UPDATE" : task) + " - " + (name == null ? "<unknown device>" : name) + (iface == null ? "" : (" over " + iface));
	}
}
