/*
 * Checks the geometry helpers, namely extent text parsing and margins, great-circle distance,
 * position text with hemispheres, and the Mercator pixel conversion in both directions.
 */
package de.elbelio.tourenplaner.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import org.junit.jupiter.api.Test;

class GeometryTest {

	@Test
	void extentTextRoundTripAndMargins() {
		Extent e = Extent.parse("(5.0, 45.0) - (17.0, 55.0)");
		// Parsing the printed text must print identically again.
		assertEquals(e.toString(), Extent.parse(e.toString()).toString());
		Extent wider = e.getExtentWithRelativeMargin(0.1, 0.1);
		// A margin of 0.1 of the 12 degree width is 1.2, so 5 - 1.2 = 3.8, and 0.1 of the 10
		// degree height gives 55 + 1 = 56.
		assertEquals(3.8, wider.getLl().getX(), 1e-6);
		assertEquals(56.0, wider.getUr().getY(), 1e-6);
		// a margin of 0.4 or more is ignored
		assertEquals(e.toString(), e.getExtentWithRelativeMargin(0.5, 0.5).toString());
		assertNull(Extent.parse("no extent"));
		// An empty Extent stays invalid even with a margin added.
		assertFalse(new Extent().getExtentWithMargin(1).isValid());
	}

	@Test
	void greatCircleDistance() {
		// One degree of longitude on the equator, about 111319.5 m, checked to within 1 m.
		assertEquals(111319.5, CoordinateUtils.getRealDistance(0, 0, 0, 1), 1);
		assertEquals(0, CoordinateUtils.getRealDistance(47.1, 11.2, 47.1, 11.2));
	}

	@Test
	void positionTextNamesTheHemispheres() {
		// latitude first; south and west are printed unsigned with S and W
		String grad = TPStrings.get("COMMON_GRAD");
		// Position3D takes longitude first, so -70.5 prints as 70° 30' W and -33.25 as 33° 15' S.
		assertEquals("33" + grad + " 15' 00'' S, 70" + grad + "30'00'' W", CoordinateUtils.getPositionAsText(new Position3D(-70.5, -33.25)));
	}

	@Test
	void mercatorBothWays() {
		MercatorProjection proj = MercatorProjection.getInstance();
		// At zoom 0 the map is 256 pixels across, so latitude and longitude 0 fall on its centre
		// pixel (128, 128).
		long[] px = proj.fromLatLngToPixel(0, 0, 0);
		assertEquals(128, px[0]);
		assertEquals(128, px[1]);
		long[] p = proj.fromLatLngToPixel(47.5, 11.25, 12);
		double[] back = proj.fromPixelToLatLng(p[0], p[1], 12);
		assertEquals(47.5, back[0], 1e-3);
		assertEquals(11.25, back[1], 1e-3);
		// zooms above 19 are clamped
		assertEquals(proj.fromLatLngToPixel(47.5, 11.25, 19)[0], proj.fromLatLngToPixel(47.5, 11.25, 25)[0]);
	}
}
