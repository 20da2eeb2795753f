/* Stand-in for the persistence framework's metadata API (not served by any registry): read from the database catalogue. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {
	private final String tableName;
	private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
	private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
	private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void addColumnDefinition(ColumnDefinition column) {
		columns.put(column.getColumnName(), column);
	}

	public List<String> getColumnNames() {
		return new ArrayList<>(columns.keySet());
	}

	public ColumnDefinition getColumnDefinitionByName(String name) {
		return columns.get(name);
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeys;
	}

	public static class PrimaryKeyDefinition {
		private final List<String> columnList = new ArrayList<>();

		public List<String> getColumnList() {
			return columnList;
		}
	}

	public static class ColumnDefinition {
		private final String columnName;
		private final String dataType;
		private final UniqueValueGeneration uniqueValueGeneration;
		private final boolean nullable;

		public ColumnDefinition(String columnName, String dataType, UniqueValueGeneration uniqueValueGeneration, boolean nullable) {
			this.columnName = columnName;
			this.dataType = dataType;
			this.uniqueValueGeneration = uniqueValueGeneration;
			this.nullable = nullable;
		}

		public boolean isNullable() {
			return nullable;
		}

		public String getColumnName() {
			return columnName;
		}

		/** The database's type name, e.g. BIGINT, CHARACTER VARYING, BLOB. */
		public String getDataType() {
			return dataType;
		}

		/** Null unless the database generates this column's values. */
		public UniqueValueGeneration getUniqueValueGeneration() {
			return uniqueValueGeneration;
		}
	}
}
