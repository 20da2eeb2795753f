/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.Objects;

/** A join between two tables; type 1 is a left outer join, 2 an inner join. */
public class Join {
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable, referencedTable, baseAlias, referencedAlias;
	private final String[] baseColumns, referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
	}

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
			String baseAlias, String referencedAlias, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.baseAlias = baseAlias;
		this.referencedAlias = referencedAlias;
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return referencedTable;
	}

	public String[] getBaseTableColumns() {
		return baseColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns;
	}

	public String getBaseTableAlias() {
		return baseAlias;
	}

	public String getReferencedTableAlias() {
		return referencedAlias;
	}

	public int getJoinType() {
		return joinType;
	}

	String toSQL() {
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
		sb.append(SelectQueryImpl.quote(referencedTable)).append(' ').append(SelectQueryImpl.quote(referencedAlias)).append(" ON ");
		for (int i = 0; i < baseColumns.length; i++) {
			sb.append(i > 0 ? " AND " : "").append(new Column(baseAlias, baseColumns[i]).toSQL()).append('=')
					.append(new Column(referencedAlias, referencedColumns[i]).toSQL());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Join)) {
			return false;
		}
		Join j = (Join) o;
		return joinType == j.joinType && baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable)
				&& Objects.equals(baseAlias, j.baseAlias) && Objects.equals(referencedAlias, j.referencedAlias)
				&& Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns);
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseTable, referencedTable, referencedAlias, joinType);
	}
}
