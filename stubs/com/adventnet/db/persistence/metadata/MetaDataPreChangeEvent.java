/* Stand-in for the persistence framework's metadata API (not served by any registry). */
package com.adventnet.db.persistence.metadata;

/** Sent before a schema change, with the same operation and object as the change event. */
public class MetaDataPreChangeEvent extends MetaDataChangeEvent {
	public MetaDataPreChangeEvent(int operationType, Object object) {
		super(operationType, object);
	}
}
