/*
 * Builds menu items through MenuCreationHelper and clicks them, with a listener that dispatches
 * like the application's: it looks the clicked component up in the shared menuitems map and calls
 * the stored UiClick with its argument and uuid. Each handled click is recorded in clicks as
 * "arg|uuid". The language is forced to English where labels are checked and reset after every
 * test.
 */
package de.elbelio.tourenplaner.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.gui.UiClick;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MenuCreationHelperTest {

	/**
	 * menuitems and functionMenus are filled by the helpers under test; the assertions read them
	 * back to find each item's uuid.
	 */
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();
	private final List<String> clicks = new ArrayList<>();

	/** Dispatch as the application's actionPerformed does it. */
	private final ActionListener app = event -> {
		// A source that was never registered gives a null here and the next line throws, so every
		// clicked item must have been inserted through the helper.
		UiClick.WithArg fkt = menuitems.get(event.getSource());
		fkt.click.onClick(event, fkt.arg, fkt.getUuid());
	};

	private void onToggle(ActionEvent event, String arg, String uuid) {
		clicks.add(arg + "|" + uuid);
	}

	@AfterEach
	void systemLanguage() {
		// Passing null returns to the system language, so the English forced in one test does not
		// leak into later ones.
		TPStrings.forceLanguage(null);
	}

	@Test
	void clickReachesItsHandlerWithItsArgument() {
		TPStrings.forceLanguage("en");
		MenuCreationHelper mch = new MenuCreationHelper(app, menuitems, functionMenus);
		JMenu menu = new JMenu();
		// The text comes from the key through TPStrings, which is why the language is forced to
		// English first.
		JMenuItem item = mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", this::onToggle, "add", -1, 0, -1);
		List<String> triggered = new ArrayList<>();
		// A trigger item keeps its text as given, untranslated, and runs its Runnable when
		// clicked.
		JMenuItem trigger = mch.insertTriggerItem(menu, "Wegpunkt finden", null, () -> triggered.add("run"));

		assertEquals("Add tour ...", item.getText());
		assertEquals("Wegpunkt finden", trigger.getText());
		item.doClick(0);
		trigger.doClick(0);
		// The handler receives the item's argument "add" and the uuid that menuitems holds for
		// that item.
		assertEquals("add|" + menuitems.get(item).getUuid(), clicks.get(0));
		assertEquals(List.of("run"), triggered);
		// Without a Runnable no trigger item is created and null comes back.
		assertNull(mch.insertTriggerItem(menu, "x", null, null));
	}

	/** Menu bar and popup are built from one handler into one functionMenus map. */
	@Test
	void barAndPopupItemsOfOneHandlerStayApart() {
		MenuCreationHelper bar = new MenuCreationHelper(app, menuitems, functionMenus);
		MenuCreationHelper popup = new MenuCreationHelper(app, menuitems, functionMenus);
		// One UiClick instance goes into both helpers, as when menu bar and popup share a handler.
		UiClick toggle = this::onToggle;
		JMenuItem inBar = bar.insertCheckBoxMenuItem(new JMenu(), false, "MENU_VIEW_SHOWSTEEP", toggle);
		JMenuItem inPopup = popup.insertCheckBoxMenuItem(new JMenu(), false, "MENU_VIEW_SHOWSTEEP", toggle);

		inPopup.doClick(0);
		String uuid = menuitems.get(inPopup).getUuid();
		// Each inserted item gets its own uuid even for the same handler and key, so the handler
		// can tell which of the two fired.
		assertNotEquals(menuitems.get(inBar).getUuid(), uuid);
		// A check box item carries no argument, so the handler sees "null".
		assertEquals("null|" + uuid, clicks.get(0));
		// The uuid leads to the popup item itself, so the entries of bar and popup do not
		// overwrite each other in the shared map.
		assertSame(inPopup, functionMenus.get(uuid));
	}
}
