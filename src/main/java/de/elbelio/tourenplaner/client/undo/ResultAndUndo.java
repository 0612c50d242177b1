/*
 * Carries an action's result, its revert step and a description back to Undo.
 */
package de.elbelio.tourenplaner.client.undo;

public class ResultAndUndo<R> {
	final R result;
	final Unact revert;
	final String description;

	public ResultAndUndo(String description, R result, Unact revert) {
		this.result = result;
		this.revert = revert;
		this.description = description;
		// The exception is never thrown; it only makes the debug log show where each pair was
		// created.
		Undo.LOG.debug("ResultAndUndo " + result, new RuntimeException("[for: " + description + "]"));
	}
}
