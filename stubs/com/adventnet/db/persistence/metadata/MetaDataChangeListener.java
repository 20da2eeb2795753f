/* Stand-in for the persistence framework's metadata API (not served by any registry). */
package com.adventnet.db.persistence.metadata;

public interface MetaDataChangeListener {
	void preMetaDataChange(MetaDataPreChangeEvent event);

	void metaDataChanged(MetaDataChangeEvent event);
}
