/*
 * Holds a report definition as a single JSONObject that the getters and setters read and write by
 * key. It keeps the filters apart, as a list of CriteriaDetails. getAPIReportConfig fills the
 * object from JSON it is given, from the "config" parameter or from a stored report, and puts
 * itself on the request as "reportConfig". getAsStr merges the filters back in under CRITERIA.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.*;

/** A report's design, held as the JSON that the "config" parameter carries and getAsStr prints. */
public class APIReportConfig {
	/**
	 * These names are used both as the public field names of CriteriaDetails, which are set by
	 * reflection, and as the property names getAsStr reads back, so each one must match a field
	 * exactly.
	 */
	private static final String[] CD = {"columnName", "criteriaID", "criteriaName", "matchType", "value"};
	/**
	 * getInstance returns a new object each time, so this state belongs to a single caller.
	 */
	private JSONObject c = new JSONObject();
	private ArrayList<CriteriaDetails> criteria = new ArrayList<>();

	public static APIReportConfig getInstance() {
		return new APIReportConfig();
	}

	/** From data, the "config" parameter or the stored report reportId (-1: the "reportId" parameter). */
	public APIReportConfig getAPIReportConfig(HttpServletRequest req, JSONObject data, long reportId) throws Exception {
		String p = req.getParameter("config"), id = req.getParameter("reportId");
		// The "reportId" parameter is used only when the argument is negative: an argument of -1
		// with reportId=42 gives 42, and -1 with no parameter stays -1, so no stored report is
		// loaded.
		reportId = reportId < 0 && id != null ? Long.parseLong(id) : reportId;
		// Given data wins over the "config" parameter, and both win over loading the stored
		// report.
		if (data != null || p != null) {
			c = data != null ? data : new JSONObject(p);
			// A missing CRITERIA key gives an empty array, so no filters.
			for (Object o : c.optJSONArray("CRITERIA", new JSONArray())) {
				CriteriaDetails d = new CriteriaDetails();
				for (String f : CD) {
					// Each JSON value must fit its field's type, because Field.set throws
					// IllegalArgumentException otherwise; for example, criteriaID needs an
					// Integer.
					CriteriaDetails.class.getField(f).set(d, ((JSONObject) o).opt(f));
				}
				criteria.add(d);
			}
		} else if (reportId > 0) {
			APIReportData rd = APIReportData.getInstance();
			DBUtilities db = DBUtilities.getInstance();
			c = new JSONObject(rd.getReportInformation(reportId));
			// s("MODULE_ID") reads the object just loaded on the previous line, so these two steps
			// cannot swap.
			c.put("ENTITY", db.getSingleValueForField("CustomReport_Columns", "MODULE_ID", s("MODULE_ID"), "ENTITY"));
			// putOpt leaves the key out when the wrapped value is null.
			c.putOpt("COLUMNS", JSONObject.wrap(rd.getDisplayColumns(reportId, true)));
			for (String k : new String[]{"ROW_COLUMN", "COL_COLUMN"}) {
				c.putOpt(k, db.getSingleValueForField("CustomReport_Matrix", "REPORTID", "" + reportId, k));
			}
			// getEntityName reads the ENTITY set above, so it must follow that step.
			criteria = rd.getCriteriaFrom(reportId, getEntityName());
			rd.setDateFilterData(reportId, this);
		}
		// This overwrites any REPORTID that came in with the JSON whenever a positive id is known.
		if (reportId > 0) {
			setReportId(reportId);
		}
		req.setAttribute("reportConfig", this);
		return this;
	}

	/**
	 * This also stores the filters into the held object under CRITERIA, and each filter is written
	 * with only the CD fields.
	 */
	public String getAsStr() {
		JSONArray a = new JSONArray();
		criteria.forEach(d -> a.put(new JSONObject(d, CD)));
		return c.put("CRITERIA", a).toString();
	}

	/**
	 * A missing key gives null, not an empty string or zero.
	 */
	private String s(String k) { return c.optString(k, null); }
	private Long l(String k) { return c.optLongObject(k, null); }

	public Long getReportId() { return l("REPORTID"); }
	public void setReportId(Long v) { c.put("REPORTID", v); }
	public String getReportName() { return s("REPORT_NAME"); }
	public void setReportName(String v) { c.put("REPORT_NAME", v); }
	public String getReportDesc() { return s("REPORT_DESC"); }
	public void setReportDesc(String v) { c.put("REPORT_DESC", v); }
	public Long getModuleId() { return l("MODULE_ID"); }
	public String getEntityName() { return s("ENTITY"); }
	public Long getFolderId() { return l("FOLDER_ID"); }
	public void setFolderId(Long v) { c.put("FOLDER_ID", v); }
	/** With orName, the report name when no title is set. */
	public String getReportTitle(boolean orName) { return c.optString("REPORT_TITLE", orName ? getReportName() : null); }
	public void setReportTitle(String v) { c.put("REPORT_TITLE", v); }
	public Long getReportTypeId() { return l("REPORTTYPE_ID"); }
	/**
	 * optLong defaults to 0, so a report without a type is neither tabular nor matrix.
	 */
	public boolean isTabularReport() { return c.optLong("REPORTTYPE_ID") == 1; }
	public boolean isMatrixReport() { return c.optLong("REPORTTYPE_ID") == 2; }
	public boolean isPublic() { return c.optBoolean("IS_PUBLIC"); }
	public void setPublic(boolean v) { c.put("IS_PUBLIC", v); }
	public Long getOwnerId() { return l("OWNERID"); }
	public void setOwnerId(Long v) { c.put("OWNERID", v); }
	public Long getChartId() { return l("CHART_ID"); }
	public void setFreshReport(boolean v) { c.put("FRESH_REPORT", v); }
	public ArrayList<CriteriaDetails> getCriteriaList() { return criteria; }
	public JSONArray getDisplayColumns() { return c.optJSONArray("COLUMNS", new JSONArray()); }
	public String getRowColumn() { return s("ROW_COLUMN"); }
	public String getColColumn() { return s("COL_COLUMN"); }
	public String getDateFilterColumn() { return s("DATEFILTER_COLUMN"); }
	public void setDateFilterColumn(String v) { c.put("DATEFILTER_COLUMN", v); }
	public int getDateFilterType() { return c.optInt("TIME_CHOICE"); }
	public void setDateFilterType(int v) { c.put("TIME_CHOICE", v); }
	public String getPreDateFilterType() { return s("DATEFILTERTYPE"); }
	public void setPreDateFilterType(String v) { c.put("DATEFILTERTYPE", v); }
	public String getPreFromDate() { return s("FROM_DATE"); }
	public void setPreFromDate(String v) { c.put("FROM_DATE", v); }
	public String getPreToDate() { return s("TO_DATE"); }
	public void setPreToDate(String v) { c.put("TO_DATE", v); }
}
