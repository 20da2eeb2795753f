/*
 * Looks up report column facts in the CustomReport_Columns catalogue and converts JSON arrays of
 * numbers into display values.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.function.LongFunction;

import org.json.JSONArray;

/** Report columns (catalogue CustomReport_Columns) and value conversions. */
public class APIReportUtil {
	private static final APIReportUtil INSTANCE = new APIReportUtil();

	public static APIReportUtil getInstance() {
		return INSTANCE;
	}

	private static String column(String by, String value, String result) throws Exception {
		return DBUtilities.getInstance().getSingleValueForField("CustomReport_Columns", by, value, result);
	}

	public boolean isValidColumnId(String column) throws Exception {
		return column("COLUMN_NAME", column, "COLUMN_ID") != null;
	}

	public String getQualifiedFieldName(String entity, String column) {
		return entity + "." + column;
	}

	public String fieldTypeForReport(String entity, String qualifiedField) throws Exception {
		return column("QUALIFIED_NAME", qualifiedField, "DATA_TYPE");
	}

	/** JSON arrays: milliseconds as HH:mm, bytes in MB. */
	public JSONArray convertToTimeFormat(String values) {
		// Hours are not capped at 24: 5400000 ms gives "01:30" and 90000000 ms gives "25:00".
		return map(values, ms -> String.format("%02d:%02d", ms / 3600000, ms / 60000 % 60));
	}

	public JSONArray convertBytesToMB(String values) {
		// Integer division truncates, so 1572864 bytes gives 1.
		return map(values, b -> b / 1048576);
	}

	private static JSONArray map(String values, LongFunction<Object> f) {
		JSONArray result = new JSONArray();
		// Each element is parsed from its text, so numbers and numeric strings both work; anything
		// else throws NumberFormatException.
		new JSONArray(values).forEach(o -> result.put(f.apply(Long.parseLong(o.toString()))));
		return result;
	}
}
