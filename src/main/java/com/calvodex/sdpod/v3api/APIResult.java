/*
 * Wraps a response; getResultJSON serializes it whatever operation is passed.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class APIResult {
	public final EntityOrRelationshipResponse response;

	public APIResult(EntityOrRelationshipResponse response) {
		this.response = response;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return response.toJSON();
	}
}
