package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.function.LongFunction;

import org.json.JSONArray;

/** Report columns of the catalogue CustomReport_Columns, and value conversions. */
public class APIReportUtil {
    private static final APIReportUtil INSTANCE = new APIReportUtil();
    private static final String T = "CustomReport_Columns";

    public static APIReportUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidColumnId(String column) throws Exception {
        return DBUtilities.getInstance().getSingleValueForField(T, "COLUMN_NAME", column, "COLUMN_ID") != null;
    }

    public String getQualifiedFieldName(String entity, String column) {
        return entity + "." + column;
    }

    /** The Java type name of entity.column; null when unknown. */
    public String fieldTypeForReport(String entity, String field) throws Exception {
        SelectQueryImpl q = new SelectQueryImpl(Table.getTable(T));
        q.addSelectColumn(Column.getColumn(T, "DATA_TYPE"));
        q.setCriteria(new Criteria(Column.getColumn(T, "ENTITY"), entity, 0)
                .and(new Criteria(Column.getColumn(T, "COLUMN_NAME"), field.substring(field.indexOf('.') + 1), 0)));
        return (String) DataAccessUtil.getInstance().get(q).getFirstValue(T, "DATA_TYPE");
    }

    /** A JSON array of milliseconds as HH:mm texts. */
    public JSONArray convertToTimeFormat(String values) {
        return map(values, ms -> String.format("%02d:%02d", ms / 3600000, ms / 60000 % 60));
    }

    /** A JSON array of bytes in MB. */
    public JSONArray convertBytesToMB(String values) {
        return map(values, b -> b / 1048576);
    }

    private static JSONArray map(String values, LongFunction<Object> f) {
        JSONArray result = new JSONArray();
        for (Object o : new JSONArray(values)) {
            result.put(f.apply(Long.parseLong(o.toString())));
        }
        return result;
    }
}
