/*
 * Dispatches a report request on its "operation" parameter. String.valueOf turns a missing
 * parameter into "null", which matches no case and gets a 400. The two page operations prepare the
 * request and forward to the forward named after the operation. Save and duplicate write the
 * response themselves and return null.
 */
package com.calvodex.servicedesk.reports.apifw.action;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.*;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

import javax.servlet.http.*;

/** Report saving; the "operation" parameter: save, duplicate, savePage or duplicatePage. */
public class APIReportAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		APIReportData data = APIReportData.getInstance();
		String op = String.valueOf(req.getParameter("operation"));
		if (op.equals("savePage")) {
			data.showReportSavePage(req);
		} else if (op.equals("duplicatePage")) {
			data.showDuplicateReportPage(req);
		} else if (op.matches("save|duplicate")) {
			data.saveReport(MDHThreadLocal.getUserId(), req, res, op.equals("duplicate"));
			return null;
		} else {
			res.sendError(400);
			return null;
		}
		return mapping.findForward(op);
	}
}
