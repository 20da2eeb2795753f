/*
 * Keeps the MDHSettings caches of helpdesk-scoped tables and
 * LongSequenceGenerator.seqNamesOfMDHTables in step with schema changes reported as metadata
 * events. A table becomes a direct MDH table when it has a foreign key to HelpDeskDetails' ID and
 * is not a helpdesk core table. It becomes a referred one when its foreign key points at an
 * already referred table. loadReferredTables then adds the tables referring to it, recursively.
 * Deletes and foreign-key drops are handled only while a migration operation is flagged, and they
 * purge tables whose masters no longer include HelpDeskDetails or a referred table.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.List;

public class MDCListener implements MetaDataChangeListener {

	@Override
	public void metaDataChanged(MetaDataChangeEvent metaDataChangeEvent) {
		try {
			String tableName = null;
			ForeignKeyDefinition fkDefObj = null;
			// The event object differs by operation: its toString gives the table name for CREATE,
			// it is a TableDefinition for DELETE and an AlterTableQuery for ALTER.
			if (MetaDataChangeEvent.CREATE == metaDataChangeEvent.getOperationType()) {

				// create table
				tableName = metaDataChangeEvent.getObject().toString();
				TableDefinition tableDefObj = MetaDataUtil
						.getTableDefinitionByName(tableName);
				if (tableDefObj != null) {
					// Runs for every created table; addSequenceName itself decides by the table's
					// masters whether its generator name is recorded.
					addSequenceName(tableDefObj);
				}
				if (tableDefObj != null && tableDefObj.getForeignKeyList() != null) {
					for (Object foreignKeyDefinitionObj : tableDefObj
							.getForeignKeyList()) {
						addToMDHTableList(tableName,
								(ForeignKeyDefinition) foreignKeyDefinitionObj);
					}
				}
			} else if (MetaDataChangeEvent.DELETE == metaDataChangeEvent
					.getOperationType()
					&& MDHSettings.getInstance().isMigrationOperationInvoked()) {

				// delete table
				tableName = ((TableDefinition) metaDataChangeEvent.getObject())
						.getTableName();

				// The three caches are checked and cleared independently, so a table held in
				// several of them leaves each one.
				if (MDHSettings.getInstance().isReferredNullableMDHTable(
						tableName)) {
					MDHSettings.getInstance()
							.removeReferredNullableMDHTableFromCache(tableName);
				}

				if (MDHSettings.getInstance().isMDHTable(tableName)) {
					MDHSettings.getInstance().removeReferredMDHTableFromCache(
							tableName);
				}

				if (MDHSettings.getInstance().isDirectMDHTable(tableName)) {
					MDHSettings.getInstance().removeDirectMDHTableFromCache(
							tableName);
				}
			} else if (MetaDataChangeEvent.ALTER == metaDataChangeEvent
					.getOperationType()
					&& MDHSettings.getInstance().isMigrationOperationInvoked()) {
				AlterTableQuery alterTableQuery = (AlterTableQuery)metaDataChangeEvent.getObject();
				// All operations of one ALTER are handled in order, reusing tableName and
				// fkDefObj.
				for (AlterOperation alterOperation : alterTableQuery.getAlterOperations()) {

					// add new foreign key
					if (AlterOperation.ADD_FOREIGN_KEY == alterOperation
							.getOperationType()) {
						fkDefObj = (ForeignKeyDefinition) alterOperation
								.getAlterObject();
						tableName = alterTableQuery.getTableName();
						// A newly added foreign key can give the table a helpdesk-scoped master,
						// so its sequence is re-examined before it joins the caches.
						addSequenceName(MetaDataUtil
								.getTableDefinitionByName(tableName));
						addToMDHTableList(tableName, fkDefObj);
					} else if (AlterOperation.DELETE_FOREIGN_KEY == alterOperation
							.getOperationType()
							|| 14 == alterOperation
									.getOperationType()) {
						// drop foreign key
						tableName = alterTableQuery.getTableName();

						// isReferringMDHTable already purges this table when no qualifying master
						// remains, and only then are its referring children walked.
						if (MDHSettings.getInstance().getReferredMDHTables()
								.contains(tableName)) {
							if (!isReferringMDHTable(tableName)) {
								removeReferredMDHTables(tableName);
							}
						}
					}

				}
			}
		} catch (Exception ex) {
			// Errors are printed and swallowed, so a failure partway leaves the caches partly
			// updated while the metadata change still goes ahead.
			ex.printStackTrace();
		}
	}

	private void addToMDHTableList(String tableName,
			ForeignKeyDefinition fkDefObj) throws Exception {
		String masterTableName = fkDefObj.getMasterTableName();

		// For example, a foreign key to HelpDeskDetails(ID) puts the table in both the direct and
		// referred caches, while a key to a referred table puts it only in the referred cache. A
		// foreign key matching neither case changes nothing.
		if ("HelpDeskDetails".equals(masterTableName)
				&& fkDefObj.getFkRefColumns().contains("ID")
				&& (!MDHSettings.getInstance().isHelpDeskCoreTable(tableName))) {
			MDHSettings.getInstance().addDirectMDHTableToCache(tableName);
			MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
			// Existing tables that already refer to the new table are pulled into the referred
			// list as well.
			loadReferredTables(MDHSettings.getInstance().getMDHTables(),
					tableName);
		} else if (MDHSettings.getInstance().getReferredMDHTables()
				.contains(masterTableName)) {
			MDHSettings.getInstance().addReferredMDHTableToCache(tableName);
			loadReferredTables(MDHSettings.getInstance().getMDHTables(),
					tableName);
		}
	}

	@Override
	public void preMetaDataChange(MetaDataPreChangeEvent preChangeEvent) {
	}

	private void addSequenceName(TableDefinition tableDefObj) throws Exception {
		List<String> pkColumnList = tableDefObj.getPrimaryKey()
				.getColumnList();
		UniqueValueGeneration uvg = null;
		String seqname = null;
		// For each primary key column with unique-value generation, at most one generator name is
		// added, since the break leaves only the loop over masters.
		for (String columnName : pkColumnList) {
			uvg = tableDefObj.getColumnDefinitionByName(columnName)
					.getUniqueValueGeneration();
			if (uvg != null) {
				List<String> masterTableNames = MetaDataUtil
						.getMasterTableNames(tableDefObj.getTableName());
				for (String masterTable : masterTableNames) {
					if ("HelpDeskDetails".equals(masterTable)
							|| MDHSettings.getInstance().isMDHTable(masterTable)) {
						seqname = uvg.getGeneratorName();
						LongSequenceGenerator.seqNamesOfMDHTables.add(seqname);
						break;
					}
				}
			}
		}
	}

	private void loadReferredTables(List<String> mdhtables, String fkTable)
			throws Exception {

		List<ForeignKeyDefinition> referringTables = MetaDataUtil		
				.getReferringForeignKeyDefinitions(fkTable);

		if (referringTables != null && referringTables.size() > 0) {
			for (ForeignKeyDefinition referTable : referringTables) {
				if (!mdhtables.contains(referTable.getSlaveTableName())) {
					TableDefinition tableObj = MetaDataUtil
							.getTableDefinitionByName(referTable
									.getSlaveTableName());

					// The table is added to the referred list before recursing, so a cycle of
					// foreign keys stops at a table already present. Referred-PK user tables on
					// either side of the key end the descent.
					if (!MDHSettings.getInstance().getReferredMDHTables()
							.contains(tableObj.getTableName())
							&& !mdhtables.contains(tableObj.getTableName())
							&& !MDHSettings.getInstance()
									.getReferredPKUserTables()
									.contains(tableObj.getTableName())
							&& !MDHSettings.getInstance()
									.getReferredPKUserTables().contains(fkTable)) {
						MDHSettings.getInstance().getReferredMDHTables()
								.add(tableObj.getTableName());
						addSequenceName(tableObj);
						loadReferredTables(mdhtables, tableObj.getTableName());
					}

				}
			}
		}

	}

	/**
	 * Removes the generator name of every primary key column that has unique-value generation,
	 * without checking the table's masters.
	 */
	private void removeSequenceName(TableDefinition tableDefObj)
			throws Exception {
		List<String> pkColumnList = tableDefObj.getPrimaryKey()
				.getColumnList();
		UniqueValueGeneration uvg = null;
		for (String columnName : pkColumnList) {
			uvg = tableDefObj.getColumnDefinitionByName(columnName)
					.getUniqueValueGeneration();
			if (uvg != null) {
				LongSequenceGenerator.seqNamesOfMDHTables.remove(uvg
						.getGeneratorName());
			}
		}
	}

	/**
	 * Recurses only into children that isReferringMDHTable found orphaned, and that call has
	 * already removed them from the caches. A child still tied to HelpDeskDetails or another
	 * referred table stops the walk along that branch.
	 */
	private void removeReferredMDHTables(String tableName) throws Exception {
		List<ForeignKeyDefinition> referringTables = MetaDataUtil		
				.getReferringForeignKeyDefinitions(tableName);
		String childTableName = null;
		if (referringTables != null && referringTables.size() > 0) {
			for (ForeignKeyDefinition referTable : referringTables) {
				childTableName = referTable.getSlaveTableName();

				if (!isReferringMDHTable(childTableName)) {
					removeReferredMDHTables(childTableName);
				}
			}
		}
	}

	/**
	 * Besides answering, this has a side effect: a table with no qualifying master is removed from
	 * the direct and referred caches, and its sequence names are dropped.
	 */
	private boolean isReferringMDHTable(String tableName) throws Exception {
		Boolean isreferringMDHTable = false;
		List<String> masterTableNames = MetaDataUtil
				.getMasterTableNames(tableName);
		if (masterTableNames != null && masterTableNames.size() > 0) {
			for (String masterTableName : masterTableNames) {
				if ("HelpDeskDetails".equals(masterTableName)
						|| MDHSettings.getInstance().getReferredMDHTables()
								.contains(masterTableName)) {
					isreferringMDHTable = true;
				}
			}
		}
		if (!isreferringMDHTable) {
			MDHSettings.getInstance().removeDirectMDHTableFromCache(tableName);
			MDHSettings.getInstance().removeReferredMDHTableFromCache(
					tableName);
			// Runs even when the table was not in any cache.
			removeSequenceName(MetaDataUtil
					.getTableDefinitionByName(tableName));

		}
		return isreferringMDHTable;
	}
}
