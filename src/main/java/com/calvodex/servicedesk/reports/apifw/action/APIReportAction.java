package com.calvodex.servicedesk.reports.apifw.action;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Report saving by the "operation" parameter: save, duplicate, savePage or duplicatePage. */
public class APIReportAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        APIReportData data = APIReportData.getInstance();
        String op = String.valueOf(req.getParameter("operation"));
        switch (op) {
            case "savePage":
                data.showReportSavePage(req);
                return mapping.findForward(op);
            case "duplicatePage":
                data.showDuplicateReportPage(req);
                return mapping.findForward(op);
            case "save":
            case "duplicate":
                data.saveReport(MDHThreadLocal.getUserId(), req, res, op.equals("duplicate"));
                return null;
            default:
                res.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return null;
        }
    }
}
