/*
 * Carries an OS command string alongside a call event of type API_OS_COMMAND_EXECUTION. It is
 * built from its parts or rebuilt from a DataFormat, and it adds the command under the OS_COMMAND
 * key to the fields written by CallEvent.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class OSCommandExecutionEvent extends CallEvent {
	private String command;
	
	public OSCommandExecutionEvent(String name, Attack attack, String command, String commandExecutionError) {
		super(EVENT_TYPE.API_OS_COMMAND_EXECUTION,name, attack,commandExecutionError);
		this.command=command;
	}
	
	public OSCommandExecutionEvent(String name, Attack attack, String command, CALL_STATUS callStatus) {
		super(EVENT_TYPE.API_OS_COMMAND_EXECUTION, name, attack, callStatus);
		this.command = command;
	}
	
	public OSCommandExecutionEvent(DataFormat data) {
		super(data);
		// Reads the command from the same OS_COMMAND key that getData writes, so the fields
		// survive a write followed by a read.
		this.command=data.getString(EventField.OS_COMMAND.getName());
	}
	public String getCommand() {
		return command;
	}
	@Override
	public void resolveAttackType() {
	}
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data=super.getData(formatter);
		// The OS_COMMAND key is omitted when the command is null, leaving only the parent's
		// fields.
		if(getCommand() != null) {
			data.put(EventField.OS_COMMAND.getName(), getCommand());
		}
		return data;
	}
}
