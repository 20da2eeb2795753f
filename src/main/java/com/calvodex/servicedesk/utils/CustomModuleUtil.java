/*
 * Looks up modules in EntityDefinition by id, by API_NAME or by their PRE_POST_HOOKS flag.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/** Modules: the rows of EntityDefinition, named by API_NAME. */
public class CustomModuleUtil {
    public interface Module {
        String getName();
    }

    public static Module getModuleDetails(long moduleID) throws Exception {
        String name = DBUtilities.getInstance().getSingleValueForField("EntityDefinition", "ENTITY_ID", String.valueOf(moduleID), "API_NAME");
        // The name is read once here, and getName returns that text, null included.
        return () -> name;
    }

    /** null when no module has the name. */
    public static Long getEntityID(String apiName) {
        try {
            String id = DBUtilities.getInstance().getSingleValueForField("EntityDefinition", "API_NAME", apiName, "ENTITY_ID");
            return id == null ? null : Long.valueOf(id);
        } catch (Exception e) {
            // Checked lookup failures become unchecked, so callers need not declare them.
            throw new IllegalStateException(e);
        }
    }

    public static ArrayList<Long> getModulesWithPrePostHooksEnabled() throws Exception {
        SelectQuery q = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        q.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        q.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "PRE_POST_HOOKS"), true, 0));
        ArrayList<Long> ids = new ArrayList<>();
        // The result lists the ENTITY_ID of every row whose PRE_POST_HOOKS column matched true.
        DataAccessUtil.getInstance().get(q).getRows("EntityDefinition").forEachRemaining(r -> ids.add(r.getLong("ENTITY_ID")));
        return ids;
    }
}
