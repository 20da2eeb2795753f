package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** OAuth client credentials stored in OauthCredential. */
public class OauthUtil {
	private static final OauthUtil INSTANCE = new OauthUtil();

	public static OauthUtil getInstance() {
		return INSTANCE;
	}

	/** The credential row with this id; null for a null or unknown id. */
	public Row getOauthCredentialRow(Long id) throws Exception {
		if (id == null) {
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OauthCredential"));
		sq.addSelectColumn(Column.getColumn("OauthCredential", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("OauthCredential", "ID"), id, 0));
		return DataAccessUtil.getInstance().get(sq).getFirstRow("OauthCredential");
	}
}
