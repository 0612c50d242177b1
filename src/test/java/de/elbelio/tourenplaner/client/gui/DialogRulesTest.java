package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The rules the dialogs carry, driven through their own fields and buttons (on the event thread,
 * without showing them).
 */
class DialogRulesTest {

	interface EdtBlock {
		void run() throws Exception;
	}

	static void onEdt(EdtBlock block) throws Exception {
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				block.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@Test
	void valuesOutsideTheirLimitsAreRefused() throws Exception {
		UserSettings settings = UserSettings.getInstance();
		long oldSpeed = settings.key_GPS_EXPORT_SPEED.getLong();
		try {
			onEdt(() -> {
				ImageSizeDialog size = new ImageSizeDialog(null);
				size.txtWidth.setText("50");
				size.txtHeight.setText("600");
				size.buttonOK.doClick();
				assertTrue(size.isCancelled, "width below 100 px");
				assertNotEquals(" ", size.lblError.getText());
				size.txtWidth.setText("800");
				size.buttonOK.doClick();
				assertFalse(size.isCancelled);
				assertEquals(800, size.iWidth);
				assertEquals(600, size.iHeight);

				settings.key_GPS_EXPORT_SPEED.set(30);
				GPSExportDialog export = new GPSExportDialog(null, "Tag 1", true);
				export.txtSpeed.setText("0");
				export.buttonOK.doClick();
				assertTrue(export.isCancelled, "speed below 1 km/h");
				assertEquals(30, settings.key_GPS_EXPORT_SPEED.getLong(), "a refused speed is not stored");
				export.txtSpeed.setText("25");
				export.buttonOK.doClick();
				assertFalse(export.isCancelled);
				assertEquals(25, settings.key_GPS_EXPORT_SPEED.getLong());
				assertTrue(export.cal != null);

				FeedbackDialog feedback = new FeedbackDialog(null, "ORT", "ORTHOEHE", new CustomLandmark(8.5, 47.3, 400));
				feedback.txtValue.setText("9500");
				feedback.buttonOK.doClick();
				assertFalse(feedback.bOK, "height above 9000 m");
				feedback.txtValue.setText("1234");
				feedback.txtComment.setText("Karte 1:25000");
				feedback.buttonOK.doClick();
				assertTrue(feedback.bOK);
				assertEquals(1234, (int) feedback.newVal);
				assertEquals("Karte 1:25000", feedback.sComment);
			});
		} finally {
			settings.key_GPS_EXPORT_SPEED.set(oldSpeed);
		}
	}

	@Test
	void roadbookSplitSettingsAreKeptWithTheDay() throws Exception {
		onEdt(() -> {
			Day day = new Day(new Tour(), null);
			RoadbookMapOptionDialog first = new RoadbookMapOptionDialog(null, day, null);
			first.txtLengths.setText("0;5");
			first.buttonOK.doClick();
			assertTrue(first.cancelled, "a section of 0 km");
			first.txtLengths.setText("12,5;20");
			first.txtWidth.setText("640");
			first.txtHeight.setText("480");
			first.cmbOrientation.setSelectedIndex(2);
			first.buttonOK.doClick();
			assertFalse(first.cancelled);
			assertEquals(2, first.countSplits);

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
