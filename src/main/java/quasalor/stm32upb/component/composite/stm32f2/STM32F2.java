/*
 * Erases, programs and verifies the flash of an STM32F2 over JTAG, or only reads its IDs, by
 * scanning the ARM debug port's DPACC and APACC registers through a JTAG object. config must run
 * first, since it sets the operation and the expected ID code and brings the TAP to Run-Test/Idle.
 * programAndVerify checks the JTAG and MEM-AP IDs, sets up CTRL/STAT and CSW, halts the core, runs
 * the operation, then resets and releases the core. Single words go through writeWord and
 * readWord, which load TAR and then scan DRW, while bulk transfers batch prebuilt TAR/DRW scans
 * with auto-increment on. currentBank caches the AP bank last written to SELECT, and ui is
 * replaced on each programAndVerify call.
 */
package quasalor.stm32upb.component.composite.stm32f2;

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

public class STM32F2 implements ProgrammableComponent
{

    /**
     * Instruction codes as hex strings for the 4-bit IR set in config, passed to jtag.SIR.
     */
    public static String IDCODE = "E";
    public static String ABORT = "8";
    public static String DPACC = "A";
    public static String APACC = "B";
    public static String BYPASS = "F";

    /**
     * Port register offsets; only their bits 2 and 3 are used, going into header bits 1 and 2 of
     * each scan.
     */
    public static byte DPREG_CTRLSTAT = 4;
    public static byte DPREG_SELECT = 8;
    public static byte APREG_CSW = 0;
    public static byte APREG_TAR = 4;
    public static byte APREG_DRW = 12;

    public static int FLASH_KEY = 0x40023C04; /* F2 base address = 0x40023C00 */
    public static int FLASH_SR = 0x40023C0C;
    public static int FLASH_CR = 0x40023C10;

    private JTAG jtag;
    private Operation operation;
    private UserInterface ui;

    /**
     * readIDCode compares the device ID with idcode only on the bits set in idmask.
     */
    private String idcode;
    private String idmask;

    /**
     * Compared by reference in setBank, so a repeat of the same literal skips the SELECT write;
     * null before the first setBank.
     */
    private String currentBank;
    private String currentIr;

    public STM32F2(DeviceManager manager)
    {
        jtag = new JTAG(manager, 0);
    }

    /**
     * Must run before programAndVerify. An unknown operation string is rethrown as
     * FirmwarePackageException tied to this node. The TAP then gets a 4-bit IR, ends every scan in
     * Run-Test/Idle, and is walked through Test-Logic-Reset into Run-Test/Idle.
     */
    @Override
    public void config(FirmwarePackageNode node) throws FileIOCtrlException, FirmwarePackageException
    {
        try
        {
            operation = Operation.parseString(node.getAttribute("operation").getValueAsString());
        }
        catch(IllegalArgumentException e)
        {
            throw new FirmwarePackageException(node, e.getMessage());
        }
        idcode = node.getAttribute("idcode").getValueAsString();
        idmask = node.getAttribute("idmask").getValueAsString();
        jtag.config(node.getNode("jtag"));
        jtag.setIRLength(4);
        jtag.setDREndState(JTAG.TAPSTATE_RUNTEST_IDLE);
        jtag.setIREndState(JTAG.TAPSTATE_RUNTEST_IDLE);
        jtag.gotoState(JTAG.TAPSTATE_RESET);
        jtag.gotoState(JTAG.TAPSTATE_RUNTEST_IDLE);
    }

    @Override
    public void reset() throws FileIOCtrlException
    {
        jtag.reset();
    }

    @Override
    public String[][] getStatistics() throws FileIOCtrlException
    {
        return new String[][] { jtag.getGeneralStatistics() };
    }

