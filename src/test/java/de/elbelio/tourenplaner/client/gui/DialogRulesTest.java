/*
 * Drives ImageSizeDialog and RoadbookMapOptionDialog on the event thread by setting their fields
 * and clicking OK, without showing them. Rejected input leaves the dialog cancelled, and accepted
 * split settings are stored on the Day so that a second dialog for the same day reads them back.
 */
package de.elbelio.tourenplaner.client.gui;

import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import org.junit.jupiter.api.Test;

/**
 * The rules the dialogs carry, driven through their own fields and buttons (on the event thread,
 * without showing them).
 */
class DialogRulesTest {

	@Test
	void aWidthThatIsNoNumberIsRefused() throws Exception {
		// onEdt runs the block on the event thread, which is where Swing components must be built
		// and clicked.
		onEdt(() -> {
			ImageSizeDialog size = new ImageSizeDialog(null);
			size.txtWidth.setText("abc");
			size.buttonOK.doClick();
			assertTrue(size.isCancelled, "width abc");
			// A refused entry replaces the single-blank placeholder of the error label with a
			// message.
			assertNotEquals(" ", size.lblError.getText());
		});
	}

	@Test
	void roadbookSplitSettingsAreKeptWithTheDay() throws Exception {
		onEdt(() -> {
			Day day = new Day(new Tour(), null);
			RoadbookMapOptionDialog first = new RoadbookMapOptionDialog(null, day, null);
			// A zero-length section is refused and the dialog stays cancelled; the same dialog is
			// then filled again with valid input.
			first.txtLengths.setText("0;5");
			first.buttonOK.doClick();
			assertTrue(first.cancelled, "a section of 0 km");
			// A decimal comma is accepted, so "12,5" ends up as 12.5 in splitLengths.
			first.txtLengths.setText("12,5;20");
			first.txtWidth.setText("640");
			first.txtHeight.setText("480");
			first.cmbOrientation.setSelectedIndex(2);
			first.buttonOK.doClick();
			assertFalse(first.cancelled);
			assertEquals(2, first.countSplits);

			// A fresh dialog for the same day is filled only from day.getSplitSettings(), so the
			// values asserted below must have been stored on the day by the first OK.
			RoadbookMapOptionDialog again = new RoadbookMapOptionDialog(null, day, null);
			again.initFromDaySplitSettings(day.getSplitSettings());
			again.buttonOK.doClick();
			assertFalse(again.cancelled);
			assertEquals(2, again.countSplits);
			assertArrayEquals(new double[] { 12.5, 20 }, again.splitLengths);
			assertEquals(640, again.iWidth);
			assertEquals(480, again.iHeight);
			assertEquals(2, again.pageorientation);
		});
	}
}
