package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beginnt als gerade Verbindung; sobald BRouter den Weg liefert, werden Punkte, Länge und Höhen
 * ersetzt und onUpdate ausgeführt (im Event-Thread). Ohne Antwort bleibt es die Gerade.
 */
public class UpdatingCustomPath extends CustomPath {

	public static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(UpdatingCustomPath.class);

	private final transient Runnable onUpdate;

	public UpdatingCustomPath(Landmark from, Landmark to, Runnable onUpdate, Object unused) {
		super(from, to);
		this.onUpdate = onUpdate;
		try {
			BrouterEmbedding.defaultInstance().getFrontend().calculate(from.getPosition(), to.getPosition(),
					(track, exception) -> {
						if (track == null) {
							LOG.warn("BRouter: kein Weg {} -> {}, bleibt gerade", from.shortString(), to.shortString(),
									exception);
							return;
						}
						List<Position3D> list = new ArrayList<Position3D>();
						for (Position3D p : track) {
							list.add(p);
						}
						SwingUtilities.invokeLater(() -> applyTrack(list));
					});
		} catch (RuntimeException e) {
			LOG.warn("BRouter nicht erreichbar, Verbindung bleibt gerade", e);
		}
	}

	/**
	 * Übernimmt den berechneten Weg; er beginnt und endet an den beiden Landmarks, mit den Höhen
	 * des Wegs.
	 */
	private void applyTrack(List<Position3D> track) {
		if (track.size() < 2) {
			return;
		}
		Position3D first = track.get(0), last = track.get(track.size() - 1);
		List<Position3D> list = new ArrayList<Position3D>();
		list.add(new Position3D(startPoint.getPosition().x, startPoint.getPosition().y, first.getZ()));
		list.addAll(track);
		list.add(new Position3D(endPoint.getPosition().x, endPoint.getPosition().y, last.getZ()));
		double len = 0;
		for (int i = 1; i < list.size(); i++) {
			len += CoordinateUtils.getRealDistance(list.get(i - 1), list.get(i));
		}
		setPoints(list);
		laenge = len / 1000.0;
		if (onUpdate != null) {
			onUpdate.run();
		}
	}
}
