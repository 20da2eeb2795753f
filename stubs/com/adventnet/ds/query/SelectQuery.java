/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	List<Column> getSelectColumns();

	void removeSelectColumn(Column column);

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	List<Table> getTableList();

	/** Limits the rows read: startIndex counts from 1. */
	void setRange(int startIndex, int numOfRows);
}
