/*
 * Keeps an ordered list of firmware names, which may repeat, that the user interfaces share and
 * offer for selection.
 */
package quasalor.upbuserinterface;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////////////////////////////
////                                     FirmwareList class                                       ////
//////////////////////////////////////////////////////////////////////////////////////////////////


public class FirmwareList
{
	private ArrayList<String> list;
	
	
	// constructor
	FirmwareList()
	{
		list = new ArrayList<String>();
	}
	
	public String[] getFirmwares()
	{
		return list.toArray(new String[0]);
	}

	public int getFirmwareCount()
	{
		return list.size();
	}

	public String getFirmware(int index)
	{
		return list.get(index);
	}
	
	public void addFirmware(String firmware)
	{
		list.add(firmware);
	}
	
	public void addFirmwares(String[] firmwares)
	{
		for(String item: firmwares)
			list.add(item);
	}
	
	public void removeFirmware(String firmware)
	{
		// Removes only the first entry equal to the given name, so any later duplicates stay in
		// the list.
		list.remove(firmware);
	}
	
	public void removeFirmwares()
	{
		list.clear();
	}
}
