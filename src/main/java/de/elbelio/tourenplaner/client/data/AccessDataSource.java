package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datenquelle auf einer ODBC-/Access-Datenbank; nur die Verbindung unterscheidet sich von {@link DBDataSource}.
 * Die Access-Datei (UCanAccess) kommt aus Tourenplaner.properties (db.access.file), sonst
 * &lt;applicationDir&gt;Tourenplaner.accdb; fehlt sie, wird sie aus schema.sql und sampledata.sql angelegt.
 */
public class AccessDataSource extends DBDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(AccessDataSource.class);

	@Override
	public boolean open(final boolean bServer) {
		String appDir = RuntimeConfig.getInstance().applicationDir;
		String file = TourenplanerApp.getApplicationPropertyString("db.access.file", (appDir != null ? appDir : "") + "Tourenplaner.accdb");
		try {
			con = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newdatabaseversion=V2010");
			createTablesIfMissing();
		} catch (Exception e) {
			LOG.error("Access-Datei {} nicht geoeffnet", file, e);
			close();
			return false;
		}
		return true;
	}

	@Override
	protected String adaptSql(String sql) {
		return sql.replace("INTEGER NOT NULL /*!AUTO_INCREMENT*/", "COUNTER NOT NULL").replace("LONG VARCHAR", "MEMO")
				.replace(" INTEGER", " LONG");
	}
}
