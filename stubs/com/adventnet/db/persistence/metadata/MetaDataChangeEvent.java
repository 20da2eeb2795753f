/* Stand-in for the persistence framework's metadata API (not served by any registry). */
package com.adventnet.db.persistence.metadata;

/** Operation 1 create (object: table name), 2 alter (object: AlterTableQuery), 3 delete (object: TableDefinition). */
public class MetaDataChangeEvent {
	public static final int CREATE = 1;
	public static final int ALTER = 2;
	public static final int DELETE = 3;

	private final int operationType;
	private final Object object;

	public MetaDataChangeEvent(int operationType, Object object) {
		this.operationType = operationType;
		this.object = object;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getObject() {
		return object;
	}
}
