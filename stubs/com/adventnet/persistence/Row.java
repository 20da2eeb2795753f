/* Stand-in for the persistence framework's row (not served by any registry). */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of one row of a table (or table alias). A new row of a table whose key the database
 * generates holds a placeholder in that key; rows that copy it get the real value when the
 * DataObject holding them is written.
 */
public class Row {
	/** Stands for a key value the database has not generated yet. */
	public static final class Placeholder {
	}

	private final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();
	Map<String, Object> stored;
	boolean changed;

	public Row() {
		this.tableName = null;
	}

	public Row(String tableName) {
		this.tableName = tableName;
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if (td != null) {
				for (String pk : td.getPrimaryKey().getColumnList()) {
					if (td.getColumnDefinitionByName(pk).getUniqueValueGeneration() != null) {
						values.put(pk, new Placeholder());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	Row(String tableName, Map<String, Object> storedValues) {
		this.tableName = tableName;
		values.putAll(storedValues);
		stored = new LinkedHashMap<>(storedValues);
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
		changed = stored != null;
	}

	public String getString(String columnName) {
		Object v = values.get(columnName);
		return v == null ? null : v.toString();
	}

	public Long getLong(String columnName) {
		Object v = values.get(columnName);
		return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
