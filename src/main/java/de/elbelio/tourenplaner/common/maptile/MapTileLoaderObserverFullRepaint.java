package de.elbelio.tourenplaner.common.maptile;

/**
 * Beobachter, der bei jeder eingetroffenen Kachel das ganze Bild neu zeichnet (Export) und, wenn
 * nichts mehr aussteht, doOnAll aufruft.
 */
public abstract class MapTileLoaderObserverFullRepaint implements MapTileLoaderObserver {

	/**
	 * @param complete
	 *            Boolean.FALSE = letzte Kachel
	 */
	protected abstract void doOnTileCreated(Boolean complete);

	/**
	 * wird aufgerufen, wenn keine Kachel mehr aussteht
	 */
	protected void doOnAll() {
	}

	/**
	 * Zeichnet neu; mit complete == Boolean.FALSE (nichts steht mehr aus) danach doOnAll.
	 */
	@Override
	public void onTileAvailable(Boolean complete) {
		doOnTileCreated(complete);
		if (Boolean.FALSE.equals(complete)) {
			doOnAll();
		}
	}
}
