package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Höhenprofil (Entfernung/Höhe) einer Etappe oder Tour.
 */
public class Profile {

	private Day day = null;
	private final List<ProfilePoint> points = new ArrayList<ProfilePoint>();

	public Profile() {
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void reset() {
		points.clear();
	}

	/**
	 * Hängt das Profil der Etappe ab offset km an: die Wege zwischen ihren Punkten in
	 * Fahrtrichtung, wie Day.recalc sie wählt (vorgegebener Weg, Weg des Items, Verbindung der
	 * Landmarken). Benannte Punkte tragen ihren Namen.
	 */
	public void addDay(Day day, double offset) {
		List<TourItem> items = day.getTourItems();
		if (items.isEmpty()) {
			return;
		}
		double km = offset;
		Landmark prev = items.get(0).getLandmark();
		addPoint(km, prev.getAltitude(), nameOf(items.get(0)));
		for (TourItem item : items) {
			Landmark next = item.getLandmark();
			if (next == prev) {
				continue;
			}
			Path path = null;
			for (Path forcedpath : day.getForcedpaths()) {
				if (forcedpath.connects(prev, next)) {
					path = forcedpath;
					break;
				}
			}
			if (path == null) {
				path = item.getPathTo();
			}
			if (path == null) {
				path = prev.getPathTo(next);
			}
			if (path != null) {
				addPath(path, prev, km, false);
				km += path.getLaenge();
			}
			String name = nameOf(item);
			if (name != null && !points.isEmpty()) {
				points.get(points.size() - 1).setName(name);
			}
			prev = next;
		}
	}

	private static String nameOf(TourItem item) {
		if (item.getType() != TourItem.TYPE.SELECTABLE && !item.getLandmark().hasName()) {
			return null;
		}
		if (item.getCustomName() != null && item.getCustomName().length() > 0) {
			return item.getCustomName();
		}
		return item.getLandmark().hasName() ? item.getLandmark().getName() : null;
	}

	private void addPoint(double km, double height, String name) {
		if (!points.isEmpty() && Math.abs(points.get(points.size() - 1).getDistance() - km) < 1e-9) {
			return;
		}
		ProfilePoint point = new ProfilePoint(km, height);
		point.setName(name);
		points.add(point);
	}

	/**
	 * Hängt das Profil des Pfads in Fahrtrichtung ab from an, ab offsetKm; die Entfernungen werden
	 * auf die Länge des Pfads gestreckt. Ein Pfad ohne Höhen steigt gleichmäßig von der Höhe des
	 * Anfangs zu der des Endes. bWithName benennt den letzten Punkt nach dem Ende des Pfads.
	 */
	public void addPath(Path path, Landmark from, double offsetKm, boolean bWithName) {
		List<Position3D> pts = path.getPointsDirected(from);
		if (pts.isEmpty()) {
			return;
		}
		double[] cum = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			cum[i] = cum[i - 1] + CoordinateUtils.getRealDistance(pts.get(i - 1), pts.get(i));
		}
		double geo = cum[cum.length - 1];
		double factor = path.getLaenge() > 0 && geo > 0 ? path.getLaenge() * 1000 / geo : 1;
		boolean withHeights = path.getMaxheight() > 0;
		Landmark to = from != null && from == path.getEndPoint() ? path.getStartPoint() : path.getEndPoint();
		double h0 = from != null ? from.getAltitude() : 0;
		double h1 = to != null ? to.getAltitude() : h0;
		for (int i = 0; i < pts.size(); i++) {
			double height = withHeights ? pts.get(i).getZ() : (geo > 0 ? h0 + (h1 - h0) * cum[i] / geo : h0);
			addPoint(offsetKm + cum[i] * factor / 1000, height, null);
		}
		if (bWithName && to != null && to.hasName()) {
			points.get(points.size() - 1).setName(to.getName());
		}
	}

	/**
	 * [0] SQZ: Summe über die Anstiege (je 100 m) von Steigung² · Länge in km / 100; [1] QD-Härte:
	 * Summe über die Anstiege von Höhenmetern · Steigung / 100. 10 km mit 8 % ergeben 6,4 und 64.
	 */
	public double[] calculateSQZ() {
		double sqz = 0;
		double haerte = 0;
		for (GradientProfileSection section : getGradientProfile(0.1, false)) {
			double g = section.getGradient();
			if (g > 0) {
				double km = section.getEnd() - section.getBegin();
				sqz += g * g * km / 100;
				haerte += km * 10 * g * g / 100;
			}
		}
		return new double[] { sqz, haerte };
	}

	/** Höhe bei der Entfernung km, linear zwischen den Profilpunkten. */
	private double heightAt(double km) {
		int lo = 0, hi = points.size() - 1;
		if (km <= points.get(lo).getDistance()) {
			return points.get(lo).getHeight();
		}
		if (km >= points.get(hi).getDistance()) {
			return points.get(hi).getHeight();
		}
		while (hi - lo > 1) {
			int mid = (lo + hi) / 2;
			if (points.get(mid).getDistance() <= km) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		ProfilePoint a = points.get(lo), b = points.get(hi);
		double span = b.getDistance() - a.getDistance();
		return span <= 0 ? b.getHeight() : a.getHeight() + (b.getHeight() - a.getHeight()) * (km - a.getDistance()) / span;
	}

	/**
	 * Abschnitte von scale km (der letzte kürzer) vom ersten bis zum letzten Profilpunkt, mit ihrer
	 * Steigung in %; lückenlos, das Ende eines Abschnitts ist der Beginn des nächsten. bSmooth
	 * glättet die Höhen über die Nachbarn.
	 */
	public List<GradientProfileSection> getGradientProfile(double scale, boolean bSmooth) {
		List<GradientProfileSection> rc = new ArrayList<GradientProfileSection>();
		if (points.size() < 2 || scale <= 0) {
			return rc;
		}
		double begin = points.get(0).getDistance();
		double end = points.get(points.size() - 1).getDistance();
		int n = (int) Math.ceil((end - begin) / scale - 1e-9);
		if (n <= 0) {
			return rc;
		}
		double[] heights = new double[n + 1];
		for (int k = 0; k <= n; k++) {
			heights[k] = heightAt(Math.min(end, begin + k * scale));
		}
		if (bSmooth && n > 1) {
			double[] smooth = new double[n + 1];
			for (int k = 0; k <= n; k++) {
				smooth[k] = (heights[Math.max(0, k - 1)] + heights[k] + heights[Math.min(n, k + 1)]) / 3;
			}
			heights = smooth;
		}
		for (int k = 0; k < n; k++) {
			double from = begin + k * scale;
			double to = Math.min(end, begin + (k + 1) * scale);
			double gradient = to > from ? (heights[k + 1] - heights[k]) / ((to - from) * 10) : 0;
			rc.add(new GradientProfileSection(from, to, gradient));
		}
		return rc;
	}

	public int getSize() {
		return points.size();
	}

	public ProfilePoint get(int idx) {
		return points.get(idx);
	}
}
