package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/** Saved reports, their folders and the dashboard widgets showing them. */
public class ReportDataUtil {
	private static final ReportDataUtil INSTANCE = new ReportDataUtil();
	private static final String T = "CustomReport_Details", W = "ReportWidget", F = "CustomReport_Folders";

	public static ReportDataUtil getInstance() {
		return INSTANCE;
	}

	/** The rows of the table (where column equals value). */
	public static DataObject rows(String table, String column, Object value) throws Exception {
		SelectQueryImpl q = new SelectQueryImpl(Table.getTable(table));
		q.addSelectColumn(Column.getColumn(table, "*"));
		q.setCriteria(column == null ? null : new Criteria(Column.getColumn(table, column), value, 0));
		return DataAccessUtil.getInstance().get(q);
	}

	public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
		return rows(W, "REPORTID", reportId);
	}

	/** One transaction; an edited report's stored rows (children cascade) are replaced. */
	public DataObject saveReportUsingTransaction(Long userId, Long reportId, DataObject report, HttpServletRequest req, boolean edited) throws Exception {
		if (edited) {
			DataObject old = rows(T, "REPORTID", reportId);
			old.getRows(T).forEachRemaining(old::deleteRow);
			report.append(old);
		}
		DataAccessUtil.getInstance().update(report);
		return report;
	}

	/** A private report's widgets stay only on the user's dashboard. */
	public void addWidgetDetailsToSavedReport(DataObject widgets, boolean isPrivate, Long userId) throws Exception {
		widgets.getRows(W).forEachRemaining(r -> {
			if (isPrivate && !userId.equals(r.get("USERID"))) {
				widgets.deleteRow(r);
			}
		});
		DataAccessUtil.getInstance().update(widgets);
	}

	public HashMap<Long, HashMap<String, Object>> getReports() throws Exception {
		HashMap<Long, HashMap<String, Object>> m = new HashMap<>();
		rows(T, null, null).getRows(T).forEachRemaining(r -> m.put(r.getLong("REPORTID"), new HashMap<>(r.getValues())));
		return m;
	}

	/** Names by folder id text; null: all folders. */
	public HashMap<String, Object> getFolderNames(Long folderId) throws Exception {
		HashMap<String, Object> m = new HashMap<>();
		rows(F, folderId == null ? null : "FOLDER_ID", folderId).getRows(F).forEachRemaining(r -> m.put(r.getString("FOLDER_ID"), r.get("FOLDER_NAME")));
		return m;
	}
}
