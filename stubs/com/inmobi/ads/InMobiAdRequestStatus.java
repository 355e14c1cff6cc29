// Stand-in for the InMobi ad SDK's request status, which can't be had here.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	public static final int NO_FILL = 1;

	private int statusCode;
	private String message;

	public InMobiAdRequestStatus(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}
}
