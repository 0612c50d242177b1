package de.elbelio.tourenplaner.client.undo;

/**
 * Eine Aktion, die ihr Ergebnis zusammen mit der Rücknahme liefert.
 */
@FunctionalInterface
public interface Act<R> {
	ResultAndUndo<R> act();
}
