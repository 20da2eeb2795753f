package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;

/** Modules: the rows of EntityDefinition, named by API_NAME. */
public class CustomModuleUtil {

    public static class Module {
        private final String name;

        Module(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static Module getModuleDetails(long moduleID) throws Exception {
        return new Module(DBUtilities.getInstance().getSingleValueForField("EntityDefinition", "ENTITY_ID", String.valueOf(moduleID), "API_NAME"));
    }

    /** The module's ENTITY_ID; null when no module has that name. */
    public static Long getEntityID(String apiName) {
        try {
            String id = DBUtilities.getInstance().getSingleValueForField("EntityDefinition", "API_NAME", apiName, "ENTITY_ID");
            return id == null ? null : Long.valueOf(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static ArrayList<Long> getModulesWithPrePostHooksEnabled() throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        query.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "PRE_POST_HOOKS"), true, 0));
        ArrayList<Long> ids = new ArrayList<>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("EntityDefinition"); rows.hasNext(); ) {
            ids.add(rows.next().getLong("ENTITY_ID"));
        }
        return ids;
    }
}
