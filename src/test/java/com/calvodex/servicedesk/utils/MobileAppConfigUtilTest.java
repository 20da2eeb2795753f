/*
 * Checks how MobileAppConfigUtil turns the MOBILEAPPCONFIG and OauthCredential rows into typed
 * JSON and flags, and that its cache is refreshed when those rows change. The tests run in name
 * order and share state: aEmptyTable expects no rows, and bTypedJson inserts them, keeping two in
 * static fields. cCacheDropsOnChange then updates those same rows.
 */
package com.calvodex.servicedesk.utils;

import static com.calvodex.servicedesk.utils.MobileAppConfigUtil.*;
import static org.junit.Assert.*;

import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.TestSupport;
import org.json.*;
import org.junit.*;

@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MobileAppConfigUtilTest {
	static {
		TestSupport.database();
	}

	static final DataAccessUtil DA = DataAccessUtil.getInstance();
	static DataObject cred, mins;

	/**
	 * Arguments alternate column and value; each value is stored as its string form, so true and
	 * 15 become "true" and "15". The written object is returned so a later test can change and
	 * update it.
	 */
	static DataObject add(String t, Object... cv) throws Exception {
		Row r = new Row(t);
		for (int i = 0; i < cv.length; i += 2) {
			r.set((String) cv[i], "" + cv[i + 1]);
		}
		DataObject d = new WritableDataObject();
		d.addRow(r);
		DA.update(d);
		return d;
	}

	static DataObject config(String p, Object v) throws Exception {
		return add("MOBILEAPPCONFIG", "CATEGORY", SECURITY_SETTINGS, "PARAMETER", p, "PARAMVALUE", v);
	}

	static JSONObject json() {
		return getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
	}

	@Test
	public void aEmptyTable() throws Exception {
		assertTrue(json().isEmpty());
		assertFalse(isPreAuthEnabled() || isMobileAppSessionTimeoutEnabled() || getSecurityPropsForMobileApp().toString().contains("true"));
		// With no rows the timeout is expected to fall back to 30 minutes.
		assertEquals(30, mobileAppSessionTimeoutInMins());
	}

	@Test
	public void bTypedJson() throws Exception {
		cred = add("OauthCredential", "CLIENTID", "c", "CLIENTSECRET", "s", "AUTHURL", "a", "TOKENURL", "t", "SCOPE", "o");
		config("ALLOW_PASTE_OPTION", true);
		config("ALLOW_SESSION_TIMEOUT", true);
		config("PRE_AUTH_ENABLED", true);
		mins = config("SESSION_TIMEOUT_IN_MINS", 15);
		config("PRE_AUTH_CRED_ID", cred.getFirstValue("OauthCredential", "ID"));
		JSONObject json = json(), want = new JSONObject("{allow_paste_option:true,allow_session_timeout:true,session_timeout_in_mins:15,"
				+ "pre_auth_enabled:true,pre_auth_client_id:c,pre_auth_authorize_url:a,pre_auth_token_url:t}");
		// The filtered result must match want's 8 keys while the full object has 11, so the
		// ignored fields account for 3.
		assertTrue(filterJson(json, RESPONSE_IGNORE_FIELDS).similar(want.put(PRE_AUTH_REDIRECT_URL, AuthenticationUtil.getRedirectUri())));
		assertEquals(11, json.length());
		assertTrue(isPreAuthEnabled() && isMobileAppSessionTimeoutEnabled() && getSecurityPropsForMobileApp().getBoolean(ALLOW_PASTE_OPTION));
	}

	@Test
	public void cCacheDropsOnChange() throws Exception {
		// Repeated reads with no change are expected to return the cached object itself.
		assertSame(json(), json());
		mins.set("MOBILEAPPCONFIG", "PARAMVALUE", "45");
		// Updating a row in either table is expected to drop the cache, so the next reads see 45
		// and c2.
		DA.update(mins);
		assertEquals(45, mobileAppSessionTimeoutInMins());
		cred.set("OauthCredential", "CLIENTID", "c2");
		DA.update(cred);
		assertEquals("c2", json().get(PRE_AUTH_CLIENT_ID));
		add("MOBILEAPPCONFIG", "CATEGORY", FCM_DETAILS, "PARAMETER", "ALLOW_SCREEN_CAPTURES", "PARAMVALUE", true);
		// A category limits the result to its own parameters; null returns every category.
		assertFalse(getMobileAppConfigurationsAsJson(FCM_DETAILS).has(ALLOW_PASTE_OPTION));
		assertTrue(getMobileAppConfigurationsAsJson(null).has(ALLOW_PASTE_OPTION));
	}
}
