<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,com.calvodex.servicedesk.reports.apifw.config.APIReportConfig,com.calvodex.servicedesk.reports.data.ReportDataUtil" %>
<%! static String e(Object o) { return o == null ? "" : org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(o.toString()); } %>
<% APIReportConfig rc = (APIReportConfig) request.getAttribute("reportConfig"); %>
<html><head><title>Save report</title></head><body><form method="post" action="APIReport.do">
<input type="hidden" name="operation" value="save"><input type="hidden" name="config" value="<%= e(rc.getAsStr()) %>">
<p>Name <input name="reportName" value="<%= e(rc.getReportName()) %>"></p><p>Description <input name="desc" value="<%= e(rc.getReportDesc()) %>"></p>
<p>Folder <select name="folderId"><% for (Map.Entry<String, Object> f : ReportDataUtil.getInstance().getFolderNames(null).entrySet()) { %>
<option value="<%= f.getKey() %>"<%= f.getKey().equals(String.valueOf(rc.getFolderId())) ? " selected" : "" %>><%= e(f.getValue()) %></option><% } %></select></p>
<p><input type="checkbox" name="ispublic" value="public"<%= rc.isPublic() ? " checked" : "" %>> Public</p><input type="submit" value="Save"></form></body></html>
