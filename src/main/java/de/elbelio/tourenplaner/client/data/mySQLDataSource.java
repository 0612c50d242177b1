/*
 * Opens a MySQL connection using URL, user and password from the application properties, with
 * built-in defaults for each, then lets the base class create tables on an empty database. If
 * connecting or creating tables fails, the error is logged, close resets the connection and the
 * method returns false.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datenquelle auf einer MySQL-Datenbank (jdbc:mysql); nur die Verbindung unterscheidet sich von {@link DBDataSource}.
 * Verbindung aus Tourenplaner.properties: db.mysql.url, db.mysql.user, db.mysql.password.
 */
public class mySQLDataSource extends DBDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(mySQLDataSource.class);

	@Override
	public boolean open(final boolean bServer) {
		String url = TourenplanerApp.getApplicationPropertyString("db.mysql.url", "jdbc:mysql://localhost:3306/tourenplaner");
		String user = TourenplanerApp.getApplicationPropertyString("db.mysql.user", "tourenplaner");
		String password = TourenplanerApp.getApplicationPropertyString("db.mysql.password", "tourenplaner");
		try {
			// Tables are checked only after the connection succeeds. An exception from
			// createTablesIfMissing also leads to close and false.
			con = DriverManager.getConnection(url, user, password);
			createTablesIfMissing();
		} catch (Exception e) {
			LOG.error("Keine Verbindung zu {}", url, e);
			// close sets con back to null, so the source is not left half open.
			close();
			return false;
		}
		return true;
	}
}
