package de.elbelio.tourenplaner.client.gui.brouter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrouterInsertTest {

	@TempDir
	java.nio.file.Path tmp;

	@Test
	void dayPointInsertedWithBrouterGetsTheEngineTrack() throws Exception {
		if (RuntimeConfig.getInstance().applicationDir == null) {
			RuntimeConfig.getInstance().applicationDir = tmp.toString() + File.separator;
		}
		BrouterEmbedding bre = BrouterEmbedding.defaultInstance();
		// the engine needs the profile and the segment file of both points
		Files.writeString(new File(bre.profiles.getPath(), BrouterEmbedding.PROFILE).toPath(), "---context:global\n");
		Files.write(new File(bre.rd5s.getPath(), "E5_N45.rd5").toPath(), new byte[0]);

		CustomLandmark a = new CustomLandmark(8.50, 47.30, 0);
		CustomLandmark b = new CustomLandmark(8.52, 47.31, 0);
		Day day = new Day(new Tour(), null);
		MapList maps = new MapList();
		// BRouter insertion is routing mode external (TourenplanerApp.currenRoutingMode)
		day.setCur((TourItem) day.addLandmark(a, maps, Insertmode.INSERT_AFTER, false, null, DjkMode.external));
		day.addLandmark(b, maps, Insertmode.INSERT_AFTER, false, null, DjkMode.external);

		Path path = day.getTourItems().get(day.getTourItems().size() - 1).getPathTo();
		assertTrue(path instanceof UpdatingCustomPath);
		bre.getFrontend().waitForAll();
		SwingUtilities.invokeAndWait(() -> {
		});

		List<Position3D> points = path.getPoints();
		double km = CoordinateUtils.getRealDistance(a.getPosition(), b.getPosition()) / 1000d;
		// the straight line had 2 points; the track has a node at least every 100 m
		assertTrue(points.size() >= 2 + (int) Math.ceil(km * 10), "points: " + points.size());
		assertEquals(a.getPosition().x, points.get(0).x, 1e-9);
		assertEquals(b.getPosition().y, points.get(points.size() - 1).y, 1e-9);
		for (int i = 1; i < points.size(); i++) {
			assertTrue(CoordinateUtils.getRealDistance(points.get(i - 1), points.get(i)) <= 101);
		}
		assertEquals(km, path.getLaenge(), 0.01);
	}
}
