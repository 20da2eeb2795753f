/*
 * A JSON object copied from another by reparsing its text, so later edits don't touch the source.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class EntityBeanObject extends JSONObject {
	public EntityBeanObject(JSONObject json) {
		super(json.toString());
	}

	public EntityBeanObject getEntityBeanObject(String key) {
		return new EntityBeanObject(getJSONObject(key));
	}
}
