package com.calvodex.sdpod.v3api;

import org.json.JSONArray;

public class AuthInfo {
	public boolean isGetList;
	/** Roles of which the user needs one (none: everyone). */
	public JSONArray roles;
}