    /**
     * Stores ui first because every helper reports through it. The order matters: ID code,
     * CTRL/STAT, MEM-AP ID in bank F, CSW in bank 0, then the halt, which is itself a memory write
     * needing that setup. A failed ID check returns false before the core is touched.
     */
    @Override
    public boolean programAndVerify(byte[] bin
            , FirmwarePackageNode node
            , UserInterface ui
            , boolean verify) throws FileIOCtrlException, FirmwarePackageException
    {
        this.ui = ui;
        jtag.gotoState(JTAG.TAPSTATE_RESET);

        if(!readIDCode())
        {
            return false;
        }
        initCtrlStatRegister();
        if(!checkMemApId())
        {
            return false;
        }
        initCswRegister();

        haltArm();

        boolean success = false;
        switch (operation)
        {
            case ERASE:
                success = eraseFlash();
                break;
            case ERASE_AND_PROGRAM:
                if (verify) {
                    // && stops at the first failing step, so a failed erase skips programming and
                    // a failed program skips verify.
                    success = eraseFlash() && program(bin) && verify(bin);
                } else success = eraseFlash() && program(bin);
                break;
            case READ_ID:
                success = true;
                break;
            case VERIFY:
                success = verify(bin);
                break;
            default:
                ui.showAndLogMessage(-2, "Unsupported operation: " + operation.toString(), null);
                success = false;
                break;
        }

        // Runs whatever success is, but an exception thrown above skips this cleanup.
        resetArm();
        unhaltArm();
        jtag.gotoState(JTAG.TAPSTATE_RESET);
        return success;
    }

