/*
 * Keeps a list_info JSON object by reference: start_index and row_count page a list, and
 * search_criteria filters it.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(int startIndex, int rowCount) {
		this(new JSONObject().put("start_index", startIndex).put("row_count", rowCount));
	}

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public Object getSearchRule() {
		return listInfo.opt("search_criteria");
	}

	public JSONObject getListInfo() {
		return listInfo;
	}
}
