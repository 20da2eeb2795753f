/*
 * Checks permissions for custom functions and finds the triggers, workflow rules and schedules
 * that use a function. The permission checks read function and module rows and ask the request for
 * roles. The query builders share small helpers: query sets a base table and criteria, join adds
 * joins, and eq and and build criteria that drop out when a value is null. Passing null for a
 * function, type or extra criteria therefore removes that filter. getAssociatedWorkflows runs
 * several of these queries and merges their rows into one page.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.*;

import script.ScriptEngine;

/** Query builders: function (null: any), criteria to add; no select columns. */
public class CustomFunctionUtil {
    private static final String CF = "CustomFunctionDetails", WF = "WFRule", MAP = "WFRuleCFMapping", ALIAS = "WFRULECFMAPPING_ALIAS";

    /** SDAdmin, or the role named as the module (no module: the function type). */
    public static boolean isUserPermitted(String module, String functionType, APIRequest apiRequest) throws Exception {
        // The module decides the role when present; for example, module "cm_x" needs role "cm_x"
        // whatever the function type. With neither module nor type, only SDAdmin passes.
        String role = module != null ? module : functionType;
        return apiRequest.isUserInRole("SDAdmin") || role != null && apiRequest.isUserInRole(role);
    }

    public static List<String> getAuthorizedCustomModules(APIRequest apiRequest) throws Exception {
        List<String> modules = new ArrayList<>();
        // Custom modules are EntityDefinition rows selected by a "cm_" condition on API_NAME; each
        // is kept when the user may use it.
        for (Iterator<Row> it = rows("EntityDefinition", new Criteria(col("EntityDefinition", "API_NAME"), "cm_", 10)); it.hasNext(); ) {
            String module = it.next().getString("API_NAME");
            if (isUserPermitted(module, null, apiRequest)) {
                modules.add(module);
            }
        }
        return modules;
    }

    /** Permitted on each function of the id(s). */
    public static boolean validateConvenienceOperations(APIRequest apiRequest) throws Exception {
        Long[] ids = apiRequest.inputData.getEntityIDs();
        // Bulk ids are checked in one query, otherwise the single URL id is; an id with no
        // function row adds nothing to check.
        for (Iterator<Row> it = rows(CF, new Criteria(col(CF, "FUNCTIONID"), ids != null ? ids : new Long[]{apiRequest.inputData.getEntityId()}, 8)); it.hasNext(); ) {
            Row f = it.next();
            Long module = f.getLong("MODULE_ID");
            // A module id is turned into the module's name for the role check; without a module,
            // the TYPE column names the role.
            if (!isUserPermitted(module == null ? null : CustomModuleUtil.getModuleDetails(module).getName(), f.getString("TYPE"), apiRequest)) {
                return false;
            }
        }
        return true;
    }

    /** result "success", or "failure" with the error as message. */
    public static JSONObject executeScript(Long functionID, JSONObject paramDetails) throws Exception {
        // Any RuntimeException in the try becomes a failure result, including a missing row for
        // the id or content that is not a stream. Checked exceptions propagate.
        Iterator<Row> it = rows(CF, eq(CF, "FUNCTIONID", functionID));
        try {
            ScriptEngine.run(byteToStringUTFSupport((ByteArrayInputStream) it.next().get("FUNCTION_CONTENT")), paramDetails);
            return new JSONObject().put("result", "success");
        } catch (RuntimeException e) {
            return new JSONObject().put("result", "failure").put("message", e.getMessage());
        }
    }

    /** Custom triggers, workflow rules and schedules using the function: {id, name, type}. */
    public static ListResponse getAssociatedWorkflows(Long functionID, ListInfo listInfo) throws Exception {
        // Results are keyed by source table plus id, so a rule found by several queries appears
        // once, in its first position, with the values put last.
        Map<String, JSONObject> found = new LinkedHashMap<>();
        // Custom triggers are typed "custom_trigger"; WFRule rows keep their own RULE_TYPE.
        add(found, select(getRuleActionQueryWithoutSelectColumns(functionID, null, null), "RuleDefinition"), "custom_trigger");
        add(found, getWFRuleActionQueryWithoutSelectColumns(functionID, null, null, true), null);
        add(found, getWFConditionalFunctionQuery(functionID, null, null, true), null);
        // Rules that run the function during a transition are read from WFRule through its
        // DURING_RULEID join.
        add(found, select(getRlcDuringQueryWithoutSelectColumns(functionID, null), WF), null);
        // Schedules mapped to the function, typed "schedule".
        add(found, select(query("Custom_Schedule_CFMapping", eq("Custom_Schedule_CFMapping", "CFDETAILID", functionID)), "Custom_Schedule_CFMapping"), "schedule");
        JSONObject page = listInfo.getListInfo();
        // Pages in memory after all queries run: it skips start_index - 1 entries and takes
        // row_count. For example, 11 and 10 return entries 11 to 20. listInfo must not be null.
        return new ListResponse("workflows", new JSONArray(found.values().stream().skip(page.optInt("start_index", 1) - 1).limit(page.optInt("row_count", 100)).toArray()), listInfo);
    }

