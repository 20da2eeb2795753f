/*
 * Serves one entity's API on the persistence layer. handleOperation calls handle once, or once per
 * id for bulk ids. handle checks that the record and parent exist and that the user is authorized,
 * then dispatches on the operation or convenience name. Queries select every real column of the
 * entity's table, sorted by the identifier column. toJSON turns rows into JSON and fills each
 * reference with the referenced record's id and name. A write stores one AdminAuditHistory row
 * plus one diff row per changed field. Subclasses adjust scoping, search criteria, history output
 * and allowed values through the protected hooks.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.*;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.json.*;

import static com.calvodex.sdpod.v3api.EntityOperation.*;

/** An entity's API: get, list, add, update, (bulk) delete with history rows, history operations, allowed values. */
public class CachedEntityHandler {
	private static final String HIS = "AdminAuditHistory", DIFF = "AdminAuditHistoryDiff", USER = "AaaUser";
	/**
	 * The index of a condition name in this list is the comparator given to Criteria, so "greater
	 * than" gives 5. The two null slots keep the later indexes in place and never match a name.
	 */
	private static final List<String> CONDITIONS = Arrays.asList("is", "is not", null, null, "greater or equal", "greater than",
			"lesser or equal", "lesser than", "in", "not in", "starts with", "ends with", "contains", "not contains");
	protected final Entity entity;

