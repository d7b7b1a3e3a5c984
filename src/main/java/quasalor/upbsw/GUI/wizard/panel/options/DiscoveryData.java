/*
 * Carries a discovered device's name, family and serial, which are fixed in the constructor and
 * have no setters, so an instance does not change after creation.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public class DiscoveryData
{
	private String discoveryName;
	private String discoveryFamily;
	private String discoverySerial;

	public DiscoveryData(String dName, String dFamily, String dSerial)
	{
		this.discoveryName = dName;
		this.discoveryFamily = dFamily;
		this.discoverySerial = dSerial;
	}

	public String getDiscoveryName()
	{
		return discoveryName;
	}

	public String getDiscoveryFamily()
	{
		return discoveryFamily;
	}

	public String getDiscoverySerial()
	{
		return discoverySerial;
	}
}
