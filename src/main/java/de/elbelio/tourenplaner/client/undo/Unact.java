package de.elbelio.tourenplaner.client.undo;

/**
 * Nimmt eine Aktion zurück; true, wenn sie zurückgenommen wurde.
 */
@FunctionalInterface
public interface Unact {
	boolean unact();
}
