/*
 * Stand-in for the persistence framework's data access (not served by any registry): runs query
 * objects through JDBC with their values as parameters and writes DataObjects in one transaction.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.adventnet.ds.query.SelectQueryImpl.quote;

public class DataAccess {

	/**
	 * Reads the query's rows, grouped per table alias. A joined table whose selected columns are all
	 * null gives no row, and a row repeated by a join is kept once. BLOBs read back as
	 * ByteArrayInputStream.
	 */
	public static DataObject get(SelectQuery query) throws Exception {
		SelectQueryImpl sq = (SelectQueryImpl) query;
		List<Object> params = new ArrayList<>();
		String sql = sq.toSQL(params);
		List<Column> columns = sq.getExpandedColumns();
		DataObject dataObject = new WritableDataObject();
		Set<String> seen = new HashSet<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(con, sql, params, null); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Map<String, Object>> perTable = new LinkedHashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					Object value = rs.getObject(i + 1);
					if (value instanceof Blob) {
						value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
					} else if (value instanceof Clob) {
						value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
					}
					perTable.computeIfAbsent(columns.get(i).getTableAlias(), t -> new LinkedHashMap<>()).put(columns.get(i).getColumnName(), value);
				}
				for (Map.Entry<String, Map<String, Object>> e : perTable.entrySet()) {
					Map<String, Object> values = e.getValue();
					if (values.values().stream().allMatch(v -> v == null)
							|| !seen.add(e.getKey() + Arrays.deepToString(values.values().toArray()))) {
						continue;
					}
					values.replaceAll((c, v) -> v instanceof byte[] ? new ByteArrayInputStream((byte[]) v) : v);
					dataObject.putRow(new Row(e.getKey(), values));
				}
			}
		}
		return dataObject;
	}

	/**
	 * Writes the DataObject in one transaction: deleted rows, then added rows in the order they
	 * were added (a generated key replaces its placeholder in every row), then changed rows.
	 * Returns the tables written.
	 */
	public static Set<String> update(DataObject dataObject) throws Exception {
		Set<String> tables = new LinkedHashSet<>();
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			con.setAutoCommit(false);
			try {
				for (Row row : dataObject.deleted) {
					run(con, "DELETE FROM " + quote(row.getTableName()) + where(row), keyValues(row), null);
					tables.add(row.getTableName());
				}
				for (Row row : dataObject.added) {
					insert(con, dataObject, row);
					tables.add(row.getTableName());
				}
				for (List<Row> rows : dataObject.tables.values()) {
					for (Row row : rows) {
						if (row.changed && !dataObject.added.contains(row)) {
							List<Object> params = new ArrayList<>(row.values.values());
							params.addAll(keyValues(row));
							run(con, "UPDATE " + quote(row.getTableName()) + " SET " + String.join(", ",
									row.values.keySet().stream().map(c -> quote(c) + "=?").toArray(String[]::new)) + where(row), params, null);
							tables.add(row.getTableName());
						}
					}
				}
				con.commit();
			} catch (Exception e) {
				con.rollback();
				throw e;
			}
		}
		dataObject.tables.values().forEach(rows -> rows.forEach(r -> {
			r.stored = new LinkedHashMap<>(r.values);
			r.changed = false;
		}));
		dataObject.added.clear();
		dataObject.deleted.clear();
		return tables;
	}

	/** Deletes the rows of the criteria's table that match it; returns how many. */
	public static int delete(Criteria criteria) throws Exception {
		List<Object> params = new ArrayList<>();
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(quote(criteria.getColumn().getTableAlias())).append(" WHERE ");
		criteria.toSQL(sb, params);
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			return (Integer) run(con, sb.toString(), params, null);
		}
	}

	private static void insert(Connection con, DataObject dataObject, Row row) throws Exception {
		List<String> columns = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		String generated = null;
		Object placeholder = null;
		for (Map.Entry<String, Object> e : row.values.entrySet()) {
			if (e.getValue() instanceof Row.Placeholder) {
				generated = e.getKey();
				placeholder = e.getValue();
			} else {
				columns.add(quote(e.getKey()));
				params.add(e.getValue());
			}
		}
		String sql = "INSERT INTO " + quote(row.getTableName()) + (columns.isEmpty() ? " DEFAULT VALUES"
				: " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", columns.stream().map(c -> "?").toArray(String[]::new)) + ")");
		Object key = run(con, sql, params, generated);
		if (placeholder != null) {
			for (List<Row> rows : dataObject.tables.values()) {
				for (Row r : rows) {
					final Object ph = placeholder;
					r.values.replaceAll((c, v) -> v == ph ? key : v);
				}
			}
		}
	}

	private static String where(Row row) throws Exception {
		List<String> keys = primaryKey(row);
		return " WHERE " + String.join(" AND ", keys.stream().map(c -> quote(c) + "=?").toArray(String[]::new));
	}

	private static List<Object> keyValues(Row row) throws Exception {
		List<Object> values = new ArrayList<>();
		for (String c : primaryKey(row)) {
			values.add(row.stored.get(c));
		}
		return values;
	}

	private static List<String> primaryKey(Row row) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (td == null || td.getPrimaryKey().getColumnList().isEmpty()) {
			throw new IllegalArgumentException("No primary key for " + row.getTableName());
		}
		return td.getPrimaryKey().getColumnList();
	}

	/** Runs a statement; returns the generated key when one is named, else the update count. */
	private static Object run(Connection con, String sql, List<Object> params, String generatedColumn) throws Exception {
		try (PreparedStatement ps = prepare(con, sql, params, generatedColumn)) {
			int count = ps.executeUpdate();
			if (generatedColumn == null) {
				return count;
			}
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getObject(1);
			}
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, List<Object> params, String generatedColumn) throws Exception {
		PreparedStatement ps = generatedColumn == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[]{generatedColumn});
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			if (v instanceof InputStream) {
				if (((InputStream) v).markSupported()) {
					((InputStream) v).reset();
				}
				ps.setBinaryStream(i + 1, (InputStream) v);
			} else {
				ps.setObject(i + 1, v);
			}
		}
		return ps;
	}
}
