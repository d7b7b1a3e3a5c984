package quasalor.upbscript;

// exception for script instruction syntax errors,
// its message informs the user about the faulty line
public class UPBScriptException extends Exception
{
    public UPBScriptException(int number, String line)
    {
        super("Syntax error in line " + number + " : '" + line + "'.");
    }

    public UPBScriptException(int number, String line, String comment)
    {
        super("Syntax error in line " + number + " : '" + line + "' " + comment + ".");
    }

    public UPBScriptException(UPBScriptInstruction instruction)
    {
        super("Syntax error in line " + instruction.getLineNumber() + " : '" + instruction.getCommand() + "'.");
    }
}
