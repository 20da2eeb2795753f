package com.calvodex.sdpod.v3api;

/** An API error: 4000 failed, 4001 invalid value (of field), 4002 not authorized, 4004 internal error, 4007 not found. */
public class SDPAPIException extends Exception {
	public final int code;
	public final String field;

	public SDPAPIException(int code) {
		this(code, null);
	}

	public SDPAPIException(int code, String field) {
		super(code + (field == null ? "" : " " + field));
		this.code = code;
		this.field = field;
	}
}
