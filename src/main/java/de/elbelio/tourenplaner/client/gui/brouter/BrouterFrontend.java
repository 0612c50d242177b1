/*
 * Computes a route between two positions with an embedded BRouter RoutingEngine and hands the
 * result to a Receiver as a list of Position3D points. calculate only queues the work on a cached
 * thread pool. The worker then builds a routing context from the BrouterEmbedding's profile and
 * segment directories, runs the engine and converts each track node back to degrees. When the
 * smoothing setting is on, it also pulls elevations toward a constant gradient in each section.
 * The receiver is called on the worker thread with either a path or an exception. waitForAll swaps
 * in a new pool before draining the old one, so later calls to calculate go to the new pool.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import btools.router.OsmNodeNamed;
import btools.router.OsmPathElement;
import btools.router.OsmTrack;
import btools.router.RoutingContext;
import btools.router.RoutingEngine;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrouterFrontend {

	static final Logger LOG = LoggerFactory.getLogger(BrouterFrontend.class);
	/**
	 * Both smoothing settings are read once when the class loads, so later changes in UserSettings
	 * have no effect here.
	 */
	static final boolean SMOOTH_GRADIENT = UserSettings.getInstance().key_BROUTER_SMOOTHGRADIENT.getBoolean();
	static final double SMOOTH_FACTOR = UserSettings.getInstance().key_BROUTER_SMOOTHFACTOR.getDouble();

	private final BrouterEmbedding bre;

	public BrouterFrontend(BrouterEmbedding bre) {
		this.bre = bre;
	}

	ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		int i = 0;

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "QDTP-brouter-" + (i++));
		}
	});

	/**
	 * Blocks for up to ten minutes until the tasks already submitted finish; an interrupt only
	 * prints its stack trace and returns.
	 */
	void waitForAll() {
		ExecutorService oldExecutor = executor;
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			int i = 0;

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "QDTP-brouter-2-" + (i++));
			}
		});
		oldExecutor.shutdown();
		try {
			oldExecutor.awaitTermination(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static interface Receiver {
		void gpxResult(Iterable<Position3D> path, Exception optionalException);
	}

	/**
	 * Returns at once; the receiver is called later from a pool thread.
	 */
	public void calculate(Position3D position, Position3D endPosition, Receiver receiver) {
		executor.submit(() -> calculateOnThread(position, endPosition, receiver));
	}

	private void calculateOnThread(Position3D position, Position3D endPosition, Receiver receiver) {
		try {
			List<OsmNodeNamed> waypoints = new ArrayList<OsmNodeNamed>();

			RoutingContext rc = new RoutingContext();
			rc.localFunction = new File(bre.profiles.getPath(), "fastbike.brf").getCanonicalPath();
			rc.setAlternativeIdx(0);

			readPosition(position, "start", waypoints);
			readPosition(endPosition, "end", waypoints);

			// The segment directory is handed to the engine as a path string ending in a slash.
			String canonicalPath = bre.rd5s.getPath().getCanonicalPath() + "/";
			final RoutingEngine re = new RoutingEngine(null, null, canonicalPath, waypoints, rc);
			re.quite = true;
			try {
				re.run();

				OsmTrack foundTrack = re.getFoundTrack();
				List<Position3D> path = null;
				if (SMOOTH_GRADIENT) {
					path = getSmoothPathFromOsm(foundTrack);
				} else {
					path = getPathFromOsm(foundTrack);
				}
				receiver.gpxResult(path, null);
				return;
			} catch (RuntimeException re2) {
				receiver.gpxResult(null, re2);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			receiver.gpxResult(null, ex);
		}
	}

	private List<Position3D> getPathFromOsm(OsmTrack track) {
		return track.nodes.stream()
				.map(n -> getPositionFromNode(n))
				.collect(Collectors.toList());
	}

	/**
	 * Splits the track at its lowest and highest node and smooths each section against its own
	 * average gradient; the first node of each section, and so both extremes, keeps its raw
	 * elevation.
	 */
	private List<Position3D> getSmoothPathFromOsm(OsmTrack track) {
		int[] splitIdx = getSplitIndex(track);
		List<Position3D> path = new ArrayList<>();
		for (int i = 1; i < splitIdx.length; i++) {
			double startZ = track.nodes.get(splitIdx[i - 1])
					.getElev();
			Position3D pOld = null;
			double dist = 0d;
			// The section ends at splitIdx[i] - 1 because splitIdx[i] is where the next section
			// starts.
			double avgGradient = getAverageGradient(track.nodes, splitIdx[i - 1], splitIdx[i] - 1);
			for (int j = splitIdx[i - 1]; j < splitIdx[i]; j++) {
				Position3D p3d = getPositionFromNode(track.nodes.get(j));
				// dist is the distance walked from the section start; it stays 0 on the first
				// node, where pOld is still null.
				dist = correctElev(startZ, pOld, p3d, avgGradient, dist);
				pOld = p3d;
				path.add(p3d);
			}
		}
		return path;
	}

	/**
	 * Blends p2's elevation with the height that avgGradient predicts from startZ, weighting the
	 * prediction SMOOTH_FACTOR times, and rounds to hundredths; factor 3, predicted 110 and raw
	 * 102 give (330 + 102) / 4 = 108.00. It returns 0 and leaves p2 unchanged when p1 is null or
	 * the gradient is 0.
	 */
	private double correctElev(double startZ, Position3D p1, Position3D p2, double avgGradient, double dist) {
		if (p1 != null && avgGradient != 0d) {
			double d = CoordinateUtils.getRealDistance(p1, p2);
			double z = startZ + (d + dist) * avgGradient;
			double zLim = Math.floor((z * SMOOTH_FACTOR + p2.getZ()) / (SMOOTH_FACTOR + 1) * 100D + .5) / 100D;
			p2.setZ(zLim);
			return d + dist;
		}
		return 0;
	}

	/**
	 * Returns up to three section bounds in track order, split at the first lowest and first
	 * highest node; elevations 100, 90, 120, 110 give {0, 1, 2, 4}. A section is empty when an
	 * extreme is node 0 or both share an index, and fewer than two nodes give one section.
	 */
	private int[] getSplitIndex(OsmTrack track) {
		if (track.nodes.size() >= 2) {
			double minZ = Double.MAX_VALUE;
			double maxZ = -Double.MAX_VALUE;
			int minIdx = 0;
			int maxIdx = 0;
			for (int i = 0; i < track.nodes.size(); i++) {
				double z = track.nodes.get(i).getElev();
				if (z < minZ) {
					minIdx = i;
					minZ = z;
				}
				if (z > maxZ) {
					maxIdx = i;
					maxZ = z;
				}
			}
			return minIdx < maxIdx ? new int[] { 0, minIdx, maxIdx, track.nodes.size() }
					: new int[] { 0, maxIdx, minIdx, track.nodes.size() };
		}
		return new int[] { 0, track.nodes.size() };
	}

	/**
	 * Reverses readPosition: coordinates are stored as millionths of a degree shifted by 180 for
	 * longitude and 90 for latitude, so 193500000 becomes 13.4999995.
	 */
	private Position3D getPositionFromNode(OsmPathElement node) {
		double lon = (node.getILon() - 0.5D) / 1000000D - 180.0D;
		double lat = (node.getILat() - 0.5D) / 1000000D - 90.0D;
		double ele = node.getElev();
		return new Position3D(lon, lat, ele);
	}

	private void readPosition(Position3D position, String name, List<OsmNodeNamed> waypoints) {

		OsmNodeNamed n = new OsmNodeNamed();

		// Adding 0.5 before the int cast rounds to nearest, so longitude 13.5 becomes 193500000.
		n.ilon = (int) ((position.x + 180.) * 1000000. + 0.5);
		n.ilat = (int) ((position.y + 90.) * 1000000. + 0.5);
		n.name = name;

		waypoints.add(n);
	}

	/**
	 * Divides the elevation change by the summed length between idx1 and idx2, so a 6 m rise over
	 * 300 m gives 0.02; it returns 0 when fewer than three nodes are involved.
	 */
	private double getAverageGradient(List<OsmPathElement> osmPath, int idx1, int idx2) {
		if (idx2 - idx1 >= 2) {
			double dist = 0;
			for (int i = idx1 + 1; i <= idx2; i++) {
				dist += CoordinateUtils.getRealDistance(
						getPositionFromNode(osmPath.get(i - 1)),
						getPositionFromNode(osmPath.get(i)));
			}
			return getGradient(dist,
					osmPath.get(idx1)
							.getElev(),
					osmPath.get(idx2)
							.getElev());
		}
		return 0d;
	}

	private double getGradient(double dist, double p1z, double p2z) {
		return (p2z - p1z) / dist;
	}
}