	public CachedEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/** The user holds one of definedRoles (else the entity's roles), or there are none. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// The entity's roles from info are used only when no roles are passed in.
		JSONArray roles = definedRoles != null ? definedRoles : info.roles;
		for (Object role : roles) {
			if (apiRequest.isUserInRole((String) role)) {
				return true;
			}
		}
		// This line runs only when no role matched, so an empty role list lets everyone in and a
		// non-empty one refuses.
		return roles.isEmpty();
	}

	/** Bulk ids: once per id, with a message each. */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		InputData in = apiRequest.inputData;
		// Without ids, the URL id (which may be null) is handled once and its response is returned
		// as is.
		if (in.getEntityIDs() == null) {
			return new APIResult(handle(apiRequest, in.getEntityId()));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		for (Long id : in.getEntityIDs()) {
			// Set before handle, so code holding this input can see which id is being processed.
			in.currentEntityID = id;
			int code = 2000;
			try {
				handle(apiRequest, id);
			} catch (SDPAPIException e) {
				code = e.code;
			}
			EntityMessages em = new EntityMessages();
			// Example: id 7 failing with 4007 gives {id: 7, type: "failed", status_code: 4007}.
			em.addMessageObject(code == 2000 ? MessageType.SUCCESS : MessageType.FAILED, code, new JSONObject().put("id", id));
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	private EntityOrRelationshipResponse handle(APIRequest req, Long id) throws Exception {
		NavigationInfo nav = req.navigationInfo;
		String op = req.convenienceOperationName;
		ListInfo li = req.inputData.getListInfo();
		// The current record is loaded only when an id is given. It serves as the existence check,
		// the bean for authorization and the pre-change state for history.
		DataObject old = id == null ? null : getEntityDO(id);
		// Not found when an id names no record, when an update or delete comes without an id, or
		// when the URL's parent record is missing.
		if ((old == null ? req.operation == UPDATE || req.operation == DELETE : old.isEmpty()) || nav.parent != null && entityDO(nav.parent, nav.parentId).isEmpty()) {
			throw new SDPAPIException(4007);
		}
		// The record's JSON form, shared by GET and the authorization check; null when there is no
		// id.
		EntityBeanObject bean = old == null ? null : new EntityBeanObject(toJSON(entity, old.getFirstRow(entity.table)));
		// Unless the request skips authorization, the user must pass isAuthorized with the roles
		// SDPAPIUtil gives for this operation, else 4002.
		if (!req.skipAuthorization && !isAuthorized(SDPAPIUtil.getAuthInfoForCustomOperation(entity, req.operation, null, op, false), null, bean, req)) {
			throw new SDPAPIException(4002);
		}
		// Base query on the history table. get_records_for_history uses it as a subquery, and
		// allowed_values replaces it.
		SelectQuery q = new SelectQueryImpl(Table.getTable(HIS));
		// A plain GET returns the record loaded above without another query.
		if (op == null && req.operation == GET) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.data = bean;
			return er;
		} else if (op == null) {
			// With no convenience name, GET_LIST lists and any other operation goes to write.
			return req.operation == GET_LIST ? list(entity, listQuery(req), li) : write(req, id, old);
		} else if (op.equals("export")) {
			return ExportUtil.export(entity, listQuery(req), req.userId, req.inputData.getInputJSON());
		} else if (op.equals("history")) {
			return history(req, li);
		} else if (op.equals("get_performed_by_for_history")) {
			JSONArray users = new JSONArray();
			// Collects the performing users of the scoped history rows as {id, name}.
			DataAccessUtil.getInstance().get(historyQuery(req)).getRows(USER).forEachRemaining(u -> users.put(user(u)));
			return new ListResponse("performed_by", users, null);
		} else if (op.equals("get_records_for_history")) {
			q.addSelectColumn(Column.getColumn(HIS, "ENTITY_ID"));
			q.setCriteria(getHistoryScopeCriteria(nav));
			SelectQuery records = select(entity);
			// Lists records whose id is among the ENTITY_ID values of scoped history, matched with
			// comparator 8 ("in" in CONDITIONS), narrowed by the getCriteriaForHistoryRecords
			// hook.
			records.setCriteria(SDPAPIUtil.mergeCriteria(getCriteriaForHistoryRecords(), new Criteria(column(entity.getIdentifierField()), new DerivedColumn("ENTITY_ID", q), 8)));
			return list(entity, records, li);
		} else if (op.equals("allowed_values")) {
			// Lists records of the entity that the navigation's field refers to. The hook receives
			// the submitted value and the stored column value to build criteria and joins, and by
			// default returns its null base.
			Field f = nav.refField;
			ArrayList<Join> joins = new ArrayList<>();
			Criteria c = modifyCriteriaForReferEntityAllowedValues(null, f.getRefEntity(), id, f, req.inputData.getInputJSON().opt(f.getName()),
					old == null ? null : old.getFirstValue(entity.table, f.getColumnName()), joins, req);
			q = select(f.getRefEntity());
			joins.forEach(q::addJoin);
			q.setCriteria(c);
			return list(f.getRefEntity(), q, li);
		}
		// Any other convenience name is reported as not found.
		throw new SDPAPIException(4007);
	}

	/**
	 * Selects every field that has a real column, aliased by the field name and sorted by the
	 * identifier column; dummy fields get no column here.
	 */
	private static SelectQuery select(Entity e) {
		SelectQuery q = new SelectQueryImpl(Table.getTable(e.table));
		for (Field f : e.getFields()) {
			if (!f.isDummyColumn()) {
				q.addSelectColumn(Column.getColumn(f.getTableName(), f.getColumnName(), f.getName()));
			}
		}
		q.addSortColumn(new SortColumn(column(e.getIdentifierField()), true));
		return q;
	}

	private static Column column(Field f) {
		return Column.getColumn(f.getTableName(), f.getColumnName());
	}

	/** A child list's parent, list_info's search_criteria ({field ("ref.field" too), condition, value}, one or an array, all must hold), then scoping. */
	SelectQuery listQuery(APIRequest req) throws Exception {
		SelectQuery q = select(entity);
		NavigationInfo nav = req.navigationInfo;
		// A child list keeps only rows whose reference to the parent entity equals the URL's
		// parent id.
		Criteria c = nav.parent == null ? null : new Criteria(column(parentField(nav)), nav.parentId, 0);
		Object search = req.inputData.getListInfo().getSearchRule();
		// search_criteria may be one object or an array; a single object is wrapped so both cases
		// go through the same loop.
		for (Object o : search instanceof JSONArray ? (JSONArray) search : search == null ? new JSONArray() : new JSONArray().put(search)) {
			JSONObject s = (JSONObject) o;
			String name = s.optString("field");
			Field f = SDPAPIUtil.getFieldForXPath(entity, name);
			// A missing condition defaults to "is". An unknown condition gives index -1, which
			// leads to 4001 on "condition".
			int comparator = CONDITIONS.indexOf(s.optString("condition", "is"));
			if (f == null || comparator < 0) {
				throw new SDPAPIException(4001, f == null ? name : "condition");
			} else if (!f.getTableName().equals(entity.table)) {
				Field ref = entity.getFieldByName(name.split("\\.")[0]);
				Join j = new Join(entity.table, f.getTableName(), new String[]{ref.getColumnName()}, new String[]{ref.getRefEntity().getIdentifierField().getColumnName()}, Join.LEFT_JOIN);
				if (!q.getJoins().contains(j)) {
					q.addJoin(j);
				}
			}
			// A JSON null becomes a Java null, and an array value becomes an Object[] for
			// multi-value conditions such as "in".
			Object v = s.isNull("value") ? null : s.get("value");
			c = SDPAPIUtil.mergeCriteria(c, getCriteriaForField(f, v instanceof JSONArray ? ((JSONArray) v).toList().toArray() : v, comparator));
		}
		// The scoping hook runs first; the parent and search criteria are then merged with
		// whatever criteria it set.
		applyScopingRulesForSelectQuery(q, req);
		q.setCriteria(SDPAPIUtil.mergeCriteria(q.getCriteria(), c));
		return q;
	}

	/**
	 * Without list_info nothing is paged. The defaults are start_index 1 and row_count 100, so
	 * {start_index: 101} asks for 100 rows from index 101.
	 */
	private static void page(SelectQuery q, ListInfo li) {
		if (li != null) {
			q.setRange(li.getListInfo().optInt("start_index", 1), li.getListInfo().optInt("row_count", 100));
		}
	}

	/**
	 * Pages the query, then turns each row of the entity's table into JSON under the entity's
	 * plural.
	 */
	private ListResponse list(Entity e, SelectQuery q, ListInfo li) throws Exception {
		page(q, li);
		JSONArray rows = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(q).getRows(e.table); it.hasNext();) {
			rows.put(toJSON(e, it.next()));
		}
		return new ListResponse(e.plural, rows, li);
	}

