/* Stand-in for the persistence framework's query constructor (not served by any registry). */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;

import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

	/** Inner joins linking each table of the list to the next one through a foreign key between them. */
	public static List<Join> getJoins(List<String> tableNames) throws Exception {
		List<Join> joins = new ArrayList<>();
		for (int i = 0; i + 1 < tableNames.size(); i++) {
			String base = tableNames.get(i), ref = tableNames.get(i + 1);
			for (ForeignKeyDefinition fk : foreignKeys(base)) {
				if (fk.getMasterTableName().equals(ref)) {
					joins.add(new Join(base, ref, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), Join.INNER_JOIN));
				}
			}
			for (ForeignKeyDefinition fk : foreignKeys(ref)) {
				if (fk.getMasterTableName().equals(base)) {
					joins.add(new Join(base, ref, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), Join.INNER_JOIN));
				}
			}
		}
		return joins;
	}

	private static List<ForeignKeyDefinition> foreignKeys(String table) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		return td == null ? new ArrayList<>() : td.getForeignKeyList();
	}
}
