/*
 * Plain holder of a list-call flag and a JSON array of roles.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;

public class AuthInfo {
	public boolean isGetList;
	public JSONArray roles;
}
