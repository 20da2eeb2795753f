/*
 * Holds the current thread's APIRequest, set and read through two static methods.
 */
package com.calvodex.sdpod.v3api;

public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		REQUEST.set(request);
	}
}
