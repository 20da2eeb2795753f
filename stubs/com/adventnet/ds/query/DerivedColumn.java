/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

/** A sub-query used as a criteria value (IN / NOT IN). */
public class DerivedColumn extends Column {
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery) {
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
