package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** The setting sdp.root.dir; by default "..", the parent of the working directory (see HtmlParser). */
	public String getRootDir() {
		return System.getProperty("sdp.root.dir", "..");
	}
}
