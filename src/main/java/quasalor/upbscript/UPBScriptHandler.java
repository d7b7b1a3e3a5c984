package quasalor.upbscript;

/**
 * Any class implementing this interface can be executed by the UPBScript.<br>
 * Custom scripts can deviate a little bit from the standard.<br>
 * So, in order to execute them, we implement this interface and use the handler when executing the script.
 */
public interface UPBScriptHandler
{

    /**
     * Handles the given instruction.<br>
     * Returns 0 if everything went OK, or a negative number otherwise.
     * 
     * @param script Script the instruction belongs to.
     * @param instruction Instruction to be handled.
     * 
     * @return 0 if everything went Right, or a negative number in opposite case.
     * 
     * @throws UPBScriptException If an error occured during the handling.
     */
    public int handleScriptInstruction(UPBScript script, UPBScriptInstruction instruction) throws UPBScriptException;
}
