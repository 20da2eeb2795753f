/*
 * Parses a v3 API URL into the target entity, ids, an optional parent, field and convenience
 * operation. It turns an id-less GET into GET_LIST and builds the InputData. Later stages then
 * fill the result, the response and transient values on the same object. isUserInRole checks the
 * userId field, so it is false while that field is null.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.*;

import org.json.JSONObject;

public class APIRequest {
	public Entity entity;
	public EntityOperation operation;
	public String convenienceOperationName;
	public InputData inputData;
	public final NavigationInfo navigationInfo = new NavigationInfo();
	public APIResult result;
	public EntityOrRelationshipResponse er;
	public Long userId;
	public boolean skipAuthorization;
	private final Map<String, Object> transientValues = new HashMap<>();

	/**
	 * url: /{plural}[/{id}][/{child plural}[/{id}]][/{field}][/{operation}]; the last segment that is
	 * neither an id nor a child plural names the convenience operation. GET without an id lists.
	 */
	public APIRequest(EntityOperation operation, String url, JSONObject input) throws SDPAPIException {
		// Trims leading and trailing slashes and splits on slash runs: "/requests/12/notes/" gives
		// [requests, 12, notes].
		String[] s = url.replaceAll("^/+|/+$", "").split("/+");
		entity = Entity.getByPlural(s[0]);
		if (entity == null) {
			throw new SDPAPIException(4007);
		}
		NavigationInfo nav = navigationInfo;
		for (int i = 1; i < s.length; i++) {
			Entity child = Entity.getByPlural(s[i]);
			// Digits are tested first, so a numeric segment is always an id, and a later id
			// overwrites an earlier one.
			if (s[i].matches("\\d+")) {
				nav.id = Long.valueOf(s[i]);
			} else if (child != null && nav.id != null && child.getFields().stream().anyMatch(f -> f.getRefEntity() == entity)) {
				nav.parent = entity;
				nav.parentId = nav.id;
				nav.id = null;
				entity = child;
			} else if (i == s.length - 1) {
				convenienceOperationName = s[i];
			} else if ((nav.refField = entity.getFieldByName(s[i])) == null) {
				throw new SDPAPIException(4007);
			}
		}
		// GET /requests becomes GET_LIST, while GET /requests/12 stays GET.
		this.operation = operation == EntityOperation.GET && nav.id == null ? EntityOperation.GET_LIST : operation;
		inputData = new InputData(entity.getName(), nav.id, input, this.operation == EntityOperation.GET_LIST);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public boolean isUserInRole(String role) throws Exception {
		return SDAuthorizationUtil.isUserInRole(userId, role);
	}
}
