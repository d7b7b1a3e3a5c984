/*
 * Holds four descriptive strings for a remote device, plus two shared sentinels for devices that
 * are unsupported or disconnected.
 */
package quasalor.remote.component;

public class RemoteDeviceInformation
{
	/**
	 * Sentinels returned by VS100.getDeviceStatus. Callers test for them with isUnsupported and
	 * isDisconnected.
	 */
	public static final RemoteDeviceInformation UNSUPPORTED = new RemoteDeviceInformation("Unsupported", "N/A", "N/A", "N/A");
	public static final RemoteDeviceInformation DISCONNECTED = new RemoteDeviceInformation("Disconnected", "N/A", "N/A", "N/A");
	
	private String name;
	private String chipName;
	private String fwVersion;
	private String chipFwVersion;
	
	public RemoteDeviceInformation(String name, String chipName, String fwVersion, String chipFwVersion)
	{
		this.name = name;
		this.chipName = chipName;
		this.fwVersion = fwVersion;
		this.chipFwVersion = chipFwVersion;
	}
	
	public boolean isUnsupported()
	{
		// Matches the sentinel by equals, which is reference identity here, or by a
		// case-insensitive name. That means a separately built instance named "unsupported" also
		// counts.
		return RemoteDeviceInformation.UNSUPPORTED.equals(this) || name.equalsIgnoreCase(RemoteDeviceInformation.UNSUPPORTED.name);
	}
	
	public boolean isDisconnected()
	{
		return RemoteDeviceInformation.DISCONNECTED.equals(this) || name.equalsIgnoreCase(RemoteDeviceInformation.DISCONNECTED.name);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getChipName()
	{
		return chipName;
	}
	
	public String getFwVersion()
	{
		return fwVersion;
	}
	
	public String getChipFwVersion()
	{
		return chipFwVersion;
	}
}
