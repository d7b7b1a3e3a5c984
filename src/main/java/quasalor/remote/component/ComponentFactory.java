/*
 * Builds remote components from a port ID and keeps each live VS100's instance number in an
 * identity map, so a number is reused once releaseComponent removes its holder. getPortIDs lists
 * available port IDs by asking a temporary VS100 built on the discovery port.
 */
package quasalor.remote.component;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import quasalor.remote.component.vs100.VS100;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class ComponentFactory
{
	private static final int PORTID_DISCOVERY = 0;
	private static final byte REMOTE_TYPE_VS100 = (byte)1;
	
	private int vs100Count = 0;
	/**
	 * Keyed by reference, so each component gets its own entry whatever its equals does.
	 */
	private final Map<RemoteDeviceComponent, Integer> vs100Numbers = new IdentityHashMap<>();
	
	public RemoteDeviceComponent createComponent(DeviceManager manager, int portID)
	{
		// Only the low byte of the port ID picks the remote type, e.g. 0x81915001 gives 0x01,
		// which is a VS100. Every other type returns null.
		switch((byte)(portID & 0xFF))
		{
		case REMOTE_TYPE_VS100:
			// Instance numbers are the lowest not held by a live VS100; releaseComponent frees them.
			int number = 0;
			while(vs100Numbers.containsValue(number)) number++;
			VS100 vs100 = new VS100(manager, number, false, portID);
			vs100Numbers.put(vs100, number);
			vs100Count++;
			return vs100;
		}
		return null;
	}
	
	public void releaseComponent(RemoteDeviceComponent component)
	{
		if(component instanceof VS100)
		{
			vs100Numbers.remove(component);
			vs100Count--;
		}
	}
	
	public int[] getPortIDs(DeviceManager manager) throws FileIOCtrlException
	{
		HashSet<Integer> ports = new HashSet<>();
		
		// A throwaway VS100 on port 0 queries the port list and is reset afterwards. The HashSet
		// drops duplicate IDs, so the order of the returned array is not defined.
		VS100 comp = new VS100(manager, vs100Count, false, PORTID_DISCOVERY);
		for(int id : comp.getPortIds()) ports.add(id);
		comp.reset();
		
		int i = 0;
		int[] ret = new int[ports.size()];
		for(Integer id : ports) ret[i++] = id;
		
		return ret;
	}
}
