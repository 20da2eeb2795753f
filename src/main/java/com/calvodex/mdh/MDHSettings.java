/*
 * Sorts the schema's tables into multi-helpdesk (MDH) sets, built once by getInstance through
 * load. load marks tables whose primary key holds a key to AaaUser, and direct tables with a
 * foreign key to HelpDeskDetails' ID that are not keyed by HelpDeskDetails. loadReferred then
 * walks referring foreign keys depth-first from each direct table. It adds each child reached,
 * marks children whose referring columns are all nullable, and records generator names of
 * generated key columns in LongSequenceGenerator. Getters return the live sets, which the add and
 * remove methods change at runtime.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Multi-helpdesk (MDH) table caches, filled from the schema at first use, and the user's helpdesk rights. */
public class MDHSettings {
	/**
	 * Assigned only after load returns, so a failing load leaves it null and the next call tries
	 * again; synchronized getInstance keeps loads from running twice.
	 */
	private static MDHSettings instance;
	private final Set<String> direct = ConcurrentHashMap.newKeySet(), referred = ConcurrentHashMap.newKeySet(),
			nullable = ConcurrentHashMap.newKeySet(), pkUser = ConcurrentHashMap.newKeySet();
	/**
	 * volatile so a flag set by one thread is seen by others.
	 */
	private volatile boolean migrationOperationInvoked;

	public static synchronized MDHSettings getInstance() throws Exception {
		if (instance == null) {
			MDHSettings settings = new MDHSettings();
			settings.load();
			instance = settings;
		}
		return instance;
	}

	private void load() throws Exception {
		for (String table : MetaDataUtil.getTableNames()) {
			if (keyedBy(table, "AaaUser")) {
				pkUser.add(table);
			}
			for (ForeignKeyDefinition fk : MetaDataUtil.getTableDefinitionByName(table).getForeignKeyList()) {
				// isHelpDeskCoreTable leaves out tables whose primary key holds their key to
				// HelpDeskDetails.
				if ("HelpDeskDetails".equals(fk.getMasterTableName()) && fk.getFkRefColumns().contains("ID") && !isHelpDeskCoreTable(table)) {
					direct.add(table);
				}
			}
		}
		// Direct tables count as referred first, so the walk never re-adds or re-walks them as
		// children.
		referred.addAll(direct);
		for (String table : direct) {
			loadReferred(table);
		}
	}

	private void loadReferred(String table) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		// Runs for every table visited, direct ones and all their descendants.
		for (String column : td.getPrimaryKey().getColumnList()) {
			UniqueValueGeneration uvg = td.getColumnDefinitionByName(column).getUniqueValueGeneration();
			if (uvg != null) {
				LongSequenceGenerator.seqNamesOfMDHTables.add(uvg.getGeneratorName());
			}
		}
		for (ForeignKeyDefinition fk : MetaDataUtil.getReferringForeignKeyDefinitions(table)) {
			String child = fk.getSlaveTableName();
			// The referred check stops cycles and repeats; a child keyed by a user is not added,
			// and a table keyed by a user adds no children. A child reached by two foreign keys
			// keeps the nullability of the first one found.
			if (!referred.contains(child) && !pkUser.contains(child) && !pkUser.contains(table)) {
				referred.add(child);
				TableDefinition cd = MetaDataUtil.getTableDefinitionByName(child);
				if (fk.getFkColumns().stream().allMatch(c -> cd.getColumnDefinitionByName(c).isNullable())) {
					nullable.add(child);
				}
				loadReferred(child);
			}
		}
	}

	private static boolean keyedBy(String table, String master) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		// A table with primary key (USER_ID, X) and a foreign key USER_ID to AaaUser is keyed by
		// it; a foreign key on a column outside the primary key is not.
		return td.getForeignKeyList().stream().anyMatch(fk -> master.equals(fk.getMasterTableName())
				&& td.getPrimaryKey().getColumnList().containsAll(fk.getFkColumns()));
	}

	/** Keyed by the helpdesk (primary key holds its key to HelpDeskDetails): it describes helpdesks. */
	public boolean isHelpDeskCoreTable(String table) throws Exception {
		return keyedBy(table, "HelpDeskDetails");
	}

	/** Tables keyed by a user (primary key holds a key to AaaUser), shared by all helpdesks. */
	public Set<String> getReferredPKUserTables() {
		// The live set, not a copy: callers see later changes and can change it.
		return pkUser;
	}

	/** Every MDH table, direct ones too. */
	public Set<String> getReferredMDHTables() {
		return referred;
	}

	public List<String> getMDHTables() {
		// A copy, in the set's iteration order, which is not fixed.
		return new ArrayList<>(referred);
	}

	public boolean isMDHTable(String table) {
		return referred.contains(table);
	}

	public boolean isDirectMDHTable(String table) {
		return direct.contains(table);
	}

	public boolean isReferredNullableMDHTable(String table) {
		return nullable.contains(table);
	}

	public void addDirectMDHTableToCache(String table) {
		// Does not touch referred, so isMDHTable stays false until addReferredMDHTableToCache is
		// called too.
		direct.add(table);
	}

	public void addReferredMDHTableToCache(String table) {
		referred.add(table);
	}

	public void removeDirectMDHTableFromCache(String table) {
		direct.remove(table);
	}

	public void removeReferredMDHTableFromCache(String table) {
		referred.remove(table);
	}

	public void removeReferredNullableMDHTableFromCache(String table) {
		nullable.remove(table);
	}

	public boolean isMigrationOperationInvoked() {
		return migrationOperationInvoked;
	}

	/** On while a migration run changes the schema. */
	public void setMigrationOperationInvoked(boolean invoked) {
		migrationOperationInvoked = invoked;
	}

	public boolean isOrganizationAdmin() throws Exception {
		// Uses the current thread's user; false when none is set.
		return SDAuthorizationUtil.isUserInRole(MDHThreadLocal.getUserId(), "OrgAdmin");
	}

	public String getHelpdeskName(Long helpdeskId) throws Exception {
		// A null helpdeskId throws NullPointerException at toString.
		return DBUtilities.getInstance().getSingleValueForField("HelpDeskDetails", "ID", helpdeskId.toString(), "NAME");
	}
}
