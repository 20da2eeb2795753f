package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import javax.servlet.http.HttpServletRequest;

/** API-key authentication: the "authtoken" header must hold the API_KEY of an AaaUser. */
public class SDPAPIAuthenticationUtil {
	public static final String API_KEY_HEADER = "authtoken";

	/** Sets the key's user as the request's user; throws when the key is missing or unknown. */
	public static void authenticateAPICall(HttpServletRequest request) throws Exception {
		String key = request.getHeader(API_KEY_HEADER);
		if (key == null || key.isEmpty()) {
			throw new Exception("API key missing");
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "API_KEY"), key, 0));
		DataObject user = DataAccessUtil.getInstance().get(query);
		if (user.isEmpty()) {
			throw new Exception("Invalid API key");
		}
		MDHThreadLocal.setUserId((Long) user.getFirstValue("AaaUser", "USER_ID"));
		request.setAttribute("apiKeyAuthenticated", Boolean.TRUE);
	}
}
