/*
 * Keeps the status of each remote board, grouped by board type and ordered by board number, and
 * fills it from protocol text lines or from Response objects. boardNames and boardStatuses are
 * parallel lists guarded by sync, while listeners are kept in listenerMap under its own lock,
 * where a null key means all boards. Every status change is pushed to the matching listeners, and
 * waitForStatus blocks on one such listener until the wanted status arrives or a timeout passes.
 * The stored statuses can be written back out in the same "pr path.type=..." line format that
 * parseResponse(String) reads.
 */
package quasalor.upbsw.tcpdaemon.common.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;

/**
 * Remote device status management.
 */
public class RemoteStatus
{
	/**
	 * Text lines that start with neither prefix are skipped by parseResponse(String).
	 */
	private static final String GET_LINE_START = "p";
	private static final String CHG_LINE_START = "CHG";
	/**
	 * Combined with GENERATOR_BASE and GENERATOR_ITEM this yields lines such as "pr /.TX="
	 * followed by one "o", a status character and ";" per board, then CRLF.
	 */
	private static final String GENERATOR_PROPERTY = "pr %s.%s\r\n";
	private static final String GENERATOR_BASE = "%s=%s";
	private static final String GENERATOR_ITEM = "o%c;";

	/**
	 * Default wait in milliseconds, matching the System.currentTimeMillis arithmetic in
	 * waitForStatus.
	 */
	private static final long WAIT_TIMEOUT = 10000L;

	private Object sync = new Object();

	/**
	 * boardNames.get(i) is the type whose statuses sit in boardStatuses.get(i), and each inner
	 * list holds board number minus one at each index.
	 */
	private ArrayList<String> boardNames = new ArrayList<String>();
	private ArrayList<ArrayList<DeviceStatus>> boardStatuses = new ArrayList<ArrayList<DeviceStatus>>();

	private HashMap<RemoteBoard, ArrayList<RemoteStatusListener>> listenerMap = new HashMap<RemoteBoard, ArrayList<RemoteStatusListener>>();

	/**
	 * Generates a get response for offline. (status: operational)
	 * @param boardType Board type
	 * @param boardCount Board count
	 * @return Response
	 */
	public static String generateResponseForOffline(String boardType, int boardCount)
	{
		// Builds one operational entry per board under path "/"; a count of 0 gives a line whose
		// value is empty.
		ArrayList<DeviceStatus> statuses = new ArrayList<DeviceStatus>(boardCount);

		for(int i=0;i<boardCount;i++)
			statuses.add(DeviceStatus.OPERATIONAL);

		return String.format(GENERATOR_PROPERTY, "/", generateBoardStatuses(boardType, statuses));
	}

	private static String generateBoardStatuses(String boardType, ArrayList<DeviceStatus> statuses)
	{
		StringBuilder sb = new StringBuilder();

		for(DeviceStatus status : statuses)
			sb.append(generateBoardStatus(status));

		return String.format(GENERATOR_BASE, boardType, sb.toString());
	}

	private static String generateBoardStatus(DeviceStatus status)
	{
		return String.format(GENERATOR_ITEM, status.getCharacter());
	}

	/**
	 * Constructs status management.
	 * @param response Response
	 */
	public RemoteStatus(String response)
	{
		parseResponse(response);
	}

	private int getBoardArrayIndex(String name)
	{
		synchronized(sync)
		{
			for(int i=0;i<boardNames.size();i++)
			{
				if(boardNames.get(i).equals(name))
					return i;
			}

			return -1;
		}
	}

	private ArrayList<DeviceStatus> getBoardArrayByName(String name)
	{
		synchronized(sync)
		{
			int index = getBoardArrayIndex(name);
			// The sync lock is reentrant, so taking it again inside getBoardArrayIndex does not
			// block.
			return index < 0 ? null : boardStatuses.get(index);
		}
	}

	/**
	 * Clears the all statuses.
	 */
	public void clearStatuses()
	{
		synchronized(sync)
		{
			// Only the statuses are cleared, and listeners stay registered; they are notified
			// while sync is still held.
			boardNames.clear();
			boardStatuses.clear();
			fireStructureChanged();
		}
	}

	/**
	 * Returns the board types.
	 * @return Types
	 */
	public String[] getBoardTypes()
	{
		synchronized(sync)
		{
			return boardNames.toArray(new String[0]);
		}
	}

	/**
	 * Returns the board count of type.
	 * @param boardType Type
	 * @return Count
	 */
	public int getBoardCount(String boardType)
	{
		synchronized(sync)
		{
			ArrayList<DeviceStatus> statuses = getBoardArrayByName(boardType);

			return statuses == null ? 0 : statuses.size();
		}
	}

