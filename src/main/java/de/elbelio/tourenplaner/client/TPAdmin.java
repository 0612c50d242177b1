package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pruefung der Admin-Umgebung; ist sie nicht gueltig, bleibt der Admin-Modus aus.
 * Gueltig ist sie, wenn die Anwendung auf einer geoeffneten, beschreibbaren Datenbank arbeitet
 * (die Admin-Funktionen schreiben ueber DBDataSource.con).
 */
public class TPAdmin {

	private static final Logger LOG = LoggerFactory.getLogger(TPAdmin.class);

	public boolean isValid() {
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		if (app == null || !(app.getDataSource() instanceof DBDataSource)) {
			return false;
		}
		DBDataSource datasource = (DBDataSource) app.getDataSource();
		try {
			return datasource.con != null && !datasource.con.isClosed() && !datasource.con.isReadOnly();
		} catch (Exception e) {
			LOG.error("Admin-Umgebung nicht pruefbar", e);
			return false;
		}
	}
}
