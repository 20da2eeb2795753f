/*
 * Exports system logs and custom functions as CSV and HTML through the v3 API and ExportUtil. It
 * reads the files back to check titles, headers, formatted values, dropped columns and
 * password-protected zips. setUp inserts one log row with a fixed timestamp and one custom
 * function tied to the request entity, and every test searches for those rows by their text.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;
import org.junit.*;

public class ExportUtilTest {
    private static Long admin;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.database();
        admin = Long.valueOf(DBUtilities.getInstance().getSingleValueForField("AaaUser", "LOGIN_NAME", "administrator", "USER_ID"));
        try (Statement st = RelationalAPI.getInstance().getConnection().createStatement()) {
            st.executeUpdate("INSERT INTO ErrorLog (MESSAGE, OCCURREDTIME, ERRORMODULE) VALUES ('export-test', 1700000000000, NULL)");
            // MERGE keeps a single request entity row, and the next insert takes its ENTITY_ID as
            // the function's module.
            st.executeUpdate("MERGE INTO EntityDefinition (API_NAME) KEY (API_NAME) VALUES ('request')");
            st.executeUpdate("INSERT INTO CustomFunctionDetails (NAME, MODULE_ID) SELECT 'export-fn', ENTITY_ID FROM EntityDefinition WHERE API_NAME = 'request'");
        }
    }

    private static String export(String url, String input) throws Exception {
        FileResponse fr = (FileResponse) SDPAPIUtil.invoke(EntityOperation.GET, url, new JSONObject(input), admin, false, true, null).er;
        // A zip is returned as its path for the caller to open; any other file is read,
        // lower-cased and deleted.
        return fr.filePath.endsWith(".zip") ? fr.filePath : read(fr);
    }

    /** The exported file's text, lower-cased; the file is deleted. */
    private static String read(FileResponse fr) throws Exception {
        File file = ReportUtil.getInstance().getExportFile(fr.filePath);
        String text = Files.readString(file.toPath()).toLowerCase();
        file.delete();
        return text;
    }

    @Test
    public void exportsTheListAsCsv() throws Exception {
        String csv = export("/systemlogs/export", "{format: 'csv', title: 'Logs', list_info: {search_criteria: {field: 'message', value: 'export-test'}}}");
        // Formatted in the test JVM's default time zone, so the match holds only if the export
        // uses the same zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L);
        // read lower-cases the text, so the title Logs appears as "logs", padded with ten commas
        // to the eleven fields of a row.
        assertTrue(csv, csv.startsWith("logs,,,,,,,,,,\nid,message,occurred time,module,"));
        // (?s) lets .* span lines; the last line is the row: id, message, date, then eight "-" for
        // empty columns, eleven fields in all.
        assertTrue(csv, csv.matches("(?s).*\n\\d+,export-test," + date + ",-,-,-,-,-,-,-,-\n"));
        try {
            export("/systemlogs/export", "{format: 'txt'}");
            fail();
        } catch (SDPAPIException e) {
            assertEquals("4001 format", e.getMessage());
        }
    }

    /** Exports the rows of table whose column key is value, selecting columns {column, alias}. */
    private static String rebuild(String entity, String table, String key, String value, String[][] columns) throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable(table));
        for (String[] c : columns) {
            q.addSelectColumn(Column.getColumn(table, c[0], c[1]));
        }
        // Each alias is a field path such as module#name; the test below expects the export to
        // decide from it which columns appear and under what header.
        q.setCriteria(new Criteria(Column.getColumn(table, key), value, 0));
        return read(ExportUtil.export(Entity.getByName(entity), q, admin, new JSONObject("{format: 'CSV', no_header: true}")));
    }

    @Test
    public void rebuildsColumnsFromFieldPaths() throws Exception {
        // Of the four aliases only module#name and name are expected to appear, headed module and
        // name; module#id and the unknown no_such leave no column.
        assertEquals("module,name\nrequest,export-fn\n", rebuild("custom_function", "CustomFunctionDetails", "NAME", "export-fn",
                new String[][]{{"MODULE_ID", "module#id"}, {"MODULE_ID", "module#name"}, {"NAME", "name"}, {"NAME", "no_such"}}));
        // helpdesk#id is expected to leave no column, and occurred_time to be headed "occurred
        // time".
        assertEquals("occurred time,message\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L) + ",export-test\n",
                rebuild("systemlog", "ErrorLog", "MESSAGE", "export-test", new String[][]{{"HELPDESKID", "helpdesk#id"}, {"OCCURREDTIME", "occurred_time"}, {"MESSAGE", "message"}}));
    }

    @Test
    public void protectedExportIsZipOpenedWithUserPassword() throws Exception {
        // Cleared in finally so later exports are not written as zips.
        System.setProperty("sdp.report.file.protection", "true");
        try {
            File file = ReportUtil.getInstance().getExportFile(export("/systemlogs/export", "{format: 'html'}"));
            // The zip is expected to open with the exporting user's login name as its password.
            ZipFile zip = new ZipFile(file, "administrator".toCharArray());
            assertTrue(new String(zip.getInputStream(zip.getFileHeaders().get(0)).readAllBytes()).contains("export-test"));
            file.delete();
        } finally {
            System.clearProperty("sdp.report.file.protection");
        }
    }
}
