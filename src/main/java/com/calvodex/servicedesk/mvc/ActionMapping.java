package com.calvodex.servicedesk.mvc;

import java.util.Properties;

/** One action path of WEB-INF/actions.properties, with its forwards and the global ones. */
public class ActionMapping {
	private final String path;
	private final Properties config;

	public ActionMapping(String path, Properties config) {
		this.path = path;
		this.config = config;
	}

	public String getPath() {
		return path;
	}

	/** The forward named for this path, else the global forward of that name; null when neither. */
	public ActionForward findForward(String name) {
		String target = config.getProperty(path + ".forward." + name, config.getProperty("forward." + name));
		return target == null ? null : new ActionForward(target);
	}
}
