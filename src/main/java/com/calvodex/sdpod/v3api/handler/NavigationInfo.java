/*
 * Where a request points: the record id, the parent entity and its id, and a reference field.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.*;

public class NavigationInfo {
	public Long id, parentId;
	public Entity parent;
	public Field refField;

	public Field getRefField() {
		return refField;
	}
}
