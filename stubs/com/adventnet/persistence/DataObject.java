/* Stand-in for the persistence framework's DataObject (not served by any registry). */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows grouped by table (or table alias), in the order they were read or added. */
public class DataObject {
	final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	private List<Row> rows(String tableName) {
		return tables.getOrDefault(tableName, Collections.emptyList());
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		return rows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rows(tableName)).iterator();
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}

	public Row getFirstRow(String tableName) {
		List<Row> rows = rows(tableName);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	void putRow(Row row) {
		tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
	}

	/** Adds a new row, inserted when the DataObject is written. */
	public void addRow(Row row) {
		putRow(row);
		added.add(row);
	}

	/** Marks a row read from the database as changed, so writing the DataObject updates it. */
	public void updateRow(Row row) {
		row.changed = row.stored != null;
	}

	/** Removes a row; writing the DataObject deletes it when it was read from the database. */
	public void deleteRow(Row row) {
		rows(row.getTableName()).remove(row);
		if (!added.remove(row)) {
			deleted.add(row);
		}
	}

	/** Sets the column in every row of the table. */
	public void set(String tableName, String columnName, Object value) {
		rows(tableName).forEach(r -> r.set(columnName, value));
	}

	public void append(DataObject other) {
		other.tables.values().forEach(rows -> rows.forEach(this::putRow));
		added.addAll(other.added);
		deleted.addAll(other.deleted);
	}

	/** The rows of the table that match the criteria (all of them for null criteria). */
	public DataObject getDataObject(String tableName, Criteria criteria) {
		DataObject result = new WritableDataObject();
		rows(tableName).stream().filter(r -> criteria == null || criteria.matches(r)).forEach(result::putRow);
		return result;
	}

	public List<String> getTableNames() {
		return new ArrayList<>(tables.keySet());
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}
