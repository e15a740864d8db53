/*
 * Builds the shared static commands used by forms, each with a localized label, an order value and
 * an OK or BACK function code. The "reverse" layout swaps OK and BACK and renumbers the orders.
 * initialize must run before any field is read, because every field is null until then, and it
 * needs the application context so that it can load label strings. A null or empty format falls
 * back to "default". An unrecognised format leaves the command fields as they were, whether null
 * or set by an earlier call.
 */
package com.lorvafen.airmobility.client.form;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.CustomApplication;
import com.lorvafen.airmobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * The layout of each command depends on the format passed to initialize.
 */
public class AirMobilityFormCommands
{
	public static final String DEFAULT_KEY_FORMAT = "default";
	public static final String REVERSE_KEY_FORMAT = "reverse";

    public static AirMobilityCommand FORM_COMMAND_NEXT;
    public static AirMobilityCommand FORM_COMMAND_VERIFY;
    public static AirMobilityCommand FORM_COMMAND_SUBMIT;
    public static AirMobilityCommand FORM_COMMAND_CURRENT_OK;

    public static AirMobilityCommand FORM_COMMAND_BACK;
    public static AirMobilityCommand FORM_COMMAND_CANCEL;
    public static AirMobilityCommand FORM_COMMAND_CURRENT_BACK;

    public static AirMobilityCommand FORM_COMMAND_RETRY;
    public static AirMobilityCommand FORM_COMMAND_MORE;
    public static AirMobilityCommand FORM_COMMAND_RETURN;
    
    public static AirMobilityCommand FORM_COMMAND_ADD_REPEATING_SEQUENCE;
    public static AirMobilityCommand FORM_COMMAND_SAVE_REPEATING_SEQUENCE;
    public static AirMobilityCommand FORM_COMMAND_UPDATE_UPDATE_SEQUENCE;
    public static AirMobilityCommand FORM_COMMAND_SHOW_INFO;
    public static AirMobilityCommand FORM_COMMAND_EXIT;

    public static AirMobilityCommand FORM_SELECT_FROM_LIST;
    
    public static Vector ALL_FORM_COMMANDS;
    
    /**
     * Function codes stored on each command: OK gives 0 and BACK gives 1.
     */
    public enum Command
    {
    	OK (0),
    	BACK (1);
    	
    	private final int value;
    	
    	Command(int value)
    	{
    		this.value = value;
    	}
    	
    	public int getValue()
    	{
    		return value;
    	}
    }

    public static void initialize(String format)
    {
    	// StringUtils.isEmpty covers both the null case and the empty case here, so both of them
    	// select the default layout.
    	if (StringUtils.isEmpty(format))
    		format = DEFAULT_KEY_FORMAT;
    	
    	if (format.equals(DEFAULT_KEY_FORMAT))
    	{
	        // Application Commands
	        FORM_COMMAND_NEXT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.next), 1, Command.OK.getValue());
	        FORM_COMMAND_VERIFY = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.review_text), 2, Command.OK.getValue());
	        FORM_COMMAND_SUBMIT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.submit), 3, Command.OK.getValue());
	        FORM_COMMAND_CURRENT_OK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.okay), 4, Command.OK.getValue());
	
	        FORM_COMMAND_BACK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.back), 6, Command.BACK.getValue());
	        FORM_COMMAND_CANCEL = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.cancel), 6, Command.BACK.getValue());
	        FORM_COMMAND_CURRENT_BACK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.back), 7, Command.BACK.getValue());
	
	        FORM_COMMAND_RETRY = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.retry), 8, Command.OK.getValue());
	        FORM_COMMAND_MORE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.more), 9, Command.OK.getValue());
	        FORM_COMMAND_SHOW_INFO = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.show_info), 10, Command.OK.getValue());
	        FORM_COMMAND_RETURN = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.return_text), 11, Command.OK.getValue());
	        FORM_SELECT_FROM_LIST = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.list_select), 12, Command.OK.getValue());
	        
	        // Add, save and update all use order 5 and sit between the forward commands and back.
	        // This suggests only one of them appears on a form at a time.
	        FORM_COMMAND_ADD_REPEATING_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.add), 5, Command.OK.getValue());
	        FORM_COMMAND_SAVE_REPEATING_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.save), 5, Command.OK.getValue());
	        FORM_COMMAND_UPDATE_UPDATE_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.update), 5, Command.OK.getValue());
	        
	        FORM_COMMAND_EXIT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.exit), 13, Command.OK.getValue());
    	}
    	else if (format.equals(REVERSE_KEY_FORMAT))
    	{
	        // Application Commands
	        FORM_COMMAND_NEXT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.next), 5, Command.BACK.getValue());
	        FORM_COMMAND_VERIFY = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.review_text), 6, Command.BACK.getValue());
	        FORM_COMMAND_SUBMIT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.submit), 7, Command.BACK.getValue());
	        FORM_COMMAND_CURRENT_OK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.okay), 8, Command.BACK.getValue());
	
	        FORM_COMMAND_BACK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.back), 2, Command.OK.getValue());
	        FORM_COMMAND_CANCEL = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.cancel), 2, Command.OK.getValue());
	        FORM_COMMAND_CURRENT_BACK = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.back), 3, Command.OK.getValue());
	
	        // Retry, more and show-info become BACK-type here, but return stays OK-type with order
	        // 12.
	        FORM_COMMAND_RETRY = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.retry), 9, Command.BACK.getValue());
	        FORM_COMMAND_MORE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.more), 10, Command.BACK.getValue());
	        FORM_COMMAND_SHOW_INFO = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.show_info), 11, Command.BACK.getValue());
	        FORM_COMMAND_RETURN = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.return_text), 12, Command.OK.getValue());
	        FORM_SELECT_FROM_LIST = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.list_select), 4, Command.BACK.getValue());
	        
	        // The repeating-sequence commands move to the last order, 13, and become BACK-type.
	        FORM_COMMAND_ADD_REPEATING_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.add), 13, Command.BACK.getValue());
	        FORM_COMMAND_SAVE_REPEATING_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.save), 13, Command.BACK.getValue());
	        FORM_COMMAND_UPDATE_UPDATE_SEQUENCE = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.update), 13, Command.BACK.getValue());
	        
	        FORM_COMMAND_EXIT = new AirMobilityCommand(CustomApplication.getAppContext().getString(R.string.exit), 1, Command.OK.getValue());
    	}
        // Every call, whatever the format, replaces this with a new empty Vector. Nothing here
        // adds commands to it.
        ALL_FORM_COMMANDS = new Vector();
    }
}
