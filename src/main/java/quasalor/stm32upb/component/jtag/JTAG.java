package quasalor.stm32upb.component.jtag;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

/**
 * JTAG component
 *
 */
public class JTAG extends FileIOCtrl {

    private static final int DEFAULT_JTAG_SPEED = 100;

    private static final int CC_JTAG_SETCONFIG = 0x03;
    private static final int CC_JTAG_GETCONFIG = 0x04;

    private static final int CC_JTAG_READ = 0x10;
    private static final int CC_JTAG_WRITE = 0x11;

    private static final int CC_JTAG_GOTOSTATE = 0x30;
    private static final int CC_JTAG_RUNTEST = 0x31;

    private static final int CC_JTAG_SETDRENDSTATE = 0x40;
    private static final int CC_JTAG_SETDRHEAD = 0x41;
    private static final int CC_JTAG_SETDRTAIL = 0x42;
    private static final int CC_JTAG_SETDRSPLIT = 0x43;
    private static final int CC_JTAG_SETDRSPLITDELAY = 0x44;

    private static final int CC_JTAG_SETIRENDSTATE = 0x50;
    private static final int CC_JTAG_SETIRHEAD = 0x51;
    private static final int CC_JTAG_SETIRTAIL = 0x52;
    private static final int CC_JTAG_SETIRSPLIT = 0x53;
    private static final int CC_JTAG_SETIRSPLITDELAY = 0x54;

    /**
     * Test logic reset state JTAG TAP constant
     */
    public static final int TAPSTATE_RESET = 0x00;

    /**
     * Run test idle state JTAG TAP constant
     */
    public static final int TAPSTATE_RUNTEST_IDLE = 0x01;

    /**
     * Select DR Scan state JTAG TAP constant.
     */
    public static final int TAPSTATE_SELECT_DRSCAN = 0x02;

    /**
     * Capture DR state JTAG TAP constant.
     */
    public static final int TAPSTATE_CAPTURE_DR = 0x03;

    /**
     * Shift DR state JTAG TAP constant.
     */
    public static final int TAPSTATE_SHIFT_DR = 0x04;

    /**
     * Exit 1 DR state JTAG TAP constant.
     */
    public static final int TAPSTATE_EXIT1_DR = 0x05;

    /**
     * Pause DR state JTAG TAP constant.
     */
    public static final int TAPSTATE_PAUSE_DR = 0x06;

    /**
     * Exit 2 DR state JTAG TAP constant
     */
    public static final int TAPSTATE_EXIT2_DR = 0x07;

    /**
     * Update DR state JTAG TAP constant
     */
    public static final int TAPSTATE_UPDATE_DR = 0x08;

    /**
     * Select IR scan state JTAG TAP constant
     */
    public static final int TAPSTATE_SELECT_IRSCAN = 0x09;

    /**
     * Capture IR state JTAG TAP constant
     */
    public static final int TAPSTATE_CAPTURE_IR = 0x0A;

    /**
     * Shift IR state JTAG TAP constant
     */
    public static final int TAPSTATE_SHIFT_IR = 0x0B;

    /**
     * Exit 1 IR state JTAG TAP constant
     */
    public static final int TAPSTATE_EXIT1_IR = 0x0C;

    /**
     * Pause IR state JTAG TAP constant
     */
    public static final int TAPSTATE_PAUSE_IR = 0x0D;

    /**
     * Exit 2 IR state JTAG TAP constant.
     */
    public static final int TAPSTATE_EXIT2_IR = 0x0E;

    /**
     * Update IR state JTAG TAP constant.
     */
    public static final int TAPSTATE_UPDATE_IR = 0x0F;

    /**
     * Used by SIR only; set by setIRLength and independent of the chain structure.
     */
    private int instructionLength = 8;
    private int[] jtagChain;
    private int jtagPosition;

    /**
     * Constructor
     *
     * @param devicemanager DeviceManager instance
     * @param number JTAG interface number
     */
    public JTAG(DeviceManager devicemanager, int number) {
        super(devicemanager, "JTAG" + number);
    }

    public JTAG(DeviceManager devicemanager, int number, String alias) {
        super(devicemanager, "JTAG" + number, alias);
    }

