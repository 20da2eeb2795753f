/* Stand-in for the persistence framework's query API (not served by any registry). */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A condition on a column, or two conditions joined by AND / OR. Comparators: 0 equal (a null value
 * means IS NULL), 1 not equal, 4 &gt;=, 5 &gt;, 6 &lt;=, 7 &lt;, 8 IN, 9 NOT IN (an array, or a
 * DerivedColumn sub-query), 10 starts with, 11 ends with, 12 contains, 13 does not contain.
 */
public class Criteria {
	private static final String[] OPERATORS = {"=", "<>", null, null, ">=", ">", "<=", "<", "IN", "NOT IN", "LIKE", "LIKE", "LIKE", "NOT LIKE"};

	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left, right;
	private String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other);
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other);
	}

	public Column getColumn() {
		return column != null ? column : left.getColumn();
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	/** Appends the condition; values become '?' with params, or escaped literals when params is null. */
	public void toSQL(StringBuilder sb, List<Object> params) {
		if (left != null) {
			sb.append('(');
			left.toSQL(sb, params);
			sb.append(' ').append(operator).append(' ');
			right.toSQL(sb, params);
			sb.append(')');
			return;
		}
		boolean lower = !caseSensitive && !(value instanceof Number);
		String col = lower ? "LOWER(" + column.toSQL() + ")" : column.toSQL();
		if (value == null && comparator <= 1) {
			sb.append(col).append(comparator == 0 ? " IS NULL" : " IS NOT NULL");
		} else if (value instanceof DerivedColumn) {
			sb.append(col).append(' ').append(OPERATORS[comparator]).append(" (")
					.append(((SelectQueryImpl) ((DerivedColumn) value).getSubQuery()).toSQL(params)).append(')');
		} else if (comparator == 8 || comparator == 9) {
			Object[] values = value instanceof Object[] ? (Object[]) value : value instanceof List ? ((List<?>) value).toArray() : new Object[]{value};
			if (values.length == 0) {
				sb.append(comparator == 8 ? "1=0" : "1=1");
				return;
			}
			sb.append(col).append(' ').append(OPERATORS[comparator]).append(" (");
			for (int i = 0; i < values.length; i++) {
				sb.append(i > 0 ? "," : "");
				value(sb, params, values[i], lower);
			}
			sb.append(')');
		} else {
			Object v = value;
			if (comparator >= 10) {
				String s = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
				v = (comparator == 10 ? "" : "%") + s + (comparator == 11 ? "" : "%");
			}
			sb.append(col).append(' ').append(OPERATORS[comparator]).append(' ');
			value(sb, params, v, lower);
		}
	}

	private static void value(StringBuilder sb, List<Object> params, Object v, boolean lower) {
		if (lower && v instanceof String) {
			v = ((String) v).toLowerCase();
		}
		if (params != null) {
			sb.append('?');
			params.add(v);
		} else if (v == null) {
			sb.append("NULL");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('\'').append(v.toString().replace("'", "''")).append('\'');
		}
	}

	/** Evaluates the condition on a row held in memory. */
	public boolean matches(Row row) {
		if (left != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object actual = row.get(column.getColumnName());
		switch (comparator) {
			case 0:
				return same(actual, value);
			case 1:
				return !same(actual, value);
			case 8:
			case 9:
				boolean in = Arrays.stream(value instanceof Object[] ? (Object[]) value : new Object[]{value}).anyMatch(v -> same(actual, v));
				return comparator == 8 ? in : !in;
			default:
				String a = text(actual), v = text(value);
				boolean found = comparator == 10 ? a.startsWith(v) : comparator == 11 ? a.endsWith(v) : a.contains(v);
				return comparator == 13 ? !found : found;
		}
	}

	private boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).longValue() == ((Number) b).longValue();
		}
		if (a == null || b == null) {
			return a == b;
		}
		return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}

	private String text(Object o) {
		String s = String.valueOf(o);
		return caseSensitive ? s : s.toLowerCase();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toSQL(sb, null);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Criteria && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(toString());
	}
}
