package quasalor.upbsw.GUI.wizard.panel.options;

public class EthBootloadInterface implements BootloadInterface
{
	private String address;
	private int port;

	/**
	 * Address is required. Null throws at once so equals can rely on it.
	 */
	public EthBootloadInterface(String address, int port)
	{
		if (address == null)
			throw new NullPointerException();

		this.address = address;
		this.port = port;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	public int getPort()
	{
		return port;
	}
	
	/**
	 * Addresses compare ignoring case, and the ports must match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof EthBootloadInterface))
			return false;
		
		EthBootloadInterface o = (EthBootloadInterface)obj;
		return (address.equalsIgnoreCase(o.address) && port == o.port);
	}
	
	@Override
	public int hashCode()
	{
		return address.toLowerCase().hashCode() * 31 + port;
	}
	
	@Override
	public String toString()
	{
		return "ETH: " + address + ":" + port;
	}
}
