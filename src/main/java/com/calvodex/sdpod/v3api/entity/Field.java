/*
 * Parses space-separated field specs into a name, column, type and optional referenced entity.
 */
package com.calvodex.sdpod.v3api.entity;

import org.apache.commons.lang3.StringUtils;

/** A field of an entity: its column in the entity's table ("-" for none), type and referenced entity. */
public class Field {
	private final String name, table, column, ref;
	private final FieldType type;

	/**
	 * Example: "owner OWNER_ID LONG user" gives name owner, column OWNER_ID, type LONG and ref
	 * user. A spec with fewer than three parts, or with an unknown type, throws.
	 */
	Field(String table, String spec) {
		String[] p = spec.split(" ");
		this.name = p[0];
		this.table = table;
		this.column = "-".equals(p[1]) ? null : p[1];
		this.type = FieldType.valueOf(p[2]);
		this.ref = p.length > 3 ? p[3] : null;
	}

	public String getName() {
		return name;
	}

	public FieldType getFieldType() {
		return type;
	}

	public Entity getRefEntity() {
		// Resolved on each call, so a spec can refer to an entity that appears later in the file.
		return ref == null ? null : Entity.getByName(ref);
	}

	public boolean isDummyColumn() {
		return column == null;
	}

	public String getTableName() {
		return table;
	}

	public String getColumnName() {
		return column;
	}

	public String getDisplayValue() {
		return StringUtils.capitalize(name.replace('_', ' '));
	}
}