    private static void add(Map<String, JSONObject> found, SelectQuery q, String type) throws Exception {
        // The table to read is taken from the first select column, which callers set with
        // select(q, table); a query with no select column throws here.
        String table = q.getSelectColumns().get(0).getTableAlias();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(q).getRows(table); it.hasNext(); ) {
            Row r = it.next();
            // Schedules are identified by SCHEDULEID and everything else by RULEID.
            Object id = r.get("schedule".equals(type) ? "SCHEDULEID" : "RULEID");
            found.put(table + id, new JSONObject().put("id", id).put("name", r.get("NAME")).put("type", type != null ? type : r.get("RULE_TYPE")));
        }
    }

    /** Custom triggers (RuleDefinition) with their actions' RuleCFMapping. */
    public static SelectQuery getRuleActionQueryWithoutSelectColumns(Long functionID, Criteria criteria, String type) {
        // The type, function and extra criteria filters are each dropped when their value is null.
        SelectQuery q = query("RuleDefinition", and(eq("RuleDefinition", "TYPE", type), and(eq("RuleCFMapping", "CFDETAILID", functionID), criteria)));
        join(q, "RuleDefinition", "Rule_ActionsMap", "RULEID", "RULEID", null, 2);
        join(q, "Rule_ActionsMap", "RuleCFMapping", "ACTIONID", "ACTIONID", null, 2);
        return q;
    }

    /** WFRule, its actions' WFRuleCFMapping and its else action's (ALIAS); withRule selects WFRule. */
    public static SelectQuery getWFRuleActionQueryWithoutSelectColumns(Long functionID, Criteria criteria, String type, boolean withRule) {
        // The function may sit in an action's mapping or in the else action's mapping. The mapping
        // table is joined a second time under ALIAS so both can be tested on one row.
        Criteria f = functionID == null ? null : eq(MAP, "CFDETAILID", functionID).or(eq(ALIAS, "CFDETAILID", functionID));
        SelectQuery q = rule(f, criteria, type, withRule);
        join(q, WF, "WFRule_Action_Map", "RULEID", "RULEID", null, 1);
        join(q, "WFRule_Action_Map", "WFAction", "ACTIONID", "ACTIONID", null, 1);
        join(q, "WFAction", MAP, "ACTIONID", "ACTIONID", null, 1);
        join(q, WF, MAP, "ELSE_ACTIONID", "ACTIONID", ALIAS, 1);
        return q;
    }

    /**
     * The workflow action query with type "rlc", without selecting WFRule columns.
     */
    public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionID, Criteria criteria) {
        return getWFRuleActionQueryWithoutSelectColumns(functionID, criteria, "rlc", false);
    }

    /** WFRuleCFMapping of actions run during a transition. */
    public static SelectQuery getRlcDuringQueryWithoutSelectColumns(Long functionID, Criteria criteria) {
        SelectQuery q = query(MAP, and(eq(MAP, "CFDETAILID", functionID), criteria));
        join(q, MAP, "WFAction", "ACTIONID", "ACTIONID", null, 2);
        join(q, "WFAction", WF, "DURING_RULEID", "RULEID", null, 2);
        return q;
    }

    /** WFRule with a condition function (CFCONDACTIONID); withRule selects WFRule. */
    public static SelectQuery getWFConditionalFunctionQuery(Long functionID, Criteria criteria, String type, boolean withRule) {
        // A null functionID switches the comparator from 0 to 1, which are "is" and "is not" in
        // CachedEntityHandler's CONDITIONS.
        return rule(new Criteria(col(WF, "CFCONDACTIONID"), functionID, functionID == null ? 1 : 0), criteria, type, withRule);
    }

    private static SelectQuery rule(Criteria function, Criteria criteria, String type, boolean withRule) {
        // A null type or function drops out; if everything is null, the query gets no criteria.
        SelectQuery q = query(WF, and(eq(WF, "RULE_TYPE", type), and(function, criteria)));
        return withRule ? select(q, WF) : q;
    }

    private static void join(SelectQuery q, String base, String ref, String baseColumn, String refColumn, String refAlias, int type) {
        // base is used as the table alias, and refAlias, when given, replaces ref as the joined
        // alias, so one table can be joined twice.
        q.addJoin(new Join(base, ref, new String[]{baseColumn}, new String[]{refColumn}, base, refAlias != null ? refAlias : ref, type));
    }

    private static SelectQuery query(String table, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(Table.getTable(table));
        q.setCriteria(criteria);
        return q;
    }

    private static SelectQuery select(SelectQuery q, String table) {
        q.addSelectColumn(col(table, "*"));
        return q;
    }

    private static Iterator<Row> rows(String table, Criteria criteria) throws Exception {
        // Selects every column of the table and iterates over that table's rows.
        return DataAccessUtil.getInstance().get(select(query(table, criteria), table)).getRows(table);
    }

    private static Column col(String table, String column) {
        return Column.getColumn(table, column);
    }

    private static Criteria eq(String table, String column, Object value) {
        // A null value gives null criteria, which and then skips on the left side.
        return value == null ? null : new Criteria(col(table, column), value, 0);
    }

    private static Criteria and(Criteria a, Criteria b) {
        // A null left side returns b as is; otherwise a.and(b) is called, even when b is null.
        return a == null ? b : a.and(b);
    }

    public static String byteToStringUTFSupport(ByteArrayInputStream stream) {
        // Reads the rest of the stream as UTF-8 and leaves the stream at its end.
        return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
