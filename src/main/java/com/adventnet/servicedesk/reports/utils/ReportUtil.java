package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.*;
import java.util.HashMap;
import java.util.StringJoiner;

import mail.MailSender;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;

public class ReportUtil {
    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    /** A new report file name for the format. */
    public String getReportFileName(String format) {
        return "Report_" + System.currentTimeMillis() + "." + format.toLowerCase();
    }

    /** On when the setting sdp.company.logo names a logo image file; off by default. */
    public boolean isOrgLogoEnabled() {
        return System.getProperty("sdp.company.logo") != null;
    }

    /** The setting sdp.report.file.protection: "true", or "false" by default. */
    public String isFileProtectionRequired() {
        return String.valueOf(Boolean.getBoolean("sdp.report.file.protection"));
    }

    /** The user's password (AaaUser.PASSWORD) that protected reports are zipped with. */
    public String getPasswordForUserId(Long userId) throws Exception {
        return DBUtilities.getInstance().getSingleValueForField("AaaUser", "USER_ID", String.valueOf(userId), "PASSWORD");
    }

    /** The stream as the one entry of a zip encrypted (AES) with the password. */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream stream, String password, String format) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        params.setFileNameInZip(getReportFileName(format));
        try (ZipOutputStream zip = new ZipOutputStream(zipped, password.toCharArray())) {
            zip.putNextEntry(params);
            stream.writeTo(zip);
            zip.closeEntry();
        }
        return zipped;
    }

    /** Writes the stream as fileName into the export folder (see getExportFile). */
    public void writeStreamToFile(ByteArrayOutputStream stream, String fileName) throws IOException {
        File file = getExportFile(fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            stream.writeTo(out);
        }
    }

    /** A file of the export folder, sdp-exports in the temporary directory. */
    public File getExportFile(String fileName) {
        return new File(System.getProperty("java.io.tmpdir"), "sdp-exports/" + fileName);
    }

    /** HH:mm values (JSON array text without brackets) as milliseconds. */
    public String convertToMS(String values) {
        StringJoiner ms = new StringJoiner(",");
        for (Object o : new JSONArray("[" + values + "]")) {
            String[] t = o.toString().split(":");
            ms.add(String.valueOf((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60000));
        }
        return ms.toString();
    }

    public long getDateLongValue(String date) {
        return getDateLongValue(date, null);
    }

    /** Start (at "DayEnd": last millisecond) of the day of a yyyy-MM-dd or millisecond time. */
    public long getDateLongValue(String date, String at) {
        ZoneId z = ZoneId.systemDefault();
        int end = "DayEnd".equals(at) ? 1 : 0;
        LocalDate d = date.matches("\\d+") ? Instant.ofEpochMilli(Long.parseLong(date)).atZone(z).toLocalDate() : LocalDate.parse(date);
        return d.plusDays(end).atStartOfDay(z).toInstant().toEpochMilli() - end;
    }

    public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
        return ReportDataUtil.rows("ReportScheduleMapping", "REPORTID", reportId);
    }

    /** "-1": no owner, else whether the user owns it or (with admins) is SDAdmin. */
    public String canDeleteOrScheduleReport(Long reportId, Long userId, Boolean admins) throws Exception {
        String owner = DBUtilities.getInstance().getSingleValueForField("CustomReport_Details", "REPORTID", "" + reportId, "OWNERID");
        return owner == null || owner.equals("-1") ? "-1" : "" + (owner.equals("" + userId) || admins && SDAuthorizationUtil.isUserInRole(userId, "SDAdmin"));
    }

    /** Reports compile in memory (CoreReportDesigner): no jasper file to rename. */
    public void renameJasper(DataObject saved, Long userId, boolean duplicate) {
    }

    /** Mails the report's owner that userId saved it. */
    public void sendMailNotification(HashMap report, Boolean saved, Long userId) throws Exception {
        Object owner = report.get("OWNERID");
        String to = owner == null ? null : DBUtilities.getInstance().getSingleValueForField("AaaUser", "USER_ID", owner.toString(), "LOGIN_NAME");
        if (to != null) {
            MailSender.send(to, "Report saved: " + report.get("REPORT_NAME"), "Saved by user " + userId);
        }
    }

    /** No user property is kept in this build. */
    public void removeUserProperty(String name) {
    }
}
