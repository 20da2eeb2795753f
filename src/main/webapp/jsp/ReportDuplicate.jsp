<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.reports.apifw.config.APIReportConfig" %>
<%! static String e(Object o) { return o == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(o.toString()); } %>
<% APIReportConfig rc = (APIReportConfig) request.getAttribute("reportConfig"); %>
<html><head><title>Duplicate report</title></head><body><form method="post" action="APIReport.do">
<input type="hidden" name="operation" value="duplicate"><input type="hidden" name="reportId" value="<%= rc.getReportId() %>">
<input type="hidden" name="folderId" value="<%= rc.getFolderId() %>"><input type="hidden" name="desc" value="<%= e(rc.getReportDesc()) %>">
<input type="hidden" name="ispublic" value="<%= rc.isPublic() ? "public" : "" %>">
<p>Name <input name="reportName" value="<%= e(request.getAttribute("duplicateReportName")) %>"></p><input type="submit" value="Duplicate"></form></body></html>
