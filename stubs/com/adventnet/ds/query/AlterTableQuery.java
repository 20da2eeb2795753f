/* Stand-in for the persistence framework's schema-change API (not served by any registry). */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQuery {
	private final String tableName;
	private final List<AlterOperation> operations = new ArrayList<>();

	public AlterTableQuery(String tableName) {
		this.tableName = tableName;
	}

	public void addForeignKey(ForeignKeyDefinition fk) {
		operations.add(new AlterOperation(AlterOperation.ADD_FOREIGN_KEY, fk));
	}

	public void removeForeignKey(String constraintName) {
		operations.add(new AlterOperation(AlterOperation.DELETE_FOREIGN_KEY, constraintName));
	}

	public String getTableName() {
		return tableName;
	}

	public List<AlterOperation> getAlterOperations() {
		return operations;
	}
}
