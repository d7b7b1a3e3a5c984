package quasalor.upbsw.tcpdaemon.common.remote;

import quasalor.upbsw.GUI.datamodel.devices.NodeNameSplitter;

/**
 * Remote board representation.
 */
public class RemoteBoard
{
	/**
	 * A board number of 0 means the alias had no number.
	 */
	private String boardType;
	private int boardNumber;

	/**
	 * Constructs board information from board type and number. (e.g. TX3)
	 * @param boardAlias Board alias
	 */
	public RemoteBoard(String boardAlias)
	{
		// Per the constructor doc, "TX3" gives type "TX" and number 3.
		NodeNameSplitter splitter = new NodeNameSplitter(boardAlias);
		boardType = splitter.getName();
		boardNumber = splitter.getIndex();
	}

	/**
	 * Constructs board information from type and number separately. (e.g. TX & 3 -> TX3)
	 * @param boardType
	 * @param boardNumber
	 */
	public RemoteBoard(String boardType, int boardNumber)
	{
		this.boardType = boardType;
		this.boardNumber = boardNumber;
	}

	/**
	 * Returns the board type. (e.g. TX)
	 * @return Type
	 */
	public String getBoardType()
	{
		return boardType;
	}

	/**
	 * Returns the board number. (e.g. 3 or 0 if no number)
	 * @return Number
	 */
	public int getBoardNumber()
	{
		return boardNumber;
	}

	/**
	 * Returns the board number as an array index. (e.g. 2 or 0 if no number)
	 * @return Index
	 */
	public int getBoardNumberAsIndex()
	{
		// Numbers 0 and 1 both map to index 0, so "TX" and "TX1" share a slot although they are
		// not equal. For example, 3 gives index 2.
		return boardNumber == 0 ? 0 : boardNumber - 1;
	}

	@Override
	public int hashCode()
	{
		// This agrees with equals, because equal type and number always produce the same string.
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		// ("TX", 0) gives "TX"; ("TX", 3) gives "TX3".
		return boardNumber == 0 ? boardType : boardType+boardNumber;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof RemoteBoard))
			return false;

		RemoteBoard o = (RemoteBoard) obj;
		// boardType must not be null here.
		return boardType.equals(o.boardType) && boardNumber == o.boardNumber;
	}
}
