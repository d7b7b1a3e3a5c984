package quasalor.upbscript;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs a UPBScript by instruction index. LOOP and IF blocks share one stack, and commands not
 * handled here are passed to the script itself.
 */
public class UPBScriptExecutor
{

    /**
     * Stores the script to execute.
     */
    private UPBScript script;
    /**
     * True, if instructions are executed is debug mode, false otherwise.
     */
    private boolean debugMode;

    /**
     * Stores the executor's stack.
     */
    private ArrayList<Object> stack;


    /**
     * Instantiates an executor for the specified script.
     * 
     * @param script Script, which has to be executed.
     */
    public UPBScriptExecutor(UPBScript script)
    {
        this.script = script;

        // Holds LoopStackElement and IfStackElement entries in nesting order, so the innermost
        // open block is always the last entry.
        this.stack = new ArrayList<>();
    }


    /**
     * Executes the encapsulated script.
     * 
     * @param debugMode True, if the script is to be tested in debug mode (i.e. the commands have to be sent to the output in emulation mode), false otherwise.
     * 
     * @return 0, if everything went OK, otherwise a negative number specifying the error.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. AKA Just failure.
     */
    public int start(boolean debugMode) throws UPBScriptException
    {
        this.debugMode = debugMode;

        int ret = 0;
        UPBScriptInstruction instruction = null;
        // Any IndexOutOfBoundsException thrown while running an instruction, such as a missing
        // argument read from args, becomes a UPBScriptException for that instruction.
        try
        {
            // Executing all the instructions specified.
            for (int c = 0; c < script.getInstructionCount(); c++)
            {
                instruction = script.getInstruction(c);

                // Outputting instruction being executed.
                if (debugMode)
                    script.getUI().showAndLogMessage(0, String.format("(Line %3d) %s %s", instruction.getLineNumber(), instruction.getCommand(), instruction.getArgument()), null);
                else
                    script.getUI().logMessage(0, String.format("(Line %3d) %s %s", instruction.getLineNumber(), instruction.getCommand(), instruction.getArgument()), null);

                // Commands match ignoring case. Anything not listed here goes to
                // script.executeInstruction.
                if (instruction.getCommand().equalsIgnoreCase("SET"))
                {
                    // Setting variable value.
                    instructionSet(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("SETGLOBAL"))
                {
                    // Setting global variable value.
                    instructionSetGlobal(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("GET"))
                {
                    // Getting variable value.
                    ret = instructionGet(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("ADD"))
                {
                    // Addition.
                    ret = instructionAdd(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("SUB"))
                {
                    // Subtraction.
                    ret = instructionSub(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("END"))
                {
                    // END returns at once. Loop or IF elements still on the stack stay there, and
                    // since the stack is created only in the constructor they remain for the next
                    // start call.
                    return 0;
                }
                else if (instruction.getCommand().equalsIgnoreCase("PRINT"))
                {
                    // Printing stuff on the screen and on the log.
                    instructionPrint(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("MESSAGE"))
                {
                    // Showing and printing message to the screen. Pop up.
                    instructionMessage(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("CONFIRM"))
                {
                    // Getting confirmation from the user.
                    instructionConfirm(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("WAIT"))
                {
                    // Delaying a script for the specified amount of time.
                    ret = instructionWait(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("PAUSE"))
                {
                    // Pausing a script.
                    instructionPause();
                }
                else if (instruction.getCommand().equalsIgnoreCase("CONNECT"))
                {
                    // Connecting to the device.
                    ret = instructionConnect(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("CLOSE"))
                {
                    // Closing the connection.
                    instructionClose();
                }
                else if (instruction.getCommand().equalsIgnoreCase("OUT"))
                {
                    // Transmitting data.
                    instructionOut(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("IN"))
                {
                    // Expecting to receive data.
                    ret = instructionIn(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("EXEC"))
                {
                    // Executing a system command.
                    instructionExec(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("LOOP"))
                {
                    // Looping some actions.
                    c = instructionLoop(instruction, c);
                }
                else if (instruction.getCommand().equalsIgnoreCase("LOOPEND"))
                {
                    // End of the loop block.
                    c = instructionLoopEnd(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("BREAK"))
                {
                    // Breaking from the loop command.
                    c = instructionBreak(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("IF"))
                {
                    // Branching.
                    c = instructionIf(instruction, c);
                }
                else if (instruction.getCommand().equalsIgnoreCase("ELSE"))
                {
                    // Branching.
                    c = instructionElse(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("IFEND"))
                {
                    // Breaking from the if block.
                    c = instructionIfEnd(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("VARIABLES"))
                {
                    // Listing variables.
                    instructionVariables(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("SPLIT"))
                {
                    // Splitting the variable value.
                    instructionSplit(instruction);
                }
                else if (instruction.getCommand().equalsIgnoreCase("REPLACE"))
                {
                    // Replacing variable's value.
                    instructionReplace(instruction);
                }
                else
                {
                    // Trying to handle the command elsehow.
                    ret = script.executeInstruction(instruction);
                }

                // Only a negative result stops the run, and that code is returned unchanged.
                if (ret < 0)
                {
                    return ret;
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // Missing instruction arguments or an internal error.
            throw new UPBScriptException(instruction);
        }

        return 0;
    }


    /**
     * Sets the variable value.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionSet(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        String name = args[0];
        // Without a value argument the variable is set to null.
        String value = (args.length > 1 ? args[1] : null);
        script.setVariable(name, value);
    }


    /**
     * Sets the global variable.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionSetGlobal(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        String name = args[0];
        String value = (args.length > 1 ? args[1] : null);
        UPBScript.setGlobalVariable(name, value);
    }


    /**
     * Receives chunk of data and saves it in the specified variable.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return 0, if everything went OK, -92 if no response or a wrong response has been received.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionGet(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        // The response is uppercased before anything else, so the stored value is always in upper
        // case.
        String ret = new String(script.getProtocol().receive()).toUpperCase();
        if (debugMode)
        {
            script.getUI().showMessage(0, "     >>    '" + ret + "'", null);
        }
        script.getUI().logMessage(0, "Received '" + ret + "'", null);

        if (ret.length() == 0)
        {
            script.getUI().showAndLogMessage(-2, "No response.", null);
            return -92;
        }

        // Cropping unneccesary output. Responses should look like this: 'Somevar=Value'.
        int index = ret.indexOf('=');
        if (index < 0)
        {
            script.getUI().showAndLogMessage(-2, "Wrong response: " + ret + ".", null);
            return -92;
        }
        // Only the text after the first '=' is kept. 'SOMEVAR=A\=B' becomes 'A\=B', and removing
        // the escaping then stores 'A=B'.
        ret = ret.substring(index + 1);

        // Removing escaping.
        ret = removeEscaping(ret);

        // Setting the specified variable.
        script.setVariable(args[0], ret);

        return 0;
    }


    /**
     * Adds up the value of the specified variable and the value given.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return 0, if everything went OK, -91 if a value is not a number.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionAdd(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();

        // Getting the variable.
        UPBScriptVariable var = script.getVariable(args[0]);
        if (var == null)
        {
            throw new UPBScriptException(instruction.getLineNumber(), args[0], "Unset variable");
        }

        // Getting the quantity to add up to the variable.
        String op = args[1];

        try
        {
            // Setting the new value.
            var.setValue(Integer.toString(Integer.parseInt(var.getValue()) + Integer.parseInt(op)));
        }
        catch (NumberFormatException e)
        {
            script.getUI().showMessage(-2, e.getMessage(), null);
            return -91;
        }

        return 0;
    }


    /**
     * Subtracts from the value of the specified variable the value specified.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return 0, if everything went OK, -91 if a value is not a number.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionSub(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();

        // Getting the variable.
        UPBScriptVariable var = script.getVariable(args[0]);
        if (var == null)
        {
            throw new UPBScriptException(instruction.getLineNumber(), args[0], "Unset variable");
        }

        // Getting the quantity to subtract from the variable value.
        String op = args[1];

        try
        {
            // Setting the new value.
            var.setValue(Integer.toString(Integer.parseInt(var.getValue()) - Integer.parseInt(op)));
        }
        catch (NumberFormatException e)
        {
            script.getUI().showMessage(-2, e.getMessage(), null);
            return -91;
        }

        return 0;
    }


    /**
     * Prints the instruction's argument to the log and the screen.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionPrint(UPBScriptInstruction instruction) throws UPBScriptException
    {

        script.getUI().showAndLogMessage(0, instruction.getArguments()[0], null);
    }


    /**
     * Same as the PRINT, but also pops up.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionMessage(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String arg = instruction.getArguments()[0];
        script.getUI().showAndLogMessage(0, arg, null);
        script.getUI().showImportantMessage(arg);
    }


    /**
     * Asks the user to select either "YES" or "NO" and stores the answer in the specified variable.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionConfirm(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        int ret = script.getUI().getConfirmation(1, args[0], 0);
        // Only a UI result of 1 stores "true"; any other result stores "false".
        script.setVariable(args[1], (ret == 1 ? Boolean.toString(true) : Boolean.toString(false)));
    }


    /**
     * Waits for the specified number of milliseconds.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return 0, if everything went OK, -91 if the argument is not a number.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionWait(UPBScriptInstruction instruction) throws UPBScriptException
    {

        // Pausing the script for a specified number of time.
        try
        {
            // An interrupt ends the wait early and still counts as success.
            Thread.sleep(Integer.parseInt(instruction.getArguments()[0]));
        }
        catch (NumberFormatException nfe)
        {
            script.getUI().showMessage(-2, nfe.getMessage(), null);
            return -91;
        }
        catch (InterruptedException e)
        {
        }
        return 0;
    }


    /**
     * Pauses the script until the OK button is pressed.
     */
    private void instructionPause()
    {

        script.getUI().getConfirmation(0, "Press OK to continue...", 1);
    }


    /**
     * Tries to connect to the system with previously set up parameters.
     * 
     * @return 0, if everything went OK, -40 otherwise.
     */
    private int instructionConnect(UPBScriptInstruction instruction)
    {

        if (!script.getProtocol().open())
        {
            script.getUI().showAndLogMessage(-2, "Can not connect to the device.", null);
            return -40;
        }

        return 0;
    }


    /**
     * It closes active connection.
     */
    private void instructionClose()
    {

        script.getProtocol().close();
    }


    /**
     * Sends out some data.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionOut(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String arg = instruction.getArguments()[0];
        if (debugMode)
        {
            script.getUI().showMessage(0, "     <<    '" + arg + "'", null);
        }
        script.getUI().logMessage(0, "Sending '" + arg + "'", null);

        // getBytes encodes with the platform default charset.
        script.getProtocol().send(arg.getBytes());
    }


    /**
     * Checks a message received from a device.
     * 
     * @param instruction Instruction to execute.
     * 
     * @return 0 if everything was OK, otherwise a negative number specifying the error.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just fail.
     */
    private int instructionIn(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        String ret = new String(script.getProtocol().receive()).toUpperCase();
        if (debugMode)
        {
            script.getUI().showMessage(0, "     >>    '" + ret + "'", null);
        }
        script.getUI().logMessage(0, "Received '" + ret + "'", null);

        // The response is uppercased and the pattern is matched ignoring case, and the pattern
        // must match the whole response. Without an argument any response passes, an empty one
        // included.
        if ((args.length < 1) || ret.matches("(?iu)" + args[0]))
        {
            return 0;
        }
        else
        {
            if (ret.length() > 0)
            {
                script.getUI().showAndLogMessage(-2, "Wrong response: " + new String(ret) + ".", null);
            }
            else
            {
                script.getUI().showAndLogMessage(-2, "No response.", null);
            }

            return -92;
        }
    }


    /**
     * Executes an external program.<br>
     * WARNING: This command can be really dangerous!
     * 
     * @param instruction UPBScriptInstruction containing the command to execute.
     * 
     * @return 0, if everything went OK.
     * 
     * @throws UPBScriptException If an error occured during the execution. Just fail.
     */
    private int instructionExec(UPBScriptInstruction instruction) throws UPBScriptException
    {

        if (debugMode)
            script.getUI().showAndLogMessage(0, "Executing external tool...", null);
        else
            script.getUI().logMessage(0, "Executing external tool...", null);

        Process process;
        try
        {
            // The command is split on whitespace and run without a shell, so quotes, pipes and
            // redirection are not interpreted. Its output and error go to this process's own.
            process = new ProcessBuilder(instruction.getArguments()[0].trim().split("\\s+")).redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }
        catch (IOException e1)
        {
            throw new UPBScriptException(instruction);
        }

        int ecode = 0;
        try
        {
            // Blocks until the program exits. An interrupt while waiting is treated as exit code
            // 0.
            ecode = process.waitFor();
        }
        catch (InterruptedException e)
        {
            ecode = 0;
        }

        // A nonzero exit code aborts the script with an exception rather than a negative return
        // code.
        if (ecode != 0)
        {
            script.getUI().showAndLogMessage(-2, "Exit code : " + ecode, null);
            throw new UPBScriptException(instruction);
        }
        else
        {
            if (debugMode)
                script.getUI().showAndLogMessage(0, "Executing external tool completed.", null);
            else
                script.getUI().logMessage(0, "Executing external tool completed.", null);
        }

        return 0;
    }


    /**
     * Executes LOOP command
     * 
     * @param instruction Instruction to be executed.
     * @param loopIndex Index of the LOOP instruction.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionLoop(UPBScriptInstruction instruction, int loopIndex) throws UPBScriptException
    {

        // Getting count variable, if specified.
        String arg = "";
        // With no argument the count stays -1, and the loop repeats for as long as the user
        // confirms.
        if (instruction.getArguments().length > 0)
        {
            arg = instruction.getArguments()[0];
        }
        int count = -1;

        // Getting the count value.
        try
        {
            if (!arg.isEmpty())
                count = Integer.parseInt(arg);
        }
        catch (NumberFormatException nfe)
        {
            script.getUI().showMessage(-2, nfe.getMessage(), null);
            throw new UPBScriptException(instruction);
        }

        // Finding the end of the loop.
        int loopEnd;
        try
        {
            loopEnd = findLoopEnd(loopIndex);
        }
        catch (IllegalArgumentException e)
        {
            script.getUI().showMessage(-2, "Missing LOOPEND command!", null);
            throw new UPBScriptException(instruction);
        }

        int ret;
        // A count of zero jumps straight to LOOPEND without pushing anything. That LOOPEND is then
        // never executed, so it has nothing to pop.
        if (count == 0)
        {
            ret = loopEnd;
        }
        else
        {
            // Returning the LOOP index itself starts the body at the next instruction. LOOPEND
            // returns this same index to repeat, so LOOP runs only once per entry and its count
            // and end are computed once.
            ret = loopIndex;

            stack.add(new LoopStackElement(loopIndex, loopEnd, count));
        }

        return ret;
    }


    /**
     * Executes LOOPEND command.
     * 
     * @param instruction Instruction to be executed.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionLoopEnd(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        String arg = (args.length > 0 ? args[0] : "");
        LoopStackElement element;

        // Getting stack element.
        try
        {
            // The innermost open block must be a loop. An empty stack or an IF element on top
            // aborts the run. The entry is removed before the cast, so a misplaced IF element is
            // dropped as well.
            element = (LoopStackElement)stack.remove(stack.size() - 1);
        }
        catch (IndexOutOfBoundsException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(0, null);
        }
        catch (ClassCastException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(0, null);
        }

        int ret = element.endIndex;

        // The default prompt is used only when the count is negative; otherwise the text is never
        // shown.
        if (arg.isEmpty())
        {
            arg = "Repeat the loop?";
        }

        // A negative count makes every pass ask the user whether to repeat. That is the -1 set
        // when LOOP has no argument, or any negative number given. The element goes back on the
        // stack only on a yes answer.
        if (element.count < 0)
        {
            if (script.getUI().getConfirmation(1, arg, 1) == 1)
            {
                ret = element.startIndex;
                stack.add(element);
            }
        }
        else
        {
            // The count holds the passes left, including the one just finished. LOOP 3 runs the
            // body three times: 3 becomes 2, 2 becomes 1, and at 1 the element is dropped and
            // execution resumes after LOOPEND. LOOP 1 runs the body once.
            if (element.count > 1)
            {
                element.count--;
                ret = element.startIndex;
                stack.add(element);
            }
        }

        return ret;
    }


    /**
     * Executes BREAK command.
     * 
     * @param instruction Instruction to be executed.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionBreak(UPBScriptInstruction instruction) throws UPBScriptException
    {

        LoopStackElement element;
        try
        {
            Object o = null;
            // Pops until a loop element turns up, discarding the IF elements of any blocks still
            // open inside that loop, then resumes after the loop's LOOPEND. With no loop open the
            // stack is emptied and remove throws.
            do
            {
                o = stack.remove(stack.size() - 1);
            }
            while (!(o instanceof LoopStackElement));

            element = (LoopStackElement)o;
        }
        catch (IndexOutOfBoundsException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(instruction);
        }

        return element.endIndex;
    }


    /**
     * Executes IF command.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * @param ifIndex Index of the IF instruction.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionIf(UPBScriptInstruction instruction, int ifIndex) throws UPBScriptException
    {

        String arg = instruction.getArgument();
        boolean val;

        // Assessing the statement.
        try
        {
            val = assessStatement(arg);
        }
        catch (IllegalArgumentException e)
        {
            script.getUI().showMessage(-2, e.getMessage(), null);
            throw new UPBScriptException(instruction);
        }

        // Finding the end of the if-block.
        int[] lines;
        try
        {
            lines = findIfEnd(ifIndex);
        }
        catch (IllegalArgumentException e)
        {
            script.getUI().showMessage(-2, "Missing IFEND command!", null);
            throw new UPBScriptException(instruction);
        }

        int ret;
        if (val)
        {
            // TRUE. Next instruction will be in the 'IF' block.
            ret = ifIndex;

            // Adding the status to the stack.
            stack.add(new IfStackElement(lines[1]));
        }
        else
        {
            // Next instruction will be in the 'ELSE' block following 'IF' or after the 'IFEND' statement.
            if (lines[0] > 0)
            {
                // Resuming after ELSE skips the IF block. The pushed element is popped by IFEND
                // when it is reached.
                ret = lines[0];

                // Adding the status to the stack.
                stack.add(new IfStackElement(lines[1]));
            }
            else
            {
                // Without ELSE the jump resumes after IFEND and nothing is pushed, because that
                // IFEND is skipped. lines[0] of 0 means no ELSE; an ELSE can never sit at index 0
                // because the search starts after the IF.
                ret = lines[1];
            }
        }

        return ret;
    }


    /**
     * Executes ELSE command.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionElse(UPBScriptInstruction instruction) throws UPBScriptException
    {

        IfStackElement element;
        try
        {
            element = (IfStackElement)stack.remove(stack.size() - 1);
        }
        catch (IndexOutOfBoundsException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(instruction);
        }
        catch (ClassCastException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(instruction);
        }

        // Reached only when the IF condition was true. Jumping to the IFEND index resumes after
        // IFEND, so that IFEND is skipped, which is why its element is popped here.
        return element.endIndex;
    }


    /**
     * Executes IFEND command. Just continues to work.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @return Index of the instruction after which execution continues.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private int instructionIfEnd(UPBScriptInstruction instruction) throws UPBScriptException
    {

        IfStackElement element;
        try
        {
            element = (IfStackElement)stack.remove(stack.size() - 1);
        }
        catch (IndexOutOfBoundsException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(instruction);
        }
        catch (ClassCastException e)
        {
            script.getUI().showMessage(-2, "Stack error occurred!", null);
            throw new UPBScriptException(instruction);
        }

        // endIndex equals this IFEND's own index, so execution simply continues with the next
        // instruction. The pop only keeps the stack in step with block nesting.
        return element.endIndex;
    }


    /**
     * Lists the script's variables on the screen.
     * 
     * @param instruction UPBScriptInstruction to execute.
     */
    private void instructionVariables(UPBScriptInstruction instruction)
    {

        script.getUI().showMessage(0, "Listing defined variables...", null);

        // Showing script's variables.
        for (int i = 0; i < script.getVariableCount(); i++)
        {
            script.getUI().showMessage(0, script.getVariable(i).toString(), null);
        }

        // Showing global script's variables.
        for (int i = 0; i < UPBScript.getGlobalVariableCount(); i++)
        {
            script.getUI().showMessage(0, UPBScript.getGlobalVariable(i).toString(), null);
        }

        script.getUI().showMessage(0, "", null);
    }


    /**
     * Splits the specified value by the specified delimiter and stores the parts, each wrapped in braces, in the specified variable.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionSplit(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        // The arguments are the target variable, the value, a regex delimiter and an optional
        // limit. The default limit of -1 keeps trailing empty parts, so 'a,b,,' split on ','
        // stores '{a}{b}{}{}'.
        int limit;
        try
        {
            limit = (args.length > 3 ? Integer.parseInt(args[3]) : -1);
        }
        catch (NumberFormatException nfe)
        {
            script.getUI().showMessage(-2, nfe.getMessage(), null);
            throw new UPBScriptException(instruction);
        }
        String[] s = args[1].split(args[2], limit);
        StringBuilder sb = new StringBuilder();
        for (String item : s)
        {
            sb.append("{" + item + "}");
        }
        script.setVariable(args[0], sb.toString());
    }


    /**
     * Replaces text in the specified value and stores the result in the specified variable.
     * 
     * @param instruction UPBScriptInstruction to execute.
     * 
     * @throws UPBScriptException If an error occured during instruction execution. Just failure.
     */
    private void instructionReplace(UPBScriptInstruction instruction) throws UPBScriptException
    {

        String[] args = instruction.getArguments();
        // The pattern is a regex, and the replacement may use $ group references. Without a
        // replacement every match is removed.
        String replacement = (args.length > 3 ? args[3] : "");
        String value = args[1].replaceAll(args[2], replacement);
        script.setVariable(args[0], value);
    }


    /**
     * Returns index of the closing LOOPEND command.
     * 
     * @param startIndex Index of the LOOP command to search after.
     * 
     * @return Index of the closing LOOPEND command.
     * 
     * @throws IllegalArgumentException If the LOOPEND command has not been found.
     */
    private int findLoopEnd(int startIndex) throws IllegalArgumentException
    {

        int ret = -1;
        int count = 0;
        for (int i = startIndex + 1; i < script.getInstructionCount(); i++)
        {
            String cmd = script.getInstruction(i).getCommand();
            // Nested LOOPs raise the depth, so the LOOPEND returned is the one matching this LOOP.
            // IF blocks are not taken into account.
            if (cmd.equalsIgnoreCase("LOOP"))
            {
                count++;
            }
            else if (cmd.equalsIgnoreCase("LOOPEND"))
            {
                if (count <= 0)
                {
                    ret = i;
                    break;
                }
                else
                {
                    count--;
                }
            }
        }

        if (ret < 0)
        {
            throw new IllegalArgumentException();
        }

        return ret;
    }


    /**
     * Returns an array of integers specifying ELSE and IFEND command indexes.<br>
     * array[0] - ELSE command index, 0 if there is no ELSE.<br>
     * array[1] - IFEND command index.<br>
     * Method throws IllegalArgumentException if IFEND command has not been found.
     * 
     * @param startIndex Index of the IF command to search after.
     * 
     * @return Array of the ELSE and IFEND command indexes.
     * 
     * @throws IllegalArgumentException If the IFEND command has not been found.
     */
    private int[] findIfEnd(int startIndex) throws IllegalArgumentException
    {

        int[] ret = new int[2];
        ret[1] = -1;

        // Finding else and ifend.
        int count = 0;
        for (int i = startIndex + 1; i < script.getInstructionCount(); i++)
        {
            String cmd = script.getInstruction(i).getCommand();
            // Nested IF blocks raise the depth, so their ELSE and IFEND are passed over.
            if (cmd.equalsIgnoreCase("IF"))
            {
                count++;
            }
            else if (cmd.equalsIgnoreCase("ELSE"))
            {
                // Only an ELSE at depth zero belongs to this IF. If several appear, the last one
                // before IFEND is kept.
                if (count == 0)
                    ret[0] = i;
            }
            else if (cmd.equalsIgnoreCase("IFEND"))
            {
                if (count <= 0)
                {
                    ret[1] = i;
                    break;
                }
                else
                {
                    count--;
                }
            }
        }

        if (ret[1] < 0)
        {
            throw new IllegalArgumentException();
        }

        return ret;
    }


    /**
     * Returns true if requirement is true, false otherwise.
     * 
     * @param arg Requirement to check.
     * 
     * @return Requirement truth.
     */
    private boolean assessStatement(String arg)
    {

        String[] s = null;

        // Operators are tried in this fixed order and the first one present wins, so "a < b == c"
        // is split on " < ". The surrounding spaces are required; "a<b" is malformed. Values are
        // compared as strings ignoring case, never as numbers: "10 < 9" is true because '1' sorts
        // before '9'.
        if (arg.contains(" < "))
        {
            s = arg.split(" < ");
            // split drops trailing empty strings, so "a == " gives one part and is reported as
            // malformed. An operator occurring twice gives three parts and is malformed too.
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) < 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.contains(" <= "))
        {
            s = arg.split(" <= ");
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) <= 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.contains(" > "))
        {
            s = arg.split(" > ");
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) > 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.contains(" >= "))
        {
            s = arg.split(" >= ");
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) >= 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.contains(" == "))
        {
            s = arg.split(" == ");
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) == 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.contains(" != "))
        {
            s = arg.split(" != ");
            if ((s != null) && (s.length == 2))
            {
                return (s[0].compareToIgnoreCase(s[1]) != 0);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else if (arg.toLowerCase().contains(" match "))
        {
            // The value is matched against the pattern ignoring case, and matches requires the
            // whole value to match. A bad pattern throws PatternSyntaxException, a subclass of
            // IllegalArgumentException, so instructionIf reports it like a malformed statement.
            s = arg.split("(?iu) match ");
            if ((s != null) && (s.length == 2))
            {
                return s[0].matches("(?iu)" + s[1]);
            }
            else
            {
                throw new IllegalArgumentException("Malformed statement: " + arg);
            }
        }
        else
        {
            throw new IllegalArgumentException("Malformed statement: " + arg);
        }
    }


    /**
     * Removes backslash escaping: each character preceded by a backslash is kept as is, the backslash is dropped.
     * 
     * @param line Line, in which escaping should be removed.
     * 
     * @return Line with escaping removed.
     */
    private String removeEscaping(String line)
    {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++)
        {
            char item = line.charAt(i);
            if (item == '\\')
            {
                // The character after a backslash is copied unchanged, so two backslashes yield
                // one. A trailing backslash makes charAt throw StringIndexOutOfBoundsException,
                // which start turns into a UPBScriptException.
                sb.append(line.charAt(++i));
            }
            else
            {
                sb.append(item);
            }
        }
        return sb.toString();
    }


    /**
     * This class represents each element in the UPBScriptExecutor's loop stack.
     */
    private class LoopStackElement
    {
        /**
         * Index of the LOOP instruction; returning it repeats the body.
         */
        public int startIndex;
        /**
         * Index of the matching LOOPEND; returning it leaves the loop.
         */
        public int endIndex;
        /**
         * Passes left, including the current one. A negative value means ask the user at each
         * LOOPEND.
         */
        public int count;


        public LoopStackElement(int startIndex, int endIndex, int count)
        {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.count = count;
        }
    }

    /**
     * This class represents an if-block element in the UPBScriptExecutor's stack.
     */
    private class IfStackElement
    {
        /**
         * Specifies the index of the IFEND command.
         */
        public int endIndex;


        public IfStackElement(int endIndex)
        {
            this.endIndex = endIndex;
        }
    }
}
