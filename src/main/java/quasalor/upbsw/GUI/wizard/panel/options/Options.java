/*
 * Collects the wizard's choices: client, mode, package path, log, summary, discovery filter, and
 * an ordered device list with one optional selected entry. Devices are de-duplicated by interface,
 * the selection is cleared when its device leaves the list, and invalidateDeviceInfo with
 * isDeviceInfoValid tracks pending info steps.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

import java.util.ArrayList;

public class Options
{
	public static enum BootloaderClient
	{
		LOCAL,
		REMOTE
	}
	
	public static enum BootloaderMode
	{
		SIMPLE,
		ADVANCED
	}
	
	private BootloaderClient client = BootloaderClient.LOCAL;
	private BootloaderMode mode;
	private String pkgPath;
	private String log;
	private String summary;
	private String[] discoveryFilter;
	private BootloadDevice currDevice;
	private ArrayList<BootloadDevice> devices = new ArrayList<>();
	
	public BootloaderClient getClient()
	{
		return client;
	}
	
	public void setClient(BootloaderClient client)
	{
		this.client = client;
	}

	public BootloaderMode getMode()
	{
		return mode;
	}

	public void setMode(BootloaderMode mode)
	{
		this.mode = mode;
	}

	public String getPkgPath()
	{
		return pkgPath;
	}

	public void setPkgPath(String pkgPath)
	{
		this.pkgPath = pkgPath;
	}

	public String getLog()
	{
		return log;
	}

	public void setLog(String log)
	{
		this.log = log;
	}
	
	public String getSummary()
	{
		return summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}
	
	public String[] getDiscoveryFilter()
	{
		return discoveryFilter;
	}

	public void setDiscoveryFilter(String[] discoveryFilter)
	{
		this.discoveryFilter = discoveryFilter;
	}
	
	public BootloadDevice getCurrentDevice()
	{
		return currDevice;
	}
	
	public boolean containsDevice(BootloadDevice device)
	{
		// Duplicates are judged by interface equality, not by identity, so a second device on an
		// equal interface counts as present.
		for (BootloadDevice item : devices)
			if (item.getInterface().equals(device.getInterface()))
				return true;
		
		return false;
	}

	public void addDevice(BootloadDevice device)
	{
		if (!containsDevice(device))
		{
			// Add device
			devices.add(device);
		}
	}
	
	public void removeDevice(BootloadDevice device)
	{
		// List removal uses BootloadDevice identity, since that class has no equals of its own.
		if (devices.remove(device))
		{
			// Device is removed, but it was selected
			if (currDevice == device)
			{
				// Clear selected device
				currDevice = null;
			}
		}
	}

	public void removeAllDevice()
	{
		devices.clear();
		currDevice = null;
	}

	public int getDeviceCount()
	{
		return devices.size();
	}
	
	public BootloadDevice getDevice(int index)
	{
		return devices.get(index);
	}
	
	public BootloadDevice[] getAllDevice()
	{
		return devices.toArray(new BootloadDevice[0]);
	}
	
	public void selectDevice(int index)
	{
		// An index outside 0 to getDeviceCount()-1 makes ArrayList.get throw.
		currDevice = getDevice(index);
	}
	
	public void selectDevice(BootloadDevice device)
	{
		// Null clears the selection; a device missing from the list leaves the current one
		// unchanged.
		if (device == null || devices.contains(device))
			currDevice = device;
	}
	
	public void invalidateDeviceInfo()
	{
		// Resets each device so that it needs info gathering and bootload entry again, and drops
		// its detected name and factory reset choice.
		for (BootloadDevice item : devices)
		{
			item.setDeviceInfo(true);
			item.setDetectedName(null);
			item.setEnterBootloadMode(true);
			item.setFactoryReset(false);
		}
	}
	
	public boolean isDeviceInfoValid()
	{
		for (BootloadDevice item : devices)
		{
			if (item.doDeviceInfo())
				return false;
		}
		
		// An empty list counts as valid, since no device has info pending.
		return true;
	}
}
