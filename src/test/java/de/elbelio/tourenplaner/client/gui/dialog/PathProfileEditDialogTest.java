package de.elbelio.tourenplaner.client.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PathProfileEditDialogTest {

	@Test
	void heightsOutsideTheLimitsLeaveThePathUnchanged() throws Exception {
		Path2 path = new Path2();
		path.add(new Position3D(8.5, 47.3, 400), null);
		path.add(new Position3D(8.51, 47.3, 420), null);
		boolean[] changed = new boolean[2];
		SwingUtilities.invokeAndWait(() -> {
			PathProfileEditDialog edit = new PathProfileEditDialog(null, path);
			edit.model.setValueAt("-900", 1, 2);
			edit.buttonOK.doClick();
			changed[0] = edit.pathWasChanged;
			edit.model.setValueAt("450", 1, 2);
			edit.buttonOK.doClick();
			changed[1] = edit.pathWasChanged;
		});
		assertFalse(changed[0], "height below -500 m");
		assertTrue(changed[1]);
		assertEquals(400, path.getPoints().get(0).getZ());
		assertEquals(450, path.getPoints().get(1).getZ());
	}
}
