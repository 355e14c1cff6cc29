/*
 * Sent as ordinals, so SUCCESS is 0 and FAILURE is 1.
 */
package rz.scrambler.common;

public enum ResultCode {
	SUCCESS, FAILURE;
	
	public int toCode() {
		return ordinal();
	}
}
