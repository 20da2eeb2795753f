/*
 * Looks up the AaaUser USER_ID that matches the signed-in principal's login name and stores it as
 * the current user for the rest of the filter chain. Requests without a principal pass through
 * with no user set. The stored user is removed once the chain returns or throws.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Runs after CustomURLFilter: a signed-in user's AaaUser id (by LOGIN_NAME) becomes the request's
 * user in MDHThreadLocal, which is cleared when the request ends.
 */
public class UserContextFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			HttpServletRequest req = (HttpServletRequest) request;
			if (req.getUserPrincipal() != null) {
				// USER_ID comes back as text and is parsed here; a null result leaves the user id
				// null instead of failing.
				String id = DBUtilities.getInstance().getSingleValueForField("AaaUser", "LOGIN_NAME", req.getUserPrincipal().getName(), "USER_ID");
				MDHThreadLocal.setUserId(id == null ? null : Long.valueOf(id));
			}
			chain.doFilter(request, response);
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			// The user is cleared even when the chain throws, so a reused worker thread does not
			// carry this user into its next request.
			MDHThreadLocal.clear();
		}
	}
}
