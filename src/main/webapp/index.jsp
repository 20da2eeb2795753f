<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>ServiceDesk</title></head>
<body><p>Signed in as <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(request.getRemoteUser()) %>.</p></body></html>
