/*
 * Builds bootload task actions that drive a remote board over a text command channel. Each static
 * factory returns a private subclass whose runAction calls one or two of the protected steps:
 * reset, enter Ethernet or serial bootload mode, wait for a status, or wait for link. The steps
 * send commands through the Remote and then block on its waitForStatus or poll it. I/O errors,
 * timeouts and interrupts are turned into BootloadTaskActionException. Every instance is bound to
 * one Remote and one RemoteBoard at construction.
 */
package quasalor.upbsw.tcpdaemon.server.bootloader;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionException;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.server.remote.Remote;
import quasalor.utilities.logger.LwLogger;

/**
 * Task actions to control remote device.
 *
 */
public abstract class RemoteBootloadTaskAction implements BootloadTaskAction {

	/**
	 * Link polling allows LINK_TIMEOUT / LINK_INTERVAL = 120 rounds of about 1 s each, while
	 * status waits give the board up to 30 s.
	 */
	private final static long LINK_TIMEOUT = 120 * 1000;
	private final static long LINK_INTERVAL = 1 * 1000;
	private final static long STATUS_TIMEOUT = 30 * 1000;

	private final static String DESC_RESET = "Remote: reset board";
	private final static String DESC_ETH_BOOTLOAD = "Remote: enter ethernet bootload mode";
	private final static String DESC_SERIAL_BOOTLOAD = "Remote: enter serial bootload mode";
	private final static String DESC_WAIT = "Remote: wait for status";
	private final static String DESC_LINK = "Remote: wait for link";
	private final static String DESC_RESET_WAIT = "Remote: reset board and wait for status";

	private final static String CMD_CHECK_LINK = "GET /MANAGEMENT/SYSTEM/CPUB1/SERDES1.*";
	private final static String CMD_CPU_BASE = "GET /MANAGEMENT/SYSTEM/";
	/**
	 * The board's string form is inserted into the CALL prefix, and a method name such as reset()
	 * is appended after the colon.
	 */
	private final static String CMD_BASE = "CALL /MANAGEMENT/SYSTEM/%s:";
	private final static String CMD_RESET = "reset()";
	private final static String CMD_ETH_BOOTLOAD = "firmwareUpgradeEthernet()";
	private final static String CMD_SERIAL_BOOTLOAD = "firmwareUpgradeSerial()";

	protected Remote remote;
	protected RemoteBoard board;
    

	public static BootloadTaskAction createEnterEthernetBootloadModeAction(Remote remote, RemoteBoard board) {
		return new EnterEthernetBootloadModeAction(remote, board);
	}

	public static BootloadTaskAction createEnterSerialBootloadModeAction(Remote remote, RemoteBoard board) {
		return new EnterSerialBootloadModeAction(remote, board);
	}

	public static BootloadTaskAction createResetAction(Remote remote, RemoteBoard board) {
		return new ResetAction(remote, board);
	}

	public static BootloadTaskAction createWaitForStatusAction(Remote remote, RemoteBoard board, DeviceStatus status) {
		return new WaitForStatusAction(remote, board, status);
	}

	public static BootloadTaskAction createWaitForLinkAction(Remote remote, RemoteBoard board) {
		return new WaitForLinkAction(remote, board);
	}

	public static BootloadTaskAction createResetAndWaitForStatusAction(Remote remote, RemoteBoard board, DeviceStatus status) {
		return new ResetAndWaitForStatusAction(remote, board, status);
	}

	protected RemoteBootloadTaskAction(Remote remote, RemoteBoard board) {
		this.remote = remote;
		this.board = board;
	}

	private String compileCommand(String command) {
		// For example, a board whose toString is B gives "CALL /MANAGEMENT/SYSTEM/B:reset()".
		return String.format(CMD_BASE, board.toString()) + command;
	}

