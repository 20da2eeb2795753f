/*
 * Builds a JasperReports design in memory from the result of an SQL query, fills it and exports it
 * to one of several formats as a byte stream. generateSQLReport runs the query and gives each
 * result column a 110-pixel slot. Each slot holds a bold header label and a stretching detail text
 * bound to field c1..cN. Each row is turned into a map of text values under the same keys. An
 * optional logo and a title fill the title band. The design is then compiled, filled with props as
 * parameters and the row maps as data, and exported.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.*;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.*;
import net.sf.jasperreports.engine.export.*;
import net.sf.jasperreports.engine.export.ooxml.*;
import net.sf.jasperreports.export.*;
import net.sf.jasperreports.pdf.JRPdfExporter;
import net.sf.jasperreports.poi.export.JRXlsExporter;

public class CoreReportDesigner {
    private Long dateFilterColumn;
    private String dateFilterType, preDateFilterType, preFromDate, preToDate;

    public void setDateFilterColumn(Long v) { dateFilterColumn = v; }
    public void setDateFilterType(String v) { dateFilterType = v; }
    public void setPreDateFilterType(String v) { preDateFilterType = v; }
    public void setPreFromDate(String v) { preFromDate = v; }
    public void setPreToDate(String v) { preToDate = v; }

    /** Runs props' SQL_QUERY into a report of its report_type (DOC as RTF); dates are millisecond values, BLOBs UTF-8 text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ByteArrayOutputStream generateSQLReport(Long reportId, String title, boolean listView, Properties props, String filterName, boolean scheduled) throws Exception {
        // report_type must be set, since type.matches and type.equals throw NullPointerException
        // on a null type.
        String type = props.getProperty("report_type"), logo = props.getProperty("logo");
        // Holds 1-based column positions, compared with i running from 1 to n below; with no
        // entry, no column is formatted as a date.
        Collection<Integer> dates = (Collection<Integer>) props.getOrDefault("date_column_indexes", List.of());
        JasperDesign d = new JasperDesign();
        d.setName("export");
        // "PDF|DOCX?" matches PDF, DOC and DOCX, so only these formats are paginated; every other
        // format renders as one long page.
        d.setIgnorePagination(!type.matches("PDF|DOCX?"));
        d.setProperty("net.sf.jasperreports.export.html.embed.image", "true");
        JRDesignStyle style = new JRDesignStyle();
        style.setName("base");
        // As the default style, it applies to every element that names no style of its own.
        style.setDefault(true);
        style.setFontName("DejaVu Sans");
        style.setFontSize(9f);
        d.addStyle(style);
        JRDesignBand header = new JRDesignBand(), detail = new JRDesignBand(), top = new JRDesignBand();
        List<Map<String, ?>> rows = new ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(props.getProperty("SQL_QUERY"))) {
            int n = rs.getMetaData().getColumnCount();
            // Width leaves room for at least five columns plus 40: 3 columns give 5*110+40 = 590,
            // 8 columns give 920; the column width is then 550 or 880.
            d.setPageWidth(Math.max(n, 5) * 110 + 40);
            d.setColumnWidth(d.getPageWidth() - 40);
            for (int i = 1; i <= n; i++) {
                JRDesignField f = new JRDesignField();
                // The names c1..cN must match the map keys put for each row and the $F{c...}
                // expressions, or fill finds no value for the field.
                f.setName("c" + i);
                d.addField(f);
                JRDesignStaticText h = new JRDesignStaticText();
                h.setText(rs.getMetaData().getColumnLabel(i));
                h.setBold(true);
                // Column i starts at x = (i-1)*110, so column 1 sits at 0 and column 3 at 220.
                add(header, h, i * 110 - 110, 0, 110, 18);
                JRDesignTextField t = new JRDesignTextField();
                t.setExpression(new JRDesignExpression("$F{c" + i + "}"));
                // STRETCH_HEIGHT lets a long value grow its row instead of being cut off at 18
                // pixels.
                t.setTextAdjust(net.sf.jasperreports.engine.type.TextAdjustEnum.STRETCH_HEIGHT);
                add(detail, t, i * 110 - 110, 0, 110, 18);
            }
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= n; i++) {
                    Object v = rs.getObject(i);
                    // Null becomes the replace_null_as property (itself possibly null), a listed
                    // date column is formatted by SimpleDateFormat (which takes a Date or a Number
                    // and throws IllegalArgumentException for other types), a Blob is read whole
                    // as UTF-8, anything else uses toString.
                    row.put("c" + i, v == null ? props.getProperty("replace_null_as") : dates.contains(i) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v)
                            : v instanceof Blob ? new String(((Blob) v).getBinaryStream().readAllBytes(), StandardCharsets.UTF_8) : v.toString());
                }
                rows.add(row);
            }
        }
        // The image expression reads parameter "logo", which gets its value from props because
        // props is passed as the parameter map at fill time.
        if (logo != null) {
            JRDesignParameter p = new JRDesignParameter();
            p.setName("logo");
            d.addParameter(p);
            JRDesignImage img = new JRDesignImage(d);
            img.setExpression(new JRDesignExpression("$P{logo}"));
            img.setScaleImage(net.sf.jasperreports.engine.type.ScaleImageEnum.RETAIN_SHAPE);
            add(top, img, 0, 0, 150, 40);
        }
        // props.get returns the raw object, so only a Boolean TRUE hides the title; a String
        // "true" does not.
        if (!Boolean.TRUE.equals(props.get("no_header"))) {
            JRDesignStaticText t = new JRDesignStaticText();
            t.setText(title);
            t.setBold(true);
            t.setFontSize(14f);
            // y = top.getHeight() puts the title under the logo (at 44) when one was added, else
            // at 0.
            add(top, t, 0, top.getHeight(), d.getColumnWidth(), 24);
        }
        d.setTitle(top);
        d.setColumnHeader(header);
        ((JRDesignSection) d.getDetailSection()).addBand(detail);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any type not named here, XML included, gets JRXmlExporter.
        Exporter e = type.equals("PDF") ? new JRPdfExporter() : type.equals("HTML") ? new HtmlExporter() : type.equals("CSV") ? new JRCsvExporter()
                : type.equals("XLS") ? new JRXlsExporter() : type.equals("XLSX") ? new JRXlsxExporter() : type.equals("DOC") ? new JRRtfExporter()
                : type.equals("DOCX") ? new JRDocxExporter() : new JRXmlExporter();
        // new HashMap(props) copies the Properties entries into the parameter map; rows become the
        // data source in list order.
        e.setExporterInput(new SimpleExporterInput(JasperFillManager.fillReport(JasperCompileManager.compileReport(d), new HashMap(props), new JRMapCollectionDataSource(rows))));
        // HTML, CSV, DOC and XML get the output type their exporter writes to; PDF, XLS, XLSX and
        // DOCX write raw bytes.
        e.setExporterOutput(type.equals("HTML") ? new SimpleHtmlExporterOutput(out) : type.matches("CSV|DOC") ? new SimpleWriterExporterOutput(out)
                : type.equals("XML") ? new SimpleXmlExporterOutput(out) : new SimpleOutputStreamExporterOutput(out));
        e.exportReport();
        return out;
    }

    /**
     * Places an element and grows the band to the element's bottom plus 4 pixels, never shrinking
     * it: an 18-high cell at y 0 makes the band 22, a 40-high logo makes it 44, then a 24-high
     * title at y 44 makes it 72.
     */
    private static void add(JRDesignBand band, JRDesignElement el, int x, int y, int width, int height) {
        el.setX(x);
        el.setY(y);
        el.setWidth(width);
        el.setHeight(height);
        band.addElement(el);
        band.setHeight(Math.max(band.getHeight(), y + height + 4));
    }
}
