/*
 * Drives the ErrorLogDetails.do action through UserContextFilter and ActionServlet without a
 * servlet container. Fixture rows are inserted once before the tests. Each run records where the
 * action forwards instead of actually forwarding, and the tests check the forward and the request
 * attributes. Together the tests check which users may see which error log, and which message each
 * bad id produces.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.TestSupport;
import com.calvodex.servicedesk.filter.UserContextFilter;
import com.calvodex.servicedesk.mvc.ActionServlet;

import java.io.FileInputStream;
import java.lang.reflect.*;
import java.sql.*;
import java.util.*;
import javax.servlet.*;
import javax.servlet.http.*;

import org.junit.*;

public class ErrorLogDetailsActionTest {
	/**
	 * AUTH is the forward expected whenever the user may not see the log.
	 */
	private static final String DETAILS = "/jsp/ErrorLogDetails.jsp", AUTH = "/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror";
	/**
	 * It is shared by all tests and initialised once in setUp.
	 */
	private static final ActionServlet SERVLET = new ActionServlet();
	private static String desk, noDesk;

	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h));
	}

	private static String insert(Statement st, String sql) throws Exception {
		// Wrapping the INSERT in SELECT ... FROM FINAL TABLE returns the inserted row, and the
		// first column's text is used as the new row's id.
		ResultSet rs = st.executeQuery("SELECT * FROM FINAL TABLE (" + sql + ")");
		rs.next();
		return rs.getString(1);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestSupport.database();
		// HttpServlet.init keeps this config and calls ActionServlet.init. The config proxy
		// answers any call with a context proxy, which opens "src/main/webapp" + its first
		// argument, so actions.properties is read from the source tree.
		SERVLET.init(proxy(ServletConfig.class, (p, m, a) -> proxy(ServletContext.class, (q, n, b) -> new FileInputStream("src/main/webapp" + b[0]))));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			String hd = insert(st, "INSERT INTO HelpDeskDetails (NAME) VALUES ('IT Desk')");
			// The first log is owned by the technician and tied to the IT Desk help desk, and it
			// gets two attachments; the second has no help desk and owner -1.
			desk = insert(st, "INSERT INTO ErrorLog (MESSAGE, HELPDESKID, OWNERID) SELECT 'Disk full', " + hd + ", USER_ID FROM AaaUser WHERE LOGIN_NAME = 'technician'");
			st.executeUpdate("INSERT INTO ErrorLogAttachment (ERRORLOGID, NAME, CONTENT_URL) VALUES (" + desk + ", 'a.log', '/a'), (" + desk + ", 'b.log', '/b')");
			noDesk = insert(st, "INSERT INTO ErrorLog (MESSAGE, OWNERID) VALUES ('Boot', -1)");
		}
	}

	/** Runs the page as user; the forward lands in attribute "forward". */
	private static HttpServletRequest run(String user, String errorId) throws Exception {
		// singletonMap accepts the null errorId that the bad-id test passes, while Map.of would
		// throw on it.
		HttpServletRequest req = TestSupport.request("/ErrorLogDetails.do", user, Collections.singletonMap("errorId", errorId), Map.of());
		// The wrapper stores each dispatch path in "forward" and returns a dispatcher that does
		// nothing; SERVLET::service serves as the filter chain after the filter sets the user.
		new UserContextFilter().doFilter(new HttpServletRequestWrapper(req) {
			public RequestDispatcher getRequestDispatcher(String path) {
				req.setAttribute("forward", path);
				return proxy(RequestDispatcher.class, (p, m, a) -> null);
			}
		}, TestSupport.response(new HashMap<>()), SERVLET::service);
		return req;
	}

	@Test
	public void accessFollowsRightsAndHelpdesk() throws Exception {
		var req = run("administrator", desk);
		var det = (Map<?, ?>) req.getAttribute("LOG_DET");
		// The administrator sees the technician's log, with the owner's first name and the help
		// desk name.
		assertEquals(DETAILS + "Technician IT Desk", req.getAttribute("forward") + "" + det.get("USER") + " " + det.get("HELPDESKNAME"));
		assertEquals(Map.of("a.log", "/a", "b.log", "/b"), req.getAttribute("Attach_Details"));
		// The log owned by -1 shows its user as "SYSTEM" to orgadmin.
		assertEquals("SYSTEM", ((Map<?, ?>) run("orgadmin", noDesk).getAttribute("LOG_DET")).get("USER"));
		// Each pair is a user and a log that user is asserted not to see.
		for (String[] c : new String[][]{{"administrator", noDesk}, {"orgadmin", desk}, {"technician", noDesk}}) {
			assertEquals(AUTH, run(c[0], c[1]).getAttribute("forward"));
		}
	}

	@Test
	public void badIdsShowTheirMessageOnTheDetailsPage() throws Exception {
		String[][] cases = {{null, "No error log id was given."}, {"999999999", "No error log entry has this id."}, {"x1", "The error log details could not be fetched."}};
		for (String[] c : cases) {
			var req = run("administrator", c[0]);
			// With no id, the combined text is "/jsp/ErrorLogDetails.jsp[No error log id was
			// given.]null", so the page is still shown with no LOG_DET.
			assertEquals(DETAILS + List.of(c[1]) + null, "" + req.getAttribute("forward") + req.getAttribute("failureMessages") + req.getAttribute("LOG_DET"));
		}
	}
}
