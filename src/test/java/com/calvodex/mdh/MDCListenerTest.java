/*
 * Checks that creating, altering and dropping tables keeps the MDH table caches in MDHSettings and
 * the sequence-name set of LongSequenceGenerator in step with the schema. A table with a column
 * referencing HelpDeskDetails is expected to be a direct MDH table, and one referencing such a
 * table an indirect one. Each auto-increment ID adds "<table>_ID" to the sequence names. Entries
 * are expected to leave the caches only while the migration flag is set.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.servicedesk.StartupListener;

import java.util.Set;

import org.junit.Test;

public class MDCListenerTest {
	static {
		// Runs the startup hook once, when the class loads and before either test, with no servlet
		// context.
		new StartupListener().contextInitialized(null);
	}

	private static final String DIRECT = "ID BIGINT AUTO_INCREMENT PRIMARY KEY, HELPDESKID BIGINT REFERENCES HelpDeskDetails(ID)";
	private final Set<String> seqNames = LongSequenceGenerator.seqNamesOfMDHTables;

	@Test
	public void createdTablesJoinTheCaches() throws Exception {
		MDHSettings s = MDHSettings.getInstance();
		MetaDataUtil.createTable("MdhTask", DIRECT);
		MetaDataUtil.createTable("MdhNote", "ID BIGINT AUTO_INCREMENT PRIMARY KEY, TASKID BIGINT REFERENCES MdhTask(ID)");
		// Its primary key references HelpDeskDetails, yet it is expected to stay out of the MDH
		// tables; with no ID column it adds no sequence name either.
		MetaDataUtil.createTable("MdhSetting", "HELPDESKID BIGINT PRIMARY KEY REFERENCES HelpDeskDetails(ID)");
		assertTrue(s.isDirectMDHTable("MdhTask") && seqNames.contains("MdhTask_ID"));
		assertTrue(s.isMDHTable("MdhNote") && !s.isDirectMDHTable("MdhNote") && seqNames.contains("MdhNote_ID"));
		assertFalse(s.isMDHTable("MdhSetting"));
	}

	/**
	 * Null removes the constraint MdhLineFk from MdhLine; any other value adds that definition
	 * instead.
	 */
	private static void alterLine(ForeignKeyDefinition add) throws Exception {
		AlterTableQuery query = new AlterTableQuery("MdhLine");
		if (add == null) {
			query.removeForeignKey("MdhLineFk");
		} else {
			query.addForeignKey(add);
		}
		MetaDataUtil.alterTable(query);
	}

	@Test
	public void dropsCountOnlyDuringMigration() throws Exception {
		MDHSettings s = MDHSettings.getInstance();
		MetaDataUtil.createTable("MdhOld", DIRECT);
		MetaDataUtil.createTable("MdhOrder", DIRECT);
		MetaDataUtil.createTable("MdhLine", "ID BIGINT AUTO_INCREMENT PRIMARY KEY, ORDERID BIGINT, CONSTRAINT MdhLineFk FOREIGN KEY (ORDERID) REFERENCES MdhOrder(ID)");
		MetaDataUtil.dropTable("MdhOld");
		alterLine(null);
		// With the migration flag off, the drop and the constraint removal leave both caches as
		// they were.
		assertTrue(s.isDirectMDHTable("MdhOld") && s.isMDHTable("MdhLine") && seqNames.contains("MdhLine_ID"));
		ForeignKeyDefinition fk = new ForeignKeyDefinition("MdhLineFk", "MdhLine", "MdhOrder");
		fk.addReference("ORDERID", "ID");
		// The finally block clears the flag so a failed assertion cannot leave it set for other
		// tests.
		s.setMigrationOperationInvoked(true);
		try {
			// The constraint was removed above, so it is added back first; only the removal after
			// it runs under the flag.
			alterLine(fk);
			alterLine(null);
			assertFalse(s.isMDHTable("MdhLine") || seqNames.contains("MdhLine_ID"));
			alterLine(fk);
			assertTrue(s.isMDHTable("MdhLine") && seqNames.contains("MdhLine_ID"));
			MetaDataUtil.dropTable("MdhLine");
			MetaDataUtil.dropTable("MdhOrder");
			assertFalse(s.isMDHTable("MdhLine") || s.isMDHTable("MdhOrder") || s.isDirectMDHTable("MdhOrder"));
		} finally {
			s.setMigrationOperationInvoked(false);
		}
	}
}
