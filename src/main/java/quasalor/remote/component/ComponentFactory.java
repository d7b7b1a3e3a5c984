package quasalor.remote.component;

import java.util.HashSet;

import quasalor.remote.component.vs100.VS100;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class ComponentFactory
{
	private static final int PORTID_DISCOVERY = 0;
	private static final byte REMOTE_TYPE_VS100 = (byte)1;
	
	private int vs100Count = 0;
	
	public RemoteDeviceComponent createComponent(DeviceManager manager, int portID)
	{
		// The low byte of the port ID selects the remote type. Only type 1 (VS100) is known; any
		// other type gives null.
		switch((byte)(portID & 0xFF))
		{
		case REMOTE_TYPE_VS100:
			// Instance numbers come from a running count that releaseComponent decrements.
			return new VS100(manager, vs100Count++, false, portID);
		}
		return null;
	}
	
	public void releaseComponent(RemoteDeviceComponent component)
	{
		if(component instanceof VS100)
			vs100Count--;
	}
	
	public int[] getPortIDs(DeviceManager manager) throws FileIOCtrlException
	{
		HashSet<Integer> ports = new HashSet<>();
		
		// A temporary component on port 0 queries the ports without taking a number. The set drops
		// duplicate IDs, so the returned order is not defined.
		VS100 comp = new VS100(manager, vs100Count, false, PORTID_DISCOVERY);
		for(int id : comp.getPortIds()) ports.add(id);
		comp.reset();
		
		int i = 0;
		int[] ret = new int[ports.size()];
		for(Integer id : ports) ret[i++] = id;
		
		return ret;
	}
}
