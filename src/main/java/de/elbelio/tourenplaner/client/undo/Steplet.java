package de.elbelio.tourenplaner.client.undo;

/**
 * Ein Schritt der Undo-Historie: wiederholbar (act) und rücknehmbar (unact).
 */
public interface Steplet<R> extends Act<R>, Unact {
}
