package quasalor.upbscript;

// a named variable of a UPBScript; the value is kept as text
public class UPBScriptVariable
{
    // the name of the variable
    private String name;

    // the value of the variable
    private String value;

    // initialises the variable
    public UPBScriptVariable(String name, String value)
    {
        this.name  = name;
        this.value = value;
    }

    // gets the name of the variable
    public String getName() { return name; }

    // gets the value of the variable
    public String getValue() { return value; }

    // sets the value of the variable
    public void setValue(String value) { this.value = value; }

    // the line the VARIABLES instruction prints, e.g. "count = 5"
    @Override
    public String toString()
    {
        return name + " = " + value;
    }
}
