/*
 * Records one edit of a Day's tour item list as a splice at firstChanged, together with the
 * selected item before and after. act turns the before items into the after items and selects
 * curAfter. unact reverses both and always reports success.
 */
package de.elbelio.tourenplaner.client.undo;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeltaSteplet implements Steplet<Void> {
	public static final Logger LOG = LoggerFactory.getLogger(DeltaSteplet.class);

	final ResultAndUndo<Void> resultAndUndo;
	private final Day day;
	private final int firstChanged;
	private final ImmutableList<TourItem> sublistBefore, sublistAfter;
	private final TourItem curBefore, curAfter;

	public DeltaSteplet(Day day, int firstChanged, ImmutableList<TourItem> sublistBefore,
			ImmutableList<TourItem> sublistAfter, TourItem curBefore, TourItem curAfter) {
		this.day = day;
		this.firstChanged = firstChanged;
		this.sublistBefore = sublistBefore;
		this.sublistAfter = sublistAfter;
		this.curBefore = curBefore;
		this.curAfter = curAfter;
		// The result is built once with this steplet as its revert, so every act returns the same
		// instance.
		resultAndUndo = new ResultAndUndo<>("delta @" + firstChanged + " -" + sublistBefore.size() + " +"
				+ sublistAfter.size(), null, this);
	}

	@Override
	public ResultAndUndo<Void> act() {
		LOG.debug("reacting {}", this);
		replace(sublistBefore, sublistAfter);
		day.setCur(curAfter);
		return resultAndUndo;
	}

	@Override
	public boolean unact() {
		LOG.debug("unacting {}", this);
		replace(sublistAfter, sublistBefore);
		day.setCur(curBefore);
		return true;
	}

	/**
	 * Assumes toRemove currently sits at firstChanged. It overwrites the overlap in place, then
	 * removes or inserts the rest at the next position; replacing [A, B, C] with [X] sets X and
	 * then removes twice at firstChanged + 1.
	 */
	private void replace(ImmutableList<TourItem> toRemove, ImmutableList<TourItem> toAdd) {
		int i = 0, cur = firstChanged;
		List<TourItem> tourItems = day.getTourItems();
		for (int afterReplaces = Math.min(toRemove.size(), toAdd.size()); i < afterReplaces; i++, cur++) {
			tourItems.set(cur, toAdd.get(i));
		}
		for (; i < toRemove.size(); i++) {
			tourItems.remove(cur);
		}
		for (; i < toAdd.size(); i++, cur++) {
			tourItems.add(cur, toAdd.get(i));
		}
	}

	@Override
	public String toString() {
		return "[recorded @" + firstChanged + " " + sublistBefore + "=>" + sublistAfter
				+ (curBefore == curAfter ? "" : (" " + curBefore + "->" + curAfter)) + "]";
	}
}