	private Field parentField(NavigationInfo nav) {
		// The first field that refers to the parent entity; get() throws NoSuchElementException
		// when no field does.
		return entity.getFields().stream().filter(f -> f.getRefEntity() == nav.parent).findFirst().get();
	}

	/**
	 * Hook for subclasses to limit what lists and exports return; empty here, so every row stays
	 * visible.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		return new Criteria(column(field), val, comparator, field.getFieldType() != FieldType.STRING);
	}

	public DataObject getEntityDO(Long id) throws Exception {
		return entityDO(entity, id);
	}

	/**
	 * Loads one record by id with the same columns as select; an empty DataObject means not found.
	 */
	private static DataObject entityDO(Entity e, Long id) throws Exception {
		SelectQuery q = select(e);
		q.setCriteria(new Criteria(column(e.getIdentifierField()), id, 0));
		return DataAccessUtil.getInstance().get(q);
	}

	private static JSONObject toJSON(Entity e, Row r) throws Exception {
		JSONObject o = new JSONObject();
		for (Field f : e.getFields()) {
			Object v = f.isDummyColumn() ? null : r.get(f.getColumnName());
			Entity ref = f.getRefEntity();
			Field name = ref == null ? null : ref.getFieldByName("name");
			// A set reference becomes {id, name}, with name read from the referenced record when
			// that entity has a name field. This costs one query per reference field per row.
			if (v != null && ref != null) {
				v = new JSONObject().put("id", v).putOpt("name", name == null ? null : entityDO(ref, ((Number) v).longValue()).getFirstValue(ref.table, name.getColumnName()));
			}
			// Streams become UTF-8 text. Dummy fields are left out, and a missing value is written
			// as JSON null so its key is still present.
			o.putOpt(f.getName(), v instanceof ByteArrayInputStream ? text(v) : f.isDummyColumn() ? null : v == null ? JSONObject.NULL : v);
		}
		return o;
	}

