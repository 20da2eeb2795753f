/* Stand-in for the persistence framework's metadata API (not served by any registry). */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A foreign key of the slave table's columns to the master table's columns. */
public class ForeignKeyDefinition {
	private final String name, slaveTableName, masterTableName;
	private final List<String> fkColumns = new ArrayList<>(), fkRefColumns = new ArrayList<>();

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName) {
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
	}

	public void addReference(String column, String refColumn) {
		fkColumns.add(column);
		fkRefColumns.add(refColumn);
	}

	public String getName() {
		return name;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public String getMasterTableName() {
		return masterTableName;
	}

	public List<String> getFkColumns() {
		return fkColumns;
	}

	public List<String> getFkRefColumns() {
		return fkRefColumns;
	}
}
