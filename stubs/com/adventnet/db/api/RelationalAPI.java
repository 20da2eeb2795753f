/*
 * Stand-in for the persistence framework's database access (not served by any registry): JDBC
 * connections to the H2 database named by the system property sdp.db.url.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI {
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("sdp.db.url",
				"jdbc:h2:./data/servicedesk;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE"), "sa", "");
	}

	/** The whole statement as text, its values written as escaped literals. */
	public String getSelectSQL(SelectQuery query) {
		return ((SelectQueryImpl) query).toSQL(null);
	}
}
