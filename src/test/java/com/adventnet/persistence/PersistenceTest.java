/*
 * Checks the persistence layer against the test database. One check covers how a joined
 * AaaUserRole table shows up when a user has no role row. Another covers what various Criteria
 * comparators and flags match. The last covers whether a generated USER_ID reaches a child row
 * added in the same update, and whether BLOB data reads back.
 */
package com.adventnet.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.servicedesk.TestSupport;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PersistenceTest {
	static {
		// Runs once when the class loads, before any test.
		TestSupport.database();
	}

	/**
	 * Each AaaUser row comes with its AaaUserRole ROLE_ID, joined on USER_ID and filtered by the
	 * given criteria.
	 */
	private DataObject users(Criteria criteria) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "ROLE_ID"));
		query.addJoin(new Join("AaaUser", "AaaUserRole", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	@Test
	public void leftJoinWithoutMatchGivesNoRow() throws Exception {
		DataObject technician = users(new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), "technician", 0));
		assertEquals("Technician", technician.getFirstValue("AaaUser", "FIRST_NAME"));
		// The technician has no role row, so the result holds the user but no AaaUserRole table at
		// all.
		assertFalse(technician.containsTable("AaaUserRole"));
	}

	@Test
	public void comparators() throws Exception {
		// The asserted counts show what each comparator matches here: comparator 8 with two ids
		// finds both users.
		assertEquals(2, users(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new Long[]{1L, 2L}, 8)).size("AaaUser"));
		// With the fourth argument false, "ORG" finds one login name; the three-argument form on
		// the next line finds none.
		assertEquals(1, users(new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), "ORG", 10, false)).size("AaaUser"));
		assertEquals(0, users(new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), "ORG", 10)).size("AaaUser"));
		// A criterion with a null value, combined with the login name, still finds orgadmin.
		assertEquals(1, users(new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), "orgadmin", 0)
				.and(new Criteria(Column.getColumn("AaaUser", "API_KEY"), null, 0))).size("AaaUser"));
		SelectQueryImpl admins = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		admins.addSelectColumn(Column.getColumn("AaaUserRole", "USER_ID"));
		admins.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "ROLE_ID"), 1L, 0));
		// The admins query is used as a subquery through DerivedColumn and combined with a USER_ID
		// comparison against 3; the two together are asserted to leave two users.
		DataObject others = users(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USER_ID", admins), 9)
				.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), 3L, 6)));
		assertEquals(2, others.size("AaaUser"));
		// getRow applies the criterion to rows already in the DataObject, and the upper-case
		// "TECHNICIAN" with false still finds the technician's AaaUser row.
		assertEquals("AaaUser", others.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "LOGIN_NAME"), "TECHNICIAN", 0, false)).getTableName());
	}

	@Test
	public void generatedKeyReachesChildRowsAndBlobsReadBack() throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row user = new Row("AaaUser");
		user.set("LOGIN_NAME", "newadmin");
		Row role = new Row("AaaUserRole");
		// The user's USER_ID is read before any insert and copied into the role row; after
		// update() the role must hold the generated id.
		role.set("USER_ID", user.get("USER_ID"));
		role.set("ROLE_ID", 1L);
		dataObject.addRow(user);
		dataObject.addRow(role);
		DataAccessUtil.getInstance().update(dataObject);
		Long id = (Long) user.get("USER_ID");
		assertEquals(id, role.get("USER_ID"));
		// Role 1 is asserted to make the new user an SDAdmin.
		assertTrue(SDAuthorizationUtil.isUserInRole(id, "SDAdmin"));

		// A throwaway table is used to check that a string stored in a BLOB column reads back as a
		// ByteArrayInputStream of the same bytes.
		MetaDataUtil.createTable("BlobProbe", "ID BIGINT AUTO_INCREMENT PRIMARY KEY, DATA BLOB");
		DataObject blobs = new WritableDataObject();
		Row blob = new Row("BlobProbe");
		blob.set("DATA", "script text");
		blobs.addRow(blob);
		DataAccessUtil.getInstance().update(blobs);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("BlobProbe"));
		query.addSelectColumn(Column.getColumn("BlobProbe", "*"));
		Object data = DataAccessUtil.getInstance().get(query).getFirstValue("BlobProbe", "DATA");
		assertEquals("script text", new String(((ByteArrayInputStream) data).readAllBytes()));
		MetaDataUtil.dropTable("BlobProbe");
	}
}
