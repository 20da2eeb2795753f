/*
 * Stand-in for the persistence framework's metadata API (not served by any registry). Table
 * definitions are read from the database's own catalogue; creating and dropping tables and adding
 * or dropping foreign keys run their DDL and tell the registered listeners.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.adventnet.ds.query.SelectQueryImpl.quote;

public class MetaDataUtil {
	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();
	private static final List<MetaDataChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

	public static void addMetaDataChangeListener(MetaDataChangeListener listener) {
		LISTENERS.add(listener);
	}

	/** Null when the table does not exist. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
		TableDefinition td = DEFINITIONS.get(tableName);
		if (td != null) {
			return td;
		}
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = con.getMetaData();
			String schema = con.getSchema();
			td = new TableDefinition(tableName);
			try (ResultSet rs = md.getColumns(null, schema, tableName, null)) {
				while (rs.next()) {
					if (tableName.equals(rs.getString("TABLE_NAME"))) {
						String col = rs.getString("COLUMN_NAME");
						UniqueValueGeneration uvg = "YES".equals(rs.getString("IS_AUTOINCREMENT")) ? new UniqueValueGeneration(tableName + "_" + col) : null;
						td.addColumnDefinition(new TableDefinition.ColumnDefinition(col, rs.getString("TYPE_NAME"), uvg, "YES".equals(rs.getString("IS_NULLABLE"))));
					}
				}
			}
			if (td.getColumnNames().isEmpty()) {
				return null;
			}
			try (ResultSet rs = md.getPrimaryKeys(null, schema, tableName)) {
				Map<Integer, String> pk = new java.util.TreeMap<>();
				while (rs.next()) {
					pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
				td.getPrimaryKey().getColumnList().addAll(pk.values());
			}
			try (ResultSet rs = md.getImportedKeys(null, schema, tableName)) {
				td.getForeignKeyList().addAll(readForeignKeys(rs));
			}
		}
		DEFINITIONS.put(tableName, td);
		return td;
	}

	private static List<ForeignKeyDefinition> readForeignKeys(ResultSet rs) throws Exception {
		Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
		while (rs.next()) {
			String name = rs.getString("FKTABLE_NAME") + "." + rs.getString("FK_NAME");
			fks.computeIfAbsent(name, n -> {
				try {
					return new ForeignKeyDefinition(rs.getString("FK_NAME"), rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).addReference(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"));
		}
		return new ArrayList<>(fks.values());
	}

	public static List<String> getMasterTableNames(String tableName) throws Exception {
		List<String> masters = new ArrayList<>();
		TableDefinition td = getTableDefinitionByName(tableName);
		if (td != null) {
			td.getForeignKeyList().forEach(fk -> masters.add(fk.getMasterTableName()));
		}
		return masters;
	}

	/** The foreign keys of other tables that point at this table. */
	public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.getMetaData().getExportedKeys(null, con.getSchema(), tableName)) {
			return readForeignKeys(rs);
		}
	}

	public static List<String> getTableNames() throws Exception {
		List<String> names = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), null, null)) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		}
		return names;
	}

	/** Runs CREATE TABLE with the given column and constraint definitions. */
	public static void createTable(String tableName, String definition) throws Exception {
		change(MetaDataChangeEvent.CREATE, tableName, "CREATE TABLE " + quote(tableName) + " (" + definition + ")");
	}

	public static void dropTable(String tableName) throws Exception {
		change(MetaDataChangeEvent.DELETE, getTableDefinitionByName(tableName), "DROP TABLE " + quote(tableName));
	}

	public static void alterTable(AlterTableQuery query) throws Exception {
		List<String> sql = new ArrayList<>();
		for (AlterOperation op : query.getAlterOperations()) {
			String alter = "ALTER TABLE " + quote(query.getTableName());
			if (op.getOperationType() == AlterOperation.ADD_FOREIGN_KEY) {
				ForeignKeyDefinition fk = (ForeignKeyDefinition) op.getAlterObject();
				sql.add(alter + " ADD CONSTRAINT " + quote(fk.getName()) + " FOREIGN KEY (" + columns(fk.getFkColumns()) + ") REFERENCES "
						+ quote(fk.getMasterTableName()) + " (" + columns(fk.getFkRefColumns()) + ")");
			} else {
				sql.add(alter + " DROP CONSTRAINT " + quote(op.getAlterObject().toString()));
			}
		}
		change(MetaDataChangeEvent.ALTER, query, sql.toArray(new String[0]));
	}

	private static String columns(List<String> names) {
		return String.join(", ", names.stream().map(n -> quote(n)).toArray(String[]::new));
	}

	private static void change(int operation, Object object, String... ddl) throws Exception {
		LISTENERS.forEach(l -> l.preMetaDataChange(new MetaDataPreChangeEvent(operation, object)));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String sql : ddl) {
				st.execute(sql);
			}
		} finally {
			DEFINITIONS.clear();
		}
		LISTENERS.forEach(l -> l.metaDataChanged(new MetaDataChangeEvent(operation, object)));
	}
}
