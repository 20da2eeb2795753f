/* Stand-in for the security library's request helpers (not served by any registry). */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	/** The request URI without the context path. */
	public static String getRequestURI(HttpServletRequest request) {
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	/** The request path without the context path, with any ";" path parameters cut off. */
	public static String getRequestPath(HttpServletRequest request) {
		String uri = getRequestURI(request);
		return uri.contains(";") ? uri.substring(0, uri.indexOf(';')) : uri;
	}
}
