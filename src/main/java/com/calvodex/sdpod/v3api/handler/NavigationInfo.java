package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.*;

/** Where a URL points: the entity id, the parent entity and its id of a child list, a reference field. */
public class NavigationInfo {
	public Long id, parentId;
	public Entity parent;
	public Field refField;

	public Field getRefField() {
		return refField;
	}
}
