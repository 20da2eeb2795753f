/*
 * Servlet filter that keeps some pages and resources from being served without a login. Any
 * request whose lowercased path is a dashboard, ssp or homepage widget page is sent to the auth
 * error page, whether or not the user is logged in. When the container has no principal, API
 * authentication is tried. If that throws, the request is redirected to "/" unless its URI is on a
 * fixed list of public resources, which grows when an SCP license is present. Every other request
 * continues down the filter chain.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomURLFilter implements Filter {

    private static final Logger LOGGER = Logger.getLogger(CustomURLFilter.class.getPackage().getName());
    
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Lowercasing makes this check case-insensitive: "/Widgets/Dashboard1.HTM" becomes
        // "/widgets/dashboard1.htm" and matches.
        String uriPath = SecurityUtil.getRequestPath(req).toLowerCase();
        if (uriPath.matches("/widgets/(dashboard|ssp|homepage)(.*)\\.(htm|html)")) {
            HttpServletResponse res = (HttpServletResponse) response;
            res.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
            // Returning without calling the chain stops the request here, so the widget page
            // itself is never served.
            return;
        }
        if (req.getUserPrincipal() == null) /* if user not authenticated */ {
            try {
                /* try for API authentication */
                SDPAPIAuthenticationUtil.authenticateAPICall(req);
            } catch (Exception ex) {
                // A failed API authentication is not an error on its own; the request is still let
                // through when its URI is exempt.
                LOGGER.log(Level.FINE, "Exception occured in CustomURLFilter", ex);
                String uri = SecurityUtil.getRequestURI(req);
                LOGGER.log(Level.FINE, "URI invoked is {0}", uri);
                // This URI is not lowercased, so these prefixes and patterns are case-sensitive. The
                // image marker must begin the last segment, the requested file's name.
                if (!(uri.matches("/esm/esm-(hr|facility|blank|it)(1)?\\.png")
                        || uri.startsWith("/login/")
                        || uri.startsWith("/customimages/")
                        || uri.startsWith("/style/")
                        || uri.matches(".*/img_0_0[^/]*"))) {
                    // Redirects when there is no SCP license or the URI is not a portal resource.
                    // "/customtemplate/7.html" and "/customtemplate/12.html" are exempt, but
                    // "/customtemplate/0.html" and "/customtemplate/05.html" are not.
                    if (!ServiceDeskUtil.isSCPLicense()
                            || !(uri.startsWith("/customerportal_icons/")
                            || uri.equals("/scripts/CustomerPortal/PortalCustomScript.js")
                            || uri.matches("/customtemplate/[1-9].html")
                            || uri.matches("/customtemplate/[1-9][0-9]+.html"))) { /* With an SCP license these portal resources are also served without login */
                        HttpServletResponse res = (HttpServletResponse) response;
                        res.sendRedirect("/");
                        return;
                    }
                }
            }
        }
        // Reached for authenticated users, for successful API authentication and for exempt URIs.
        filterChain.doFilter(request, response); // proceeding with the filter chain
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

}
