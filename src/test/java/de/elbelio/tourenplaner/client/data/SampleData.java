package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;

import java.nio.file.Path;
import java.util.TreeMap;

/**
 * Die Beispielregion aus einer Datenquelle (Beispieldatenbank oder die Dateien, die die Engine
 * daraus serialisiert) und ihr Inhalt als vergleichbarer Text.
 */
final class SampleData {

	static final long REGION = 2;

	/** Region 2 ueber die Engine aus der Datenquelle laden. */
	static Map loadRegion(TourenplanerDataSource ds) {
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.resetLoadedMaps();
		engine.setDatasource(ds);
		return engine.loadRegion(REGION);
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