	/**
	 * Returns the status of board.
	 * @param board Board
	 * @return Status
	 */
	public DeviceStatus getStatus(RemoteBoard board)
	{
		synchronized(sync)
		{
			ArrayList<DeviceStatus> statuses = getBoardArrayByName(board.getBoardType());

			// Board numbers 0 and 1 both map to index 0; an unknown type or an index past the end
			// yields UNKNOWN.
			if(statuses == null || board.getBoardNumberAsIndex() >= statuses.size())
				return DeviceStatus.UNKNOWN;

			return statuses.get(board.getBoardNumberAsIndex());
		}
	}

	/**
	 * Sets the status of board.
	 * @param board Board
	 * @param status New status
	 */
	public void setStatus(RemoteBoard board, DeviceStatus status)
	{
		synchronized(sync)
		{
			int index = getBoardArrayIndex(board.getBoardType());
			// A list for a new type is registered only after it has been filled, further down.
			ArrayList<DeviceStatus> statuses = index < 0 ? new ArrayList<DeviceStatus>() : boardStatuses.get(index);
			// A new slot counts as changed from UNKNOWN, so its first value fires an event unless
			// that value is UNKNOWN.
			DeviceStatus oldStatus = DeviceStatus.UNKNOWN;

			if(board.getBoardNumberAsIndex() >= statuses.size())
			{
				// Pads with null up to the target index, e.g. with one entry present, setting TX3
				// (index 2) adds one null at index 1 and then the status at index 2.
				for(int i=statuses.size();i>0 && i<board.getBoardNumberAsIndex();i++)
					statuses.add(null);
				statuses.add(status);
			}
			else
			{
				// The slot is replaced in place, and the removed value becomes the old status
				// reported to listeners.
				oldStatus = statuses.remove(board.getBoardNumberAsIndex());
				statuses.add(board.getBoardNumberAsIndex(), status);
			}

			if(index < 0)
			{
				boardNames.add(board.getBoardType());
				boardStatuses.add(statuses);
			}

			// Listeners run only on a real change, and they are called while sync is held.
			if(!status.equals(oldStatus))
				fireStatusChanged(board, oldStatus, status);
		}
	}

	/**
	 * Parses responses.
	 * @param response Response
	 */
	public void parseResponse(Response response)
	{
		synchronized(sync)
		{
			// Every property of a tree response is applied, a single Property is applied directly,
			// and any other response type is ignored.
			if(response instanceof TreeResponse)
			{
				for(int i=0;i<((TreeResponse)response).getPropertyCount();i++)
				{
					Property property = ((TreeResponse)response).getProperty(i);
					setStatuses(property.getAlias(), property.getValue());
				}
			}
			else if(response instanceof Property)
				setStatuses(((Property)response).getAlias(), ((Property)response).getValue());
		}
	}

	/**
	 * Parses response from lines.
	 * @param response Response
	 */
	public void parseResponse(String response)
	{
		synchronized(sync)
		{
			String[] lines = response.split("\r\n");

			for(String line : lines)
			{
				if(!line.startsWith(GET_LINE_START) && !line.startsWith(CHG_LINE_START))
					continue;

				int aliasStart = line.indexOf(".");
				int valueStart = line.indexOf("=");

				// The alias lies between the first "." and the first "=", so "pr /.TX=..." gives
				// alias "TX"; a matching line must contain both characters in that order.
				setStatuses(line.substring(aliasStart+1,valueStart), line.substring(valueStart+1));
			}
		}
	}

	private void setStatuses(String alias, String value)
	{
		// A value with no ";" carries no board items and is ignored.
		int index = value.indexOf(";");

		if(index < 0)
			return;

		String[] statuses = value.split(";");

		for(int i=0;i<statuses.length;i++)
			setStatus(new RemoteBoard(alias, statuses.length == 1 ? 0 : i+1), DeviceStatus.parseCharacter(statuses[i].charAt(1)));
	}

	@Override
	public String toString()
	{
		synchronized(sync)
		{
			StringBuilder sb = new StringBuilder();

			// The per-type parts are joined with no separator between them.
			for(String boardType : boardNames)
				sb.append(generateBoardStatuses(boardType, getBoardArrayByName(boardType)));

			return sb.toString().trim();
		}
	}

	/**
	 * Writes one "pr" line per board type under nodePath, with the final CRLF trimmed, in the
	 * format parseResponse(String) reads back.
	 */
	public String generateResponse(String nodePath)
	{
		synchronized(sync)
		{
			StringBuilder sb = new StringBuilder();

			for(String boardType : boardNames)
				sb.append(String.format(GENERATOR_PROPERTY, nodePath, generateBoardStatuses(boardType, getBoardArrayByName(boardType))));

			return sb.toString().trim();
		}
	}

	/**
	 * Adds status listener.
	 * @param listener Listener
	 */
	public void addStatusListener(RemoteStatusListener listener)
	{
		addStatusListener(listener, null);
	}

