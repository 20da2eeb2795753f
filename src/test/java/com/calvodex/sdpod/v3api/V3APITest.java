/*
 * Drives the v3 API against the test database: system logs are added and given attachments, listed
 * with search criteria, updated and read back through their history, and custom functions are
 * added and updated. The helpers resolve user ids by login and build single-quoted JSON input.
 * They return the result JSON of the operation, acting as administrator. serve instead sends a GET
 * through APIServlet and reads the response_status written to the body, to check how errors and
 * permissions are reported.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.EntityOperation.*;
import static org.junit.Assert.*;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestSupport;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class V3APITest {
	static {
		// Loading TestSupport runs its static block, which loads the schema; the method itself
		// does nothing.
		TestSupport.database();
	}

	static Long user(String login) throws Exception {
		return Long.valueOf(DBUtilities.getInstance().getSingleValueForField("AaaUser", "LOGIN_NAME", login, "USER_ID"));
	}

	static JSONObject call(EntityOperation op, String url, String input) throws Exception {
		return SDPAPIUtil.invoke(op, url, new JSONObject(input), user("administrator"), false, true, null).result.getResultJSON(op);
	}

	static long addLog(String message) throws Exception {
		return call(ADD, "/systemlogs", "{systemlog:{message:'" + message + "',module:'m'}}").getJSONObject("systemlog").getLong("id");
	}

	/**
	 * With search null no input object is sent; otherwise the raw criteria text, one object or an
	 * array, is wrapped under search_criteria.
	 */
	static JSONArray attachments(long log, String search) throws Exception {
		return SDPAPIUtil.invokeListAPICall("attachment", search == null ? null : new JSONObject("{search_criteria:" + search + "}"), "/systemlogs/" + log + "/attachments",
				user("administrator"), false, true).result.getResultJSON(GET).getJSONArray("attachments");
	}

	@Test
	public void listsChildRowsMatchingTheSearch() throws Exception {
		// Log b gets an attachment too, so listing under a must leave b's row out: a has two, b
		// has one.
		long a = addLog("a"), b = addLog("b");
		for (String n : new String[]{"x.log", "y.txt"}) {
			call(ADD, "/systemlogs/" + a + "/attachments", "{attachment:{name:'" + n + "',content_url:'/f/" + n + "'}}");
		}
		call(ADD, "/systemlogs/" + b + "/attachments", "{attachment:{name:'z.log'}}");
		assertEquals(2, attachments(a, null).length());
		// Only x.log qualifies, so "ends with" is expected to ignore case when comparing with
		// ".LOG".
		JSONArray found = attachments(a, "[{field:'name',condition:'ends with',value:'.LOG'}]");
		assertEquals(1, found.length());
		assertEquals("/f/x.log", found.getJSONObject(0).getString("content_url"));
		// A criterion on a field of the parent log, given as a single object, is expected to
		// select b's one attachment.
		assertEquals(1, attachments(b, "{field:'systemlog.message',condition:'is',value:'b'}").length());
		try {
			// A criterion on size is expected to be refused with an SDPAPIException whose message
			// is the code followed by the field name.
			attachments(a, "{field:'size',value:1}");
			fail();
		} catch (SDPAPIException e) {
			assertEquals("4001 size", e.getMessage());
		}
	}

	@Test
	public void updateWritesHistoryOfChangedFields() throws Exception {
		long a = addLog("old");
		call(UPDATE, "/systemlogs/" + a, "{systemlog:{message:'new',module:'m'}}");
		JSONArray h = call(GET, "/systemlogs/" + a + "/history", "{}").getJSONArray("history");
		// Entries come newest first, the update and then the add; the diff names only message,
		// since module stayed 'm'.
		assertEquals(2, h.length());
		assertEquals("update", h.getJSONObject(0).getString("operation"));
		assertEquals("Administrator", h.getJSONObject(0).getJSONObject("performed_by").getString("name"));
		assertEquals("[{\"field\":\"message\",\"previous_value\":\"old\",\"current_value\":\"new\"}]", h.getJSONObject(0).getJSONArray("diff").toString());
		assertEquals("add", h.getJSONObject(1).getString("operation"));
		JSONObject added = call(ADD, "/custom_functions", "{custom_function:{name:'Greet',function_type:'global',function_content:'var x = 1;'}}").getJSONObject("custom_function");
		String url = "/custom_functions/" + added.getLong("id");
		// The ADD and UPDATE responses are each expected to equal a later GET of the same record.
		assertEquals(call(GET, url, "{}").getJSONObject("custom_function").toString(), added.toString());
		JSONObject updated = call(UPDATE, url, "{custom_function:{name:'Greet2'}}").getJSONObject("custom_function");
		assertEquals(call(GET, url, "{}").getJSONObject("custom_function").toString(), updated.toString());
	}

	static JSONObject serve(String login, String path) throws Exception {
		MDHThreadLocal.setUserId(user(login));
		HttpServletRequest base = TestSupport.request("/api/v3" + path, login, Map.of(), Map.of());
		// The wrapper answers getMethod with GET and getPathInfo with path, and passes every other
		// call to the TestSupport request, which returns null for methods it does not handle.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(V3APITest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
				(p, m, args) -> m.getName().equals("getMethod") ? "GET" : m.getName().equals("getPathInfo") ? path : m.invoke(base, args));
		Map<String, Object> sink = new HashMap<>();
		new APIServlet().service(req, TestSupport.response(sink));
		return new JSONObject(sink.get("body").toString()).getJSONObject("response_status");
	}

	@Test
	public void errorsBecomeErrorResponses() throws Exception {
		// An unknown entity and a missing parent record are expected to give the same status code.
		assertEquals(4007, serve("administrator", "/nothings").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(4007, serve("administrator", "/systemlogs/999999/attachments").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals(4002, serve("technician", "/systemlogs").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		assertEquals("success", serve("orgadmin", "/systemlogs").getString("status"));
	}
}
