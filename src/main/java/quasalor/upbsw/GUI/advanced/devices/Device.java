package quasalor.upbsw.GUI.advanced.devices;

/**
 * Identity is the node path alone; options are left out of equals and hashCode, so changing them
 * keeps a device's place in hash sets.
 */
class Device
{
	private String node;
	private Options options;
	
	/**
	 * Default constructor.
	 * 
	 * @param 	node Node path to device.
	 */
	public Device(String node)
	{
		this.node = node;
	}
	
	/**
	 * Retrieves the node path to this device.
	 * 
	 * @return	Node path.
	 */
	public String getNode()
	{
		return node;
	}
	
	/**
	 * Sets this device options.
	 * 
	 * @param 	options Options to store.
	 */
	public void setOptions(Options options)
	{
		this.options = options;
	}
	
	/**
	 * Retrieves this device options.
	 * 
	 * @return	Options of this device.
	 */
	public Options getOptions()
	{
		return options;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Device))
		{
			return false;
		}
		return node.equals(((Device)obj).node);
	}
	
	@Override
	public int hashCode()
	{
		return node.hashCode();
	}
}
