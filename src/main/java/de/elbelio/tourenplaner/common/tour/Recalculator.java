package de.elbelio.tourenplaner.common.tour;

/**
 * Bündelt Neuberechnungen, solange Änderungen offen sind (schachtelbar). {@link #nowOrLater()}
 * rechnet sofort, wenn keine Änderung offen ist, sonst beim Schließen der äußersten.
 */
public abstract class Recalculator<T> {

	/** Anzahl offener Änderungen. */
	private int open = 0;
	/** Eine Neuberechnung steht an. */
	private boolean pending = false;
	/** applyChanges läuft gerade. */
	private boolean running = false;

	/** Eine offene Änderung; wird mit done() oder noopOrNested() geschlossen. */
	public class Edit {
		private boolean closed = false;

		/**
		 * Schließt die Änderung und rechnet neu, falls Änderungen anstehen: die Änderung selbst
		 * zählt als anstehend, die äußerste rechnet also immer.
		 */
		public void done() {
			if (!closed) {
				pending = true;
				close();
			}
		}

		/**
		 * Schließt die Änderung, ohne eine Neuberechnung zu erzwingen; die äußerste rechnet nur,
		 * wenn während der Änderung nowOrLater aufgerufen wurde.
		 */
		public void noopOrNested() {
			if (!closed) {
				close();
			}
		}

		private void close() {
			closed = true;
			open--;
			if (open == 0 && pending) {
				nowOrLater();
			}
		}
	}

	public Recalculator() {
	}

	/** Die eigentliche Neuberechnung. */
	protected abstract void applyChanges();

	/**
	 * Rechnet sofort neu, oder merkt die Neuberechnung vor, solange eine Änderung offen ist. Ein
	 * Aufruf während der Neuberechnung lässt sie danach noch einmal laufen.
	 */
	public void nowOrLater() {
		if (open > 0 || running) {
			pending = true;
			return;
		}
		running = true;
		try {
			do {
				pending = false;
				applyChanges();
			} while (pending);
		} finally {
			running = false;
		}
	}

	/** Öffnet eine Änderung: Neuberechnungen warten, bis sie geschlossen ist. */
	public Edit later() {
		open++;
		return new Edit();
	}
}