	private static String text(Object v) throws Exception {
		if (v instanceof ByteArrayInputStream) {
			ByteArrayInputStream in = (ByteArrayInputStream) v;
			String s = new String(in.readAllBytes(), "UTF-8");
			// Rewinds the stream so the same row value can be read again, for example when write
			// compares a value and later stores it.
			in.reset();
			return s;
		}
		return v == null ? null : v.toString();
	}

	private EntityOrRelationshipResponse write(APIRequest req, Long id, DataObject old) throws Exception {
		// For an update or delete the record is fetched again rather than taken from old, so old
		// keeps the pre-change values that the diff hook receives.
		DataObject d = id == null ? new WritableDataObject() : getEntityDO(id);
		Row r = id == null ? new Row(entity.table) : d.getFirstRow(entity.table);
		List<FieldDiff> diffs = new ArrayList<>();
		JSONObject in = req.inputData.getBeanObjectInInput();
		if (req.operation == DELETE) {
			// A delete removes the row and clears the input, so no field is written and no diff is
			// recorded.
			d.deleteRow(r);
			in.clear();
		} else if (req.navigationInfo.parent != null) {
			// A record written under a parent is always tied to the URL's parent id, and this
			// replaces any value in the input.
			in.put(parentField(req.navigationInfo).getName(), req.navigationInfo.parentId);
		}
		for (String k : in.keySet()) {
			Field f = entity.getFieldByName(k);
			Object v = in.isNull(k) ? null : in.get(k);
			// An unknown or dummy field rejects the whole request with 4001 naming the key, before
			// anything is saved.
			if (f == null || f.isDummyColumn()) {
				throw new SDPAPIException(4001, k);
			} else if (v instanceof JSONObject && f.getRefEntity() != null) {
				v = ((JSONObject) v).opt("id");
			} else if (v instanceof JSONObject || v instanceof JSONArray) {
				v = v.toString();
			}
			Object prev = r.get(f.getColumnName());
			// Values are compared as text, so 5 and "5" count as equal. The id field is never
			// changed or diffed.
			if (f != entity.getIdentifierField() && !Objects.equals(text(prev), text(v))) {
				diffs.add(new FieldDiff(k, prev, v));
				r.set(f.getColumnName(), v);
			}
		}
		// A new row is saved first so the id it receives can be read back for the history row.
		if (id == null) {
			d.addRow(r);
			DataAccessUtil.getInstance().update(d);
			id = r.getLong(entity.getIdentifierField().getColumnName());
		}
		// The history row and its diff rows go into the same DataObject and are saved together in
		// the second update.
		Row h = new Row(HIS);
		fillHistoryRow(h, req.operation.name().toLowerCase(), req.userId, null, d, null, Map.of(entity.getName(), id), null);
		d.addRow(h);
		fillHistoryDiffRow(entity, diffs, DIFF, d, old, h);
		DataAccessUtil.getInstance().update(d);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		// The response reads the record again so it shows the stored values; a delete returns no
		// data.
		er.data = req.operation == DELETE ? null : toJSON(entity, getEntityDO(id).getFirstRow(entity.table));
		return er;
	}