	/**
	 * Synchronized on the action instance, so commands from one object go out one at a time, each
	 * followed by a 100 ms pause; an interrupt during the pause is swallowed and the reply is
	 * still returned.
	 */
	private synchronized String sendCommand(String command) throws IOException {
		String ret = remote.sendCommand(command);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) { }
		return ret;
	}

	protected void reset() throws BootloadTaskActionException {
		try {
			sendCommand(compileCommand(CMD_RESET));
			// A 1 s pause follows the reset call, then the board must reach CONNECTING within
			// STATUS_TIMEOUT or the step fails with "Timed out.".
			Thread.sleep(1000);
			remote.waitForStatus(board, DeviceStatus.CONNECTING, STATUS_TIMEOUT);

		} catch (IOException e) {
			// An IOException is kept as the cause, while a timeout or an interrupt becomes a plain
			// message.
			throw new BootloadTaskActionException(e);
		} catch (TimeoutException e) {
			throw new BootloadTaskActionException("Timed out.");
		} catch (InterruptedException e) {
			throw new BootloadTaskActionException("Interrupted.");
		}
	}

	protected void enterEthernetBootloadMode() throws BootloadTaskActionException {
		try {
			sendCommand(compileCommand(CMD_ETH_BOOTLOAD));
			Thread.sleep(1000);
			remote.waitForStatus(board, DeviceStatus.ETH_BL, STATUS_TIMEOUT);

		} catch (IOException e) {
			throw new BootloadTaskActionException(e);
		} catch (TimeoutException e) {
			throw new BootloadTaskActionException("Timed out.");
		} catch (InterruptedException e) {
			throw new BootloadTaskActionException("Interrupted.");
		}
	}

	protected void enterSerialBootloadMode() throws BootloadTaskActionException {
		try {
			sendCommand(compileCommand(CMD_SERIAL_BOOTLOAD));
			// Unlike the reset and Ethernet steps, there is no 1 s pause before waiting for
			// SERIAL_BL.
			remote.waitForStatus(board, DeviceStatus.SERIAL_BL, STATUS_TIMEOUT);

		} catch (IOException e) {
			throw new BootloadTaskActionException(e);
		} catch (TimeoutException e) {
			throw new BootloadTaskActionException("Timed out.");
		} catch (InterruptedException e) {
			throw new BootloadTaskActionException("Interrupted.");
		}
	}

	protected void waitForStatus(DeviceStatus status) throws BootloadTaskActionException {
		try {
			// Only a wait happens here, so there is no IOException handling, and the timeout
			// message names the status that was not reached.
			remote.waitForStatus(board, status, STATUS_TIMEOUT);
		} catch (TimeoutException e) {
			throw new BootloadTaskActionException("Timed out. Board did not reach the status: " + status.getName());
		} catch (InterruptedException e) {
			throw new BootloadTaskActionException("Interrupted.");
		}
	}

	protected void waitForLink() throws BootloadTaskActionException {
		int count;

		// In the first phase the loop pre-decrements, so 120 allows at most 119 polls of the CPU
		// State; a reply containing Started or Operational breaks out with count still above zero.
		count = (int)(LINK_TIMEOUT / LINK_INTERVAL);
		while (--count > 0) {
			try {
				// The CPU path is the board type plus the board number; a name without CPUB is
				// only logged and is still polled.
				String cpu = board.getBoardType() + board.getBoardNumber();

				if (!cpu.contains("CPUB")) {
					LwLogger.logNotice("Unexpected Board!");
				}
				String state = sendCommand(CMD_CPU_BASE + cpu + ".State");

				if (state.contains("Started") || state.contains("Operational")) {
					break;
				}
			} catch (IOException e) {
				try {
					// A failed query sleeps 2 s on top of the normal 1 s, so a failing round takes
					// about 3 s.
					Thread.sleep(LINK_INTERVAL * 2);
				} catch (InterruptedException e1) {
					throw new BootloadTaskActionException("Interrupted.");
				}
			}
			try {
				Thread.sleep(LINK_INTERVAL);
			} catch (InterruptedException e) {
				throw new BootloadTaskActionException("Interrupted.");
			}
		}

		// count reaches zero only when every poll ran without a break; the board's LiveCpu flag
		// must then read true, or the step fails, and on true it goes on to the online wait.
		if (count <= 0) {
			// Last chance: check the live CPU flag of the board
			try {
				String state = sendCommand("GET /MANAGEMENT/SYSTEM/SB/MNT/GPIO.LiveCpu" + board.getBoardNumber());
				if (!state.contains("true")) {
					throw new BootloadTaskActionException("Timed out. No link established.");
				}
			} catch (IOException e) {
				throw new BootloadTaskActionException("Timed out. No link established.");
			}
		}

		// In the second phase, however the first ended, it waits for the Remote to report online,
		// checking once per second and failing after 119 sleeps, about two minutes.
		count = (int)(LINK_TIMEOUT / LINK_INTERVAL);
		while (!remote.isOnline()) {
			if (--count <= 0) {
				throw new BootloadTaskActionException("Timed out. No link established.");
			}
			try {
				Thread.sleep(LINK_INTERVAL);
			} catch (InterruptedException e) {
				throw new BootloadTaskActionException("Interrupted.");
			}
		}
	}

	private static class EnterEthernetBootloadModeAction extends RemoteBootloadTaskAction {
		public EnterEthernetBootloadModeAction(Remote remote, RemoteBoard board) {
			super(remote, board);
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			enterEthernetBootloadMode();
		}

		@Override
		public String getDescription() {
			return DESC_ETH_BOOTLOAD;
		}
	}

	private static class EnterSerialBootloadModeAction extends RemoteBootloadTaskAction {
		public EnterSerialBootloadModeAction(Remote remote, RemoteBoard board) {
			super(remote, board);
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			enterSerialBootloadMode();
		}

		@Override
		public String getDescription() {
			return DESC_SERIAL_BOOTLOAD;
		}
	}

	private static class ResetAction extends RemoteBootloadTaskAction {
		public ResetAction(Remote remote, RemoteBoard board) {
			super(remote, board);
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			reset();
		}

		@Override
		public String getDescription() {
			return DESC_RESET;
		}
	}

	private static class WaitForStatusAction extends RemoteBootloadTaskAction {
		private DeviceStatus status;

		public WaitForStatusAction(Remote remote, RemoteBoard board, DeviceStatus status) {
			super(remote, board);
			this.status = status;
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			waitForStatus(status);
		}

		@Override
		public String getDescription() {
			// The description appends the target status name after a space, e.g. DESC_WAIT
			// followed by the name.
			return DESC_WAIT + " " + status.getName();
		}
	}

	private static class WaitForLinkAction extends RemoteBootloadTaskAction {
		public WaitForLinkAction(Remote remote, RemoteBoard board) {
			super(remote, board);
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			waitForLink();
		}

		@Override
		public String getDescription() {
			return DESC_LINK;
		}
	}

	private static class ResetAndWaitForStatusAction extends RemoteBootloadTaskAction {
		private DeviceStatus status;

		public ResetAndWaitForStatusAction(Remote remote, RemoteBoard board, DeviceStatus status) {
			super(remote, board);
			this.status = status;
		}

		@Override
		public void runAction() throws BootloadTaskActionException {
			// reset already waits for CONNECTING, and the second wait then needs the requested
			// status within its own 30 s.
			reset();
			waitForStatus(status);
		}

		@Override
		public String getDescription() {
			return DESC_RESET_WAIT;
		}
	}
}