    /**
     * Configure the JTAG interface
     *
     * @param speed JTAG clock speed
     * @param TMS Generic GPIO configuration for TMS
     * @param TCK Generic GPIO configuration for TCK
     * @param TDI Generic GPIO configuration for TDI
     * @param TDO Generic GPIO configuration for TDO
     * @param jtagPosition Position of the target component within JTAG chain
     * @param jtagChain Array of chain structure, each element containing the
     * length of the TAPs IR in bits
     * @throws FileIOCtrlException if communication fails
     */
    public void config(int speed, GPIOConfig TMS, GPIOConfig TCK, GPIOConfig TDI, GPIOConfig TDO, int jtagPosition, int[] jtagChain) throws FileIOCtrlException {
        // Store JTAG position in the chain
        this.jtagPosition = jtagPosition;
        // Store the chain structure array
        this.jtagChain = jtagChain;

        // 36-byte block: speed in byte 0 (only its low 8 bits are sent) and bytes 1-3 zero. Then
        // four 8-byte pin configs at 0x04, 0x0C, 0x14 and 0x1C in TMS, TCK, TDI, TDO order. Each
        // toByteArray result must hold at least 8 bytes.
        byte[] config = new byte[0x24];

        config[0] = (byte) (speed & 0xFF);
        config[1] = 0;
        config[2] = 0;
        config[3] = 0;

        System.arraycopy(TMS.toByteArray(), 0, config, 4, 0x08);
        System.arraycopy(TCK.toByteArray(), 0, config, 0x0C, 0x08);
        System.arraycopy(TDI.toByteArray(), 0, config, 0x14, 0x08);
        System.arraycopy(TDO.toByteArray(), 0, config, 0x1C, 0x08);

        transfer(UDPPORT_CTRL, CC_JTAG_SETCONFIG, config, FILEIOCTRL_ANS_ACK);

        // Generate and set default configuration for JTAG transfers
        setIRHead(generateIRHead());
        // The generators read jtagChain and jtagPosition, so those fields must be stored before
        // this point.
        setIRTail(generateIRTail());
        setDRHead(generateDRHead());
        setDRTail(generateDRTail());
    }

    /**
     * Configure using a data from firmware package.
     *
     * @param node Firmware package node
     * @throws FileIOCtrlException if communication fails
     */
    public void config(FirmwarePackageNode node) throws FirmwarePackageException, FileIOCtrlException {
        if (node.getAlias().equalsIgnoreCase("JTAG") == false) {
            throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
        }

        // Without chainStructure, the chain stays null and the position stays 0. positionInChain
        // is then never read, and all heads and tails are empty.
        int[] jtagChain = null;
        int jtagPosition = 0;
        String chain = null;

        // Try to read JTAG chain structure
        try {
            chain = node.getAttribute("chainStructure").getValueAsString();
        } catch (FirmwarePackageException e) {
            // Do nothing, this is an optional field
        }

        if (chain != null) {
            // If the chain is defined ... parse it
            jtagChain = parseString(chain);
            // Read the position of the target device
            jtagPosition = node.getAttribute("positionInChain").getValueAsInt();
            // Check position
            if ((jtagPosition >= jtagChain.length) || (jtagPosition < 0)) {
                throw new FirmwarePackageException(node, "JTAG chain position is invalid!");
            }
        }

        config(
                DEFAULT_JTAG_SPEED,
                GPIOConfig.parseFromFirmwarePackageNode(node.getNode("tms")),
                GPIOConfig.parseFromFirmwarePackageNode(node.getNode("tck")),
                GPIOConfig.parseFromFirmwarePackageNode(node.getNode("tdi")),
                GPIOConfig.parseFromFirmwarePackageNode(node.getNode("tdo")),
                jtagPosition,
                jtagChain);
    }

    /**
     * Parse a JTAG chain structure string
     *
     * @param chain Chain string
     * @return Array containing defined JTAG chain information
     * @throws FirmwarePackageException if a problem with string parse occurs
     */
    private int[] parseString(String chain) throws FirmwarePackageException {
        // At least one ';' is required: "8" is rejected, "8;" is accepted. Items are trimmed
        // decimal numbers. An empty item, as in "4;;5" or ";5", is rejected.
        if (chain.contains(";") == false) {
            throw new FirmwarePackageException("Syntax error, cannot parse JTAG chain string! " + chain);
        }
        ArrayList<Integer> structure = new ArrayList<>();

        // Remove the trailing ; if present
        if (chain.endsWith(";")) {
            chain = chain.substring(0, chain.length() - 1);
        }

        String[] s = chain.split(";");
        for (String item : s) {
            int tap;
            // Parse integer information
            item = item.trim();
            if (item.isEmpty()) {
                throw new FirmwarePackageException("Syntax error, cannot parse JTAG chain string! " + chain);
            }

            try {
                tap = Integer.parseInt(item);
            } catch (NumberFormatException e) {
                throw new FirmwarePackageException("Syntax error, cannot parse JTAG chain string! " + chain);
            }
            // Add to the JTAG chain structure
            structure.add(tap);
        }

        // Create return array
        int[] ret = new int[structure.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = structure.get(i);
        }

        return ret;
    }

