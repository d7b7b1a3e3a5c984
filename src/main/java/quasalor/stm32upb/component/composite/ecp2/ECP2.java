/*
 * Erases, programs, verifies and ID-checks an SPI flash reached through an ECP2 device on a JTAG
 * chain. config must run first: it sets the operation, the expected ID code and mask, and the JTAG
 * link settings. programAndVerify then chains step methods with short-circuit &&, so the first
 * false stops the rest. Every SPI flash command goes through shiftSPIData, which packs the
 * command, data and answer space into one JTAG data register. Status polling through readStatusReg
 * paces each write, and timeouts or bad answers throw FileIOCtrlException.
 */
package quasalor.stm32upb.component.composite.ecp2;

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

public class ECP2 implements ProgrammableComponent {

    // Autonomous instructions
    private static final String EXTEST = "D5";
    private static final String INTEST = "2C";
    private static final String CLAMP = "20";
    private static final String HIGH_Z = "18";
    private static final String BPRELOAD = "1C";
    // In-System configuration instructions
    private static final String ISC_ENABLE = "15";
    private static final String ISC_DISABLE = "1E";
    private static final String ISC_ADDRESS_SHIFT = "01";
    private static final String ISC_ERASE = "03";
    private static final String ISC_PROGRAM = "07";
    private static final String ISC_READ = "0A";
    private static final String ISC_PROGRAM_ASIC = "A6";
    private static final String ISC_READ_ASIC = "AB";
    private static final String ISC_PROGRAM_USERCODE = "1A";
    private static final String USERCODE = "17";
    private static final String ISC_PROGRAM_SECURITY = "09";
    private static final String ISC_PROGRAM_DONE = "2F";
    private static final String ISC_ERASE_DONE = "24";
    // Connectivity instructions
    private static final String IDCODE = "16";
    private static final String BYPASS = "FF";
    private static final String ISC_NOOP = "30";
    private static final String PROGRAM_SPI = "3A";
    // LSCC-specific in-system configuration instructions
    private static final String LSCC_PROGRAM_INCR_RTI = "67";
    private static final String LSCC_READ_INCR_RTI = "6A";
    private static final String LSCC_TRANSPARENT_ENABLE = "75";
    private static final String LSCC_BITSTREAM_BURST = "02";
    private static final String LSCC_RESET_ADDRESS = "21";
    private static final String LSCC_REFRESH = "23";
    private static final String LSCC_ERASE_ROW = "05";
    private static final String LSCC_PROGRAM_CTRL0 = "47";
    private static final String LSCC_READ_CTRL0 = "4A";
    private static final String LSCC_PROGRAM_ERR_MASK = "68";
    private static final String LSCC_READ_ERR_MASK = "6B";
    private static final String LSCC_RESET_CRC = "12";
    private static final String LSCC_READ_CRC = "73";
    private static final String LSCC_READ_STATUS = "53";
    private static final String LSCC_IPA = "32";
    private static final String LSCC_IPTESTA = "33";
    private static final String LSCC_IPB = "38";
    private static final String LSCC_IPTESTB = "39";
    private static final String LSCC_MANUFACTURING_SHIFT = "80";
    private static final String LSCC_ERASE_ALL = "10";
    private static final String LSCC_PROGRAM_PES = "0F";
    private static final String LSCC_READ_PES = "11";
    private static final String LSCC_USER_LOGIC_RESET = "22";
    // ASIC-specific in-system configuration instructions
    private static final String KEY_PROGRAM = "C0";
    private static final String LOCK_PROGRAM = "C1";
    private static final String TEST_PROGRAM = "C2";
    private static final String REDUNDANT_PROGRAM = "C3";
    private static final String KEY_READ = "C4";
    private static final String LOCK_READ = "C5";
    private static final String TEST_READ = "C6";
    private static final String REDUNDANT_READ = "C7";
    // ECP2 Flash Programmer programming instructions
    private static final String X_PROGRAM_ENABLE = "35";
    // Members
    private JTAG jtag;
    private Operation operation;
    /**
     * Hex strings, each read as a 32-bit JTAGRegister in readIDCode.
     */
    private String idcode;
    private String idmask;
    /**
     * Set at the start of every programAndVerify call. readIDCode, program, verify and
     * eraseSPIFlash dereference it, so they rely on that call having run.
     */
    private UserInterface ui;

