package quasalor.upbscript;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import quasalor.upbscript.protocol.client.QuasalorProtocol;
import quasalor.upbuserinterface.UserInterface;

// represents a UPBScript for the UPBUi
public class UPBScript
{
    // variables

    // global vars
    private static ArrayList<UPBScriptVariable> globalVariables = new ArrayList<UPBScriptVariable>();

    // the instructions
    private ArrayList<UPBScriptInstruction> instructions;

    // the local variables 
    private ArrayList<UPBScriptVariable> variables;

    // QuasalorProtocol object to execute the instruction on the hardware device
    private QuasalorProtocol protocol;

    // the UserInterface of the UPBS
    private UserInterface ui;
    
    // handler for instructions not handled by the script
    private UPBScriptHandler handler;

    // report scripts require a valid signature
    private boolean isReportScript;
    
    // indicates whether the script is from original source
    private boolean authentic;

    // gets the number of global variables
    public static int getGlobalVariableCount()
    {
        return globalVariables.size();
    }
    
    // sets the value of a global variable (or adds the variable)
    public static UPBScriptVariable setGlobalVariable(String name, String value)
    {
        UPBScriptVariable var = null;
        for (int i = 0; i < globalVariables.size(); i++)
        {
            if (globalVariables.get(i).getName().equalsIgnoreCase(name))
            {
                var = globalVariables.get(i);
                break;
            }
        }

        if (var == null)
        {
            var = new UPBScriptVariable(name, null);
            globalVariables.add(var);
        }

        var.setValue(value);
        return var;
    }

    // gets the global variable based on its index
    public static UPBScriptVariable getGlobalVariable(int index)
    {
        return globalVariables.get(index);
    }

    // initialises the UPBScript class
    public UPBScript(QuasalorProtocol protocol, UserInterface ui)
    {
        this.protocol     = protocol;
        this.ui           = ui;
        this.instructions = new ArrayList<UPBScriptInstruction>();
        this.variables    = new ArrayList<UPBScriptVariable>();
    }
    
    // parse the script from an external path
    public void parseExternal(String path) throws IOException
    {
        isReportScript = path.toLowerCase().contains("report");
        
        // create filestream for the script
        FileInputStream fis = new FileInputStream(path);

        try
        {
            parse(fis);
        }
        finally
        {
            fis.close();
        }
    }
    
    // parse the script from internal resources as byte array
    public void parseInternal(byte[] file) throws IOException
    {
        parse(new ByteArrayInputStream(file));
    }
    
    // parse the script
    private void parse(InputStream input) throws IOException
    {
        authentic = false;
        
        // clear instructions from previous parse
        instructions.clear();
        
        UPBSReader in = new UPBSReader(input);

        int i;
        int number = 0;
        String line = in.readLine();

        while (line != null)
        {
            // skip empty lines or lines starting with commented sign
            if (!line.isEmpty() && !line.startsWith("*"))
            {
                // trim whitespace
                for (i = 0; i < line.length(); i++)
                    if (line.charAt(i) > ' ')
                        break;
                line = line.substring(i);

                // if after line trim the new line is emtpy, continue
                if (line.isEmpty())
                {
                    line = in.readLine();
                    number++;
                    continue;
                }
                
                // find the first space
                i = line.indexOf(" ");

                // if no space found, there's no parameter to the instruction
                if (i == -1)
                {
                    // instruction[i] = all
                    instructions.add(new UPBScriptInstruction(this, number, line, null));
                }
                else
                {
                    // instruction[i] = before space
                    // parameter [i]  = beginning after space
                    instructions.add(new UPBScriptInstruction(this, number, line.substring(0, i), line.substring(i + 1)));
                }
            }
            
            line = in.readLine();
            number++;
        }
        
        in.close();
        
        if (in.isAuthentic())
            authentic = true;
        else
        {
            if (in.hasKey() || isReportScript)
                ui.showImportantMessage("The script signature is invalid or missing!");
        }
    }
    
    // indicates whether the script is from authentic source and not modified
    public boolean isAuthentic()
    {
        return authentic;
    }
    
    // gets the number of instructions
    public int getInstructionCount() { return instructions.size(); }

    // gets the instruction based on give index
    public UPBScriptInstruction getInstruction(int index) { return instructions.get(index); }

    // gets the number of variables
    public int getVariableCount() { return variables.size(); }

    // gets the variable based on given index
    public UPBScriptVariable getVariable(int index) { return variables.get(index); }

    // gets the variable based en given name
    public UPBScriptVariable getVariable(String name)
    {
        for (int i = 0; i < variables.size(); i++)
            if (variables.get(i).getName().equalsIgnoreCase(name))
                return variables.get(i);
            
        for (int i = 0; i < globalVariables.size(); i++)
            if (globalVariables.get(i).getName().equalsIgnoreCase(name))
                return globalVariables.get(i);
        
        return null;
    }

    // sets the value of a variable (or add the variable)
    // does also handle?? inputs
    public UPBScriptVariable setVariable(String name, String value)
    {
        UPBScriptVariable var = null;
        for (int i = 0; i < variables.size(); i++)
        {
            if (variables.get(i).getName().equalsIgnoreCase(name))
            {
                var = variables.get(i);
                break;
            }
        }

        if (var == null)
        {
            var = new UPBScriptVariable(name, null);
            variables.add(var);
        }
        
        // handle ?? inputs
        if (value.endsWith("??"))
        {
            value = ui.getInput(name.toUpperCase(), value.substring(0, value.length() - 2), null);
        }

        var.setValue(value);
        return var;
    }

    // gets the QuasalorProtocol object of the script (communicates with device)
    public QuasalorProtocol getProtocol() { return protocol; }

    // gets the UserInterface of the script
    public UserInterface getUI() { return ui; }

    // sets the script handler of this script
    public void setScriptHandler(UPBScriptHandler handler)
    {
        this.handler = handler;
    }

    // executes the UPBScript
    public int execute(boolean debugMode) throws UPBScriptException
    {
        return new UPBScriptExecutor(this).start(debugMode);
    }
    
    // executes an instruction through the external handler
    public int executeInstruction(UPBScriptInstruction instruction) throws UPBScriptException
    {
        // check if there is an external handler
        if (handler == null)
            throw new UPBScriptException(instruction);
        
        // execute the instruction
        return handler.handleScriptInstruction(this, instruction);
    }
    
    // sets whether the script is a report script (requires a valid signature)
    public void setIsReportScript(boolean value)
    {
        this.isReportScript = value;
    }
}
