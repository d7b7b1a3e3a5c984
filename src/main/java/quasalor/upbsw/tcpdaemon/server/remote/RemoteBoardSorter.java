/*
 * Filters and orders multi-line replies by the device library's node list. reset fills one empty
 * slot per library node, addBoard splits a reply on CRLF, extracts each line's node name and
 * stores the line in the slot of the matching library node, and toString joins the filled slots
 * with CRLF in library order. Lines naming nodes outside the library are dropped.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;

class RemoteBoardSorter
{
	private String[] boards;
	private ArrayList<String> output;


	public RemoteBoardSorter(String device) throws IllegalStateException, DeviceLibraryException
	{
		this.boards = new String[DeviceLibrary.getInstance().getLibrarySize(device)];
		for (int i = 0; i < boards.length; i++)
		{
			this.boards[i] = DeviceLibrary.getInstance().getNode(device, i);
		}
		this.output = new ArrayList<>();
	}

	private int getLibraryIndex(String line)
	{
		for (int i = 0; i < boards.length; i++)
		{
			if (line.equals(boards[i]))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Must run before addBoard, which replaces slots by index and needs one slot per library node.
	 */
	public void reset()
	{
		output.clear();
		for (int i = 0; i < boards.length; i++)
		{
			output.add(null);
		}
	}

	public void addBoard(String line)
	{
		String[] split = line.split("\r\n");
		for (String item : split)
		{
			String temp = item;
			// The name is the text between the last '.' and the last '=' when '=' comes after the
			// dot, else the text after the last dot, else the whole line, e.g. "A/B.MAIN=1" gives
			// "MAIN".
			int indexNode = item.lastIndexOf(".");
			int valueSep = item.lastIndexOf("=");
			if (indexNode >= 0 && valueSep >= 0 && valueSep >= indexNode)
			{
				temp = item.substring(indexNode + ".".length(), valueSep);
			}
			else
			if (indexNode >= 0)
			{
				temp = item.substring(indexNode + ".".length());
			}
			int index = getLibraryIndex(temp);
			if (index >= 0)
			{
				// Replacing in place keeps the list at library size, so a later line for the same
				// node overwrites an earlier one.
				output.remove(index);
				output.add(index, item);
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (String item : output)
		{
			if (item != null)
			{
				sb.append(item + "\r\n");
			}
		}
		return sb.toString();
	}
}
