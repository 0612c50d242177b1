/*
 * Builds a map with a pass, a place and one path between them, then writes it with Java
 * serialization and reads it back. It checks that landmarks and path fields survive the trip,
 * while the path's links to its landmark objects do not and must be restored by id. A second test
 * covers a MapList lookup that skips a map without a region, and shuffling a place's hotels.
 */
package de.elbelio.tourenplaner.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapSerializationTest {

	@Test
	void mapWrittenAndReadBackKeepsLandmarksAndPaths() throws Exception {
		Map map = new Map();
		Pass pass = new Pass(10.5, 47.25, 2100);
		pass.setId(101);
		pass.setType(1);
		pass.setName("Joch");
		Ort ort = new Ort(10.4, 47.2, 800);
		ort.setId(102);
		ort.setType(2);
		ort.setName("Dorf");
		map.addLandmark(pass);
		map.addLandmark(ort);
		Path2 path = new Path2();
		path.setId(201);
		path.setStartID(102);
		path.setEndID(101);
		path.setStartPoint(ort);
		path.setEndPoint(pass);
		List<Position3D> points = new ArrayList<>();
		// The coordinate string holds longitude,latitude,altitude triples separated by spaces; the
		// parsed points are then added to the path one by one.
		path.setPointsFromKoordinatenString("10.4,47.2,800 10.45,47.22,1500.5 10.5,47.25,2100", points);
		for (Position3D p : points) {
			path.add(p, null);
		}
		path.setLaenge(12.5);
		path.setOneWay((short) 1);
		path.setFerry((short) 1);
		path.setState(30);
		path.setAuthor("tester");
		// This additional data is what makes excludeFromRouting() true after reading.
		path.addAdditionalData("EXRT", "1");
		// Both ends know the path, as a linked map needs.
		ort.registerPath(path);
		pass.registerPath(path);
		map.addPath(path);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(map);
		}
		Map read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (Map) in.readObject();
		}
		// The lookups by id below only work after the id tables have been rebuilt from the read
		// objects.
		read.rebuildHashmaps();

		assertEquals(2, read.getLandmarks().size());
		Landmark readPass = read.getLandmarkByID(101);
		assertTrue(readPass instanceof Pass);
		assertEquals("Joch", readPass.getName());
		assertEquals(2100, readPass.getAltitude(), 0.01);
		assertEquals(10.5, readPass.getPosition().getX(), 1e-5);

		Path readPath = read.getPathByID(201);
		assertTrue(readPath instanceof Path2);
		assertEquals(102, readPath.getStartID());
		assertEquals(101, readPath.getEndID());
		// the landmarks are linked again by id after loading, not stored with the path
		assertNull(readPath.getStartPoint());
		assertEquals(3, readPath.getPoints().size());
		assertEquals(1500.5, readPath.getPoints().get(1).getZ(), 0.01);
		assertEquals(12.5, readPath.getLaenge(), 1e-9);
		assertEquals(1, readPath.getOneWay());
		assertEquals(1, readPath.getFerry());
		assertEquals(30, readPath.getState());
		assertEquals("tester", readPath.getAuthor());
		assertTrue(readPath.excludeFromRouting());
		assertTrue(readPath.getExtent().contains(new Position3D(10.45, 47.22)));
		// Climb over 800, 1500.5 and 2100 adds 700.5 + 599.5 = 1300 m.
		assertEquals(1300.0, readPath.getClimb(null), 0.1);
		assertFalse(readPath.isSplit());
	}

	@Test
	void mapWithoutRegionAndPlaceWithOneHotel() {
		// a map without a region (as read back, before the region is set) is passed over by region lookups
		MapList maps = new MapList();
		maps.add(new Map());
		Map region2 = new Map();
		region2.setRegion(new Region(2, "Gotthard-Grimsel"));
		maps.add(region2);
		assertSame(region2, maps.getMapByRegion(2));
		assertNull(maps.getMapByRegion(3));

		// shuffling the hotels of a place with none or one keeps them
		Ort ort = new Ort(8.5938, 46.6354, 1437);
		// Called once with no hotels and once with a single one, and in both cases the list stays
		// as it was.
		ort.randomizeFacilities();
		Facility hotel = new Facility(8.5945, 46.635, 1440);
		// Referencing the place adds the hotel to its facilities.
		hotel.referenceLandmark(ort);
		ort.randomizeFacilities();
		assertEquals(List.of(hotel), ort.getFacilities());
	}
}
