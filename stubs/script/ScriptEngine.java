/* Stand-in for the custom function script engine (not served by any registry): runs the script as JavaScript on Rhino. */
package script;

import org.json.JSONObject;
import org.mozilla.javascript.Context;

public class ScriptEngine {
    /** Runs the script with each key of params as a variable; throws its error. */
    public static void run(String script, JSONObject params) {
        Context cx = Context.enter();
        try {
            cx.evaluateString(cx.initStandardObjects(), "with (JSON.parse(" + JSONObject.quote(String.valueOf(params)) + ") || {}) {" + script + "\n}", "function", 1, null);
        } finally {
            Context.exit();
        }
    }
}
