package quasalor.am18xx.cpumanager;

/**
 * Base for CPU reset strategies. The timing constants are in milliseconds, the unit delay() passes
 * to Thread.sleep.
 */
public abstract class CPUManager
{
    public static final int CPURESET_HOLDTIME = 300;
    public static final int FWUPGRADE_SETUPTIME = 25;
    public static final int FWUPGRADE_HOLDTIME = 675;

    /**
     * Resets the target CPU or turns the target CPU into firmware upgrade mode.
     */
    public abstract void reset(String cpu, boolean fwupgrade) throws CPUManagerException;

    /**
     * Tests the CPU Manager setup.
     */
    public abstract void test(String cpu, boolean reset, boolean fwupgrade) throws CPUManagerException;

    /**
     * Sleeps for the specified time.
     */
    protected void delay(int millis)
    {
        // An interrupt ends the wait early and is swallowed. The thread's interrupt status is left
        // cleared.
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException x)
        {
        }
    }
}
