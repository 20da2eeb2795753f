/*
 * Serves the details page for one error log entry. execute admits callers who hold the SDAdmin
 * permission or are organization admins, then fillErrorLog reads the errorId request parameter,
 * loads that ErrorLog row joined to its owner in AaaUser, and copies its fields into a map with
 * "-" for absent values. It also lists the entry's attachments through the v3 API and publishes
 * the map and the attachment table as the request attributes LOG_DET and Attach_Details. Failures
 * become localized messages on the request. Every path forwards to ShowDetailsForm except an
 * authorization failure, which forwards to AuthError.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ErrorLogDetailsForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorLogDetailsAction {
	private static Logger logger = Logger.getLogger(ErrorLogDetailsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException, Exception {
		// Set before the permission check, so the AuthError page also gets the tab name.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.community"));
		ErrorLogDetailsForm userForm = (ErrorLogDetailsForm) form;
		try {
			SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			// Either role is enough to get in here; fillErrorLog then narrows access further by
			// the entry's helpdesk.
			if(sdpAuthUtil.isUserPermitted(request, "SDAdmin") || MDHSettings.getInstance().isOrganizationAdmin())
			{		
			 fillErrorLog(userForm,request);
			}
			else
			{
				return mapping.findForward("AuthError");
			}
		} catch (Exception e) {
			// fillErrorLog reports a helpdesk-scope mismatch by throwing an Exception whose
			// message is exactly "unauthorized". Any other exception, such as a non-numeric
			// errorId failing in new Long, is logged and shown as the default failure message, and
			// the page still renders.
			if ("unauthorized".equals(e.getMessage())) {
				return mapping.findForward("AuthError");
			} else {
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.defaulterror");
				logger.log(Level.SEVERE, "Issue while fetching system log details", e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
			}
		}
		// Reached after success or after a handled failure, in which case LOG_DET may be unset and
		// a failure message is on the request.
		return mapping.findForward("ShowDetailsForm");
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	private void fillErrorLog(ErrorLogDetailsForm form, HttpServletRequest request) throws Exception {
		// A missing parameter goes to the invalidparameter message in the else branch below.
		String errorIdStr = request.getParameter("errorId");
		if (errorIdStr != null) {
			Row row = new Row("ErrorLog");
			row.set("ERRORLOGID", new Long(errorIdStr));
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
			sql.addSelectColumn(Column.getColumn("ErrorLog", "*"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			// A left join still returns entries with no owner; AaaUser is then absent from the
			// DataObject and USER becomes "SYSTEM".
			sql.addJoin(new Join("ErrorLog", "AaaUser", new String[] { "OWNERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), new Long(errorIdStr), 0); 
			sql.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			// No matching entry gives the nodata message and returns without setting either
			// attribute.
			if (dObject.isEmpty()) {
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.nodata");
				ServiceDeskUtil.addFailureMessage(request, message, false);
				return;
			}	
			HashMap map = new HashMap();
			if (dObject.containsTable("ErrorLog")) {
				row = dObject.getRow("ErrorLog");
				map.put("ERRORLOGID", row.get("ERRORLOGID"));
				map.put("MESSAGE", row.get("MESSAGE"));
				map.put("OCCURREDTIME", row.get("OCCURREDTIME"));
				map.put("ERRORMODULE", row.get("ERRORMODULE"));
				// SUBERRORMODULE treats an empty string like null, while the other optional
				// columns fall back to "-" only on null.
				if(row.get("SUBERRORMODULE") == null || ((String)row.get("SUBERRORMODULE")).equals(""))
				{
					map.put("SUBERRORMODULE", "-");
				}
				else
				{
				map.put("SUBERRORMODULE", row.get("SUBERRORMODULE"));
				}
				if(row.get("TYPE") != null)
				{
					map.put("TYPE", row.get("TYPE"));
				}
				else
					map.put("TYPE", "-");
				
				if(row.get("ACTION") != null)
				{
					map.put("ACTION", row.get("ACTION"));
				}
				else
					map.put("ACTION", "-");
				String probableCause = ((String)row.get("PROBABLECAUSE"));
				if(probableCause != null)
				{
					map.put("PROBABLECAUSE", probableCause);
				}
				else
					map.put("PROBABLECAUSE", "-");
				if(row.get("IPADDRESS") != null)
				{
					map.put("IPADDRESS", row.get("IPADDRESS"));
				}
				else
					map.put("IPADDRESS", "-");
				// HELPDESKNAME is put only when the entry has a helpdesk; otherwise the key is
				// absent from the map.
				Long helpdeskid = (Long) row.get("HELPDESKID");
				if(helpdeskid!=null){
					map.put("HELPDESKNAME", MDHSettings.getInstance().getHelpdeskName(helpdeskid));
				}
				SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
				// An organization admin without SDAdmin may see only entries with a helpdesk id,
				// and an SDAdmin who is not an organization admin only entries without one. For
				// example, that SDAdmin opening an entry whose HELPDESKID is null gets the
				// exception. A user with both roles sees every entry. The check runs before any
				// attribute is set, so nothing is published.
				if(
					(MDHSettings.getInstance().isOrganizationAdmin() && !sdpAuthUtil.isUserPermitted(request, "SDAdmin") && helpdeskid!=null) //No I18N
					|| (!MDHSettings.getInstance().isOrganizationAdmin() && sdpAuthUtil.isUserPermitted(request, "SDAdmin") && helpdeskid==null)		//No I18N
				){
					throw new Exception("unauthorized"); //No I18N
				}
			}
			if(dObject.containsTable("AaaUser"))
			{
				row = dObject.getRow("AaaUser");
				map.put("USER",row.get("FIRST_NAME"));
			}
			else
				map.put("USER","SYSTEM");
			
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", null, "/systemlogs/"+errorIdStr+"/attachments", null, false,true); //No I18N
			JSONArray attachments = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("attachments");
			Hashtable attachTable = new Hashtable();
			// getString throws if an attachment lacks name or content_url, which execute turns
			// into the default failure message. Keys are attachment names, so two attachments with
			// the same name keep only the later URL.
			for(Object j : attachments){
				JSONObject json = (JSONObject)j;
				attachTable.put(json.getString("name"),json.getString("content_url"));
			}			
			logger.log(Level.FINE,"HASHTABLE FOR ATTACHMENT DETAILS  {0}",attachTable);
			request.setAttribute("Attach_Details", attachTable);
			// Both attributes are set last, only after every earlier step has succeeded.
			request.setAttribute("LOG_DET", map);
		} else {
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.errorlog.details.failure.invalidparameter");
			ServiceDeskUtil.addFailureMessage(request, message, false);
		}
		logger.log(Level.FINE, "Form details before returning : {0}", form);
	}

}
