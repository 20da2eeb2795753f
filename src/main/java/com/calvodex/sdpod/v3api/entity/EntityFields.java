/*
 * Static shortcut that looks up an entity's field by its name.
 */
package com.calvodex.sdpod.v3api.entity;

public class EntityFields {
	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFieldByName(name);
	}
}
