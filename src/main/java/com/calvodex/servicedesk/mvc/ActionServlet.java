package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves *.do: WEB-INF/actions.properties names each path's action class ("path.action"), form
 * class ("path.form") and forwards ("path.forward.name", or "forward.name" for all paths). The
 * action's execute(ActionMapping, ActionForm, request, response) runs, and the request is forwarded
 * to the page it returns; a null forward means the action wrote the response itself.
 */
public class ActionServlet extends HttpServlet {
	private final Properties config = new Properties();

	@Override
	public void init() throws ServletException {
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/actions.properties")) {
			config.load(in);
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath().replaceFirst("\\.do$", "");
		String actionClass = config.getProperty(path + ".action");
		if (actionClass == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ActionForward forward;
		try {
			String formClass = config.getProperty(path + ".form");
			ActionForm form = formClass == null ? null : (ActionForm) Class.forName(formClass).getDeclaredConstructor().newInstance();
			Object action = Class.forName(actionClass).getDeclaredConstructor().newInstance();
			forward = (ActionForward) action.getClass().getMethod("execute", ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class)
					.invoke(action, new ActionMapping(path, config), form, request, response);
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		if (forward != null) {
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}
}