    public ECP2(final DeviceManager manager) {
        this.jtag = new JTAG(manager, 0);
    }

    @Override
    public void config(final FirmwarePackageNode node) throws FirmwarePackageException, FileIOCtrlException {
        try {
            // Unrecognised operation text is rethrown as FirmwarePackageException tied to the
            // node, so callers see package errors rather than IllegalArgumentException.
            this.operation = Operation.parseString(node.getAttribute("operation").getValueAsString());
        } catch (final IllegalArgumentException e) {
            throw new FirmwarePackageException(node, e.getMessage());
        }
        this.idcode = node.getAttribute("idcode").getValueAsString();
        this.idmask = node.getAttribute("idmask").getValueAsString();

        this.jtag.config(node.getNode("jtag"));
        // 8 bits matches the two-hex-digit instruction constants below, such as IDCODE = "16".
        this.jtag.setIRLength(8);
        this.jtag.setDREndState(JTAG.TAPSTATE_PAUSE_DR);
        this.jtag.setIREndState(JTAG.TAPSTATE_PAUSE_IR);
        this.jtag.gotoState(JTAG.TAPSTATE_RESET); // RESET
        this.jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE); // IDLE
    }

    @Override
    public boolean programAndVerify(final byte[] bin, final FirmwarePackageNode node, final UserInterface ui,
            final boolean verify) throws FirmwarePackageException, FileIOCtrlException {
        this.ui = ui;
        // Switching on a null operation throws NullPointerException, so config must have
        // succeeded. gotoReset, init, deinit, erase and program always return true. A false result
        // therefore comes only from readIDCode, verify or the default case, which handles
        // HOLD_RESET and RELEASE_RESET. With verify=false, ERASE_AND_PROGRAM is the same chain
        // minus verify(bin).
        switch (this.operation) {
            case ERASE: {
                return gotoReset() && readIDCode() && init() && erase() && gotoReset();
            }
            case ERASE_AND_PROGRAM: {
                return (verify ? gotoReset() && readIDCode() && init() && erase() && program(bin) && verify(bin)
                        && deinit() : gotoReset() && readIDCode() && init() && erase() && program(bin) && deinit());
            }
            case READ_ID: {
                return gotoReset() && readIDCode() && gotoReset();
            }
            case VERIFY: {
                return gotoReset() && readIDCode() && init() && verify(bin) && gotoReset();
            }
            default: {
                ui.showAndLogMessage(-2, "Unsupported operation: " + this.operation.toString(), null);
                return false;
            }
        }
    }

    /**
     * Always returns true so it can sit in the && chains.
     */
    private boolean gotoReset() throws FileIOCtrlException {
        this.jtag.gotoState(JTAG.TAPSTATE_RESET);
        return true;
    }

    /**
     * Loads IDCODE, shifts 32 one-bits through the data register and compares the captured value
     * with idcode under idmask. A null read fails without a message.
     */
    private boolean readIDCode() throws FileIOCtrlException {
        this.jtag.SIR(IDCODE);
        this.jtag.SDR(32, "FFFFFFFF");
        final JTAGRegister reg = this.jtag.read();
        if (reg == null) {
            return false;
        }
        this.ui.showAndLogMessage(0, "ECP2 JTAG ID Code : " + reg.toString(), null);
        this.ui.showMessage(0, "", null);
        if (!reg.isMatching(new JTAGRegister(32, this.idcode), new JTAGRegister(32, this.idmask))) {
            this.ui.showAndLogMessage(-2, "JTAG ID code is wrong!", null);
            return false;
        }
        return true;
    }

    /**
     * eraseFpga must come first. enterSPIFlashMode then resets the TAP and reapplies the end
     * states before switching the device to SPI access.
     */
    private boolean init() throws FileIOCtrlException {
        eraseFpga();
        enterSPIFlashMode();
        return true;
    }

    private boolean deinit() throws FileIOCtrlException {
        this.jtag.SIR(BYPASS); // Wake-up device
        this.jtag.TEST(32, 20);
        this.jtag.gotoState(JTAG.TAPSTATE_RESET);
        return true;
    }

    private boolean erase() throws FileIOCtrlException {
        eraseSPIFlash();
        return true;
    }

    /**
     * Writes bin in 256-byte pages. The 3-byte big-endian address is currPage in the top two bytes
     * and zero in the low byte, so each page starts at currPage*256. Example: 600 bytes give pages
     * 0, 1 and 2 of 256, 256 and 88 bytes, and page 2 is sent as 00 02 00 = 0x000200.
     */
    private boolean program(final byte[] bin) throws FileIOCtrlException {
        this.ui.showAndLogMessage(0,
                String.format("ECP2 Flash Programmer Base=0x00000000, Size=0x%08X", bin.length), null);
        this.ui.showAndLogMessage(0, "Programming...", null);
        this.ui.transferStarted("");

        int remainingSize = bin.length;
        int currPage = 0;

        while (remainingSize > 0) {
            final int bytesToSend = remainingSize < 256 ? remainingSize : 256;
            final byte[] data = new byte[3 + bytesToSend];
            data[2] = 0;
            data[1] = (byte) (currPage & 0xFF);
            data[0] = (byte) ((currPage >> 8) & 0xFF);
            System.arraycopy(bin, currPage * 256, data, 3, bytesToSend);
            // Waits for the previous page's write before write-enabling. Calling it after
            // setSPIWriteEnable would spin, because checkWriteInProgress counts the write-enable
            // bit as busy.
            waitToComplete(1);
            setSPIWriteEnable();
            shiftSPIData((byte) 0x02, data, 0);

            // Reports the bytes finished before this page: 0, 256 and 512 for the 600-byte
            // example. transferCompleted then reports the full length.
            this.ui.transferEvent(bin.length - remainingSize, bin.length, "bytes");
            currPage++;

            remainingSize -= bytesToSend;
        }

        this.ui.transferCompleted(bin.length, "bytes");
        this.ui.showAndLogMessage(0, "", null);
        return true;
    }

    /**
     * Reads each page back with command 0x03, using the same 3-byte addressing as program, and
     * compares it with bin. The first differing byte calls transferFailed and returns false. One
     * wait before the loop covers any write still pending.
     */
    private boolean verify(final byte[] bin) throws FileIOCtrlException {
        this.ui.showAndLogMessage(0, "Verifying...", null);
        this.ui.transferStarted("");
        waitToComplete(1);

        int remainingSize = bin.length;
        int currPage = 0;

        while (remainingSize > 0) {

            final int bytesToSend = remainingSize < 256 ? remainingSize : 256;
            final byte[] data = new byte[3];
            data[2] = 0;
            data[1] = (byte) (currPage & 0xFF);
            data[0] = (byte) ((currPage >> 8) & 0xFF);
            final byte[] resp = shiftSPIData((byte) 0x03, data, bytesToSend);

            for (int i = 0; i < bytesToSend; i++) {
                if (resp[i] != bin[currPage * 256 + i]) {
                    this.ui.transferFailed("Data is not matching.", null);
                    return false;
                }
            }
            this.ui.transferEvent(bin.length - remainingSize, bin.length, "bytes");
            currPage++;

            remainingSize -= bytesToSend;
        }
        this.ui.transferCompleted(bin.length, "bytes");
        this.ui.showAndLogMessage(0, "", null);
        return true;
    }

    /**
     * Runs a fixed JTAG instruction sequence and ends with BYPASS loaded. The 643-bit shift and
     * the TEST arguments are passed through unchanged.
     */
    private void eraseFpga() throws FileIOCtrlException {
        this.jtag.SIR(BPRELOAD);
        this.jtag.SDR(643,
                "7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        this.jtag.SIR(LSCC_REFRESH);
        this.jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE);
        this.jtag.SIR(ISC_ENABLE);
        this.jtag.TEST(5, 20);
        this.jtag.SIR(LSCC_RESET_ADDRESS);
        this.jtag.TEST(5, 20);
        this.jtag.SIR(ISC_PROGRAM_USERCODE);
        this.jtag.SDR(32, "FFFFFFFF");
        this.jtag.TEST(5, 20);
        this.jtag.SIR(USERCODE);
        this.jtag.SDR(32, "FFFFFFFF");
        this.jtag.SIR(ISC_ERASE);
        this.jtag.TEST(5, 20);
        this.jtag.SIR(USERCODE);
        this.jtag.SDR(32, "FFFFFFFF");
        this.jtag.SIR(ISC_PROGRAM_DONE);
        this.jtag.TEST(5, 20);
        this.jtag.SIR(ISC_DISABLE);
        this.jtag.TEST(5, 20);
        this.jtag.SIR(BYPASS);
        this.jtag.TEST(100, 50);
    }

    /**
     * Switches the device to SPI access with PROGRAM_SPI. Then, in order, it sends command 0xAB
     * with no data, sets write enable, and sends command 0x01 with two zero bytes. Afterwards only
     * status bits 0 and 1 may be set: 0x00 or 0x03 pass, 0x1C throws FILEIOCTRL_BAD_ANSWER.
     */
    private void enterSPIFlashMode() throws FileIOCtrlException {
        this.jtag.setDREndState(JTAG.TAPSTATE_PAUSE_DR);
        this.jtag.setIREndState(JTAG.TAPSTATE_PAUSE_IR);
        this.jtag.gotoState(JTAG.TAPSTATE_RESET); // RESET
        this.jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE); // IDLE
        this.jtag.SIR(BYPASS); // Wake-up device
        this.jtag.TEST(32, 20);
        this.jtag.SIR(PROGRAM_SPI); // Enable programming through SPI
        this.jtag.TEST(32, 20);
        shiftSPIData((byte) 0xAB, null, 0);
        setSPIWriteEnable();
        shiftSPIData((byte) 0x01, new byte[] {
                0x00, 0x00
        }, 0);
        final byte b = readStatusReg();
        if ((b & 0xFC) != 0) {
            throw new FileIOCtrlException(this.jtag, FileIOCtrl.FILEIOCTRL_BAD_ANSWER);
        }
    }

    /**
     * Writes the first len bits split from reg with flag 32 set, then returns the next read from
     * the JTAG link.
     */
    private JTAGRegister shiftSPIDataWithoutLatch(final JTAGRegister reg, final int len) throws FileIOCtrlException {
        final JTAGRegister temp = reg.split(len);
        temp.setFlag(32);
        this.jtag.write(temp);
        return this.jtag.read();
    }

    /**
     * The register carries header bits for the devices before this one, plus 8 bits per answer
     * byte and one dummy bit when an answer is expected. Example: readStatusReg with one device
     * before asks for 1 + 8 + 1 = 10 extra bits. With retLen 0 the answer is ignored and an empty
     * array is returned.
     */
    private byte[] shiftSPIData(final byte cmd, final byte[] data, final int retLen) throws FileIOCtrlException {
        if (retLen < 0) {
            throw new FileIOCtrlException(this.jtag, FileIOCtrl.FILEIOCTRL_WRONG_ARGUMENT);
        }
        final int header = this.jtag.deviceCountBefore();
        final int retLenDummy = retLen > 0 ? 1 : 0; // Need to add additional clock cycle when expecting return data
        final JTAGRegister reg = createSPIDataRegister(cmd, data, header + retLen * 8 + retLenDummy); // Create data
        shiftSPIDataWithoutLatch(reg, header); // The data is latched later
        this.jtag.write(reg);

        final JTAGRegister ans = this.jtag.read();

        if (retLen > 0) {
            // Shift out the return data
            final int tail = this.jtag.deviceCountAfter();
            final JTAGRegister dummy = JTAGRegister.createDummy(tail, (byte) 0);
            dummy.setFlag(8); // Activate chip select at the last byte
            ans.append(shiftSPIDataWithoutLatch(dummy, tail));
            ans.shiftRight(tail + retLenDummy); // Cut off instruction part from the beginning and device bypass from
                                                // end
            ans.swapBits();
            final byte[] ret = new byte[retLen];
            // Offset 5 skips the prefix built by createSPIDataRegister: two length bytes, two more
            // fixed bytes and the command byte. Any data bytes are skipped too, so verify's 3-byte
            // address gives offset 8.
            System.arraycopy(ans.getRawData(), data == null ? 5 : 5 + data.length, ret, 0, ret.length);
            return ret;
        } else {
            return new byte[0];
        }
    }

    /**
     * Byte layout: bits 0-1 hold the total bit count little-endian, byte 2 is 8, byte 3 is 0, byte
     * 4 is the command, then data, then the dummy bits rounded up to whole bytes. Empty data is
     * treated like null. Example: a 256-byte page plus 3 address bytes with dummy 0 gives len = 8
     * + 2072 = 2080 = 0x0820, so byte 0 is 0x20 and byte 1 is 0x08. The bits are then swapped,
     * matching the swapBits applied to the answer in shiftSPIData.
     */
    private JTAGRegister createSPIDataRegister(final byte cmd, final byte[] data, final int dummy) {
        final byte[] input;
        int len;
        if (data != null && data.length > 0) {
            final int dBytes = (dummy + 7) / 8;
            input = new byte[5 + data.length + dBytes];
            len = 8 + data.length * 8 + dummy;
            System.arraycopy(data, 0, input, 5, data.length);
        } else {
            final int dBytes = (dummy + 7) / 8;
            input = new byte[5 + dBytes];
            len = 8 + dummy;
        }
        input[0] = (byte) (len & 0xFF);
        input[1] = (byte) ((len & 0xFF00) >> 8);
        input[2] = (byte) 8;
        input[3] = 0;
        input[4] = cmd;

        final JTAGRegister re = new JTAGRegister(input);
        re.swapBits();
        return re;
    }

    /**
     * Brackets command 0xC7 with 10 ms pauses after write enable. It then polls every 100 ms,
     * which gives up to 300 polls before waitToComplete's 30000 ms limit.
     */
    private boolean eraseSPIFlash() throws FileIOCtrlException {
        this.ui.showAndLogMessage(0, "Erasing ECP2 Flash...", null);
        this.ui.showAndLogMessage(0, "", null);
        setSPIWriteEnable();
        delay(10);
        shiftSPIData((byte) 0xC7, null, 0);
        delay(10);
        waitToComplete(100);
        return true;
    }

    /**
     * Sends 0x06, then polls until status bit 0x02 is set, sleeping 1 ms between reads. After 1000
     * failed reads it throws FILEIOCTRL_NO_MORE_RETRIES.
     */
    private void setSPIWriteEnable() throws FileIOCtrlException {
        shiftSPIData((byte) 0x06, null, 0);

        int timeCnt = 0;
        while (!((readStatusReg() & 0x02) != 0)) {
            delay(1);
            timeCnt++;
            if (timeCnt >= 1000) {
                throw new FileIOCtrlException(this.jtag, FileIOCtrl.FILEIOCTRL_NO_MORE_RETRIES);
            }
        }
    }

    /**
     * Always sleeps before the first status read. Only the requested sleep counts toward the 30000
     * ms limit, not the time spent on SPI reads, so delay 1 allows up to 29999 status reads before
     * the throw.
     */
    private void waitToComplete(final int delay) throws FileIOCtrlException {
        int timeCnt = 0;
        do {
            delay(delay);
            timeCnt += delay;
            if (timeCnt >= 30000) {
                throw new FileIOCtrlException(this.jtag, FileIOCtrl.FILEIOCTRL_NO_MORE_RETRIES);
            }
        } while (checkWriteInProgress());
    }

    /**
     * Counts bit 0 or bit 1 as busy: 0x01 and 0x02 both keep waitToComplete looping, and only 0x00
     * in those bits ends it.
     */
    private boolean checkWriteInProgress() throws FileIOCtrlException {
        return (readStatusReg() & 0x03) != 0;
    }

    private byte readStatusReg() throws FileIOCtrlException {
        return shiftSPIData((byte) 0x05, null, 1)[0];
    }

    /**
     * An interrupt only cuts this sleep short. The polling loops still add the full msec to their
     * counters.
     */
    private void delay(final int msec) {
        try {
            Thread.sleep(msec);
        } catch (final InterruptedException e) {
        }
    }

    @Override
    public void reset() throws FileIOCtrlException {
        this.jtag.reset();
    }

    @Override
    public String[][] getStatistics() throws FileIOCtrlException {
        return new String[][] {
            this.jtag.getGeneralStatistics()
        };
    }
}
