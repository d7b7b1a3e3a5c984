/*
 * Extends an Ethernet interface with a port id and a remote path. Equality adds the port id to the
 * parent's check, while the remote path plays no part.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public class RemoteEthBootloadInterface extends EthBootloadInterface
{
	private int portId;
	private String remotePath;

	public RemoteEthBootloadInterface(String address, int port, int portId, String remotePath)
	{
		super(address, port);
		
		this.portId = portId;
		this.remotePath = remotePath;
	}
	
	public int getPortId()
	{
		return portId;
	}
	
	public String getRemotePath()
	{
		return remotePath;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RemoteEthBootloadInterface))
			return false;

		RemoteEthBootloadInterface o = (RemoteEthBootloadInterface)obj;
		return (super.equals(obj) && portId == o.portId);
	}
	
	@Override
	public String toString()
	{
		// Port id 255 prints as 0x000000FF.
		return super.toString() + " (portID: " + String.format("0x%08X", portId) + ")";
	}
}
