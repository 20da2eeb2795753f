/*
 * Wraps one request's input JSON and reads out what the handlers use: the named entity's object,
 * the list_info block, bulk ids and the context string. currentEntityID starts as the URL id, and
 * the bulk loop moves it to each id in turn.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.*;

/** input_data: {entity name: object, list_info, ids (bulk), context}. */
public class InputData {
	private final JSONObject input;
	private final String entityName;
	private final Long entityId;
	private Long[] entityIDs;
	public ListInfo listInfoObj;
	public Long currentEntityID;

	InputData(String entityName, Long entityId, JSONObject input, boolean list) {
		this.entityName = entityName;
		this.entityId = currentEntityID = entityId;
		this.input = input;
		// A list request gets an empty ListInfo even when no list_info was sent.
		if (list || input.has("list_info")) {
			listInfoObj = new ListInfo(input.optJSONObject("list_info", new JSONObject()));
		}
		JSONArray ids = input.optJSONArray("ids");
		if (ids != null) {
			// Each id is parsed from its text, so 12 and "12" both give 12. A non-numeric entry
			// throws NumberFormatException.
			entityIDs = ids.toList().stream().map(o -> o == null ? null : Long.valueOf(o.toString())).toArray(Long[]::new);
		}
	}

	public JSONObject getInputJSON() {
		return input;
	}

	public String getContextParam() {
		return input.optString("context", null);
	}

	public ListInfo getListInfo() {
		return listInfoObj;
	}

	public Long getEntityId() {
		return entityId;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public EntityBeanObject getBeanObjectInInput() {
		return new EntityBeanObject(input.optJSONObject(entityName, new JSONObject()));
	}
}
