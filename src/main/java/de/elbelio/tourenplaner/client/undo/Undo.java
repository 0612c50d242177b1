/*
 * Keeps undo and redo stacks of Steplets for one Day. perform runs an Act and records it according
 * to the revert it returns. observeDelta runs arbitrary code and compares the tour items and
 * selection before and after it by identity, then records only the changed window. Recording a new
 * step empties the redo stack. undo and redo move one steplet between the stacks, bracketed by
 * day.recalc.later() and done(). nonrecording keeps no history.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Undo {
	public static final Logger LOG = LoggerFactory.getLogger(Undo.class);

	/** performs actions without recording them */
	public static final Undo nonrecording = new Undo() {
		@Override
		public <R> R perform(Act<R> act) {
			ResultAndUndo<R> res = act.act();
			if (res != null) {
				return res.result;
			}
			return null;
		}

		@Override
		public void undo() {
		}

		@Override
		public void redo() {
		}

		@Override
		protected void updateUndoButtons() {
		}

		@Override
		public boolean hasUndo() {
			return false;
		}

		@Override
		public boolean hasRedo() {
			return false;
		}

		@Override
		public void observeDelta(DayDelta dayDelta) {
			dayDelta.cause();
		}
	};
	/**
	 * Returning noop as the revert makes perform return the result without touching the history.
	 */
	public static final Unact noop = () -> false;

	protected final Deque<Steplet<?>> undoStack = new ArrayDeque<>();
	protected final Deque<Steplet<?>> redoQueue = new ArrayDeque<>();
	protected final TourenplanerApp tpa;
	protected final Day day;

	/**
	 * Used by nonrecording, whose methods never reach day or tpa.
	 */
	private Undo() {
		this.tpa = null;
		this.day = null;
	}

	public Undo(Day day, TourenplanerApp tpa) {
		this.day = day;
		this.tpa = tpa;
	}

	protected boolean alreadyObserving = false;

	public void observeDelta(DayDelta dayDelta) {
		// The list is copied because the delta may change the same list object in place.
		ImmutableList<TourItem> tiBefore = ImmutableList.copyOf(day.getTourItems());
		TourItem curBefore = day.getCur();
		alreadyObserving = true;
		try {
			dayDelta.cause();
		} catch (Throwable e) {
			alreadyObserving = false;
			TourItem curAfter = day.getCur();
			List<TourItem> tiAfter = day.getTourItems();
			int firstChanged = -1;
			int minSize = Math.min(tiBefore.size(), tiAfter.size());
			for (int i = 0; i < minSize; i++) {
				TourItem before = tiBefore.get(i), after = tiAfter.get(i);
				if (after != before) {
					firstChanged = i;
					break;
				}
			}
			int earliestUnchangedFromEndInBefore = Integer.MAX_VALUE;
			if (firstChanged == -1) {
				if (tiBefore.size() != tiAfter.size()) {
					firstChanged = minSize;
					earliestUnchangedFromEndInBefore = tiBefore.size();
				}
			}

			if (firstChanged == -1) {
				if (curBefore == curAfter) {
					throw e;
				}
				perform(() -> {
					day.setCur(curAfter);
					return new ResultAndUndo<>("recorded selection change "
							+ (curBefore == null ? null : curBefore.getLandmark().shortStringName()) + "=>"
							+ (curAfter == null ? null : curAfter.getLandmark().shortStringName()), null, () -> {
								day.setCur(curBefore);
								return true;
							});
				});
				throw e;
			}

			int grownBy = tiAfter.size() - tiBefore.size();
			if (earliestUnchangedFromEndInBefore == Integer.MAX_VALUE) {
				earliestUnchangedFromEndInBefore = tiBefore.size();
				for (int i = tiBefore.size(); --i >= firstChanged && i + grownBy >= firstChanged;) {
					TourItem before = tiBefore.get(i), after = tiAfter.get(i + grownBy);
					if (after != before) {
						break;
					}
					earliestUnchangedFromEndInBefore = i;
				}
			}
			DeltaSteplet delta = new DeltaSteplet(day, firstChanged,
					ImmutableList.copyOf(tiBefore.subList(firstChanged, earliestUnchangedFromEndInBefore)),
					ImmutableList.copyOf(tiAfter.subList(firstChanged,
							Math.max(firstChanged, earliestUnchangedFromEndInBefore + grownBy))),
					curBefore, curAfter);
			pushWithoutPerforming(delta);
			throw e;
		}
		alreadyObserving = false;
		TourItem curAfter = day.getCur();
		List<TourItem> tiAfter = day.getTourItems();
		int firstChanged = -1;
		int minSize = Math.min(tiBefore.size(), tiAfter.size());
		for (int i = 0; i < minSize; i++) {
			TourItem before = tiBefore.get(i), after = tiAfter.get(i);
			if (after != before) {
				firstChanged = i;
				break;
			}
		}
		int earliestUnchangedFromEndInBefore = Integer.MAX_VALUE;
		// When one list is a prefix of the other, the change is at the end: [A, B] to [A, B, C]
		// gives firstChanged 2 and records [] replaced by [C].
		if (firstChanged == -1) {
			if (tiBefore.size() != tiAfter.size()) {
				firstChanged = minSize;
				earliestUnchangedFromEndInBefore = tiBefore.size();
			}
		}

		// An unchanged list with a new selection is recorded through perform, so undo restores
		// curBefore.
		if (firstChanged == -1) {
			if (curBefore == curAfter) {
				return;
			}
			perform(() -> {
				day.setCur(curAfter);
				return new ResultAndUndo<>(
						"recorded selection change "
								+ (curBefore == null ? null : curBefore.getLandmark().shortStringName()) + "=>"
								+ (curAfter == null ? null : curAfter.getLandmark().shortStringName()),
						null, () -> {
							day.setCur(curBefore);
							return true;
						});
			});
			return;
		}

		int grownBy = tiAfter.size() - tiBefore.size();
		if (earliestUnchangedFromEndInBefore == Integer.MAX_VALUE) {
			earliestUnchangedFromEndInBefore = tiBefore.size();
			// Walks back over identical tail items, offset by grownBy, without passing
			// firstChanged on either list; [A, B, C, D] to [A, X, Y, C, D] matches D and C, so the
			// bound becomes 2.
			for (int i = tiBefore.size(); --i >= firstChanged && i + grownBy >= firstChanged;) {
				TourItem before = tiBefore.get(i), after = tiAfter.get(i + grownBy);
				if (after != before) {
					break;
				}
				earliestUnchangedFromEndInBefore = i;
			}
		}
		// For that example the window is [B] replaced by [X, Y]; Math.max keeps the after range
		// from ending before it starts.
		DeltaSteplet delta = new DeltaSteplet(day, firstChanged,
				ImmutableList.copyOf(tiBefore.subList(firstChanged, earliestUnchangedFromEndInBefore)),
				ImmutableList.copyOf(tiAfter.subList(firstChanged,
						Math.max(firstChanged, earliestUnchangedFromEndInBefore + grownBy))),
				curBefore, curAfter);
		// The change has already happened, so it is pushed without calling act.
		pushWithoutPerforming(delta);
	}

	public boolean hasUndo() {
		return !undoStack.isEmpty();
	}

	public boolean hasRedo() {
		return !redoQueue.isEmpty();
	}

	private void pushWithoutPerforming(Steplet<?> steplet) {
		undoStack.push(steplet);
		clearRedo();
	}

	/**
	 * A null pair records nothing, a null revert clears all history, and noop leaves the history
	 * as it is; any other revert is pushed with its act.
	 */
	public <R> R perform(Act<R> act) {
		ResultAndUndo<R> pair = act.act();
		if (pair == null) {
			return null;
		}
		if (pair.revert == null) {
			clear();
		} else if (pair.revert != noop) {
			pushWithoutPerforming(new ComposedSteplet<R>(act, pair.revert));
		}
		updateUndoButtons();
		return pair.result;
	}

	protected void updateUndoButtons() {
		if (tpa != null) {
			tpa.updateUndoButtons();
		}
	}

	public void clear() {
		undoStack.clear();
		clearRedo();
		updateUndoButtons();
	}

	private void clearRedo() {
		redoQueue.clear();
		updateUndoButtons();
	}

	public void undo() {
		if (undoStack.isEmpty()) {
			return;
		}
		Recalculator<Day>.Edit recalc = day.recalc.later();
		Steplet<?> pop = undoStack.pop();
		// A steplet whose unact returns false is dropped instead of moving to the redo stack.
		boolean success = pop.unact();
		if (success) {
			redoQueue.push(pop);
			if (redoQueue.size() > 1 || undoStack.isEmpty()) {
				updateUndoButtons();
			}
		}
		recalc.done();
		if (tpa != null) {
			tpa.repaintActivePane();
		}
	}

	public void redo() {
		if (redoQueue.isEmpty()) {
			return;
		}
		Recalculator<Day>.Edit recalc = day.recalc.later();
		Steplet<?> pop = redoQueue.pop();
		// The act's returned pair is ignored, and the redo stack keeps its other entries because
		// pushWithoutPerforming is bypassed.
		pop.act();
		undoStack.push(pop);
		recalc.done();
		if (tpa != null) {
			tpa.repaintActivePane();
		}
	}
}