	/**
	 * Fills the base columns from the entity name, its id in entityIDMap, the operation, the user
	 * and the current time; overrides can use the other arguments.
	 */
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		historyRow.set("ENTITY", entity.getName());
		historyRow.set("ENTITY_ID", entityIDMap.get(entity.getName()));
		historyRow.set("OPERATION", operation);
		historyRow.set("PERFORMED_BY", userId);
		historyRow.set("PERFORMED_TIME", System.currentTimeMillis());
	}

	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		for (FieldDiff diff : historyDiffValues) {
			Row r = new Row(hisDiff);
			// Called after the history row has been added to newDO, and copies that row's
			// HISTORYID into each diff row.
			r.set("HISTORYID", historyRow.get("HISTORYID"));
			r.set("COLUMNNAME", diff.getFieldOrColName());
			// Both values are stored as text, and a stream value is read as UTF-8.
			r.set("PREV_VALUE", text(diff.getOldValue()));
			r.set("CURRENT_VALUE", text(diff.getNewValue()));
			newDO.addRow(r);
		}
	}

	/**
	 * Builds the scoped history query, left-joined to the performing user, selecting only the
	 * user's id and first name; callers add more columns.
	 */
	private SelectQuery historyQuery(APIRequest req) throws Exception {
		SelectQuery q = new SelectQueryImpl(Table.getTable(HIS));
		q.addJoin(new Join(HIS, USER, new String[]{"PERFORMED_BY"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		q.addSelectColumn(Column.getColumn(USER, "USER_ID"));
		q.addSelectColumn(Column.getColumn(USER, "FIRST_NAME"));
		q.setCriteria(getHistoryScopeCriteria(req.navigationInfo));
		return q;
	}

	/**
	 * A user as {id, name}, or null when no user row matched.
	 */
	private static JSONObject user(Row u) {
		return u == null ? null : new JSONObject().put("id", u.get("USER_ID")).put("name", u.get("FIRST_NAME"));
	}

	/** Newest first. */
	private ListResponse history(APIRequest req, ListInfo li) throws Exception {
		SelectQuery q = historyQuery(req);
		q.addSelectColumn(Column.getColumn(HIS, "*"));
		q.addSortColumn(new SortColumn(HIS, "HISTORYID", false));
		page(q, li);
		// Paging applies to history rows; diffs are then fetched with one query per history row.
		DataObject hd = DataAccessUtil.getInstance().get(q);
		SelectQuery dq = new SelectQueryImpl(Table.getTable(DIFF));
		dq.addSelectColumn(Column.getColumn(DIFF, "*"));
		JSONArray out = new JSONArray();
		for (Iterator<Row> it = hd.getRows(HIS); it.hasNext();) {
			Row h = it.next();
			JSONArray diff = new JSONArray();
			// The same diff query is reused, with its criteria reset for each history row.
			dq.setCriteria(new Criteria(Column.getColumn(DIFF, "HISTORYID"), h.get("HISTORYID"), 0));
			for (Iterator<Row> di = DataAccessUtil.getInstance().get(dq).getRows(DIFF); di.hasNext();) {
				Row dr = di.next();
				Object t = transformHistoryDiffRow(dr, h.getString("OPERATION"), dr.getString("COLUMNNAME"), dr.get("PREV_VALUE"), dr.get("CURRENT_VALUE"), false);
				// transformHistoryDiffRow can drop a change by returning null. The default keeps
				// every change and leaves out null values.
				if (t != null) {
					diff.put(t);
				}
			}
			// performed_by is looked up among the fetched user rows and left out when no user
			// matches.
			out.put(new JSONObject().put("id", h.get("HISTORYID")).put("operation", h.get("OPERATION"))
					.put("time", h.get("PERFORMED_TIME")).putOpt("performed_by", user(hd.getRow(USER, new Criteria(Column.getColumn(USER, "USER_ID"), h.get("PERFORMED_BY"), 0)))).put("diff", diff));
		}
		return new ListResponse("history", out, li);
	}

	/** The entity's history; one record's when the URL names its id. */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		Criteria c = new Criteria(Column.getColumn(HIS, "ENTITY"), entity.getName(), 0);
		return navigationInfo.id == null ? c : c.and(new Criteria(Column.getColumn(HIS, "ENTITY_ID"), navigationInfo.id, 0));
	}

	/**
	 * Extra criteria for get_records_for_history, merged with the id subquery; none by default.
	 */
	protected Criteria getCriteriaForHistoryRecords() {
		return null;
	}

	/** null leaves the change out. */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		return new JSONObject().put("field", fieldOrColumnName).putOpt("previous_value", previousValue).putOpt("current_value", currentValue);
	}

	/**
	 * Hook for allowed_values that returns criteria and may add joins to the list it gets; by
	 * default it returns the base unchanged, which handle passes as null.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}
}
