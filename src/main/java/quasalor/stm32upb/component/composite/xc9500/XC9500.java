/*
 * Drives a JTAG chain and a reset GPIO to erase, program, verify or identify an XC9500 device from
 * a JED file. config must run first: it reads the operation and the expected ID, configures both
 * lines, drops reset and parks the TAP in run-test/idle. programAndVerify then stores the
 * UserInterface that every private step logs through and joins the steps with &&, so the first
 * step that returns false skips the rest. When a step fails mid-sequence, releaseFromReset never
 * runs and reset stays high.
 */
package quasalor.stm32upb.component.composite.xc9500;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.composite.Operation;
import quasalor.stm32upb.component.composite.parser.JEDParser;
import quasalor.stm32upb.component.gpio.GPIO;
import quasalor.stm32upb.component.jtag.JTAG;
import quasalor.stm32upb.component.jtag.JTAGRegister;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.upbuserinterface.UserInterface;

public class XC9500 implements ProgrammableComponent {

	/**
	 * Poll limit for erase completion and for each block write in program.
	 */
	private static final int		XC9500ERROR_TIMEOUT	= 100;
	private GPIO					reset;
	private JTAG					jtag;
	private Operation				operation;
	private String					idcode;
	private String					idmask;
	private UserInterface			ui;

	public XC9500(DeviceManager manager) {
		jtag = new JTAG(manager, 0);
		reset = new GPIO(manager, 8);
	}

