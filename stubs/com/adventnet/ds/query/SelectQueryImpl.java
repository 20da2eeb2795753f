/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
	private final Table baseTable;
	private final List<Column> columns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private int startIndex, numOfRows = -1;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> cols) {
		columns.addAll(cols);
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(columns);
	}

	@Override
	public void removeSelectColumn(Column column) {
		columns.remove(column);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<>(joins);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	@Override
	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		joins.forEach(j -> tables.add(Table.getTable(j.getReferencedTableName(), j.getReferencedTableAlias())));
		return tables;
	}

	@Override
	public void setRange(int startIndex, int numOfRows) {
		this.startIndex = Math.max(startIndex - 1, 0);
		this.numOfRows = numOfRows;
	}

	/** The real table behind a table name or alias of this query. */
	public String getTableName(String alias) {
		for (Table t : getTableList()) {
			if (t.getTableAlias().equals(alias)) {
				return t.getTableName();
			}
		}
		return alias;
	}

	/** The select columns with each "*" replaced by the columns of its table. */
	public List<Column> getExpandedColumns() throws Exception {
		List<Column> expanded = new ArrayList<>();
		for (Column c : columns) {
			if ("*".equals(c.getColumnName())) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(getTableName(c.getTableAlias()));
				if (td == null) {
					throw new IllegalArgumentException("Unknown table " + c.getTableAlias());
				}
				td.getColumnNames().forEach(n -> expanded.add(Column.getColumn(c.getTableAlias(), n)));
			} else {
				expanded.add(c);
			}
		}
		return expanded;
	}

	/** The statement; values become '?' added to params, or escaped literals when params is null. */
	public String toSQL(List<Object> params) {
		StringBuilder sb = new StringBuilder("SELECT ");
		try {
			List<Column> cols = getExpandedColumns();
			for (int i = 0; i < cols.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(cols.get(i).toSQL()).append(" AS ").append(quote(cols.get(i).getColumnAlias()));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		sb.append(" FROM ").append(quote(baseTable.getTableName())).append(' ').append(quote(baseTable.getTableAlias()));
		joins.forEach(j -> sb.append(j.toSQL()));
		if (criteria != null) {
			sb.append(" WHERE ");
			criteria.toSQL(sb, params);
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			SortColumn s = sortColumns.get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(s.getColumn().toSQL()).append(s.isAscending() ? " ASC" : " DESC");
		}
		if (numOfRows >= 0) {
			sb.append(" LIMIT ").append(numOfRows).append(" OFFSET ").append(startIndex);
		}
		return sb.toString();
	}

	public static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	@Override
	public String toString() {
		return toSQL(null);
	}
}
