/*
 * Runs CustomURLFilter on request and response doubles to see which paths it redirects and which
 * it passes down the chain. Widget pages are refused for any user, signed-out users reach only
 * public resources, and an authtoken header carrying a known key sets the request user in
 * MDHThreadLocal.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CustomURLFilterTest {
	static {
		TestSupport.database();
	}

	/** Runs the filter; returns where it redirected, or "chain" when it passed the request on. */
	private String filter(String uri, String user, String apiKey) throws Exception {
		Map<String, Object> sink = new HashMap<>();
		Map<String, String> headers = apiKey == null ? Collections.emptyMap() : Collections.singletonMap("authtoken", apiKey);
		// The chain stub writes "chain" into the slot the response double uses for sendRedirect,
		// so one value tells the outcomes apart; null means neither happened.
		new CustomURLFilter().doFilter(TestSupport.request(uri, user, Collections.emptyMap(), headers), TestSupport.response(sink),
				(req, res) -> sink.put("redirect", "chain"));
		return (String) sink.get("redirect");
	}

	@Test
	public void widgetPagesAreRefusedWhateverTheCase() throws Exception {
		assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror", filter("/widgets/dashboard.html", "administrator", null));
		// Matching ignores case but only at the start of the path, as the /x/widgets case shows.
		assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror", filter("/Widgets/SSP1.HTM", "administrator", null));
		assertEquals("chain", filter("/x/widgets/dashboard.html", "administrator", null));
	}

	@Test
	public void unauthenticatedRequestsReachOnlyPublicResources() throws Exception {
		assertEquals("/", filter("/anything", null, null));
		assertEquals("chain", filter("/login/login.css", null, null));
		assertEquals("chain", filter("/style/x.css", null, null));
		assertEquals("chain", filter("/esm/esm-it.png", null, null));
		// Unlike /login/login.css, the capitalised /Login path is expected to be redirected.
		assertEquals("/", filter("/Login/x", null, null));
		// Only a file name of this shape passes; another path under /reports is redirected.
		assertEquals("chain", filter("/reports/img_0_0_1.png", null, null));
		assertEquals("/", filter("/reports/img_0_0/list", null, null));
		// No SCP licence is installed, so portal resources stay closed too.
		assertEquals("/", filter("/customtemplate/10.html", null, null));
	}

	@Test
	public void apiKeyAuthenticatesTheRequestUser() throws Exception {
		// Cleared before and after, so a user left by another test cannot let the request through
		// and none is left behind.
		MDHThreadLocal.clear();
		assertEquals("/", filter("/api/v3/requests", null, "wrong-key"));
		assertNull(MDHThreadLocal.getUserId());
		assertEquals("chain", filter("/api/v3/requests", null, "admin-api-key"));
		assertEquals(Long.valueOf(1), MDHThreadLocal.getUserId());
		MDHThreadLocal.clear();
	}
}
