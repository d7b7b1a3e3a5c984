/*
 * Drives a Lattice MachXO2 over JTAG to check its ID and to erase, program or verify its
 * configuration flash from a JED fuse file. config must run first: it reads the operation, the
 * expected ID code and the mask from the firmware package node. It also sets up the JTAG link and
 * parks the TAP in Run-Test/Idle. programAndVerify then checks the ID, parses the JED text into
 * 128-bit rows and runs init, then dispatches on the operation to eraseFlash, program and verify.
 * The ui field is set on each call and is shared by every private step for messages and progress.
 */
package quasalor.stm32upb.component.composite.machxo2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.composite.Operation;
import quasalor.stm32upb.component.jtag.JTAG;
import quasalor.stm32upb.component.jtag.JTAGRegister;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.upbuserinterface.UserInterface;

public class MachXO2 implements ProgrammableComponent {
	private JTAG jtag;
	private Operation operation;
	private UserInterface ui;
	private String idcode;
	private String idmask;
	/**
	 * Each instruction pairs a width of 8 with a hex opcode string; the width matches
	 * setIRLength(8) in config, and jtag.write loads the instruction before its data is shifted.
	 */
	public final JTAGRegister IDCODE_PUB = new JTAGRegister(8, 15, "E0");
	public final JTAGRegister ISC_ENABLE_X = new JTAGRegister(8, 15, "74");// Not
																			// Used
	public final JTAGRegister ISC_ENABLE = new JTAGRegister(8, 15, "C6");
	public final JTAGRegister LSC_CHECK_BUSY = new JTAGRegister(8, 15, "F0");
	public final JTAGRegister LSC_READ_STATUS = new JTAGRegister(8, 15, "3C");
	public final JTAGRegister ISC_ERASE = new JTAGRegister(8, 15, "0E");
	public final JTAGRegister LSC_ERASE_TAG = new JTAGRegister(8, 15, "CB");// Not
																			// Used
	public final JTAGRegister LSC_INIT_ADDRESS = new JTAGRegister(8, 15, "46");
	public final JTAGRegister LSC_WRITE_ADDRESS = new JTAGRegister(8, 15, "B4");// Not
																					// Used
	public final JTAGRegister LSC_PROG_INCR_NV = new JTAGRegister(8, 15, "70");
	public final JTAGRegister LSC_INIT_ADDR_UFM = new JTAGRegister(8, 15, "47");// Not
																				// Used
	public final JTAGRegister LSC_PROG_TAG = new JTAGRegister(8, 15, "C9");// Not
																			// Used
	public final JTAGRegister ISC_PROGRAM_USERCODE = new JTAGRegister(8, 15, "C2");// Not
																					// Used
	public final JTAGRegister USERCODE = new JTAGRegister(8, 15, "C0");// Not
																		// Used
	public final JTAGRegister LSC_PROG_FEATURE = new JTAGRegister(8, 15, "E4");// Not
																				// Used
	public final JTAGRegister LSC_READ_FEATURE = new JTAGRegister(8, 15, "E7");// Not
																				// Used
	public final JTAGRegister LSC_PROG_FEABITS = new JTAGRegister(8, 15, "F8");// Not
																				// Used
	public final JTAGRegister LSC_READ_FEABITS = new JTAGRegister(8, 15, "FB");// Not
																				// Used
	public final JTAGRegister LSC_READ_INCR_NV = new JTAGRegister(8, 15, "73");
	public final JTAGRegister LSC_READ_UFM = new JTAGRegister(8, 15, "CA");
	public final JTAGRegister ISC_PROGRAM_DONE = new JTAGRegister(8, 15, "5E");// Not
																				// Used
	public final JTAGRegister LSC_PROG_OTP = new JTAGRegister(8, 15, "F9");
	public final JTAGRegister LSC_READ_OTP = new JTAGRegister(8, 15, "FA");
	public final JTAGRegister ISC_DISABLE = new JTAGRegister(8, 15, "26");
	public final JTAGRegister ISC_NOOP = new JTAGRegister(8, 15, "FF");
	public final JTAGRegister LSC_REFRESH = new JTAGRegister(8, 15, "79");// Not
																			// Used
	public final JTAGRegister ISC_PROGRAM_SECURITY = new JTAGRegister(8, 15, "CE");// Not
																					// Used
	public final JTAGRegister ISC_PROGRAM_SEPLUS = new JTAGRegister(8, 15, "CF");// Not
																					// Used
	public final JTAGRegister UIDCODE_PUB = new JTAGRegister(8, 15, "19");// Not
																			// Used
	public final JTAGRegister PRELOAD = new JTAGRegister(8, 15, "1C");

