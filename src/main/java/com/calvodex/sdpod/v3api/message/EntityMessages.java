/*
 * Collects per-record result messages. Each message object is stamped with its lowercase type and
 * status code; localized messages get 2000 on success and 4000 otherwise.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.*;

public class EntityMessages {
	public final JSONArray messages = new JSONArray();

	public void addMessageObject(MessageType type, int code, JSONObject message) {
		messages.put(message.put("type", type.name().toLowerCase()).put("status_code", code));
	}

	public void addLocalizedMesasge(MessageType type, String key) {
		addMessageObject(type, type == MessageType.SUCCESS ? 2000 : 4000, new JSONObject().put("message", SDPAPIUtil.getI18NString(key)));
	}
}
