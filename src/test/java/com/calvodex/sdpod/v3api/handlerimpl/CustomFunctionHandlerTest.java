/*
 * Exercises the custom function API: adding functions for a module or global, running one with
 * parameters, bulk enable and disable, history, scoping of lists and history by the caller's
 * module roles, and filtering by the workflows that use a function. call sets the thread-local
 * user from the login before each invoke. ids keeps only the ids a test created, since all tests
 * share one database and see one another's rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.EntityOperation.*;
import static org.junit.Assert.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.servicedesk.TestSupport;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Statement;
import java.util.*;

import org.json.*;
import org.junit.Test;

public class CustomFunctionHandlerTest {
    static final String A = "administrator";

    static {
        TestSupport.database();
    }

    /**
     * The user argument to invoke is null, so the thread-local id set here is the only user given.
     */
    static JSONObject call(String login, EntityOperation op, String url, String input) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(value("AaaUser", "LOGIN_NAME", login, "USER_ID")));
        return SDPAPIUtil.invoke(op, "/custom_functions" + url, new JSONObject(input), null, false, true, null).result.getResultJSON(op);
    }

    /**
     * A null module omits the module key, giving a function with no module; type is inserted
     * unquoted. The script throws Error(a + b) unless a + b equals 3.
     */
    static long add(String module, String type) throws Exception {
        String m = module == null ? "" : ",module:{id:" + CustomModuleUtil.getEntityID(module) + "}";
        return call(A, ADD, "", "{custom_function:{function_content:'if (a + b != 3) throw Error(a + b)',function_type:" + type + m + "}}")
                .getJSONObject("custom_function").getLong("id");
    }

    static String value(String table, String key, Object id, String column) throws Exception {
        return DBUtilities.getInstance().getSingleValueForField(table, key, id.toString(), column);
    }

    /**
     * A null module lists through the plain URL, with "module:null" in the input; otherwise the
     * history record list for that module is read.
     */
    static Set<Long> ids(String login, String search, String module, Long... of) throws Exception {
        Set<Long> ids = new HashSet<>();
        call(login, GET, module == null ? "" : "/get_records_for_history", "{module:" + module + ",list_info:{search_criteria:" + search + "}}")
                .getJSONArray("custom_functions").forEach(f -> ids.add(((JSONObject) f).getLong("id")));
        // Rows left by other tests are dropped, so the result depends only on the ids given.
        ids.retainAll(List.of(of));
        return ids;
    }

    static void sql(String sql) throws Exception {
        try (Statement st = RelationalAPI.getInstance().getConnection().createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * Returns the first response message as JSON text, or "error " plus the code when the call
     * throws SDPAPIException.
     */
    static String run(String login, String url, String input) throws Exception {
        try {
            return call(login, UPDATE, url, input).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).toString();
        } catch (SDPAPIException e) {
            return "error " + e.code;
        }
    }

    @Test
    public void executeRunsTheScript() throws Exception {
        String url = "/" + add("request", "action") + "/execute";
        // With a = 1 and b = 2 the sum is 3, so the script returns and 2000 is reported; with b =
        // 5 the sum is 6, so it throws and the message carries "Error: 6" with 4001.
        assertTrue(run(A, url, "{custom_function:{param_details:{a:1,b:2}}}").contains("\"The function ran.\",\"status_code\":2000"));
        assertTrue(run(A, url, "{custom_function:{param_details:{a:1,b:5}}}").contains("\"The function failed.\",\"status_code\":4001,\"message\":\"Error: 6"));
    }

    @Test
    public void enableDisableWriteHistory() throws Exception {
        long a = add("request", "action"), b = add("change", "action");
        run(A, "/disable", "{ids:[" + a + "," + b + "]}");
        // After the bulk disable, a search for active functions is expected to return neither id.
        assertEquals(Set.of(), ids(A, "{field:is_active,value:true}", null, a, b));
        run(A, "/" + a + "/enable", "{}");
        call(A, UPDATE, "/" + a, "{custom_function:{function_content:'3'}}");
        JSONArray h = call(A, GET, "/" + a + "/history", "{module:request}").getJSONArray("history");
        // The newest entry is the content update, whose diff is expected to be empty; the one
        // before it is the enable.
        assertEquals("[]", h.getJSONObject(0).getJSONArray("diff").toString());
        assertEquals("[{\"field\":\"is_active\",\"previous_value\":\"false\",\"current_value\":\"true\"}]", h.getJSONObject(1).getJSONArray("diff").toString());
        assertEquals("", value("AdminAuditHistoryDiff", "HISTORYID", h.getJSONObject(0).get("id"), "CURRENT_VALUE"));
    }

    @Test
    public void modulePermissionsScopeListAndHistory() throws Exception {
        // MERGE keeps this repeatable: the 'request' role and its grant to technician are only
        // added when absent.
        sql("MERGE INTO AaaRole (NAME) KEY (NAME) VALUES ('request'); MERGE INTO AaaUserRole KEY (USER_ID, ROLE_ID)"
                + " SELECT USER_ID, ROLE_ID FROM AaaUser, AaaRole WHERE LOGIN_NAME = 'technician' AND NAME = 'request'");
        long r = add("request", "action"), c = add("change", "action"), g = add(null, "global");
        // With the request role granted, technician is expected to see only r of the three,
        // neither c nor the global g.
        assertEquals(Set.of(r), ids("technician", "[]", null, r, c, g));
        assertEquals(Set.of(), ids("technician", "{field:'module.name',value:change}", null, r, c, g));
        assertEquals(Set.of(g), ids(A, "[]", "global", r, c, g));
        // Disabling r and c together is expected to fail for technician, though r is in the module
        // the role covers.
        assertEquals("error 4002", run("technician", "/disable", "{ids:[" + r + "," + c + "]}"));
        assertEquals("error 4002", run("technician", "/history", "{module:global}"));
        // History without a module is expected to fail even for administrator.
        assertEquals("error 4007", run(A, "/history", "{}"));
    }

    @Test
    public void workflowTypeFilter() throws Exception {
        long a = add("request", "action"), b = add("request", "action"), c = add(null, "schedule");
        // Inserts rule and action rows whose mapping tables name a, b and c; the map below gives,
        // for each workflow type, the ids the filter should return, for example c under br_action,
        // rlc and schedule.
        sql("INSERT INTO RuleDefinition VALUES (900, NULL, 'POST'); INSERT INTO Rule_ActionsMap VALUES (900, 900); INSERT INTO RuleCFMapping VALUES (900, " + a
                + "); INSERT INTO WFAction VALUES (901, NULL), (902, NULL), (903, 904), (905, NULL); INSERT INTO WFRule VALUES (901, NULL, 'business_rules', " + c
                + ", 902), (904, NULL, 'rlc', NULL, NULL), (906, NULL, 'pre_rules', " + b + ", NULL); INSERT INTO WFRule_Action_Map VALUES (901, 901), (904, 905); INSERT INTO WFRuleCFMapping VALUES (901, " + a
                + "), (902, " + b + "), (903, " + b + "), (905, " + c + "); INSERT INTO Custom_Schedule_CFMapping (CFDETAILID) VALUES (" + c + ")");
        Map<String, Set<Long>> expected = Map.of("trigger_action", Set.of(a), "br_action", Set.of(a, b, c), "rlc", Set.of(b, c), "schedule", Set.of(c), "pre_rules", Set.of(b));
        for (Map.Entry<String, Set<Long>> e : expected.entrySet()) {
            // The workflow type is the assertion message, so a failure names the filter that went
            // wrong.
            assertEquals(e.getKey(), e.getValue(), ids(A, "{field:workflow_type,value:" + e.getKey() + "}", null, a, b, c));
        }
    }
}
