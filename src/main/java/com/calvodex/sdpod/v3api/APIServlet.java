package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.*;

import javax.servlet.http.*;

import org.json.*;

/** /api/v3/*: GET gets or lists, POST adds, PUT updates, DELETE deletes; input in input_data; JSON or a FileResponse's file out. */
public class APIServlet extends HttpServlet {
	private static final Map<String, EntityOperation> OPERATIONS = Map.of("GET", EntityOperation.GET, "POST", EntityOperation.ADD, "PUT", EntityOperation.UPDATE,
			"DELETE", EntityOperation.DELETE);

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JSONObject out;
		try {
			String input = req.getParameter("input_data");
			// A signed-in browser user is from the web client, an API-key call is not.
			APIRequest r = SDPAPIUtil.invoke(OPERATIONS.get(req.getMethod()), String.valueOf(req.getPathInfo()), new JSONObject(input == null ? "{}" : input), null,
					false, req.getAttribute("apiKeyAuthenticated") == null, null);
			if (r.er instanceof FileResponse) {
				FileResponse fr = (FileResponse) r.er;
				res.setHeader("Content-Disposition", "attachment; filename=\"" + new File(fr.fileName).getName() + "\"");
				File file = ReportUtil.getInstance().getExportFile(fr.filePath);
				Files.copy(file.toPath(), res.getOutputStream());
				if (fr.toDelete) {
					file.delete();
				}
				return;
			}
			out = r.result.getResultJSON(r.operation);
		} catch (Exception e) {
			// Bad input JSON is 4001; any other failure that is not an API error is 4000.
			SDPAPIException se = e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(e instanceof JSONException ? 4001 : 4000);
			if (se.code == 4000) {
				Logger.getLogger(APIServlet.class.getName()).log(Level.SEVERE, "API call failed", e);
			}
			res.setStatus(se.code == 4002 ? 403 : se.code == 4007 ? 404 : se.code == 4000 ? 500 : 400);
			EntityMessages em = new EntityMessages();
			em.addMessageObject(MessageType.FAILED, se.code, new JSONObject().putOpt("field", se.field));
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(null);
			er.addMessages(em);
			out = er.toJSON();
		}
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().write(out.toString());
	}
}
