/*
 * Runs v3 API operations in-process. invoke builds an APIRequest with the user, flags and
 * transient values, and makes it the current APIContext request. It then creates the entity's
 * handler by reflection and stores the handler's result on the request. The previous context
 * request is put back afterwards, so nested calls leave the outer one intact. The list and
 * bulk-update helpers only build the URL and input JSON before calling invoke. The remaining
 * helpers merge criteria, resolve dotted field paths, build auth info and read i18n strings.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

import java.util.*;

import org.json.*;

public class SDPAPIUtil {

	/** Runs an API call as userId (null: the current user) in its APIContext. */
	public static APIRequest invoke(EntityOperation operation, String url, JSONObject input, Long userId, boolean skipAuthorization, boolean fromWebClient,
			Map<String, Object> transientValues) throws Exception {
		APIRequest request = new APIRequest(operation, url, input);
		request.userId = userId == null ? MDHThreadLocal.getUserId() : userId;
		request.skipAuthorization = skipAuthorization;
		// The transientValues map is applied after this line, so a "fromWebClient" key in the map
		// overrides this flag.
		request.setTransientValue("fromWebClient", fromWebClient);
		if (transientValues != null) {
			transientValues.forEach(request::setTransientValue);
		}
		APIRequest previous = APIContext.getAPIRequest();
		APIContext.setAPIRequest(request);
		try {
			// The entity's handler class must have a public constructor taking an Entity and must
			// be a CachedEntityHandler.
			CachedEntityHandler handler = (CachedEntityHandler) Class.forName(request.entity.handler).getConstructor(Entity.class).newInstance(request.entity);
			request.result = handler.handleOperation(request);
			request.er = request.result.response;
			return request;
		} finally {
			// This runs even when the handler throws.
			APIContext.setAPIRequest(previous);
		}
	}

	/** The list at url (null: the entity's own list). */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Long userId, boolean skipAuthorization, boolean fromWebClient) throws Exception {
		// The input is {"list_info": listInfo}; putOpt leaves it {} when listInfo is null.
		return invoke(EntityOperation.GET, url == null ? Entity.getByName(entityName).plural : url, new JSONObject().putOpt("list_info", listInfo), userId,
				skipAuthorization, fromWebClient, null);
	}

	/** Updates the ids with the input; the other flags are not used here. */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String url, JSONObject input, Long userId, boolean skipAuthorization,
			boolean fromWebClient, boolean flag1, boolean flag2, HashMap<String, Object> transientValues, boolean flag3, boolean flag4) throws Exception {
		// For entityName "request" and ids {1, 2}, the input is {"request": input, "ids": [1, 2]}.
		return invoke(EntityOperation.UPDATE, url == null ? Entity.getByName(entityName).plural : url, new JSONObject().put(entityName, input).put("ids", new JSONArray(ids)),
				userId, skipAuthorization, fromWebClient, transientValues);
	}

	/** roles null: the entity's. A list is asked when isGetList or on a plain GET_LIST or its export. */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, JSONArray roles, String operationName, boolean isGetList) {
		AuthInfo info = new AuthInfo();
		// && binds tighter than ||. A GET_LIST named "close" therefore counts as a list only when
		// isGetList is true.
		info.isGetList = isGetList || operation == EntityOperation.GET_LIST && (operationName == null || operationName.equals("export"));
		info.roles = roles == null ? entity.roles : roles;
		return info;
	}

	public static String getI18NString(String key) {
		// An unknown key throws MissingResourceException.
		return ResourceBundle.getBundle("ApplicationResources").getString(key);
	}

	public static Criteria mergeCriteria(Criteria a, Criteria b) {
		// A null first criterion returns the second as is.
		return a == null ? b : a.and(b);
	}

	/** "field" or "field.subfield" of the referenced entity. */
	public static Field getFieldForXPath(Entity entity, String xpath) {
		// The limit of 2 splits only at the first dot, so "a.b.c" looks up "b.c" as one name on
		// the referenced entity.
		String[] p = xpath.split("\\.", 2);
		Field f = entity.getFieldByName(p[0]);
		// The result is null when the first field is missing or has no referenced entity.
		return f == null || p.length == 1 ? f : f.getRefEntity() == null ? null : f.getRefEntity().getFieldByName(p[1]);
	}

	public static boolean isEntityDataCached(Entity entity) {
		return entity.cached;
	}
}
