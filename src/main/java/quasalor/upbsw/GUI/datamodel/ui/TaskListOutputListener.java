/*
 * Declares the receiver of task output events together with the output type codes and the text
 * formats used to render them. getSummaryMessage and getDetailsMessage select a format by output
 * type and fill it with the label from getTaskDescription and the output text; unknown types fall
 * back to the information format.
 */
package quasalor.upbsw.GUI.datamodel.ui;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;

public interface TaskListOutputListener
{
	/**
	 * Output type codes; TaskListUserInterface converts user interface message types 0, 1, -1 and
	 * -2 into these.
	 */
	public static final int OUTPUT_INFORMATION = 0;
    public static final int OUTPUT_SUCCESS     = 1;
    public static final int OUTPUT_WARNING     = 2;
    public static final int OUTPUT_ERROR       = 3;
	
    /**
     * Summary lines put a word prefix before the task label, except for information, and end with
     * a space before the newline.
     */
    public static final String SUMMARY_INFORMATION_FORMAT    = "%s: %s \n";
    public static final String SUMMARY_WARNING_FORMAT        = "WARNING: %s: %s \n";
    public static final String SUMMARY_ERROR_FORMAT          = "ERROR: %s: %s \n";
    public static final String SUMMARY_SUCCESS_FORMAT        = "SUCCESS: %s: %s \n";
    
    /**
     * Detail markers are one letter, or a blank for information, so the colon sits in the same
     * column for every type.
     */
    public static final String DETAILS_INFORMATION_FORMAT    = "%s  : %s\n";
    public static final String DETAILS_WARNING_FORMAT        = "%s W: %s\n";
    public static final String DETAILS_ERROR_FORMAT          = "%s E: %s\n";
    public static final String DETAILS_SUCCESS_FORMAT        = "%s S: %s\n";
	
	public void taskOutputCreated(BootloadTask task, int outputType, String output);
	public void taskTableOutputCreated(BootloadTask task, String title, String table);
	
	/**
	 * For output type 2 and text "done" the result is "WARNING: " plus the task label plus ": done
	 * \n".
	 */
	public static String getSummaryMessage(BootloadTask task, int outputType, String output)
    {
        switch (outputType)
        {
            case OUTPUT_INFORMATION:
                return String.format(SUMMARY_INFORMATION_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_WARNING:
                return String.format(SUMMARY_WARNING_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_ERROR:
                return String.format(SUMMARY_ERROR_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_SUCCESS:
                return String.format(SUMMARY_SUCCESS_FORMAT, getTaskDescription(task), output);
                
            default:
                return String.format(SUMMARY_INFORMATION_FORMAT, getTaskDescription(task), output);
        }
    }
    
    public static String getDetailsMessage(BootloadTask task, int outputType, String output)
    {
        switch (outputType)
        {
            case OUTPUT_INFORMATION:
                return String.format(DETAILS_INFORMATION_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_WARNING:
                return String.format(DETAILS_WARNING_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_ERROR:
                return String.format(DETAILS_ERROR_FORMAT, getTaskDescription(task), output);
                
            case OUTPUT_SUCCESS:
                return String.format(DETAILS_SUCCESS_FORMAT, getTaskDescription(task), output);
                
            default:
                return String.format(DETAILS_INFORMATION_FORMAT, getTaskDescription(task), output);
        }
    }
    
    /**
     * Uses the first --firmware option value, or "<unknown device>" when that option has none,
     * then adds the device node when set and the task type. With firmware a.hex on node 2 the
     * label begins "a.hex (on node: 2) - " followed by the type.
     */
    public static String getTaskDescription(BootloadTask task)
    {
        String[] firmware = task.getOption("--firmware");
        String ret = firmware.length == 0?
            "<unknown device>" :
            firmware[0];
        
        if (!task.isDeviceNodeEmpty())
            ret += " (on node: " + task.getDeviceNode() + ")";
            
        ret += " - " + task.getType();
        
        return ret;
    }
}
