/*
 * Helpers for the current request: the ApplicationResources bundle in the request's locale, a new
 * empty writable DataObject, and reads passed through DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** ApplicationResources in the request's locale. */
	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// getBundle falls back to the default locale and then the base bundle, and throws
		// MissingResourceException when ApplicationResources is missing.
		return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
	}

	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccessUtil.getInstance().get(query);
	}
}
