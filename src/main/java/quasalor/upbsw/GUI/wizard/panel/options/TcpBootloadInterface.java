/*
 * Ties an Ethernet address and port to a RemoteBoard. Two instances are equal only when the
 * parent's check passes and their boards are equal, and toString appends the board in parentheses.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;

public class TcpBootloadInterface extends EthBootloadInterface
{
	private RemoteBoard board;
	
	public TcpBootloadInterface(String address, int port, RemoteBoard board)
	{
		super(address, port);
		this.board = board;
	}

	public RemoteBoard getBoard()
	{
		return board;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TcpBootloadInterface))
			return false;
		
		TcpBootloadInterface o = (TcpBootloadInterface)obj;
		return (super.equals(obj) && board.equals(o.board));
	}
	
	@Override
	public String toString()
	{
		return super.toString() + " (" + board + ")";
	}
}
