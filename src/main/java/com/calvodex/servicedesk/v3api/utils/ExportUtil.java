/*
 * Turns an entity list query into a report file for download. The query's select columns are
 * rebuilt so each field shows under its display label, with cached reference fields read from the
 * referenced entity's name column through left joins. The 1-based output positions of date and
 * date-time columns are recorded along the way. getResponseForExport then renders the query as
 * SQL, sets report properties from the export JSON, has the user's report designer build the
 * stream, zips it with a password if file protection is on, and writes it out. The FileResponse is
 * flagged for deletion.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class ExportUtil {
    private static final String EXPORT = "export";
    private static final String FORMAT = "format";
    private static final String NO_HEADER = "no_header";
    private static final String TITLE = "title";
    private static final String SQL_QUERY = "SQL_QUERY";
    private static final String DATE_COLUMN_INDEXES = "date_column_indexes";
    private static final String IS_INTERNAL_QUERY = "is_internal_query";
    private static final String FROM_LISTVIEW_EXPORT = "from_listview_export";
    private static final String REPORT_FILE = "report_file";
    private static final String LOGO = "logo";
    private static final String REPORT_TYPE = "report_type";
    private static final String EXPORT_ALL_PAGES = "EXPORT_ALL_PAGES";
    private static final String REPLACE_NULL_AS = "replace_null_as";
    /**
     * Accepted values for the "format" key, compared after upper-casing; any other value fails
     * with error 4001.
     */
    private static final List<String> EXPORT_FORMATS = Arrays.asList("PDF", "HTML", "CSV", "XLS", "XLSX", "DOC", "DOCX", "XML");

    /**
     * The file path and the file name are both set to the bare file name that getResponseForExport
     * returns.
     */
    public static FileResponse export(Entity entity, SelectQuery query, Long userId, JSONObject exportJson) throws Exception {
        String entityName = entity.getName();
        Vector<Integer> dateColumnIndexes = parseExportSelectQuery(entity, query); // Parsing to construct export select query
        String exportedFile = getResponseForExport(entityName, query, userId, dateColumnIndexes, exportJson);
        FileResponse fr = new FileResponse(EXPORT);
        fr.setFilePath(exportedFile);
        fr.setFileName(exportedFile);
        fr.setToDelete(true);
        return fr;
    }

    private static Vector<Integer> parseExportSelectQuery(Entity entity, SelectQuery modifiedQuery) throws Exception {
        // The original columns are captured before they are removed, so they can be walked and
        // re-added in the same order; each alias is a field xpath, or "field#subfield" for a
        // reference sub-field.
        List<Column> selectColumns = modifiedQuery.getSelectColumns();
        int colSize = selectColumns.size();
        modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
        modifiedQuery.getTableList();
        List<String> refEntList = new ArrayList<String>();
        Vector<Integer> dateColumnIndexes = new Vector<>();
        // columnIndex counts only the columns actually re-added, so the date indexes match output
        // positions. Example: status, then a skipped color field, then created_time gives
        // created_time index 2.
        int i = 0, columnIndex = 1;
        for (i = 0; i < colSize; i++) {
            Column selectCol = selectColumns.get(i);
            String oldColName = selectCol.getColumnAlias();
            String fieldName = oldColName;
            Field currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
            // Only the first "field#name" alias of each reference is kept; other sub-fields and
            // repeats are skipped. Example: "site#name", "site#id", "site#name" keeps only the
            // first.
            if (oldColName.contains("#")) {
                String[] fieldNames = oldColName.split("#");
                fieldName = fieldNames[0];
                String refEntityFieldName = fieldNames[1];
                if (refEntList.contains(fieldName)){
                    continue;
                }
                if (!refEntityFieldName.equals("name")){
                    continue;
                }
                refEntList.add(fieldName);
                currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
            }
            Entity refEntity = currentField != null ? currentField.getRefEntity() : null;

            String tableName = selectCol.getTableAlias();
            String colName = selectCol.getColumnName();

            // The swap to the name column happens only when the referenced entity's data is cached
            // and its name field is a real column; otherwise the original table and column are
            // kept.
            if (refEntity != null && SDPAPIUtil.isEntityDataCached(refEntity)) {
                Field nameField = refEntity.getFieldByName("name");
                if (nameField != null && !nameField.isDummyColumn()) {
                    tableName = nameField.getTableName();
                    colName = nameField.getColumnName();
                    Field idField = refEntity.getIdentifierField();
                    String idTable = idField.getTableName();
                    // The join is aliased fieldName_idTable, so two fields that point at the same
                    // entity get separate joins; the contains check stops a duplicate join for the
                    // same field.
                    Join j = new Join(currentField.getTableName(), idTable, new String[]{currentField.getColumnName()},new String[]{idField.getColumnName()}, currentField.getTableName(), currentField.getName()+"_"+idTable, Join.LEFT_JOIN);
                    if (!modifiedQuery.getJoins().contains(j)) {
                        modifiedQuery.addJoin(j);
                    }
                    // When the name column sits in a table other than the identifier's, the first
                    // join QueryConstructor finds between them is re-aliased and chained from
                    // fieldName_idTable to fieldName_nameTable.
                    if (!idTable.equals(tableName)) {
                        List<Join> joins = QueryConstructor.getJoins(Arrays.asList(idTable, tableName));
                        if (joins != null && !joins.isEmpty()) {
                            Join newJoin = joins.get(0);
                            j = new Join(newJoin.getBaseTableName(), newJoin.getReferencedTableName(), newJoin.getBaseTableColumns(), newJoin.getReferencedTableColumns(), currentField.getName()+"_"+idTable, currentField.getName()+"_"+tableName, Join.LEFT_JOIN);
                            if (!modifiedQuery.getJoins().contains(j)) {
                                modifiedQuery.addJoin(j);
                            }
                        }
                    }
                    // The select column must read from the per-field alias, e.g. field "site" with
                    // name table T becomes "site_T".
                    tableName = currentField.getName()+"_"+tableName;
                }
            }
            // Fields that did not resolve and color fields are dropped and do not advance
            // columnIndex.
            if (currentField != null && currentField.getFieldType() != FieldType.COLOR) {
                String displayName = currentField.getDisplayValue();
                Column col = Column.getColumn(tableName, colName, displayName);
                modifiedQuery.addSelectColumn(col);
                if (currentField.getFieldType() == FieldType.DATE || currentField.getFieldType() == FieldType.DATETIME) {
                    dateColumnIndexes.add(columnIndex);
                }
                columnIndex++;
            }
        }
        return dateColumnIndexes;
    }

    private static String getResponseForExport(String entityName, SelectQuery query, Long userId, Vector<Integer> dateColumnIndexes, JSONObject exportJson) throws Exception {
        // Default title is the entity name with its first letter upper-cased plus "export", e.g.
        // "request" becomes "Requestexport".
        String title = entityName.substring(0, 1).toUpperCase() + entityName.substring(1) + "export";
        String format = "PDF";
        boolean noHeader = false;
        if (exportJson != null) {
            if (exportJson.has(FORMAT)) {
                format = exportJson.getString(FORMAT).toUpperCase();
                if (!EXPORT_FORMATS.contains(format)) {
                    throw new SDPAPIException(4001, FORMAT);
                }
            }
            // isNull is also true for a missing key, so an absent title or no_header keeps the
            // default.
            if (!exportJson.isNull(TITLE)) {
                title = exportJson.getString(TITLE);
            }
            if (!exportJson.isNull(NO_HEADER)) {
                noHeader = exportJson.getBoolean(NO_HEADER);
            }
        }
        // The report is built from the SQL text rather than the SelectQuery object, so joins and
        // aliases must already be in the query.
        String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
        Properties exportProp = new Properties();
        exportProp.setProperty(SQL_QUERY, queryStr);
        exportProp.put(DATE_COLUMN_INDEXES, dateColumnIndexes);
        exportProp.put(IS_INTERNAL_QUERY, Boolean.TRUE);
        exportProp.put(FROM_LISTVIEW_EXPORT, Boolean.TRUE);
        exportProp.setProperty(REPORT_FILE, ReportUtil.getInstance().getReportFileName(format));
        exportProp.setProperty(REPORT_TYPE, format);
        exportProp.setProperty(EXPORT_ALL_PAGES, "true");
        exportProp.setProperty(REPLACE_NULL_AS, "-");
        exportProp.put(NO_HEADER, noHeader);
        if (ReportUtil.getInstance().isOrgLogoEnabled()) {
            exportProp.setProperty(LOGO, ServiceDeskUtil.getInstance().getCompanyLogo("getPath"));
        }
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        ByteArrayOutputStream reportStream = crd.generateSQLReport(null, title, true, exportProp, null, false);
        // getName keeps only the last path segment of the title, so a title "a/b" with CSV gives
        // "b.CSV".
        String exportedFile = new File(title).getName() + "." + format;
        String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
        // The setting is a string compared to "true". When it is on, the stream is zipped with the
        // user's password and the name becomes a millisecond timestamp plus ".zip", so the title
        // no longer appears.
        if (isFileProtectionReq.equals("true")) {
            String password = ReportUtil.getInstance().getPasswordForUserId(userId);
            reportStream = ReportUtil.getInstance().zipTheStream(reportStream, password, format);
            exportedFile = System.currentTimeMillis() + ".zip";
        }
        // The file is written under the same name that is returned and stored in the FileResponse.
        ReportUtil.getInstance().writeStreamToFile(reportStream, exportedFile);
        return exportedFile;
    }
}
