/*
 * Exposes the remote link as a protocol tree node named REMOTE, with no default rights and
 * read-write rights for the owner. Two fixed properties hold the link state and active device;
 * each further property holds the status string for one board type, rebuilt by setStatuses and
 * patched one character at a time by setStatus. Three methods forward execute, bootload
 * information and UID information calls to the RemoteStatusAction given at construction.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

import java.util.ArrayList;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatus;

public class RemoteStatusNode extends Node
{
	public static final String NODE_ALIAS = "REMOTE";
	
	private static final String PROP_LINK  = "Link";
	private static final String DESC_LINK  = "The link to the device is online";
	private static final String PROP_ADEV  = "ActiveDevice";
	private static final String DESC_ADEV  = "The alias of the active device";
	private static final String METH_EXEC  = "execute";
	private static final String DESC_EXEC  = "[<command>] Execute the specified command on the device";
	private static final String METH_INFO  = "getBootloadInformation";
	private static final String DESC_INFO  = "[<board>] Get bootload information for the specified board";
	private static final String METH_UID_INFO  = "getUIDInformation";
	private static final String DESC_UID_INFO  = "[<board>] Get UID information for the specified board";
	private static final String DESC_BOARD = "The status of the board(s)";
	
	/**
	 * Each board takes three characters, "o", its status character and ";", so a property for
	 * three boards reads like "oA;oB;oC;".
	 */
	private static final String DEVICE_STATUS = "o%c;";
	private static final int DEVICE_STATUS_INDEX = 1;
	private static final int DEVICE_STATUS_LENGTH = 3;

	private RemoteStatusAction remoteAction;


	RemoteStatusNode(AccessID owner, RemoteStatusAction remoteAction)
	{
		super(NODE_ALIAS);
		this.remoteAction = remoteAction;

		this.access.setDefaultRights(Rights.NONE);
		this.access.setRights(owner, Rights.READ_WRITE);

		addProperty(Property.createBooleanProperty(PROP_LINK, false, true)).setDescription(DESC_LINK);
		addProperty(PROP_ADEV, "", true).setDescription(DESC_ADEV);
		
		addMethod(new SendCommandMethod());
		addMethod(new GetBootloadInformationMethod());
		addMethod(new GetUIDInformationMethod());
	}

	
	// Method implementations
	void setLinkStatus(boolean isOnline)
	{
		getProperty(PROP_LINK).setValue(Boolean.toString(isOnline));
	}

	void setActiveDevice(String activeDevice)
	{
		getProperty(PROP_ADEV).setValue(activeDevice);
	}

	void setStatuses(RemoteStatus status)
	{
		if (status == null)
		{
			clearStatuses();
		}
		else
		{
			updateStatuses(status);
		}
	}

	void setStatus(RemoteBoard board, DeviceStatus status)
	{
		// Board types without a status property are ignored.
		Property prop = getProperty(board.getBoardType());
		if (prop == null)
		{
			return;
		}
		StringBuilder sb = new StringBuilder(prop.getValue());
		// Board numbers are 1-based and 0 is treated like 1; board 3 maps to (3-1)*3+1 = 7, its
		// status character.
		int index = board.getBoardNumber() > 0 ? board.getBoardNumber() - 1 : board.getBoardNumber();
		index = index * DEVICE_STATUS_LENGTH + DEVICE_STATUS_INDEX;
		sb.setCharAt(index, status.getCharacter());
		prop.setValue(sb.toString());
	}

	private void clearStatuses()
	{
		// Removal runs over a copy while holding the properties lock, keeping only Link and
		// ActiveDevice.
		synchronized (properties)
		{
			ArrayList<Property> oldStatuses = new ArrayList<Property>(properties);
			for (Property oldStatus : oldStatuses)
			{
				if (!oldStatus.getAlias().equals(PROP_ADEV) && !oldStatus.getAlias().equals(PROP_LINK))
				{
					removeProperty(oldStatus);
				}
			}
		}
	}

	private void updateStatuses(RemoteStatus status)
	{
		// New board properties are built first, then old board properties whose alias is absent
		// from the new set are removed, then every new property is added.
		synchronized (properties)
		{
			ArrayList<Property> newStatuses = new ArrayList<Property>();
			for (String board : status.getBoardTypes())
			{
				newStatuses.add(createStatus(status, board));
			}

			ArrayList<Property> oldStatuses = new ArrayList<Property>(properties);
			for (Property oldStatus : oldStatuses)
			{
				if (!oldStatus.getAlias().equals(PROP_ADEV) && !oldStatus.getAlias().equals(PROP_LINK))
				{
					boolean found = false;
					for (Property newStatus : newStatuses)
					{
						if (newStatus.getAlias().equals(oldStatus.getAlias()))
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						removeProperty(oldStatus);
					}
				}
			}
			for (Property property : newStatuses)
			{
				addProperty(property);
			}
		}
	}

	private Property createStatus(RemoteStatus status, String board)
	{
		StringBuilder sb = new StringBuilder();
		final int count = status.getBoardCount(board);
		for (int i = 0; i < count; i++)
		{
			// Boards are numbered from 1 here, matching the index arithmetic in setStatus.
			sb.append(String.format(DEVICE_STATUS, status.getStatus(new RemoteBoard(board, i+1)).getCharacter()));
		}
		Property ret = new Property(board, sb.toString(), true);
		ret.setDescription(DESC_BOARD);
		return ret;
	}


	// Method declarations
	private class SendCommandMethod extends Method
	{
		public SendCommandMethod()
		{
			super(METH_EXEC);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			checkArgumentCount(args, 1);
			// All arguments are joined back with commas into one command, e.g. arguments "a" and
			// "b" give "a,b".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < args.length; i++)
			{
				sb.append(args[i]);
				if (i < args.length - 1)
				{
					sb.append(",");
				}
			}
			return remoteAction.actionExecute(sb.toString());
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_EXEC;
		}
	}

	private class GetBootloadInformationMethod extends Method
	{
		public GetBootloadInformationMethod()
		{
			super(METH_INFO);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			checkArgumentCount(args, 1);
			return remoteAction.actionGetBootloadInformation(args[0]);
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_INFO;
		}
	}

	private class GetUIDInformationMethod extends Method
	{
		public GetUIDInformationMethod()
		{
			super(METH_UID_INFO);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			// Expects the board first and the property second.
			checkArgumentCount(args, 2);
			return remoteAction.actionGetUIDInformation(args[0], args[1]);
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_UID_INFO;
		}
	}

	/**
	 * Callbacks through which the node's methods reach the device; Remote supplies them through
	 * RemoteDelegate.
	 */
	interface RemoteStatusAction
	{
		public String actionExecute(String command) throws MethodException;
		public String actionGetBootloadInformation(String board) throws MethodException;
		public String actionGetUIDInformation(String board, String property) throws MethodException;
	}
}
