/*
 * Drives the reset lines of two target CPUs and a firmware-upgrade line through an FTDI245 chip in
 * bit-bang mode, using the shared FtdiManager instance. Both methods open the device, set bit-bang
 * mode and write an initial pin pattern, then write bytes in which single bits are the CPUB1
 * reset, CPUB2 reset and upgrade signals. Each closes the device in a finally block. reset pulses
 * the chosen CPU's reset bit for a timed interval, raising the upgrade bit before the pulse and
 * dropping it afterward when asked; test writes a single pattern with no timing. FTDI failures are
 * rethrown as CPUManagerException.
 */
package quasalor.am18xx.cpumanager;

import quasalor.ftdi.wrapper.FtdiManager;
import quasalor.ftdi.wrapper.exceptions.FtdiException;

public class MX160_SBC_CB_CPUManager extends CPUManager
{
    // FTDI245 GPIO masks
    private static final byte FTDI245_CPU1_MASK = (byte) 0xDF;
    /**
     * Each mask is the bitwise complement of its matching signal bit (0xDF = ~0x20, 0xEF = ~0x10,
     * 0xF7 = ~0x08). ANDing with a mask therefore clears just that line and leaves the other bits
     * as they were.
     */
    private static final byte FTDI245_CPU2_MASK = (byte) 0xEF;
    private static final byte FTDI245_CPU1_RESET = (byte) 0x20;
    private static final byte FTDI245_CPU2_RESET = (byte) 0x10;
    private static final byte FTDI245_FWUPGRADE = (byte) 0x08;
    private static final byte FTDI245_FWUPGRADE_MASK = (byte) 0xF7;

    // FTDI manager
    private FtdiManager ftdi = FtdiManager.getInstance();

    /**
     * Resets the selected CPU, optionally turning it into firmware upgrade mode.
     */
    @Override
    public void reset(String cpu, boolean fwupgrade) throws CPUManagerException
    {
        try
        {
            // Open the FTDI device
            ftdi.openDevice(FtdiManager.DEFAULT_VENDOR_ID, FtdiManager.DEFAULT_PRODUCT_ID);
            // The inner try makes closeDevice run on every exit after a successful open, including
            // the Unknown CPU throw; if openDevice itself fails, nothing is closed.
            try
            {

            // Set bit bang mode
            ftdi.write((byte) 0x00);
            ftdi.setBitBangMode((byte) 0x38, (byte) 0);

            // Set initial pin values
            ftdi.write((byte) 0XC7);

            // Get pin values
            byte temp = ftdi.getPinsValue();

            // Turn FWupgrade signal ON
            if (fwupgrade)
            {
                temp = FTDI245_FWUPGRADE;
                ftdi.write(temp);
                // The upgrade line is held for FWUPGRADE_SETUPTIME (25 ms) before reset is
                // asserted, so it is already active when the reset pulse starts.
                delay(FWUPGRADE_SETUPTIME);
            }
            else
                temp &= FTDI245_FWUPGRADE_MASK;

            // Turn Reset signal ON and OFF
            if (cpu.equalsIgnoreCase("CPUB1"))
            {
                // The CPU's reset bit is first cleared in temp, then written set for
                // CPURESET_HOLDTIME (300 ms) and written cleared again. temp keeps the cleared
                // value, so the later upgrade-off write does not raise reset again.
                temp &= FTDI245_CPU1_MASK;
                ftdi.write((byte) (temp | FTDI245_CPU1_RESET));
                delay(CPURESET_HOLDTIME);
                ftdi.write(temp);
            }
            else if (cpu.equalsIgnoreCase("CPUB2"))
            {
                temp &= FTDI245_CPU2_MASK;
                ftdi.write((byte) (temp | FTDI245_CPU2_RESET));
                delay(CPURESET_HOLDTIME);
                ftdi.write(temp);
            }
            else
                throw new CPUManagerException("Unknown CPU");

            // Turn FWupgrade signal OFF
            if (fwupgrade)
            {
                // The upgrade line stays on for FWUPGRADE_HOLDTIME (675 ms) after reset is
                // released, so the whole upgrade pulse lasts about 25 + 300 + 675 = 1000 ms plus
                // write time.
                delay(FWUPGRADE_HOLDTIME);
                temp &= FTDI245_FWUPGRADE_MASK;
                ftdi.write(temp);
            }

            }
            finally
            {
                // Close FTDI device
                ftdi.closeDevice();
            }
        }
        catch (FtdiException ex)
        {
            // Only the FTDI message text is kept, and the CPUManagerException constructor prefixes
            // it with "CPU Manager: ".
            throw new CPUManagerException("FTDI reported '" + ex.getMessage() + "'.");
        }
    }

    /**
     * Tests the CPU Manager setup
     */
    @Override
    public void test(String cpu, boolean reset, boolean fwupgrade) throws CPUManagerException
    {
        try
        {
            // Open the FTDI device
            ftdi.openDevice(FtdiManager.DEFAULT_VENDOR_ID, FtdiManager.DEFAULT_PRODUCT_ID);
            try
            {

            // Set bit bang mode
            ftdi.write((byte) 0x00);
            ftdi.setBitBangMode((byte) 0x38, (byte) 0);

            // Set initial pin values
            ftdi.write((byte) 0XC7);

            // Set all signals inactive
            byte temp = 0;

            // Set FWupgrade signal
            if (fwupgrade)
                temp = FTDI245_FWUPGRADE;

            // Set Reset signal
            if (cpu.equalsIgnoreCase("CPUB1"))
            {
                // Unlike reset, no pins are read and nothing is timed. temp starts at 0, so the
                // written byte has at most the upgrade bit and the selected CPU's reset bit set;
                // for example, CPUB2 with both flags writes 0x08 | 0x10 = 0x18.
                if (reset)
                    ftdi.write((byte) (temp | FTDI245_CPU1_RESET));
                else
                    ftdi.write(temp);
            }
            else if (cpu.equalsIgnoreCase("CPUB2"))
            {
                if (reset)
                    ftdi.write((byte) (temp | FTDI245_CPU2_RESET));
                else
                    ftdi.write(temp);
            }
            else
                throw new CPUManagerException("Unknown CPU");

            }
            finally
            {
                // Close FTDI device
                ftdi.closeDevice();
            }
        }
        catch (FtdiException ex)
        {
            throw new CPUManagerException("FTDI reported '" + ex.getMessage() + "'.");
        }
    }
}
