package quasalor.am18xx.cpumanager;

public class Manual_CPUManager extends CPUManager
{
    /**
     * Does not reset the selected CPU, just gives a message to press the reset button.
     */
    @Override
    public void reset(String cpu, boolean fwupgrade) throws CPUManagerException
    {
        // Only prints an instruction and returns at once. Nothing here waits for the button press.
        if (fwupgrade)
            System.out.println("Please press RESET and FWUPGRADE buttons to turn " + cpu + " to firmware upgrade mode...");
        else
            System.out.println("Please press RESET button on " + cpu + " to continue...");
    }

    /**
     * Not supported by this CPU manager.
     */
    @Override
    public void test(String cpu, boolean reset, boolean fwupgrade) throws CPUManagerException
    {
        throw new CPUManagerException("Test mode not supported by this CPU manager.");
    }
}
