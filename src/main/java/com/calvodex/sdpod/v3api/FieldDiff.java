/*
 * Holds one field's change as a name plus the values before and after, which the handler writes
 * into history diff rows.
 */
package com.calvodex.sdpod.v3api;

public class FieldDiff {
	private final String name;
	private final Object oldValue, newValue;

	public FieldDiff(String name, Object oldValue, Object newValue) {
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return name;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
