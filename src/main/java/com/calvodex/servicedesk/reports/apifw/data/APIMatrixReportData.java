/*
 * Saves a matrix report. The parent's saveDataInDB adds the report's main rows to doObj. Then a
 * CustomReport_Matrix row with the same REPORTID and the row and column grouping columns is added,
 * so all of them are written when the caller saves doObj.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

/** Matrix reports: the report rows and the row and column grouping columns. */
public class APIMatrixReportData extends APIReportData {
	private static final APIMatrixReportData INSTANCE = new APIMatrixReportData();

	public static APIMatrixReportData getInstance() {
		return INSTANCE;
	}

	@Override
	protected Row saveDataInDB(DataObject doObj, APIReportConfig rc) throws Exception {
		Row details = super.saveDataInDB(doObj, rc), r = new Row("CustomReport_Matrix");
		r.set("REPORTID", details.get("REPORTID"));
		r.set("ROW_COLUMN", rc.getRowColumn());
		r.set("COL_COLUMN", rc.getColColumn());
		doObj.addRow(r);
		return details;
	}
}
