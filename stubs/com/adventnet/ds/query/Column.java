/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

/** A column of a table (or table alias); "*" stands for all columns of that table. */
public class Column {
	private final String tableAlias;
	private final String columnName;
	private final String columnAlias;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias == null ? columnName : columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	String toSQL() {
		return SelectQueryImpl.quote(tableAlias) + "." + SelectQueryImpl.quote(columnName);
	}
}
