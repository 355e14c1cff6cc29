/*
 * Carries the result of one command as a serializable set of named values: command type, int
 * result code, and string, int, long or list parameters. Each typed getter falls back to its
 * default when the key is absent or holds another type.
 */
package rz.scrambler.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Response implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String commandType;
	/**
	 * Starts as FAILURE's code (1), so a response never given setResultCode reports failure.
	 */
	int resultCode = ResultCode.FAILURE.toCode();
	Map<String, Object> params = new HashMap<String, Object>();
	
	public Response(String commandType) {
		this.commandType = commandType;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setReceiveTimestamp(long timestamp) {
		setLongParam(Parameter.RECEIVE_TIMESTAMP.toCode(), timestamp);
	}
	public void setResponseTimestamp(long timestamp) {
		setLongParam(Parameter.RESPONSE_TIMESTAMP.toCode(), timestamp);
	}
	
	public void setStringParam(String key, String value) {
		params.put(key, value);
	}
	public String getStringParam(String key, String defaultValue) {
		Object value = params.get(key);
		return value instanceof String ? (String) value : defaultValue;
	}
	public void setIntParam(String key, int value) {
		params.put(key, value);
	}
	public int getIntParam(String key, int defaultValue) {
		Object value = params.get(key);
		// There is no conversion: after setLongParam(key, 5), getIntParam(key, 0) returns 0,
		// because the value is a Long.
		return value instanceof Integer ? (Integer) value : defaultValue;
	}
	public void setLongParam(String key, long value) {
		params.put(key, value);
	}
	public long getLongParam(String key, long defaultValue) {
		Object value = params.get(key);
		return value instanceof Long ? (Long) value : defaultValue;
	}
	public void setListParam(String key, List<String> value) {
		params.put(key, new ArrayList<String>(value));
	}
	@SuppressWarnings("unchecked")
	public List<String> getListParam(String key) {
		// Gives null for a missing key, and otherwise the copy made by setListParam itself, so
		// changing the returned list changes the response.
		return (List<String>) params.get(key);
	}
}
