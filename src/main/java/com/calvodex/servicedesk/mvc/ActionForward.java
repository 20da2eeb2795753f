package com.calvodex.servicedesk.mvc;

/** The page an action hands the request on to. */
public class ActionForward {
	private final String path;

	public ActionForward(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
