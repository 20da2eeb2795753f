/*
 * Saves custom reports through APIReportData and reads back their criteria, display columns, date
 * filter, owner, schedules and audit entry, for new reports, edits and duplicates. save calls
 * saveReport with a request double built from key and value pairs and parses the body written to
 * the sink. Each test starts from saveNew, which stores CONFIG in the "My Reports" folder as user
 * 1.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.TestSupport;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.Test;

public class APIReportDataTest {
	static final APIReportData ARD = APIReportData.getInstance();
	/**
	 * nocolumn appears among both columns and criteria; assertStored expects it dropped, leaving
	 * three columns and two criteria.
	 */
	static final String CONFIG = "{REPORTTYPE_ID:1,MODULE_ID:1,ENTITY:request,COLUMNS:[status,subject,nocolumn,time_spent],DATEFILTER_COLUMN:created_time,"
			+ "DATEFILTERTYPE:predefined,TIME_CHOICE:3,CRITERIA:[{columnName:status,criteriaID:1,value:[Open,'On Hold']},"
			+ "{columnName:nocolumn,value:[x]},{columnName:time_spent,criteriaID:5,value:['02:30']}]}";
	/**
	 * Set by saveNew and reused by later saves in the same test and by the audit message check.
	 */
	static String folder;

	static {
		TestSupport.database();
	}

	static void sql(String s) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			c.createStatement().execute(s);
		}
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value.
	 */
	static HttpServletRequest req(String... kv) {
		Map<String, String> p = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return TestSupport.request("/APIReport.do", "u", p, Map.of());
	}

	static long save(long user, boolean duplicate, String... kv) throws Exception {
		Map<String, Object> sink = new HashMap<>();
		MDHThreadLocal.setUserId(user);
		ARD.saveReport(user, req(kv), TestSupport.response(sink), duplicate);
		// A body such as "success_42_true" splits into "success", "42", "true"; the first and
		// third must match and the second is the report id. The limit of 4 keeps anything after a
		// fourth underscore in one piece.
		String[] body = sink.get("body").toString().split("_", 4);
		assertEquals("success_true", body[0] + "_" + body[2]);
		return Long.parseLong(body[1]);
	}

	static long saveNew() throws Exception {
		folder = DBUtilities.getInstance().getSingleValueForField("CustomReport_Folders", "FOLDER_NAME", "My Reports", "FOLDER_ID");
		return save(1, false, "config", CONFIG, "reportName", "Open work", "folderId", folder);
	}

	static void assertStored(long id) throws Exception {
		var c = ARD.getCriteriaFrom(id, "request");
		assertEquals(2, c.size());
		assertTrue(new JSONArray("[Open,'On Hold']").similar(c.get(0).value));
		assertTrue(new JSONArray("['02:30']").similar(c.get(1).value));
		assertArrayEquals(new Object[]{"status", "subject", "time_spent"}, ARD.getDisplayColumns(id, true));
		APIReportConfig rc = APIReportConfig.getInstance();
		ARD.setDateFilterData(id, rc);
		assertEquals("created_time", rc.getDateFilterColumn());
		// TIME_CHOICE 3 in CONFIG is expected to come back as date filter type 3.
		assertEquals(3, rc.getDateFilterType());
	}

	@Test
	public void saveAndReadBack() throws Exception {
		long id = saveNew();
		assertStored(id);
		assertEquals("1", DBUtilities.getInstance().getSingleValueForField("ErrorLog", "MESSAGE",
				"Report Added\nReport ID:" + id + "\nReport Name: Open work\nFolder ID: " + folder + "\nFolder Name: My Reports", "OWNERID"));
		id = save(1, false, "config", "{REPORTTYPE_ID:2,ENTITY:asset,CRITERIA:[{columnName:ram,criteriaID:2,value:['2147483648']}]}", "reportName", "RAM", "folderId", folder);
		// The stored criterion 2147483648 is expected to read back as 2048, that value divided by
		// 1048576.
		assertTrue(new JSONArray("[2048]").similar(ARD.getCriteriaFrom(id, "asset").get(0).value));
	}

	@Test
	public void editKeepsOwnerAndSchedules() throws Exception {
		long id = saveNew();
		sql("INSERT INTO ReportScheduleMapping VALUES (7, " + id + ")");
		// Saving with reportId edits that report, here as user 3 and with a config that has no
		// criteria.
		assertEquals(id, save(3, false, "config", "{REPORTTYPE_ID:1}", "reportId", "" + id, "reportName", "Renamed", "folderId", folder));
		// The owner stays user 1, the criteria are replaced by none, and the schedule row added
		// above survives.
		assertEquals("1", ARD.getReportInformation(id).get("OWNERID"));
		assertEquals(0, ARD.getCriteriaFrom(id, "request").size());
		assertEquals(1, ReportUtil.getInstance().getReportScheduleMappingDO(id).size("ReportScheduleMapping"));
		// Without folderId the save is expected to fail with NumberFormatException.
		assertThrows(NumberFormatException.class, () -> save(1, false, "config", CONFIG, "reportName", "x"));
	}

	@Test
	public void duplicate() throws Exception {
		long id = saveNew();
		HttpServletRequest r = req("reportId", "" + id);
		ARD.showDuplicateReportPage(r);
		// The request double keeps attributes in a map, so the name the page suggests can be read
		// back.
		assertTrue(r.getAttribute("duplicateReportName").toString().matches("Copy of Open work_\\d+"));
		// A duplicate save sends no config; the copy takes the new title and owner but the
		// original's criteria, columns and date filter.
		long copy = save(2, true, "reportId", "" + id, "reportName", "Copy", "folderId", folder);
		Map<String, Object> info = ARD.getReportInformation(copy);
		assertEquals("Copy", info.get("REPORT_TITLE"));
		assertEquals("2", info.get("OWNERID"));
		assertStored(copy);
	}
}