	/**
	 * Adds status listener.
	 * @param listener Listener
	 * @param board Board or null for all
	 */
	public void addStatusListener(RemoteStatusListener listener, RemoteBoard board)
	{
		synchronized(listenerMap)
		{
			// Registering for all boards first removes the listener from every per-board list, so
			// it is not notified twice.
			if(board == null)
				removeStatusListener(listener);

			ArrayList<RemoteStatusListener> listeners = listenerMap.get(board);

			if(listeners == null)
			{
				listeners = new ArrayList<RemoteStatusListener>();
				listenerMap.put(board, listeners);
			}

			if(!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	/**
	 * Removes status listener.
	 * @param listener Listener
	 */
	public void removeStatusListener(RemoteStatusListener listener)
	{
		removeStatusListener(listener, null);
	}

	/**
	 * Removes status listener.
	 * @param listener Listener
	 * @param board Board or null for removes for all
	 */
	public void removeStatusListener(RemoteStatusListener listener, RemoteBoard board)
	{
		synchronized(listenerMap)
		{
			// A null board removes the listener from every list, a given board only from its own
			// entry; emptied lists stay in the map.
			for(Map.Entry<RemoteBoard, ArrayList<RemoteStatusListener>> entry : listenerMap.entrySet())
			{
				if(board != null && !board.equals(entry.getKey()))
					continue;

				entry.getValue().remove(listener);

				if(board != null)
					break;
			}
		}
	}

	/**
	 * Removes all status listener.
	 */
	public void removeAllStatusListener()
	{
		synchronized(listenerMap)
		{
			listenerMap.clear();
		}
	}

	private void fireStructureChanged()
	{
		synchronized(listenerMap)
		{
			for(Map.Entry<RemoteBoard, ArrayList<RemoteStatusListener>> entry : listenerMap.entrySet())
			{
				for(RemoteStatusListener listener : entry.getValue())
					listener.statusStructureChanged();
			}
		}
	}

	private void fireStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus)
	{
		synchronized(listenerMap)
		{
			for(Map.Entry<RemoteBoard, ArrayList<RemoteStatusListener>> entry : listenerMap.entrySet())
			{
				// Entries under the null key receive every change, and the others only changes to
				// an equal board.
				if(entry.getKey() != null && !entry.getKey().equals(board))
					continue;

				for(RemoteStatusListener listener : entry.getValue())
					listener.deviceStatusChanged(board, oldStatus, newStatus);
			}
		}
	}

	/**
	 * Waits for a status.
	 * @param board Board
	 * @param status Status
	 * @throws TimeoutException Timed out
	 * @throws InterruptedException Interrupted
	 */
	public void waitForStatus(RemoteBoard board, DeviceStatus status) throws TimeoutException, InterruptedException
	{
		waitForStatus(board, status, WAIT_TIMEOUT);
	}

	/**
	 * Waits for a status.
	 * @param board Board
	 * @param status Status
	 * @param timeout Timeout
	 * @throws TimeoutException Timed out
	 * @throws InterruptedException Interrupted
	 */
	public void waitForStatus(RemoteBoard board, DeviceStatus status, long timeout) throws TimeoutException, InterruptedException
	{
		RemoteStatus.WaitListener listener = new RemoteStatus.WaitListener(status);
		boolean reached;

		// The listener's lock is held from registration until wait releases it, so a change fired
		// in between blocks in deviceStatusChanged until the wait starts, and no notify is lost.
		synchronized(listener)
		{
			synchronized(sync)
			{
				DeviceStatus oldStatus = getStatus(board);

				// An UNKNOWN current status, or one already equal to the target, returns at once
				// without waiting.
				if(oldStatus.equals(DeviceStatus.UNKNOWN) || status.equals(oldStatus))
					return;

				addStatusListener(listener, board);
			}

			// The wait is repeated until the status is reached or the timeout expires, after which
			// a TimeoutException follows. A timeout of 0 waits with no limit, per Object.wait.
			long deadline = System.currentTimeMillis() + timeout;
			for(long left = timeout; !listener.isReached() && (timeout == 0 || left > 0); left = deadline - System.currentTimeMillis())
				listener.wait(timeout == 0 ? 0 : left);
			reached = listener.isReached();
		}

		// The listener is removed whether or not the status was reached, and a miss then ends in
		// TimeoutException.
		removeStatusListener(listener, board);

		if(reached)
			return;

		throw new TimeoutException();
	}

	/**
	 * Latches once any reported new status equals the wanted one and never resets; structure
	 * changes are ignored.
	 */
	private class WaitListener implements RemoteStatusListener
	{
		private DeviceStatus reqStatus;
		private boolean isReached = false;

		public WaitListener(DeviceStatus reqStatus)
		{
			this.reqStatus = reqStatus;
		}

		public boolean isReached()
		{
			return isReached;
		}

		@Override
		public void statusStructureChanged() {}

		@Override
		public void deviceStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus)
		{
			synchronized(this)
			{
				if(newStatus.equals(reqStatus))
				{
					isReached = true;
					notifyAll();
				}
			}
		}
	}
}
