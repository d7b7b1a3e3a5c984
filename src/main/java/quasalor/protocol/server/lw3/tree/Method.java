package quasalor.protocol.server.lw3.tree;

import quasalor.protocol.server.lw3.access.Access;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;

/**
 * Base abstract class of every tree methods.
 */
public abstract class Method {
    
    /** Default response */
    protected static final String DEFAULT_RESPONSE = "OK";
     
    /** Simple method for check arguments. 
     * Throws exception if argument list is shorter than 'n' 
     * @throws MethodException */
    protected static void checkArgumentCount(String[] args, int n) throws MethodException {
        // A null array counts as no arguments. Extra arguments beyond n are accepted.
        if ((args == null) || (args.length < n)) {
            throw new MethodException("Not enough arguments!");
        }
    }
    
    /** Simple method for convert argument to int */
    protected static int convertArgumentToInt(String arg) throws MethodException {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            // MethodException appends CRLF to this message.
            throw new MethodException("Invalid argument (not integer): " + arg);
        }
    }
    
    /** Simple method for convert argument to double */
    protected static double convertArgumentToDouble(String arg) throws MethodException {
        try {
            return Double.parseDouble(arg);
        } catch (NumberFormatException e) {
            throw new MethodException("Invalid argument (not double): " + arg);
        }
    }
    
    /** Simple method for convert argument to bool */
    protected static boolean convertArgumentToBool(String arg) throws MethodException {
        // Word forms are matched case-insensitively. true/yes/1 give true and false/no/0 give
        // false. Anything else, including an empty string, throws. arg must not be null.
        if (arg.equalsIgnoreCase("true") || arg.equalsIgnoreCase("yes") || arg.equals("1")) {
            return true;
        } else if (arg.equalsIgnoreCase("false") || arg.equalsIgnoreCase("no") || arg.equalsIgnoreCase("0")) {
            return false;
        } else {
            throw new MethodException("Invalid argument (not bool): " + arg);
        }
    }
  
    /** Name of the method */
    protected String alias;
    
    /** Access list of the method */
    protected Access access;
    
    /** Constructor of the Method */
    protected Method(String alias) {
        this.alias = alias;
        // Every new method starts as READ_WRITE for all IDs. Narrow it afterwards with setAccess.
        access = new Access(Rights.READ_WRITE);
    }
    
    /** Get the name of the method */
    public String getAlias() {
        return alias;
    }
    
    /** Get access rights for AccessID */
    public Rights getAccess(AccessID id) {
        return access.getRights(id);
    }
    
    /** Set access rights for AccessID */
    public void setAccess(AccessID id, Rights rights) {
        access.setRights(id, rights);
    }
    
    /** Get the description of the method */
    public abstract String getDescription(Node device);
       
    /** Called when a method alias executed. */
    public abstract String call(Node device, String[] args, AccessID id) throws MethodException;
        
}
