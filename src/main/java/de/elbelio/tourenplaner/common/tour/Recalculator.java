package de.elbelio.tourenplaner.common.tour;

/**
 * Bündelt Neuberechnungen, solange Änderungen offen sind (schachtelbar). {@link #nowOrLater()}
 * rechnet sofort, wenn keine Änderung offen ist, sonst beim Schließen der äußersten.
 */
public abstract class Recalculator<T> {

	/** Eine offene Änderung; wird mit done() oder noopOrNested() geschlossen. */
	public class Edit {

		/** Schließt die Änderung und rechnet neu, falls Änderungen anstehen. */
		public void done() {
			throw new UnsupportedOperationException("TODO area 2");
		}

		/** Schließt die Änderung, ohne eine Neuberechnung zu erzwingen. */
		public void noopOrNested() {
			throw new UnsupportedOperationException("TODO area 2");
		}
	}

	public Recalculator() {
	}

	/** Die eigentliche Neuberechnung. */
	protected abstract void applyChanges();

	public void nowOrLater() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Edit later() {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