	@Override
	public void config(FirmwarePackageNode node) throws FirmwarePackageException, FileIOCtrlException {
		try {
			// An unknown operation string is rethrown as a FirmwarePackageException tied to this
			// node.
			operation = Operation.parseString(node.getAttribute("operation").getValueAsString());
		}
		catch (IllegalArgumentException e) {
			throw new FirmwarePackageException(node, e.getMessage());
		}
		idcode = node.getAttribute("idcode").getValueAsString();
		idmask = node.getAttribute("idmask").getValueAsString();

		reset.config(node.getNode("reset"));
		jtag.config(node.getNode("jtag"));

		// LOW means released; holdInReset drives the line HIGH.
		reset.write(GPIO.LOW);

		jtag.setIRLength(8);
		jtag.setIREndState(JTAG.TAPSTATE_RUNTEST_IDLE);
		jtag.setDREndState(JTAG.TAPSTATE_RUNTEST_IDLE);

		// Going through test-logic-reset before idle puts the TAP in a known state, wherever the
		// chain was left.
		jtag.gotoState(JTAG.TAPSTATE_RESET);
		jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE);
	}

	@Override
	public void reset() throws FileIOCtrlException {
		jtag.reset();
		reset.reset();
	}

	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify) throws FileIOCtrlException, FirmwarePackageException {
		JEDParser jed;

		this.ui = ui;
		ui.showAndLogMessage(0, "XC9500 JTAG Programmer", null);
		ui.showMessage(0, "", null);

		switch (operation) {
			case ERASE_AND_PROGRAM:
				// With verify false the same chain runs without the readback pass.
				if (verify)
					return (jed = parse(bin)) != null && holdInReset() && readIDCode() && erase() && program(jed) && verify(jed) && releaseFromReset();
				else
					return (jed = parse(bin)) != null && holdInReset() && readIDCode() && erase() && program(jed) && releaseFromReset();

			// ERASE needs no JED data, so bin is not parsed.
			case ERASE:
				return holdInReset() && readIDCode() && erase() && releaseFromReset();

			case VERIFY:
				return (jed = parse(bin)) != null && holdInReset() && readIDCode() && verify(jed) && releaseFromReset();

			case HOLD_RESET:
				return holdInReset();

			case RELEASE_RESET:
				return releaseFromReset();

			case READ_ID:
				return holdInReset() && readIDCode() && releaseFromReset();

			default:
				ui.showAndLogMessage(-2, "Unsupported operation: " + operation.toString(), null);
				return false;
		}
	}

	private boolean holdInReset() throws FileIOCtrlException {
		reset.write(GPIO.HIGH);
		return true;
	}

	private boolean releaseFromReset() throws FileIOCtrlException {
		reset.write(GPIO.LOW);
		return true;
	}

	/**
	 * Logs and returns null when the JED bytes fail to parse; callers treat null as failure.
	 */
	private JEDParser parse(byte[] bin) {
		ui.showAndLogMessage(0, "Parsing JED file...", null);
		ui.showMessage(0, "", null);
		JEDParser jed = new JEDParser();

		if (!jed.parse(bin)) {
			ui.showAndLogMessage(-2, "Syntax error in JED file.", null);
			return null;
		}
		return jed;
	}

	/**
	 * Shifts an instruction, then 32 one-bits through the data register, and reads what comes out.
	 * A null read fails without a message; otherwise the value is checked against idcode with
	 * idmask through isMatching.
	 */
	private boolean readIDCode() throws FileIOCtrlException {
		jtag.SIR("FE");
		jtag.SDR(32, "FFFFFFFF");
		JTAGRegister reg = jtag.read();

		if (reg == null)
			return false;

		ui.showAndLogMessage(0, "JTAG ID CODE : " + reg.toString(), null);
		ui.showMessage(0, "", null);

		if (!reg.isMatching(new JTAGRegister(32, idcode), new JTAGRegister(32, idmask))) {
			ui.showAndLogMessage(-2, "JTAG IDCODE is not matcing.", null);
			return false;
		}
		return true;
	}

	/**
	 * Sleeps for the given time; an interrupt cuts the sleep short and is otherwise ignored.
	 */
	public void delay(int millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e1) {
		}
	}

	private boolean erase() throws FileIOCtrlException {
		int timeout;

		ui.showAndLogMessage(0, "Erasing...", null);
		ui.showMessage(0, "", null);

		jtag.SIR("E8");
		jtag.SDR(6, "05");
		jtag.SIR("ED");
		jtag.SDR(18, "3FFFF");
		// Polls at most 100 times, each time with a 100 ms sleep, a test cycle and a data shift,
		// until MATCH succeeds. On timeout erase only logs a message and still returns true, so
		// the sequence goes on to programming.
		timeout = XC9500ERROR_TIMEOUT;
		do {
			delay(100);
			jtag.TEST(1000, 200);
			jtag.SDR(18, "3FFFD");
		} while (--timeout > 0 && !jtag.MATCH(18, "00001", "00003"));
		if (timeout == 0)
			ui.showAndLogMessage(0, "Timeout, try programming", null);

		jtag.SIR("F0");
		jtag.TEST(1000);
		return true;
	}

	private boolean program(JEDParser jed) throws FileIOCtrlException {
		int addr = 0;
		int timeout;
		String bits = "";

		ui.showAndLogMessage(0, "Programming...", null);
		ui.transferStarted("");

		jtag.SIR("E8");
		jtag.SDR(6, "05");
		jtag.SIR("EA");
		jtag.TEST(100);

		// Each JED line is prefixed with its 16-bit address. Within each 32-address block the
		// addresses run 0-4, 8-12 and 16-20, so 4 is followed by 8, 12 by 16 and 0x14 (20) by 32,
		// which gives 15 lines per block.
		for (int i = 0; i < jed.getLineCount(); i++) {
			bits = JTAGRegister.convertIntToBin(addr, 16) + jed.getLine(i);
			// The last address of a block, 0x14, is shifted with suffix 11 and without a
			// completion poll.
			if ((addr & 0x1f) == 0x14)
				jtag.SDR(82, JTAGRegister.convertBinToHex(bits + "11"));
			else {
				// Before the first line of each block after the first, polls until the previous
				// block's write reports done; if the retries run out, programming fails.
				if (addr > 0 && (addr & 0x1f) == 0) {
					timeout = XC9500ERROR_TIMEOUT;
					do {
						jtag.TEST(1000, 50);
						jtag.SDR(82, JTAGRegister.convertBinToHex(bits + "00"));
					} while (timeout-- > 0 && !jtag.MATCH(82, "0000000000000000000001", "0000000000000000000003"));

					// the post-decrement leaves -1 once all retries are used up
					if (timeout < 0) {
						ui.transferFailed("Programming time exceeded.", String.format("Programming address : 0x%08X", addr));
						return false;
					}
				}
				jtag.SDR(82, JTAGRegister.convertBinToHex(bits + "01"));
			}

			ui.transferEvent(i, jed.getLineCount(), "lines");

			if ((addr & 0x07) < 4)
				addr++;
			else if ((addr & 0x1f) < 0x14)
				addr = addr + 4;
			else
				addr = addr + 12;
		}

		// The final block gets the same completion check, once and without retries.
		jtag.TEST(1000, 50);
		jtag.SDR(82, JTAGRegister.convertBinToHex(bits + "00"));
		if (!jtag.MATCH(82, "0000000000000000000001", "0000000000000000000003")) {
			ui.transferFailed("Programming failed.", null);
			return false;
		}

		jtag.SIR("f0");
		jtag.TEST(1000, 100);
		jtag.SIR("FF");
		jtag.TEST(1000);

		ui.transferCompleted(jed.getLineCount(), "lines");
		ui.showMessage(0, "", null);

		return true;
	}

	private boolean verify(JEDParser jed) throws FileIOCtrlException {
		int addr = 0;
		String bits = "";
		String cmpr = "";

		ui.showAndLogMessage(0, "Verifying...", null);
		ui.transferStarted("");

		jtag.SIR("E8");
		jtag.SDR(6, "05");
		jtag.SIR("EE");
		jtag.TEST(100);

		// The shift runs one line ahead of the check: each SDR clocks out the data for the line
		// shifted in the previous pass. cmpr holds that line's expected bits, so the first pass
		// has nothing to compare.
		for (int i = 0; i < jed.getLineCount(); i++) {
			bits = JTAGRegister.convertIntToBin(addr, 16) + jed.getLine(i);
			jtag.SDR(82,
					JTAGRegister.convertBinToHex(
							JTAGRegister.convertIntToBin(addr, 16) + bits + "11"));

			if (cmpr != "")
				if (!jtag.MATCH(82, JTAGRegister.convertBinToHex(cmpr), "03ffffffffffffffffffff")) {
					ui.transferFailed("Data is not matching.", String.format("Programming address : 0x%08X", addr));
					return false;
				}
			cmpr = JTAGRegister.convertIntToBin(addr, 16) + bits + "01";
			ui.transferEvent(i, jed.getLineCount(), "lines");

			if ((addr & 0x07) < 4)
				addr++;
			else if ((addr & 0x1f) < 0x14)
				addr = addr + 4;
			else
				addr = addr + 12;
			jtag.TEST(1);
		}
		// One more shift brings out the last line's data for its compare.
		if (cmpr != "") {
			jtag.SDR(82, JTAGRegister.convertBinToHex(cmpr.substring(0, cmpr.length() - 2) + "11"));
			if (!jtag.MATCH(82, JTAGRegister.convertBinToHex(cmpr), "03ffffffffffffffffffff")) {
				ui.transferFailed("Data is not matching.", null);
				return false;
			}
		}
		jtag.SIR("F0");
		jtag.TEST(1000);
		jtag.SIR("FF");
		jtag.TEST(1000);

		ui.transferCompleted(jed.getLineCount(), "lines");
		ui.showMessage(0, "", null);
		return true;
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException {
		// One row per line driven: the reset GPIO first, then JTAG.
		return new String[][] { reset.getGeneralStatistics(), jtag.getGeneralStatistics() };
	}
}
