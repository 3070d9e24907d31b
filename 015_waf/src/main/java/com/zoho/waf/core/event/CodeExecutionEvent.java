/*
 * Carries a code expression alongside a call event of type API_CODE_EXECUTION. It is built either
 * from its parts or from a serialized DataFormat, and it writes the expression back under the CODE
 * key on top of whatever CallEvent writes.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CodeExecutionEvent extends CallEvent {
	private String code;
	
	public CodeExecutionEvent(String name, Attack attack, String code, String callError) {
		super(EVENT_TYPE.API_CODE_EXECUTION,name, attack,callError);
		this.code=code;
	}
	
	public CodeExecutionEvent(String name, Attack attack, String code, CALL_STATUS callStatus) {
		super(EVENT_TYPE.API_CODE_EXECUTION,name, attack,callStatus);
		this.code=code;
	}
	
	public CodeExecutionEvent(DataFormat data) {
		super(data);
		this.code=data.getString(EventField.CODE.getName());
	}
	public String getExpression() {
		return code;
	}
	@Override
	public void resolveAttackType() {
	}
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data=super.getData(formatter);
		// The CODE key is left out when the expression is null, so the map then holds only the
		// parent's fields.
		if(getExpression() != null) {
			data.put(EventField.CODE.getName(), getExpression());
		}
		return data;
	}
}
