package de.elbelio.tourenplaner.common.map;

/**
 * Beginnt als gerade Verbindung; sobald BRouter den Weg liefert, werden Punkte, Länge und Höhen
 * ersetzt und onUpdate ausgeführt.
 */
public class UpdatingCustomPath extends CustomPath {

	public static final long serialVersionUID = 1L;

	public UpdatingCustomPath(Landmark from, Landmark to, Runnable onUpdate, Object unused) {
		super(from, to);
		throw new UnsupportedOperationException("TODO area 2");
	}
}