	/**
	 * Only the JTAG helper is built here; the operation, ID strings and ui stay null until config
	 * and programAndVerify set them.
	 */
	public MachXO2(DeviceManager manager) {
		jtag = new JTAG(manager, 0);
	}

	@Override
	public void config(FirmwarePackageNode node)
			throws FileIOCtrlException, FirmwarePackageException {
		// An unknown operation name arrives as IllegalArgumentException and is rethrown as a
		// FirmwarePackageException tied to this node.
		try {
			operation = Operation
					.parseString(node.getAttribute("operation").getValueAsString());
		} catch (IllegalArgumentException e) {
			throw new FirmwarePackageException(node, e.getMessage());
		}
		idcode = node.getAttribute("idcode").getValueAsString();
		idmask = node.getAttribute("idmask").getValueAsString();
		jtag.config(node.getNode("jtag"));
		// The ID read and every opcode below assume an 8-bit instruction register and shifts that
		// end in Run-Test/Idle, where the runTest clocks are issued.
		jtag.setIRLength(8);
		jtag.setDREndState(JTAG.TAPSTATE_RUNTEST_IDLE);
		jtag.setIREndState(JTAG.TAPSTATE_RUNTEST_IDLE);
		// Passing through Test-Logic-Reset first puts the TAP in a known state before it is parked
		// in idle.
		jtag.gotoState(JTAG.TAPSTATE_RESET);
		jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE);
	}

	@Override
	public void reset() throws FileIOCtrlException {
		jtag.reset();
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException {
		return new String[][] { jtag.getGeneralStatistics() };
	}

	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify)
			throws FileIOCtrlException, FirmwarePackageException {
		this.ui = ui;
		if (checkId() == false)
			return false;
		// Parsing and init run before the switch for every operation, so even READ_ID goes through
		// the init sequence.
		JTAGRegister[] parsed = parse(bin);
		init();
		boolean success = false;
		switch (operation) {
		case ERASE:
			success = eraseFlash();
			break;
		case ERASE_AND_PROGRAM:
			// && short-circuits, so a failed erase skips programming and a failed program skips
			// verification.
			if (verify)
				success = eraseFlash() && program(parsed) && verify(parsed);
			else
				success = eraseFlash() && program(parsed);
			break;
		case READ_ID:
			success = true;
			break;
		case VERIFY:
			success = verify(parsed);
			break;
		default:
			ui.showAndLogMessage(-2, "Unsupported operation: " + operation.toString(), null);
			success = false;
		}
		return success;
	}

	private boolean checkId() throws FileIOCtrlException {
		// IDCODE_PUB is loaded, then a zero register flagged for a complete shift clocks the ID
		// out; jtag.read returns the captured bits.
		jtag.write(IDCODE_PUB);
		JTAGRegister shiftOut = JTAGRegister.createFromInt(0);
		shiftOut.setFlag(JTAGRegister.REGFLAG_COMPLETESHIFT);
		jtag.write(shiftOut);
		JTAGRegister re = jtag.read();
		ui.showAndLogMessage(0, "LATTICE MACHXO2 JTAG ID Code : " + re.toString(), null);
		ui.showMessage(0, "", null);
		// Passes when the read value equals idcode in every bit set in idmask; both are parsed as
		// 32-bit registers from the config hex strings.
		if (jtag.read().isMatching(new JTAGRegister(32, idcode), new JTAGRegister(32, idmask)))
			return true;
		ui.showAndLogMessage(-2, "JTAG ID code is wrong!", null);
		return false;
	}

	private JTAGRegister[] parse(byte[] bin) {
		ui.showAndLogMessage(0, "Parsing JED file...", null);
		ui.showMessage(0, "", null);
		// The marker loop has no break, so start ends just past the last "L000000". The '*' search
		// then takes the first '*' after it. For "L000000\n0101...\n*", start points at the
		// newline after the marker.
		int start = 0, stop = 0;
		// Search for control character "L000000"
		for (int i = 0; i < bin.length - 7; i++)
			if (bin[i] == 'L' && bin[i + 1] == '0' && bin[i + 2] == '0' && bin[i + 3] == '0' && bin[i + 4] == '0'
					&& bin[i + 5] == '0' && bin[i + 6] == '0')
				start = i + 7;
		// Search end of the fuse data (* character)
		for (int i = start; i < bin.length; i++)
			if (bin[i] == '*') {
				stop = i;
				break;
			}
		// The slice holds only the fuse rows, one per text line.
		ByteArrayInputStream stream = new ByteArrayInputStream(Arrays.copyOfRange(bin, start, stop));
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		ArrayList<String> regStrings = new ArrayList<String>(2000);
		String temp;
		try {
			while (reader.ready()) {
				temp = reader.readLine();
				// readLine strips line ends, so the empty first line left after the marker is
				// dropped by this length filter.
				if (temp.length() > 2)
					regStrings.add(temp);
			}
			reader.close();
			stream.close();
		} catch (IOException e) {
			// An IOException only shows a message; the rows collected so far are still converted
			// and returned.
			ui.showMessage(0, "JED file error.", null);
		}
		JTAGRegister[] re = new JTAGRegister[regStrings.size()];
		for (int i = 0; i < regStrings.size(); i++)
			re[i] = new JTAGRegister(128, 142, JTAGRegister.convertBinToHex(regStrings.get(i)));
		return re;
	}

	/**
	 * init resets the TAP and shifts 208 one bits after PRELOAD. It enables with "00" and issues
	 * ISC_ERASE with "01", waiting about one second before the NOOP. It returns true every time;
	 * failures arrive only as FileIOCtrlException.
	 */
	private boolean init() throws FileIOCtrlException {
		jtag.gotoState(JTAG.TAPSTATE_RESET);
		jtag.write(PRELOAD);
		jtag.SDR(208, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
		// Enable Internal Self-Programming of the Configuration Flash
		iscEnable("00");
		delay(1);
		// Erase Flash
		jtag.write(ISC_ERASE);
		jtag.SDR(8, "01");
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		delay(1000);
		jtag.write(ISC_NOOP);
		return true;
	}

	/**
	 * eraseFlash enables with "08" and issues ISC_ERASE with "0E". It polls busy in 100 ms steps,
	 * then disables and waits a second. It returns true every time.
	 */
	private boolean eraseFlash() throws FileIOCtrlException {
		ui.showAndLogMessage(0, "Erasing flash...", null);
		iscEnable("08");
		// Erase Flash
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		delay(1);
		jtag.write(ISC_ERASE);
		jtag.SDR(8, "0E");
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		delay(1);
		waitForBusy(100);
		// Disable Flash
		jtag.write(ISC_DISABLE);
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		delay(1000);
		jtag.write(ISC_NOOP);
		return true;
	}
	
	//Delay argument is milisecond!
	private boolean waitForBusy(int delay) throws FileIOCtrlException {
		// The loop sleeps before each busy check, so at least one delay always passes. With a
		// delay of 100, timeCnt reaches 30000 on the 300th pass and throws before that pass checks
		// busy. With the delay of 1 used by program, one row may take up to 30000 passes.
		int timeCnt = 0;
		do {
			delay(delay);
			jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
			timeCnt += delay;
			if (timeCnt >= 30000) // Timeout: 30 sec
				throw new FileIOCtrlException(jtag, FileIOCtrl.FILEIOCTRL_NO_MORE_RETRIES);
		} while (checkBusy() == true);
		return false;
	}
	
	private boolean checkBusy() throws FileIOCtrlException {
		jtag.write(LSC_CHECK_BUSY);
		JTAGRegister shiftOut = new JTAGRegister(1, "00");
		shiftOut.setFlag(JTAGRegister.REGFLAG_COMPLETESHIFT);
		jtag.write(shiftOut);
		JTAGRegister re = jtag.read();
		// Only bit 0 of the first raw byte is read as the busy flag.
		if ((re.getContentRaw()[0] & 0x01) != 0x00) // Busy flag is 1
			return true;
		return false;
	}

	/**
	 * An interrupt is swallowed, so the sleep may end early and the caller carries on as if the
	 * time had passed.
	 */
	private void delay(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Shared by init, eraseFlash, program and verify: loads ISC_ENABLE, shifts the 8-bit argument,
	 * then gives five idle clocks.
	 */
	private void iscEnable(String cmd) throws FileIOCtrlException {
		jtag.write(ISC_ENABLE);
		jtag.SDR(8, cmd);
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
	}

	private boolean program(JTAGRegister[] bin) throws FileIOCtrlException {
		ui.showAndLogMessage(0, "Programming...", null);
		ui.transferStarted("");
		iscEnable("08");
		// The address is set once with "04"; no address is shifted per row, so rows go out in
		// array order.
		jtag.write(LSC_INIT_ADDRESS);
		jtag.SDR(8, "04");
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		for (int i = 0; i < bin.length; i++) {
			// Progress counts rows, though it is labelled as bytes.
			ui.transferEvent(i, bin.length, "bytes");
			jtag.write(LSC_PROG_INCR_NV);
			// Every row is followed by idle clocks and a busy poll before the next
			// LSC_PROG_INCR_NV, so a row is never sent while the device reports busy.
			jtag.write(bin[i]);
			jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
			waitForBusy(1);
		}
		ui.transferCompleted(bin.length, "bytes");
		ui.showAndLogMessage(0, "", null);
		return true;
	}

	/*
	 * This method converts the input file into registers of 16 bytes each. The
	 * last register is padded with 0s if the input file length is not a multiple
	 * of 16.
	 */
	JTAGRegister[] createProgRegs(byte[] bin) {
		// Rounds up: 33 bytes give (33 + 15) / 16 = 3 registers.
		int len = (bin.length + 15) / 16;
		JTAGRegister[] re = new JTAGRegister[len];
		byte[] source = Arrays.copyOf(bin, bin.length + (bin.length % 16)); // copyOfRange
																			// below
																			// pads
																			// the
																			// rest
																			// with
																			// 0s
		for (int i = 0; i < len; i++) {
			// copyOfRange fills with zeros past the end of source. For 33 input bytes, source
			// holds 34, and the third register takes bytes 32 to 33 followed by fourteen zeros.
			re[i] = JTAGRegister.createFromByteArray(Arrays.copyOfRange(source, i * 16, i * 16 + 16), 16);
			re[i].setFlag(JTAGRegister.REGFLAG_COMPLETESHIFT);
		}
		return re;
	}

	private boolean verify(JTAGRegister[] bin) throws FileIOCtrlException {
		ui.showAndLogMessage(0, "Verifying...", null);
		ui.transferStarted("");
		iscEnable("08");
		jtag.write(LSC_INIT_ADDRESS);
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		jtag.SDR(8, "04");
		jtag.write(LSC_READ_INCR_NV);
		jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
		// Each pass shifts 128 zero bits to read the next row, in the same order that program
		// wrote them.
		for (int i = 0; i < bin.length; i++) {
			ui.transferEvent(i, bin.length, "bytes");
			jtag.SDR(128, "00000000000000000000000000000000");
			jtag.runTest(JTAG.TAPSTATE_RUNTEST_IDLE, 5);
			// An all-ones mask makes every bit count; the first row that differs stops
			// verification and reports its index.
			if (jtag.read().isMatching(bin[i], new JTAGRegister(128, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) == false) {
				ui.transferFailed("Verification failed at page: " + i, null);
				return false;
			}
		}
		ui.transferCompleted(bin.length, "bytes");
		ui.showAndLogMessage(0, "", null);
		return true;
	}
}
