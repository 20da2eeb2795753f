package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.mdh.MDCListener;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** At start: creates the tables of schema.sql that are missing and registers the schema-change listeners. */
public class StartupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			loadSchema();
			MetaDataUtil.addMetaDataChangeListener(new MDCListener());
		} catch (Exception e) {
			throw new IllegalStateException("Could not prepare the database", e);
		}
	}

	/** Runs schema.sql; its statements create only what is missing, so it is safe to run again. */
	public static void loadSchema() throws Exception {
		String script;
		try (InputStream in = StartupListener.class.getResourceAsStream("/schema.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (String sql : script.split(";\\s*\\n")) {
				if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
					st.execute(sql);
				}
			}
		}
	}
}
