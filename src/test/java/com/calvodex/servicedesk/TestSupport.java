package com.calvodex.servicedesk;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Request and response doubles for servlet code, and the test database. */
public class TestSupport {
	static {
		try {
			StartupListener.loadSchema();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void database() {
	}

	/** A request for uri; params and headers are read from the maps, the user is null when not signed in. */
	public static HttpServletRequest request(String uri, String user, Map<String, String> params, Map<String, String> headers) {
		Map<String, Object> attributes = new HashMap<>();
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getRequestURI": return uri;
				case "getServletPath": return uri;
				case "getContextPath": return "";
				case "getLocale": return Locale.ENGLISH;
				case "getUserPrincipal": return user == null ? null : (Principal) () -> user;
				case "getRemoteUser": return user;
				case "getParameter": return params.get(a[0]);
				case "getHeader": return headers.get(a[0]);
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				default: return null;
			}
		});
	}

	/** A response whose redirect, content type and body land in the map under "redirect", "type", "body". */
	public static HttpServletResponse response(Map<String, Object> sink) {
		java.io.StringWriter body = new java.io.StringWriter();
		sink.put("body", body);
		return (HttpServletResponse) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class<?>[]{HttpServletResponse.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "sendRedirect": sink.put("redirect", a[0]); return null;
				case "setContentType": sink.put("type", a[0]); return null;
				case "getWriter": return new java.io.PrintWriter(body);
				default: return null;
			}
		});
	}
}
