/*
 * Loads the sample region through the menu and checks the classic map panel's coordinate handling.
 * It tests that the visible extent keeps the panel's shape and centres the requested one, that
 * screen and map coordinates convert both ways, that zooming in keeps the point under the cursor,
 * and that zoomLast restores the previous extent.
 */
package de.elbelio.tourenplaner.client.gui;

import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Klassische Karte des gestarteten Programms mit der geladenen Beispielregion (unter einem virtuellen
 * Bildschirm).
 */
class MapPanelTest {

	/**
	 * The panel is zoomed and painted on the event thread, so its extent is settled before the
	 * caller reads it.
	 */
	private static MapPanel panel(TourenplanerApp tpa, Extent extent) throws Exception {
		MapPanel panel = (MapPanel) tpa.tabbedPane.getComponentAt(0);
		onEdt(() -> {
			panel.zoomTo(extent);
			paint(panel);
		});
		return panel;
	}

	/**
	 * Runs on the calling thread; it is only called inside onEdt.
	 */
	private static void paint(MapPanel panel) {
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		panel.paint(img.createGraphics());
	}

	@Test
	void convertsScreenToMapAndBackAndZoomsToAnExtent() throws Exception {
		TourenplanerApp tpa = RunningApp.start("");
		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		MapPanel panel = panel(tpa, new Extent(new Position3D(8.3, 46.55), new Position3D(8.45, 46.6)));

		// the extent fills the width and is centred; the visible extent has the panel's shape
		Extent visible = panel.getExtent();
		// The requested extent fills the width, and its height follows from the panel's ratio,
		// centred on (46.55 + 46.6) / 2 = 46.575.
		assertEquals(8.3, visible.getLl().x, 1e-9);
		assertEquals(8.45, visible.getUr().x, 1e-9);
		assertEquals(46.575, (visible.getLl().y + visible.getUr().y) / 2, 1e-9);
		assertEquals((double) panel.getWidth() / panel.getHeight(), visible.getWidthHeightRatio(), 1e-9);
		Point2D.Double ll = panel.userToScreen(visible.getLl());
		assertEquals(0, ll.x, 1e-6);
		// Screen y grows downwards, so the lower-left map corner sits at the panel's bottom edge.
		assertEquals(panel.getHeight(), ll.y, 1e-6);
		Point2D.Double grimsel = panel.userToScreen(new Point2D.Double(8.3336, 46.5614));
		Point2D.Double back = panel.screenToUser(grimsel);
		assertEquals(8.3336, back.x, 1e-9);
		assertEquals(46.5614, back.y, 1e-9);

		// zooming in at a point keeps that point under the mouse; zoomLast returns
		Point2D.Double anchor = panel.screenToUser(new Point2D.Double(200, 150));
		onEdt(() -> {
			panel.zoomIn(200, 150);
			paint(panel);
		});
		Point2D.Double anchorNow = panel.userToScreen(anchor);
		assertEquals(200, anchorNow.x, 1e-6);
		assertEquals(150, anchorNow.y, 1e-6);
		// One zoom-in shrinks the 0.15 degree width by the factor 0.8, to 0.12 degrees.
		assertEquals(0.15 * 0.8, panel.getExtent().getUr().x - panel.getExtent().getLl().x, 1e-9);
		onEdt(() -> {
			panel.zoomLast();
			paint(panel);
		});
		assertTrue(Extent.areIdentical(visible, panel.getExtent()));

		// a map reaching past the view on every side is partly visible
		assertEquals(UiState.MapVisibility.VISIBLE_PART,
				panel.isVisible(new Extent(new Position3D(8.0, 46.0), new Position3D(9.0, 47.0))));
	}
}
