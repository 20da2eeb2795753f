<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.commons.lang3.StringEscapeUtils" %>
<% Map det = (Map) request.getAttribute("LOG_DET"); Map<String, String> att = (Map) request.getAttribute("Attach_Details");
   List<String> msgs = (List) request.getAttribute("failureMessages"); %>
<html><head><title><%= StringEscapeUtils.escapeHtml4((String) request.getAttribute("tabName")) %></title></head><body>
<% if (msgs != null) for (String m : msgs) { %><p class="error"><%= m %></p><% } %>
<% if (det != null) { %><table>
<% for (String f : new String[]{"ERRORLOGID", "MESSAGE", "OCCURREDTIME", "ERRORMODULE", "SUBERRORMODULE", "TYPE", "ACTION", "PROBABLECAUSE", "IPADDRESS", "HELPDESKNAME", "USER"}) {
     if (!det.containsKey(f)) continue; Object v = det.get(f); if (v instanceof Long && f.equals("OCCURREDTIME")) v = new Date((Long) v); %>
<tr><th><%= f %></th><td><%= StringEscapeUtils.escapeHtml4(String.valueOf(v)) %></td></tr><% } %>
</table><ul><% for (Map.Entry<String, String> a : att.entrySet()) { %>
<li><a href="<%= StringEscapeUtils.escapeHtml4(a.getValue()) %>"><%= StringEscapeUtils.escapeHtml4(a.getKey()) %></a></li><% } %></ul><% } %>
</body></html>
