package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import license.LicenseServer;

import org.apache.commons.lang3.StringEscapeUtils;

public class ServiceDeskUtil {
    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    private static final SDAuthorizationUtil AUTHORIZATION_UTIL = new SDAuthorizationUtil();

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return AUTHORIZATION_UTIL;
    }

    /** Whether the licence grants the self-service customer portal. */
    public static boolean isSCPLicense() {
        return LicenseServer.isFeatureLicensed("SCP");
    }

    /** The path of the company logo image: the setting sdp.company.logo, unset by default. */
    public String getCompanyLogo(String form) {
        return System.getProperty("sdp.company.logo");
    }

    /** An ErrorLog entry by the request's user. */
    public void populateSystemLog(String module, String subModule, String message, String action, int type, int helpdeskId) throws Exception {
        Row r = new Row("ErrorLog");
        r.set("ERRORMODULE", module);
        r.set("SUBERRORMODULE", subModule);
        r.set("MESSAGE", message);
        r.set("ACTION", action);
        r.set("TYPE", type);
        r.set("HELPDESKID", (long) helpdeskId);
        r.set("OWNERID", MDHThreadLocal.getUserId());
        r.set("OCCURREDTIME", System.currentTimeMillis());
        DataObject d = new WritableDataObject();
        d.addRow(r);
        DataAccessUtil.getInstance().update(d);
    }

    /** The setting sdp.remote.server; off by default. */
    public boolean isRemoteServer() {
        return Boolean.getBoolean("sdp.remote.server");
    }

    /** Adds a message to the request's "failureMessages" list, HTML-escaped when escape is true. */
    @SuppressWarnings("unchecked")
    public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
        List<String> messages = (List<String>) request.getAttribute("failureMessages");
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("failureMessages", messages);
        }
        messages.add(escape ? StringEscapeUtils.escapeHtml4(message) : message);
    }
}
