<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle,org.apache.commons.lang3.StringEscapeUtils" %>
<% ResourceBundle rb = ResourceBundle.getBundle("ApplicationResources", request.getLocale());
   String key = request.getParameter("ErrorMsg"); %>
<html><head><title><%= rb.getString("sdp.common.header.autherror.title") %></title></head>
<body><p class="error"><%= StringEscapeUtils.escapeHtml4(key != null && rb.containsKey(key) ? rb.getString(key) : rb.getString("sdp.common.header.autherror")) %></p></body></html>
