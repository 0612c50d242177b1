package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

/**
 * Beispieldatenbank (schema.sql + sampledata.sql) in einem Temp-Ordner und die Dateien, die die
 * Engine daraus serialisiert.
 */
final class SampleData {

	static final long REGION = 2;

	static DerbyDataSource openDerby(Path dir) {
		TourenplanerApp.getApplicationProperties().setProperty("db.derby.dir", dir.resolve("db").toString());
		DerbyDataSource ds = new DerbyDataSource();
		assertTrue(ds.open(false));
		return ds;
	}

	/** Region 2 ueber die Engine aus der Datenquelle laden. */
	static Map loadRegion(TourenplanerDataSource ds) {
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.resetLoadedMaps();
		engine.setDatasource(ds);
		return engine.loadRegion(REGION);
	}

	/** Laedt alle Regionen und schreibt Version 6 wie CREATESER (geteilt); liefert &lt;dir&gt;/6. */
	static Path serialize(TourenplanerDataSource ds, Path dir) throws Exception {
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.resetLoadedMaps();
		engine.setDatasource(ds);
		engine.loadAllRegions();
		Files.createDirectories(dir);
		engine.serialize(dir.toString(), true, 6);
		return dir.resolve("6");
	}

	static FileDataSource openFiles(Path dir, boolean bServer) {
		FileDataSource fds = new FileDataSource();
		fds.directory = dir.toString() + java.io.File.separator;
		assertTrue(fds.open(bServer));
		return fds;
	}

	/** Landmarks und Wege einer Karte als vergleichbarer Text, nach ID (Positionen als float wie in den Dateien). */
	static TreeMap<Long, String> describe(Map map) {
		TreeMap<Long, String> rc = new TreeMap<>();
		for (Landmark mark : map.getLandmarks())
			rc.put(mark.getId(), mark.getName() + " " + mark.getType() + " " + mark.getSize() + " " + mark.getAltitude() + " "
					+ (float) mark.getPosition().x + "/" + (float) mark.getPosition().y);
		for (de.elbelio.tourenplaner.common.map.Path path : map.getPaths())
			rc.put(-path.getId(), path.getStartPoint().getId() + "-" + path.getEndPoint().getId() + " " + path.getPoints().size() + " "
					+ path.getLaenge() + " " + path.getState() + " " + path.getAuthor() + " " + path.getImportVersionID());
		return rc;
	}
}
