/*
 * Decides whether a user holds a named role by joining AaaUserRole to AaaRole on ROLE_ID and
 * looking for a row with that user id and role name. The instance method takes the user from
 * MDHThreadLocal.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHThreadLocal;

import javax.servlet.http.HttpServletRequest;

/** Role checks against the roles the database grants a user. */
public class SDAuthorizationUtil {

	/** Whether the request's user (see MDHThreadLocal) holds the role. */
	public boolean isUserPermitted(HttpServletRequest request, String role) throws Exception {
		return isUserInRole(MDHThreadLocal.getUserId(), role);
	}

	public static boolean isUserInRole(Long userId, String role) throws Exception {
		// With no user, for example no user set on the thread, the answer is false without a
		// query.
		if (userId == null) {
			return false;
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, 0)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), role, 0)));
		// Any matching row grants the role; how many match does not matter.
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}
}
