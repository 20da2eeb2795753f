/*
 * Reads one value from the database. It selects one column of one table, with a criterion matching
 * value on another column, through DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class DBUtilities {
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** The resultColumn of the first row whose column equals value, as text; null when none. */
	public String getSingleValueForField(String table, String column, String value, String resultColumn) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, resultColumn));
		query.setCriteria(new Criteria(Column.getColumn(table, column), value, 0));
		// Takes the first row's value, so extra matching rows are ignored; toString turns numbers
		// into text.
		Object result = DataAccessUtil.getInstance().get(query).getFirstValue(table, resultColumn);
		return result == null ? null : result.toString();
	}
}
