package com.calvodex.servicedesk.utils;

public class AuthenticationUtil {
	/** The OAuth redirect URI of this server: setting sdp.oauth.redirect.uri. */
	public static String getRedirectUri() {
		return System.getProperty("sdp.oauth.redirect.uri", "http://localhost:8080/oauth/callback");
	}
}