    /**
     * Returns false with no message if the lock bit stays set after unlocking. Otherwise it starts
     * the erase and polls every 100 ms for at most 300 tries, about 30 seconds, before reporting a
     * timeout; a nonzero error field also fails.
     */
    private boolean eraseFlash() throws FileIOCtrlException
    {
        ui.showAndLogMessage(0, "Erasing flash...", null);
        clearFlashStatus();

        flashUnlock();
        if(isFlashLocked())
        {
            return false;
        }

        executeFlashErase();
        if(!waitUntilFlashReady(100,300))
        {
            ui.showAndLogMessage(0, "Flash erase timeout.", null);
            return false;
        }
        int errors = checkProgrammingErrors();
        if(errors != 0)
        {
            ui.showAndLogMessage(0, "Flash operation error: " + errors, null);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * The two key words are written to FLASH_KEY back to back in this order; isFlashLocked then
     * shows whether the unlock took.
     */
    private void flashUnlock() throws FileIOCtrlException
    {
        writeWord(FLASH_KEY, 0x45670123);
        writeWord(FLASH_KEY, 0xCDEF89AB);
    }

    /**
     * True when bit 31 of FLASH_CR is set.
     */
    private boolean isFlashLocked() throws FileIOCtrlException
    {
        if((getFlashCr() & 0x80000000) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private int getFlashCr() throws FileIOCtrlException
    {
        return readWord(FLASH_CR);
    }

    private void clearFlashStatus() throws FileIOCtrlException
    {
        writeWord(FLASH_SR, 0xF3);
    }

    private void executeFlashErase() throws FileIOCtrlException
    {
        writeWord(FLASH_CR, 0x00010204);
    }

    /**
     * Returns true on the first read with bit 16 of FLASH_SR clear, even before any sleep; with
     * tryCount 0 it returns false without reading.
     */
    private boolean waitUntilFlashReady(int checkDelay, int tryCount) throws FileIOCtrlException
    {
        for(int tries = 0; tries < tryCount; tries++)
        {
            int sr = getFlashSr();
            if((sr & 0x00010000) == 0)
            {
                return true;
            }
            delay(checkDelay);
        }
        return false;
    }

    private void delay(int msec)
    {
        try {
            Thread.sleep(msec);
             }catch(InterruptedException e) {}
    }

    /**
     * Returns bits 7..4 of FLASH_SR as a number, e.g. a status of 0x000000A0 gives 10.
     */
    private int checkProgrammingErrors() throws FileIOCtrlException
    {
        int errors = getFlashSr();
        errors &= 0x000000F0;
        errors >>>= 4;
        return errors;
    }

    private int getFlashSr() throws FileIOCtrlException
    {
        return readWord(FLASH_SR);
    }

    /**
     * Only checks the lock and fails if it is set, so the flash must already be unlocked, as
     * eraseFlash leaves it. The words go out as TAR/DRW scans in groups of 58, then programming is
     * switched off and the error bits are read once.
     */
    private boolean program(byte[] bin) throws FileIOCtrlException
    {
        ui.showAndLogMessage(0, "Programming...", null);
        ui.transferStarted("");
        if(isFlashLocked())
        {
            ui.transferFailed("Cannot program, flash is locked.", null);
            return false;
        }
        clearFlashStatus();
        enableFlashProgram();

        // A last partial word is filled up with 0xFF. For example, 10 bytes give 3 words.
        int[] binWords = byteArrayToIntArray(bin);

        JTAGRegister[] progRegs = createFirmwareRegisters(binWords, false);
        JTAGRegister[] splitRegs = groupToSplitRegisters(progRegs);

        // 35 matches the 35-bit read register of getReadRegister, a 3-bit header plus a 32-bit
        // word; the delay is 64 here and 0 in verify.
        jtag.setDRSplit(35);
        jtag.setDRSplitDelay(64);
        // Auto-increment is turned off again afterwards because readWord scans DRW twice for one
        // value, and with it on TAR would move between those scans.
        setAutoIncrement(true);
        for(int i = 0; i < splitRegs.length; i++)
        {
            ui.transferEvent(i, splitRegs.length, "registers");
            jtag.write(splitRegs[i]);
        }
        ui.transferCompleted(splitRegs.length, "registers");
        ui.showAndLogMessage(0, "", null);
        setAutoIncrement(false);

        disableFlashProgram();
            
        int errors = checkProgrammingErrors();
        if(errors != 0)
        {
            ui.showAndLogMessage(0, "Flash operation error: " + errors, null);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Puts a TAR write before every 1024th DRW word, starting at 0x08000000 and adding 4 per word.
     * For 2050 words resultLen is 2053: TAR 0x08000000, 1024 DRW, TAR 0x08001000, 1024 DRW, TAR
     * 0x08002000, 2 DRW.
     */
    private JTAGRegister[] createFirmwareRegisters(int[] binWords, boolean isRead)
    {
        int startAddress = 0x08000000;
        int incrementRange = 1024;
        int resultLen = binWords.length + (binWords.length + incrementRange - 1) / incrementRange;
        JTAGRegister[] result = new JTAGRegister[resultLen];
        int writePos = 0;
        int readPos = 0;
        int currAddr = startAddress;
        while (writePos < resultLen)
        {
            if ((readPos % incrementRange) == 0)
            {
                result[writePos++] = createReg(APREG_TAR, currAddr);
            }
            result[writePos++] = createReg(APREG_DRW, binWords[readPos++],isRead);
            currAddr += 4;
        }
        return result;
        }

        /**
         * Pages of at most 1024 DRW writes with no TAR entries, since verify loads TAR before each
         * page; 2050 words give pages of 1024, 1024 and 2.
         */
        private JTAGRegister[][] createFirmwareRegisterPages(int[] binWords) {
            int incrementRange = 1024;
            int pageCnt = (binWords.length + incrementRange - 1) / incrementRange;
            JTAGRegister[][] re = new JTAGRegister[pageCnt][];
            int pageIdx = -1;
            int readIdx = 0;
            int pagePos = 0;
            while (readIdx < binWords.length) {
                if ((readIdx % incrementRange) == 0) {
                    int len = incrementRange;
                    if (binWords.length - readIdx < incrementRange) {
                        len = binWords.length - readIdx;
                    }
                    pageIdx++;
                    re[pageIdx] = new JTAGRegister[len];
                    pagePos = 0;
                }
                re[pageIdx][pagePos++] = createReg(APREG_DRW, binWords[readIdx++], false);
            }
            return re;
        }

    /**
     * Concatenates the registers in order into combined registers of at most 58, each flagged 174.
     * For example, 2053 registers give 36 groups: 35 of 58 and a last one of 23.
     */
    private JTAGRegister[] groupToSplitRegisters(JTAGRegister[] regs)
    {
        int maxLen = 58;
        int reCnt = (regs.length + maxLen - 1) / maxLen;
        JTAGRegister[] re = new JTAGRegister[reCnt];
        int readPos = 0;
        for(int i = 0; i < reCnt; i++)
        {
            re[i] = new JTAGRegister(0, "");
            re[i].setFlag(174);
            int maxJ = readPos + maxLen;
            if(regs.length < (readPos + maxLen))
            {
                maxJ = regs.length;
            }
            for(int j = readPos; j < maxJ; j++)
            {
                re[i].append(regs[readPos++]);            
            }
        }

        return re;
    }

    private void enableFlashProgram() throws FileIOCtrlException
    {
        writeWord(FLASH_CR, 0x00000201);
    }

    private void disableFlashProgram() throws FileIOCtrlException
    {
        writeWord(FLASH_CR, 0x00000200);
    }

    /**
     * Page i starts at 0x08000000 + i*4096, since a page is 1024 words of 4 bytes. Each page is
     * sent as DRW scans with pushed compare on and fails if CTRL/STAT bit 4 is set afterwards. The
     * loop stops at the first failing page, CTRL/STAT is restored on both paths, and
     * transferCompleted is reported only when no page failed.
     */
    private boolean verify(byte[] bin) throws FileIOCtrlException
    {
        ui.showAndLogMessage(0, "Verifying...", null);
        ui.transferStarted("");
        int[] binWords = byteArrayToIntArray(bin);
        JTAGRegister[][] verifyRegs = createFirmwareRegisterPages(binWords);

        jtag.setDRSplit(35);
        jtag.setDRSplitDelay(0);
        setAutoIncrement(true);
        boolean isFailed = false;
        for(int i = 0; i < verifyRegs.length; i++)
        {
            ui.transferEvent(i, verifyRegs.length, "registers");
            writeAddress(0x08000000 + (i * 4096));
            enablePushedCompare();
            JTAGRegister[] split = groupToSplitRegisters(verifyRegs[i]);
            for(int j = 0; j < split.length; j++)
            {
                jtag.write(split[j]);
            }
            if (checkAndClearStickyCmp())
            {
                ui.transferFailed("Verify failed at segment:" + i,null);
                isFailed = true;
                disablePushedCompare();
                break;
            }
            disablePushedCompare();
        }
        setAutoIncrement(false);

        if(!isFailed)
        {
            ui.transferCompleted(verifyRegs.length, "registers");
        }
        ui.showAndLogMessage(0, "", null);
        return !isFailed;
    }

    /**
     * This CTRL/STAT value differs from initCtrlStatRegister's only in its lower 12 bits; the IR
     * is left on APACC for the DRW scans that follow.
     */
    private void enablePushedCompare() throws FileIOCtrlException
    {
        setIr(DPACC);
        writeReg(DPREG_CTRLSTAT, new JTAGRegister(32, JTAGRegister.REGFLAG_COMPLETESHIFT, "54000F14"));
        setIr(APACC);
    }

    private void disablePushedCompare() throws FileIOCtrlException
    {
        initCtrlStatRegister();
    }

    /**
     * When bit 4 is set, the same CTRL/STAT value is written back with bit 4 set; the IR ends on
     * APACC either way.
     */
    private boolean checkAndClearStickyCmp() throws FileIOCtrlException
    {
        setIr(DPACC);
        boolean re = false;
        JTAGRegister ctrlstat = readRegStandalone(DPREG_CTRLSTAT);
        if(ctrlstat.getBit(4) != 0)
        {
            re = true;
            ctrlstat.setBit(4);
            writeReg(DPREG_CTRLSTAT,ctrlstat);
        }
        setIr(APACC);
        return re;
    }

    /* Packs little-endian bytes into 32-bit words */
    private int[] byteArrayToIntArray(byte[] buf)
    {
        // 0xFF is what erased flash reads, so the fill is programmed and verified as it stands.
        int length = buf.length;
        // Works on a copy, so the caller's array is unchanged; 5 bytes become 8, with bytes 5 to 7
        // set to 0xFF.
        buf = Arrays.copyOf(buf, (length + 3) / 4 * 4);
        Arrays.fill(buf, length, buf.length, (byte) 0xFF);
        int[] intArr = new int[buf.length / 4];
        int offset = 0;

        for(int i = 0; i < intArr.length; i++)
        {
            // The lowest offset is least significant: 01 02 03 04 gives 0x04030201.
            intArr[i] = (buf[0 + offset] & 0xff) | ((buf[1 + offset] & 0xff)<< 8) | ((buf[2 + offset] & 0xff)<< 16) | ((buf[3 + offset] & 0xff)<< 24);
            offset += 4;
        }
        return intArr;
    }

    /**
     * Adds a CRLF whenever the built length is a multiple of 80, including at the start; because
     * the CRLF counts toward the length, each line holds 39 bytes.
     */
    String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes){
            if((sb.length() % 80) == 0 )
            {
                sb.append("\r\n");
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Shifts 32 ones through DR after the IDCODE instruction. A null read returns false with no
     * message, while a mismatch under idmask is reported before returning false.
     */
    private boolean readIDCode() throws FileIOCtrlException
    {
      jtag.SIR(IDCODE);
        jtag.SDR(32,"FFFFFFFF");
        JTAGRegister reg = jtag.read();
        if(reg == null) return false;
        ui.showAndLogMessage(0, "STM32F2 JTAG ID Code : " + reg.toString(), null);
        ui.showMessage(0, "", null);
        if(reg.isMatching(new JTAGRegister(32, idcode),new JTAGRegister(32, idmask)))
        {
            return true;
        }
        else
        {
            ui.showAndLogMessage(-2, "JTAG ID code is wrong!", null);
            return false;
        }
    }

    /**
     * Leaves the IR on APACC, which the AP scans made after it depend on.
     */
    private void initCtrlStatRegister() throws FileIOCtrlException
    {
        setIr(DPACC);
        writeReg(DPREG_CTRLSTAT, new JTAGRegister(32, JTAGRegister.REGFLAG_COMPLETESHIFT, "54000030"));
        setIr(APACC);
    }

    /**
     * Read-modify-write of CSW in bank 0: bits 5..4 become 00 and bits 2..0 become 010, and the
     * other bits are kept.
     */
    private void initCswRegister() throws FileIOCtrlException
    {
        setBank("0");
        JTAGRegister re = readRegStandalone(APREG_CSW);
        re.clearBit(4);
        re.clearBit(5);
        re.setBit(1);
        re.clearBit(0);
        re.clearBit(2);
        re = writeAndReadBackReg(APREG_CSW,re);
    }

    private void setIr(String ir) throws FileIOCtrlException
    {
        if(currentIr != ir)
        {
            jtag.SIR(ir);
        }
    }

    /**
     * A new bank is written to SELECT via DPACC and read back, then the IR returns to APACC.
     */
    private void setBank(String bank) throws FileIOCtrlException
    {
        if(bank != currentBank)
        {
            setIr(DPACC);
            writeAndReadBackReg(DPREG_SELECT, createApSelectRegister(bank));
            currentBank = bank;
            setIr(APACC);
        }
    }

    /**
     * Offset 12 in bank F is the last word of that bank; its text form must equal one fixed ID.
     */
    private boolean checkMemApId() throws FileIOCtrlException
    {
        setBank("F");
        JTAGRegister memid = readRegStandalone((byte) 12);
        ui.showAndLogMessage(0, "STM32F2 AHB-AP ID Code: " + memid.toString(), null);
        if(!memid.toString().equals("0x24770011"))
        {
            ui.showAndLogMessage(0, "Unsupported AHB-AP: " + memid.toString(), null);
            return false;
        }
        return true;
    }

    private void writeWord(int address, int data) throws FileIOCtrlException
    {
        writeAddress(address);
        writeData(data);
    }

    private int readWord(int address) throws FileIOCtrlException
    {
        writeAddress(address);
        return readRegStandalone(APREG_DRW).getInt(0);
    }

    private void writeAddress(int data) throws FileIOCtrlException
    {
        setBank("0");
        jtag.write(createReg(APREG_TAR, data));
    }

    private void writeData(int data) throws FileIOCtrlException
    {
        setBank("0");
        jtag.write(createReg(APREG_DRW, data));
    }

    /**
     * bank becomes the second-lowest of 8 hex digits, e.g. "F" gives 0x000000F0.
     */
    private JTAGRegister createApSelectRegister(String bank)
    {
        return new JTAGRegister(32, "000000" + bank + "0");
    }

    private JTAGRegister writeAndReadBackReg(byte address, JTAGRegister data) throws FileIOCtrlException
    {
        writeReg(address, data);
        return readRegStandalone(address);
    }

    private JTAGRegister createReg(byte address, int content)
    {
        return createReg(address, content, false);
    }

    /**
     * Header bit 0 marks a read, and bits 1 and 2 take address bits 2 and 3, before the content is
     * appended. TAR (4) sets bit 1, DRW (12) sets bits 1 and 2, and CSW (0) sets neither.
     */
    private JTAGRegister createReg(byte address, int content, boolean isRead)
    {
        JTAGRegister reg = JTAGRegister.createDummy(3, (byte)0);
        reg.setFlag(142);
        if(isRead) {
            reg.setBit(0);
        }
        if((address & 4) != 0)
        {
            reg.setBit(1);
        }
        if((address & 8) != 0)
        {
            reg.setBit(2);
        }
        reg.append(JTAGRegister.createFromInt(content));
        return reg;
    }

    /**
     * Same write header as createReg, but it appends an existing register, so a value read back
     * can be written as modified.
     */
    private void writeReg(byte address, JTAGRegister data) throws FileIOCtrlException
    {
        JTAGRegister wr = JTAGRegister.createDummy(3, (byte)0);
        wr.setFlag(142);
        if((address & 4) != 0)
        {
            wr.setBit(1);
        }
        if((address & 8) != 0)
        {
            wr.setBit(2);
        }
        wr.append(data);
        jtag.write(wr);
    }

    /**
     * A scan returns the result of the previous access, so the first read only starts the access;
     * each ack is still checked.
     */
    private JTAGRegister readRegStandalone(byte address) throws FileIOCtrlException
    {
        /* reads the register twice and returns the second result */
        readRegOnce(address);
        return readRegOnce(address);
    }

    /**
     * split(3) gives the 3 ack bits; bit 1 clear throws FileIOCtrlException with
     * FILEIOCTRL_ANS_RDNACK.
     */
    private JTAGRegister readRegOnce(byte address) throws FileIOCtrlException
    {
        JTAGRegister rd = getReadRegister(address);
        jtag.write(rd);
        JTAGRegister re = jtag.read();
        JTAGRegister ack = re.split(3);
        if(ack.getBit(1) == 0)
        {
            throw new FileIOCtrlException(jtag, FileIOCtrl.FILEIOCTRL_ANS_RDNACK);
        }
        return re;
    }

    private JTAGRegister getReadRegister(byte address)
    {
        JTAGRegister rd = JTAGRegister.createDummy(35, (byte)0);
        rd.setFlag(142);
        rd.setBit(0);
        if ((address & 4) != 0) {
            rd.setBit(1);
        }
        if ((address & 8) != 0)
        {
            rd.setBit(2);
        }
        return rd;
    }

    /**
     * Read-modify-write of CSW bits 5..4: 01 when state is true, 00 when false; leaves currentBank
     * at "0".
     */
    void setAutoIncrement(boolean state) throws FileIOCtrlException
    {
        setBank("0");
        JTAGRegister reg = readRegStandalone(APREG_CSW);
        if(state) {
            reg.clearBit(5);
            reg.setBit(4);
        }
        else
        {
            reg.clearBit(4);
            reg.clearBit(5);
        }
        writeReg(APREG_CSW, reg);
    }

    /**
     * programAndVerify calls haltArm before the operation and resetArm then unhaltArm after it,
     * each a single writeWord of a fixed word.
     */
    private void haltArm() throws FileIOCtrlException
    {
        int data = 0xA05F0003;
        int address = 0xE000EDF0;
        writeWord(address, data);
    }

    private void unhaltArm() throws FileIOCtrlException
    {
        int data = 0xA05F0000;
        int address = 0xE000EDF0;
        writeWord(address, data);
    }

    private void resetArm() throws FileIOCtrlException
    {
        int data = 0x05FA0004;
        int address = 0xE000ED0C;
        writeWord(address, data);
    }
}
