package quasalor.am18xx.cpumanager;

public class CPUManagerException extends Exception
{
    /**
     * Constructor of the exception class with a message prefixed by "CPU Manager: "
     */
    public CPUManagerException(String msg)
    {
        // Every message gets this prefix, so callers pass only the bare text.
        super("CPU Manager: " + msg);
    }
}
