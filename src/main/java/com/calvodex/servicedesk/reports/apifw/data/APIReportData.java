/*
 * Saves API-built custom reports and reads their stored parts back. saveReport fills an
 * APIReportConfig from the request and passes it to the tabular or matrix subclass's saveDataInDB,
 * which puts the details row, the filter rows and the date filter row into one DataObject. That
 * object is then stored in a transaction, and the outcome is written to the response as plain
 * text. The reader methods all start from getBaseTableAsJoinInSQ and rebuild display columns, the
 * date filter and the criteria list. Filter values are stored with their JSON brackets removed,
 * and getCriteriaFrom adds them back.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportData {

    /**
     * Created lazily by getInstance on its first call and returned on every later call.
     */
    private static APIReportData apiReportData = null;

    /**
     * Protected rather than private, so the tabular and matrix report classes can extend this one.
     */
    protected APIReportData() {

    }

    public static APIReportData getInstance() {
        if (apiReportData == null) {
            apiReportData = new APIReportData();
        }
        return apiReportData;
    }

    private final Logger logger = Logger.getLogger(APIReportData.class.getName());

    /**
     * Adds the report's rows to doObj but does not persist them; the caller saves doObj. Filter
     * rows and the date filter row copy whatever REPORTID the details row holds, which keeps them
     * tied to it. Returns the details row so the caller can read that id.
     */
    protected Row saveDataInDB(DataObject doObj, APIReportConfig rc) throws Exception {

        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        ReportUtil reportUtil = ReportUtil.getInstance();

        Row detailsRow = new Row("CustomReport_Details");

        // New reports and duplicates have no id in the config, so REPORTID is left unset here.
        if (rc.getReportId() != null) {
            detailsRow.set("REPORTID", rc.getReportId());
        }
        detailsRow.set("REPORT_NAME", rc.getReportName());
        detailsRow.set("REPORT_DESC", rc.getReportDesc());
        detailsRow.set("MODULE_ID", rc.getModuleId());
        detailsRow.set("FOLDER_ID", rc.getFolderId());
        detailsRow.set("REPORT_TITLE", rc.getReportTitle(true));
        detailsRow.set("REPORTTYPE_ID", rc.getReportTypeId());
        detailsRow.set("IS_PUBLIC", rc.isPublic());
        detailsRow.set("OWNERID", rc.getOwnerId());
        detailsRow.set("CHART_ID",rc.getChartId());

        doObj.addRow(detailsRow);

        /*----start-----Step to save filter criteria into the database------*/
        ArrayList<CriteriaDetails> criteriaList = rc.getCriteriaList();
        if (criteriaList != null && criteriaList.size() > 0) {
            for (CriteriaDetails criteriaDetails : criteriaList) {
                // Skips null entries, invalid column ids and the date filter column. The date
                // filter column is stored only in CustomReport_DateFilter below.
                if (criteriaDetails != null && apiReportUtil.isValidColumnId(criteriaDetails.columnName) && !(criteriaDetails.columnName.equals(rc.getDateFilterColumn()))) {
                    Row filterRow = new Row("CustomReportFilterColumns");
                    filterRow.set("REPORTID", detailsRow.get("REPORTID"));
                    filterRow.set("COLUMN_NAME", criteriaDetails.columnName);
                    filterRow.set("CRITERIA_ID", criteriaDetails.criteriaID);
                    filterRow.set("CRITERIA_NAME", criteriaDetails.criteriaName);
                    filterRow.set("MATCH_TYPE", criteriaDetails.matchType);
                    String value = criteriaDetails.value.toString();
                    // Strips the outer brackets of the JSON array text: a value ["open","closed"]
                    // is stored as "open","closed". getCriteriaFrom wraps it in brackets again to
                    // parse it back.
                    value = value.substring(1, value.length() - 1);
                    String colType = apiReportUtil.fieldTypeForReport(rc.getEntityName(),apiReportUtil.getQualifiedFieldName(rc.getEntityName(),criteriaDetails.columnName));
                    if ("java.sql.Time".equals(colType)) {
                        try {
                            // Time values are stored in milliseconds. If the conversion fails, the
                            // failure is logged and the text is stored unconverted.
                            value = reportUtil.convertToMS(value);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "API Report :: Error in converting to time :{0}", value);
                        }
                    }
                    filterRow.set("VALUE", value);
                    doObj.addRow(filterRow);
                }
            }
        }
        /*----end-----Step to save filter criteria into the database------*/

        /*----start-----Step to save the date filter into the database------*/
        if(apiReportUtil.isValidColumnId(rc.getDateFilterColumn())){
            Row dateFilterRow = new Row("CustomReport_DateFilter");
            dateFilterRow.set("REPORTID", detailsRow.get("REPORTID"));
            dateFilterRow.set("COLUMN_NAME",rc.getDateFilterColumn());
            dateFilterRow.set("DATEFILTERTYPE", rc.getPreDateFilterType());
            // Predefined filters store only the numeric time choice; Integer.valueOf throws if the
            // date filter type is not numeric. Any other filter type stores a from/to range as
            // long values, with the to date taken at the end of its day.
            if ("predefined".equals(rc.getPreDateFilterType())) {
                dateFilterRow.set("TIME_CHOICE", Integer.valueOf(rc.getDateFilterType()));
            } else {
                dateFilterRow.set("FROM_DATE", ReportUtil.getInstance().getDateLongValue(rc.getPreFromDate()));
                dateFilterRow.set("TO_DATE", ReportUtil.getInstance().getDateLongValue(rc.getPreToDate(), "DayEnd"));
            }
            doObj.addRow(dateFilterRow);
        }
        /*----end-----Step to save the date filter into the database------*/

        return detailsRow;
    }

    /**
     * Saves a new, edited or duplicated report and writes "status_reportId_true_configString" to
     * the response. The status is "success" or the message of the save exception. A duplicate has
     * its id cleared, so it is saved as a new report under the name in the reportName parameter.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isDuplicate) throws Exception {

        APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);

        if (isDuplicate) {
            rc.setReportId(null);
            rc.setFreshReport(true);
            rc.setReportTitle(req.getParameter("reportName"));
        }

        Long reportId = rc.getReportId();

        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();

        Long reportOwnerId = userId;
        DataObject widgetDetailsDO = resourcesUtil.constructDataObject();
        boolean isEditedReport = false;
        DataObject reportScheduleMappingDO = null;

        // Only a real id (not null and not -1) counts as an edit. An edit loads the report's
        // schedule mapping and widget details so they can be carried over.
        if (reportId != null && !reportId.equals(-1L)) {
            isEditedReport = true;
            reportScheduleMappingDO = ReportUtil.getInstance().getReportScheduleMappingDO(reportId);
            widgetDetailsDO = reportDataUtil.getWidgetDetailsDO(reportId);
            // When canDeleteOrScheduleReport returns "-1" the owner becomes -1; otherwise the
            // stored OWNERID of the report is kept.
            if ("-1".equals(ReportUtil.getInstance().canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE))) {
                reportOwnerId = -1L;
            } else {
                reportOwnerId = Long.parseLong(DBUtilities.getInstance().getSingleValueForField("CustomReport_Details", "REPORTID", rc.getReportId().toString(), "OWNERID"));
            }
        }

        DataObject DO = resourcesUtil.constructDataObject();

        rc.setReportName(req.getParameter("reportName"));
        rc.setReportDesc(req.getParameter("desc"));
        // Expects folderId to be a numeric parameter; new Long throws NumberFormatException
        // otherwise.
        rc.setFolderId(new Long(req.getParameter("folderId")));
        rc.setPublic("public".equals(req.getParameter("ispublic")));
        rc.setOwnerId(reportOwnerId);
        Row detailsRow = new Row();
        // If the report is neither tabular nor matrix, detailsRow stays an empty Row and DO gets
        // no report rows.
        if (rc.isTabularReport()) {
            detailsRow = APITabularReportData.getInstance().saveDataInDB(DO, rc);
        } else if (rc.isMatrixReport()) {
            detailsRow = APIMatrixReportData.getInstance().saveDataInDB(DO, rc);
        }

        String status = "success";

        if (reportScheduleMappingDO != null && !reportScheduleMappingDO.isEmpty()) {
            // Points the existing schedule mapping at the REPORTID of the new details row, so
            // schedules follow the report.
            reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", detailsRow.get("REPORTID"));
            DO.append(reportScheduleMappingDO);
        }
        try {
            // When the saved object holds a details row, its REPORTID replaces reportId. For a new
            // report this is the id the save assigned.
            DataObject dObj = reportDataUtil.saveReportUsingTransaction(userId, reportId, DO, req, isEditedReport);
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                rc.setReportId(reportId);
            }
            // rename the generated jasper files of the saved or duplicated report
            if (isDuplicate) {
                ReportUtil.getInstance().renameJasper(dObj, userId, true);
            } else {
                ReportUtil.getInstance().renameJasper(dObj, userId, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the status is the exception message, so the response and the success-only
            // steps below see a non-"success" status.
            status = ex.getMessage();
        }

        // For a new report this is the empty DataObject built above, not null, so the call still
        // runs.
        if (widgetDetailsDO != null) {
            ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgetDetailsDO, !rc.isPublic(), userId);
        }
        //Sending mail notification to report users about the saved report
        HashMap prevConfig = getReportInformation(reportId);
        if ("success".equals(status)) {
            ReportUtil.getInstance().sendMailNotification(prevConfig, Boolean.TRUE, userId);
        }

        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print(status + "_" + rc.getReportId() + "_" + true + "_" + rc.getAsStr());

        // The response is closed before the folder lookup and the system log entry, so neither can
        // change what the client receives.
        pout.close();

        HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(rc.getFolderId());
        ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");
        // Expects getFolderNames to hold an entry for the folder id; a missing entry makes
        // toString throw after the response was already sent.
        String folder_Name = hashFolderNames.get(rc.getFolderId().toString()).toString();
        if ("success".equals(status)) {
            ServiceDeskUtil.getInstance().populateSystemLog("Reports","Report",
                    "Report Added\nReport ID:" + rc.getReportId() + "\nReport Name: " + rc.getReportName() + "\nFolder ID: " + rc.getFolderId() + "\nFolder Name: " + folder_Name,"Report Added", 2, 1);
        }
    }

    public void showReportSavePage(HttpServletRequest req) throws Exception {
        APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);
    }

    public void showDuplicateReportPage(HttpServletRequest req) throws Exception {
        APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);
        // Suggests a name such as "Copy of Tickets_42", with a random suffix from 0 to 100.
        req.setAttribute("duplicateReportName", "Copy of " + rc.getReportName() + "_" + Math.round(Math.random() * 100));
    }

    /**
     * Inner join from CustomReport_Details on REPORTID to the given child column, so only child
     * rows of existing reports are returned.
     */
    public SelectQueryImpl getBaseTableAsJoinInSQ(String childTableName, String childPKColumnName) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        String[] baseColumns = {"REPORTID"};
        String[] childColumns = {childPKColumnName};
        Join join = new Join("CustomReport_Details", childTableName, baseColumns, childColumns, Join.INNER_JOIN);
        sql.addJoin(join);

        return sql;
    }

    /**
     * Returns each display column's COLUMN_NAME when the API is supported, or its COLUMN_ID
     * otherwise, in COLUMN_ORDER order. Returns null, not an empty array, when the report has no
     * display columns.
     */
    public Object[] getDisplayColumns(Long reportId, boolean isAPISupported) throws Exception {

        Object[] displayColumns = null;

        String columnName = isAPISupported ? "COLUMN_NAME" : "COLUMN_ID";

        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReport_DisplayCols", "REPORTID");

        Column column = Column.getColumn("CustomReport_DisplayCols", "REPORTID");
        Criteria cri = new Criteria(column, reportId, 0);
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "DISPLAY_COLID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"));

        sql.addSortColumn(new SortColumn("CustomReport_DisplayCols", "COLUMN_ORDER", true));

        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CustomReport_DisplayCols")) {
            displayColumns = new Object[dObject.size("CustomReport_DisplayCols")];
            int i = 0;
            for (Iterator it = dObject.getRows("CustomReport_DisplayCols"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumns[i++] = userRow.get(columnName);
            }
        }

        return displayColumns;
    }

    /**
     * Copies one report's fields from the ReportDataUtil report map into a new map. Returns an
     * empty map when the report is not in that map. REPORT_NAME, REPORTTYPE_ID, IS_PUBLIC and
     * REPORT_TITLE must be non-null, since toString is called on them.
     */
    public HashMap<String, Object> getReportInformation(Long reportId) throws Exception {
        HashMap<String, Object> report = ReportDataUtil.getInstance().getReports().get(reportId);
        HashMap<String, Object> hash = new HashMap<>();
        if (report != null) {
            hash.put("REPORTID", reportId);
            hash.put("REPORT_NAME", report.get("REPORT_NAME").toString());
            if (report.get("REPORT_DESC") != null) {
                hash.put("REPORT_DESC", report.get("REPORT_DESC").toString());
            }
            hash.put("MODULE_ID", report.get("MODULE_ID"));
            hash.put("FOLDER_ID", report.get("FOLDER_ID"));
            hash.put("REPORTTYPE_ID", report.get("REPORTTYPE_ID").toString());
            hash.put("IS_PUBLIC", report.get("IS_PUBLIC").toString());
            if (report.get("OWNERID") != null) {
                hash.put("OWNERID", report.get("OWNERID").toString());
            }
            hash.put("REPORT_TITLE", report.get("REPORT_TITLE").toString());
            if (report.get("CHART_ID") != null) {
                hash.put("CHART_ID", report.get("CHART_ID"));
            }
        }
        return hash;
    }

    /**
     * Loads the report's first date filter row and applies it to obj. A CoreReportDesigner gets
     * the COLUMN_ID; any other obj is cast to APIReportConfig and gets the COLUMN_NAME. Any type
     * other than "predefined" is treated as a customized range. Nothing is set when the report has
     * no date filter.
     */
    public void setDateFilterData(Long reportId, Object obj) throws Exception {

        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReport_DateFilter", "REPORTID");

        Column column = new Column("CustomReport_DateFilter", "REPORTID");
        Criteria cri = new Criteria(column, reportId, 0);
        sql.setCriteria(cri);

        sql.addSelectColumn(new Column("CustomReport_DateFilter", "*"));

        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_DateFilter")) {
            Iterator it = dObject.getRows("CustomReport_DateFilter");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                if (obj instanceof CoreReportDesigner) {
                    CoreReportDesigner crd = (CoreReportDesigner) obj;
                    crd.setDateFilterColumn(userRow.getLong("COLUMN_ID"));
                    if ("predefined".equals(userRow.getString("DATEFILTERTYPE"))) {
                        crd.setDateFilterType(userRow.get("TIME_CHOICE").toString());
                        crd.setPreDateFilterType(userRow.getString("DATEFILTERTYPE"));
                    } else {
                        crd.setPreDateFilterType("customized");
                        crd.setPreFromDate(userRow.get("FROM_DATE").toString());
                        crd.setPreToDate(userRow.get("TO_DATE").toString());
                    }
                } else {
                    APIReportConfig rc = (APIReportConfig) obj;
                    rc.setDateFilterColumn(userRow.getString("COLUMN_NAME"));
                    if ("predefined".equals(userRow.getString("DATEFILTERTYPE"))) {
                        rc.setDateFilterType(Integer.parseInt(userRow.get("TIME_CHOICE").toString()));
                        rc.setPreDateFilterType(userRow.getString("DATEFILTERTYPE"));
                    } else {
                        rc.setPreDateFilterType("customized");
                        rc.setPreFromDate(userRow.get("FROM_DATE").toString());
                        rc.setPreToDate(userRow.get("TO_DATE").toString());
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the stored filter criteria in FILTERID order and converts time and memory values
     * back to display form. Returns an empty list when the report has no filters.
     */
    public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, String entityName) throws Exception {

        ArrayList<CriteriaDetails> criteriaList = new ArrayList<>();

        APIReportUtil apiReportUtil = APIReportUtil.getInstance();

        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReportFilterColumns", "REPORTID");

        Column column = Column.getColumn("CustomReportFilterColumns", "REPORTID");
        Criteria cri = new Criteria(column, reportId, 0);
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "MATCH_TYPE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_NAME"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
        sql.addSortColumn(new SortColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"), true));

        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CustomReportFilterColumns")) {
            for (Iterator it = dObject.getRows("CustomReportFilterColumns"); it.hasNext();) {
                Row userRow = (Row) it.next();
                CriteriaDetails cd = new CriteriaDetails();
                cd.columnName = userRow.getString("COLUMN_NAME");
                cd.criteriaID = Integer.parseInt(userRow.get("CRITERIA_ID").toString());
                cd.matchType = userRow.getString("MATCH_TYPE");
                Object value = userRow.get("VALUE");

                // Adds back the brackets stripped by saveDataInDB: "open","closed" parses to the
                // array ["open","closed"]. A null VALUE becomes JSONObject.NULL.
                cd.value = value == null ? JSONObject.NULL : new JSONArray("[" + value + "]");

                long dataType = 0;
                String dt = apiReportUtil.fieldTypeForReport(entityName,apiReportUtil.getQualifiedFieldName(entityName,cd.columnName));

                // The codes 7 and 9 only select the conversion below: time values go through
                // convertToTimeFormat and memory values through convertBytesToMB. Values of other
                // types are left unchanged.
                if ("java.sql.Time".equals(dt) || "javax.lang.Memory".equals(dt)) {
                    switch (dt) {
                        case "java.sql.Time":
                            dataType = 7L;
                            break;
                        case "javax.lang.Memory":
                            dataType = 9L;
                            break;
                    }
                    if (dataType == 7L) {
                        cd.value = apiReportUtil.convertToTimeFormat(cd.value.toString());
                    } else if (dataType == 9L) {
                        cd.value = apiReportUtil.convertBytesToMB(cd.value.toString());
                    }
                }
                cd.criteriaName = userRow.getString("CRITERIA_NAME");
                criteriaList.add(cd);
            }
        }
        return criteriaList;
    }

}
