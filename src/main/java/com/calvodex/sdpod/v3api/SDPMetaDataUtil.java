package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.SelectQuery;

public class SDPMetaDataUtil {

	/** The query without its select columns. */
	public static SelectQuery removeSelectColumns(SelectQuery query) {
		query.getSelectColumns().forEach(query::removeSelectColumn);
		return query;
	}
}
