/* Stand-in for the persistence framework's schema-change API (not served by any registry). */
package com.adventnet.ds.query;

/** One change of an ALTER TABLE: 6 adds a foreign key (object: its definition), 7 drops one (object: its name). */
public class AlterOperation {
	public static final int ADD_FOREIGN_KEY = 6;
	public static final int DELETE_FOREIGN_KEY = 7;

	private final int operationType;
	private final Object alterObject;

	public AlterOperation(int operationType, Object alterObject) {
		this.operationType = operationType;
		this.alterObject = alterObject;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getAlterObject() {
		return alterObject;
	}
}
