package de.elbelio.tourenplaner.client.data;

/**
 * Datenquelle auf einer MySQL-Datenbank (jdbc:mysql); nur die Verbindung unterscheidet sich von {@link DBDataSource}.
 */
public class mySQLDataSource extends DBDataSource {

	@Override
	public boolean open(final boolean bServer) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
