/*
 * Saves a tabular report. After the parent adds the report rows, each display column name found in
 * CustomReport_Columns adds a CustomReport_DisplayCols row to the same DataObject. Unknown names
 * are skipped, but COLUMN_ORDER keeps the list index, so ["a","x","b"] with "x" unknown gives
 * orders 0 and 2.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/** Tabular reports: the report rows and display columns. */
public class APITabularReportData extends APIReportData {
	private static final APITabularReportData INSTANCE = new APITabularReportData();

	public static APITabularReportData getInstance() {
		return INSTANCE;
	}

	@Override
	protected Row saveDataInDB(DataObject doObj, APIReportConfig rc) throws Exception {
		Row details = super.saveDataInDB(doObj, rc);
		for (int i = 0; i < rc.getDisplayColumns().length(); i++) {
			String name = rc.getDisplayColumns().getString(i), id = DBUtilities.getInstance().getSingleValueForField("CustomReport_Columns", "COLUMN_NAME", name, "COLUMN_ID");
			if (id != null) {
				Row r = new Row("CustomReport_DisplayCols");
				r.set("REPORTID", details.get("REPORTID"));
				r.set("COLUMN_ID", Long.valueOf(id));
				r.set("COLUMN_NAME", name);
				r.set("COLUMN_ORDER", i);
				doObj.addRow(r);
			}
		}
		return details;
	}
}