    /**
     * Go to a specified JTAG state
     *
     * @param tapstate JTAG TAP state
     * @throws FileIOCtrlException if communication fails
     */
    public void gotoState(int tapstate) throws FileIOCtrlException {
        byte[] param = new byte[4];
        // Only the low byte of tapstate is sent, padded to 4 bytes.
        param[0] = (byte) tapstate;
        param[1] = 0;
        param[2] = 0;
        param[3] = 0;
        transfer(UDPPORT_CTRL, CC_JTAG_GOTOSTATE, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Run test at defined TAP state with defined number of clock cycles
     *
     * @param tapstate JTAG TAP state
     * @param cycles Number of cycles to execute
     * @throws FileIOCtrlException if communication fails
     */
    public void runTest(int tapstate, int cycles) throws FileIOCtrlException {
        byte[] param = new byte[0x08];
        param[0] = (byte) tapstate;
        param[1] = 0;
        param[2] = 0;
        param[3] = 0;
        // Only the low 16 bits of cycles are sent, so 70000 goes out as 4464.
        param[4] = (byte) (cycles & 0xFF);
        param[5] = (byte) ((cycles & 0xFF00) >> 8);
        param[6] = 0;
        param[7] = 0;

        transfer(UDPPORT_CTRL, CC_JTAG_RUNTEST, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set DR End State
     *
     * @param tapstate JTAG TAP state
     * @throws FileIOCtrlException if communication fails
     */
    public void setDREndState(int tapstate) throws FileIOCtrlException {
        byte[] param = new byte[4];
        param[0] = (byte) tapstate;
        param[1] = 0;
        param[2] = 0;
        param[3] = 0;
        transfer(UDPPORT_CTRL, CC_JTAG_SETDRENDSTATE, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TDR head
     *
     * @param reg JTAG Register
     * @throws FileIOCtrlException if communication fails
     */
    public void setDRHead(JTAGRegister reg) throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_JTAG_SETDRHEAD, reg.getRawData(), FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TDR tail
     *
     * @param reg JTAG Register
     * @throws FileIOCtrlException if communication fails
     */
    public void setDRTail(JTAGRegister reg) throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_JTAG_SETDRTAIL, reg.getRawData(), FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TDR split transfer
     *
     * @param count Number of bits UPB will send at its maximum, "0" disables
     * splitting
     * @throws FileIOCtrlException if communication fails
     */
    public void setDRSplit(int count) throws FileIOCtrlException {
        byte[] param = new byte[2];
        // Low byte first, 16 bits only; 0 turns splitting off.
        param[0] = (byte) (count & 0xFF);
        param[1] = (byte) ((count & 0xFF00) >> 8);
        transfer(UDPPORT_CTRL, CC_JTAG_SETDRSPLIT, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TDR split transfer delay
     *
     * @param delayCnt Number of cycles UPB will delay at its maximum, "0"
     * disables splitting
     * @throws FileIOCtrlException if communication fails
     */
    public void setDRSplitDelay(int delayCnt) throws FileIOCtrlException {
        byte[] param = new byte[2];
        param[0] = (byte) (delayCnt & 0xFF);
        param[1] = (byte) ((delayCnt & 0xFF00) >> 8);
        transfer(UDPPORT_CTRL, CC_JTAG_SETDRSPLITDELAY, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set IR End State
     *
     * @param tapstate JTAG TAP state
     * @throws FileIOCtrlException if communication fails
     */
    public void setIREndState(int tapstate) throws FileIOCtrlException {
        byte[] param = new byte[4];
        param[0] = (byte) tapstate;
        param[1] = 0;
        param[2] = 0;
        param[3] = 0;
        transfer(UDPPORT_CTRL, CC_JTAG_SETIRENDSTATE, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TIR head
     *
     * @param reg JTAG Register
     * @throws FileIOCtrlException if communication fails
     */
    public void setIRHead(JTAGRegister reg) throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_JTAG_SETIRHEAD, reg.getRawData(), FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TIR tail
     *
     * @param reg JTAG Register
     * @throws FileIOCtrlException if communication fails
     */
    public void setIRTail(JTAGRegister reg) throws FileIOCtrlException {
        transfer(UDPPORT_CTRL, CC_JTAG_SETIRTAIL, reg.getRawData(), FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TIR split transfer
     *
     * @param count Number of bits UPB will send at its maximum, "0" disables
     * splitting
     * @throws FileIOCtrlException if communication fails
     */
    public void setIRSplit(int count) throws FileIOCtrlException {
        byte[] param = new byte[2];
        param[0] = (byte) (count & 0xFF);
        param[1] = (byte) ((count & 0xFF00) >> 8);
        transfer(UDPPORT_CTRL, CC_JTAG_SETIRSPLIT, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Set TIR split transfer delay
     *
     * @param delayCnt Number of cycles UPB will delay at its maximum, "0"
     * disables splitting
     * @throws FileIOCtrlException if communication fails
     */
    public void setIRSplitDelay(int delayCnt) throws FileIOCtrlException {
        byte[] param = new byte[2];
        param[0] = (byte) (delayCnt & 0xFF);
        param[1] = (byte) ((delayCnt & 0xFF00) >> 8);
        transfer(UDPPORT_CTRL, CC_JTAG_SETIRSPLITDELAY, param, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Write the given register to JTAG, return no data
     *
     * @param out JTAG register
     * @throws FileIOCtrlException if communication fails
     */
    public void write(JTAGRegister out) throws FileIOCtrlException {
        transfer(UDPPORT_IO, CC_JTAG_WRITE, out.getRawData(), FILEIOCTRL_ANS_WRACK);
    }

    /**
     * Read from JTAG without sending any data
     *
     * @return JTAG register
     * @throws FileIOCtrlException if communication fails
     */
    public JTAGRegister read() throws FileIOCtrlException {
        // A read sends no payload.
        return new JTAGRegister(transfer(UDPPORT_IO, CC_JTAG_READ, null, FILEIOCTRL_ANS_RDACK));
    }

    /**
     * An interrupt ends the sleep early and is discarded, so the thread's interrupt flag stays
     * cleared.
     */
    public void delay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * The IR head covers the instruction registers of devices after the target and is filled with
     * ones (the bypass instruction). For example, with chain [4,5,8] at position 1, the IR head is
     * 8 bits "FF" and the IR tail is 4 bits "F".
     */
    public JTAGRegister generateIRHead() {
        // A chain of a single device, or no chain at all, needs no padding.
        if (jtagChain != null && jtagChain.length > 1) {
            int len = 0;
            // Sum total length of all the devices after current position
            for (int i = jtagPosition + 1; i < jtagChain.length; i++) {
                len += jtagChain[i];
            }
            // Create a dummy register
            String data = generateDummy(len);
            return new JTAGRegister(len, data);
        }
        return new JTAGRegister(0, "");
    }

    public JTAGRegister generateIRTail() {
        if (jtagChain != null && jtagChain.length > 1) {
            int len = 0;
            // Sum total length of all the devices before current position
            for (int i = 0; i < jtagPosition; i++) {
                len += jtagChain[i];
            }
            // Create a dummy register
            String data = generateDummy(len);
            return new JTAGRegister(len, data);
        }
        return new JTAGRegister(0, "");
    }

    /**
     * Each bypassed device adds one DR bit. For the chain [4,5,8] at position 1, DR head and DR
     * tail are 1 bit each.
     */
    public JTAGRegister generateDRHead() {
        if (jtagChain != null && jtagChain.length > 1) {
            // All devices after current position
            int len = jtagChain.length - jtagPosition - 1;
            // Can simply fill with dummy length
            String data = generateDummy(len);
            return new JTAGRegister(len, data);
        }
        return new JTAGRegister(0, "");
    }

    public JTAGRegister generateDRTail() {
        if (jtagChain != null && jtagChain.length > 1) {
            // All devices before current position
            String data = generateDummy(jtagPosition);
            return new JTAGRegister(jtagPosition, data);
        }
        return new JTAGRegister(0, "");
    }

    private String generateDummy(int len) {
        StringBuilder sb = new StringBuilder();

        // Number of hex digits needed to cover len bits
        int count = (len % 4) > 0 ? (len / 4) + 1 : (len / 4);

        for (int i = 0; i < count; i++) {
            sb.append('F');
        }

        return sb.toString();
    }

    public void setIRLength(int length) {
        instructionLength = length;
    }

    public void SIR(String code) throws FileIOCtrlException {
        // Each instruction shift ends in Update-IR and uses the current instructionLength.
        write(new JTAGRegister(instructionLength, JTAGRegister.REGFLAG_INSTRUCTIONREG | JTAGRegister.REGFLAG_COMPLETESHIFT, code));
    }

    public void SDR(int length, String data) throws FileIOCtrlException {
        write(new JTAGRegister(length, JTAGRegister.REGFLAG_COMPLETESHIFT, data));
    }

    public void TEST(int cycles) throws FileIOCtrlException {
        runTest(TAPSTATE_RUNTEST_IDLE, cycles);
    }

    public void TEST(int cycles, int millis) throws FileIOCtrlException {
        runTest(TAPSTATE_RUNTEST_IDLE, cycles);
        delay(millis);
    }

    public boolean MATCH(int length, String value, String mask) throws FileIOCtrlException {
        // Compares the next register read from the device against value, only where mask allows.
        // Value and mask are built with the given length.
        JTAGRegister reg = read();
        JTAGRegister cmp = new JTAGRegister(length, value);
        JTAGRegister msk = new JTAGRegister(length, mask);

        return reg.isMatching(cmp, msk);
    }

    public String[] detectDevices(int limit) throws FileIOCtrlException {
        ArrayList<String> devices = new ArrayList<String>();

        // Empty head and tail let the scan see the whole chain, and ending in Shift-DR keeps each
        // write and read shifting the same path. The chain head and tail set by config are not
        // restored afterwards.
        JTAGRegister dummy = new JTAGRegister(0, "");
        setDRHead(dummy);
        setDRTail(dummy);
        setDREndState(JTAG.TAPSTATE_SHIFT_DR);

        gotoState(JTAG.TAPSTATE_SHIFT_DR);

        JTAGRegister out;
        JTAGRegister resp;

        // The count stops the loop only when it reaches 0. A limit of 0 or below leaves the loop
        // to end only at the all-ones check or an error.
        int count = limit;

        while (count != 0) {
            // Shift a single 1 in and read the bit that comes out. A device without IDCODE gives 0
            // (one bypass bit). An IDCODE device gives 1, because bit 0 of an IDCODE is always 1.
            out = new JTAGRegister(1, "1");
            write(out);

            resp = read();
            if (resp.toString().equals("0x00")) {
                // Device responded with 0 unknown device found
                devices.add("Unknown");
            } else if (resp.toString().equals("0x01")) {
                // Device responded with 1 - device is IDCODE type
                out = new JTAGRegister(31, "7FFFFFFF");
                write(out);
                resp = read();
                // If the 31 shifted-in ones all come back, no further device is in the chain.
                if (resp.toString().equalsIgnoreCase("0x7FFFFFFF")) {
                    // Only the shifted-in ones came back, no more devices follow
                    break;
                } else if (resp.getLength() == 31) {
                    // IDCODE has maximum of 32 bits, one has been shifted already
                    int id = (Integer.parseInt(resp.toString().substring(2), 16) << 1) + 1;
                    devices.add(String.format("0x%08X", id));
                } else {
                    // Error exits leave the TAP in Shift-DR; only the normal path below resets it.
                    throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
                }
            } else {
                throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
            }

            count--;
        }
        // The TAP is reset after a normal scan, including after the break.
        gotoState(JTAG.TAPSTATE_RESET);
        return devices.toArray(new String[0]);
    }

    /**
     * Number of JTAG devices before current device
     *
     * @return Number of JTAG devices before the current one, if JTAG chain is
     * not set, return 0
     */
    public int deviceCountBefore() {
        // If chain is not specified, position is 0
        return jtagPosition;
    }

    /**
     * Number of JTAG devices after current device
     *
     * @return Number of JTAG devices after the current one; the JTAG chain
     * must be set
     */
    public int deviceCountAfter() {
        // Requires a configured chain: when jtagChain is null this throws NullPointerException.
        return jtagChain.length - jtagPosition - 1;
    }

}
