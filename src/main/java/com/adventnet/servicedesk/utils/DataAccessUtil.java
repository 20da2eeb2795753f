package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.Collections;

/**
 * Reads and writes through the persistence layer; every write tells CacheUtil which tables changed.
 */
public class DataAccessUtil {
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	/** Adds the new rows, updates the changed ones and deletes the removed ones in one transaction. */
	public void update(DataObject dataObject) throws Exception {
		CacheUtil.tablesChanged(DataAccess.update(dataObject));
	}

	public int delete(Criteria criteria) throws Exception {
		int count = DataAccess.delete(criteria);
		CacheUtil.tablesChanged(Collections.singleton(criteria.getColumn().getTableAlias()));
		return count;
	}
}
