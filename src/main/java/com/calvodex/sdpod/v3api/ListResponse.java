/*
 * A list response whose rows become data; toJSON adds list_info next to them, or leaves the key
 * out when it is null.
 */
package com.calvodex.sdpod.v3api;

import org.json.*;

public class ListResponse extends EntityOrRelationshipResponse {
	private final ListInfo listInfo;

	public ListResponse(String name, JSONArray list, ListInfo listInfo) {
		super(name);
		this.data = list;
		this.listInfo = listInfo;
	}

	@Override
	public JSONObject toJSON() {
		return super.toJSON().putOpt("list_info", listInfo == null ? null : listInfo.getListInfo());
	}
}
