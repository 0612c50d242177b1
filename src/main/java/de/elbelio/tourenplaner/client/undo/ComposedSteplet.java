/*
 * Joins an Act and its Unact into one Steplet, so a redo reruns the original act.
 */
package de.elbelio.tourenplaner.client.undo;

class ComposedSteplet<R> implements Steplet<R> {
		final Act<R> act;
		final Unact unact;

		ComposedSteplet(Act<R> act, Unact unact) {
			this.act = act;
			this.unact = unact;
		}

		@Override
		public boolean unact() {
			return unact.unact();
		}

		@Override
		public ResultAndUndo<R> act() {
			return act.act();
		}
	}
