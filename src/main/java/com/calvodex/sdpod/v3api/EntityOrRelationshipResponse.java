/*
 * Builds a response body from message objects. response_status is failed if any message has type
 * failed, and the data goes under the entity name.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.*;

import org.json.*;

public class EntityOrRelationshipResponse {
	protected final String name;
	public Object data;
	private final JSONArray messages = new JSONArray();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public void addMessages(EntityMessages em) {
		em.messages.forEach(messages::put);
	}

	public MessageType getFinalStatus() {
		for (Object m : messages) {
			// One failed message fails the whole response; no messages means success.
			if ("failed".equals(((JSONObject) m).opt("type"))) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	public JSONObject toJSON() {
		MessageType s = getFinalStatus();
		JSONObject status = new JSONObject().put("status", s.name().toLowerCase()).put("status_code", s == MessageType.SUCCESS ? 2000 : 4000);
		// messages is left out when empty; putOpt skips the data when name or data is null.
		return new JSONObject().put("response_status", messages.isEmpty() ? status : status.put("messages", messages)).putOpt(name, data);
	}
}
