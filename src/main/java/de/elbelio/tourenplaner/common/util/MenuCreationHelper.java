/*
 * Builds Swing menu items and registers each one in maps supplied by the caller. Text comes from
 * TPStrings by key, and the key itself is used when no text is found. Most items get the shared
 * ActionListener and are recorded in menuitems together with the UiClick.WithArg bound to them.
 * Radio, checkbox and trigger items are also indexed in functionMenus by that binding's uuid, and
 * a second use of the same uuid throws. The short overloads delegate to the full ones with -1
 * meaning "no accelerator" or "no mnemonic" and 0 as the modifier mask.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.UiClick;

import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class MenuCreationHelper
{
	/**
	 * Listener added to every created item except those from the radio overload that takes param
	 * before the UiClick, which wires its own lambda instead.
	 */
	final ActionListener app;
	/**
	 * Caller-owned map, written with put, that links each menu component to its bound action; a
	 * component appears at most once because each call creates a fresh item.
	 */
	final Map<JComponent, UiClick.WithArg> menuitems;
	/**
	 * May be null; then addToFunctionMenus skips both the duplicate check and the registration.
	 */
	final Map<String, JMenuItem> functionMenus;
	
	public MenuCreationHelper(ActionListener app, Map<JComponent, UiClick.WithArg> menuitems, Map<String, JMenuItem> functionMenus)
	{
		this.app = app;
		this.menuitems = menuitems;
		this.functionMenus = functionMenus;
	}
	
	public JMenuItem insertMenuItem(JMenu menu, String textKey, UiClick fkt, String uiClickParam, int acc_char, int acc_mod, int mnemonic)
	{
		return insertMenuItem(menu, textKey, null, fkt, uiClickParam, acc_char, acc_mod, mnemonic);
	}
	
	public JMenuItem insertMenuItem(final JMenu menu, final String textKey, final String symbol,
            final UiClick fkt, final String uiClickParam,
            final int acc_char, final int acc_mod, final int mnemonic)
	{
		// A null symbol gives an item without an icon.
		final Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		final JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
		// acc_mod is only read when acc_char is not -1.
		if (acc_char != -1)
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		if (mnemonic != -1)
			menuitem.setMnemonic(mnemonic);
		menuitem.addActionListener(app);
		// With a null menu the item is still built and registered, so the caller can place it
		// elsewhere.
		if (menu != null)
			menu.add(menuitem);
		// Plain items go only into menuitems and not into functionMenus, so their uuids are not
		// checked for duplicates; fkt must not be null because it is dereferenced here.
		menuitems.put(menuitem, fkt.withArg(uiClickParam));
		
		return menuitem;
	}
	
	/**
	 * Text is treated as a TPStrings key like textKey elsewhere.
	 */
	public JMenuItem insertMenuItem(JMenu menu, String Text, UiClick fkt)
	{
		return insertMenuItem(menu, Text, fkt, null, -1, 0, -1);
	}

	public JRadioButtonMenuItem insertRadioButtonSymbolMenuItem(
			final JMenu menu, final ButtonGroup group, final boolean selected,
			final String textKey, final String symbol, final UiClick fkt, final String uiClickParam)
	{
		return insertRadioButtonMenuItem(menu, group, selected, textKey, symbol,
											fkt, uiClickParam, -1, 0, -1);
	}
	
	public JMenuItem insertMenuItem(JMenu menu, String Text, UiClick fkt, String uiClickParam)
	{
		return insertMenuItem(menu, Text, null, fkt, uiClickParam, -1, 0, -1);
	}
	
	
	
	public JRadioButtonMenuItem insertRadioButtonMenuItem(final JMenu menu, final ButtonGroup group, final boolean selected,
	    	      final String textKey, final UiClick uiClick, final String param,
	    	      final int acc_char, final int acc_mod, final int mnemonic)
	{
		return insertRadioButtonMenuItem(menu, group, selected, textKey, null, uiClick, param, acc_char, acc_mod, mnemonic);
	}
	
	public JRadioButtonMenuItem insertRadioButtonMenuItem(final JMenu menu, final ButtonGroup group, final boolean selected,
		      													final String textKey, final String symbol, final UiClick uiClick, final String param,
		      													final int acc_char, final int acc_mod, final int mnemonic)
	{
		final Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		final JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(getText(textKey), icon);
		menuitem.setSelected(selected);
		if (acc_char != -1)
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		if (mnemonic != -1)
			menuitem.setMnemonic(mnemonic);
		menuitem.addActionListener(app);
		// group must not be null; ButtonGroup keeps at most one of its members selected.
		group.add(menuitem);
		if (menu != null)
			menu.add(menuitem);
		final UiClick.WithArg key = uiClick.withArg(param);
		menuitems.put(menuitem, key);
		// Called last, so on a duplicate uuid the exception is raised after the item is already in
		// the menu and in menuitems.
		addToFunctionMenus(key.getUuid(), menuitem);
		
		return menuitem;
	}
	
	
	public JMenuItem insertTriggerItem(JMenu menu, String textKey, String symbol, Runnable onTriggered)
	{
		return insertTriggerItem(menu, textKey, symbol, onTriggered, -1, 0, -1);
	}
	
	public JMenuItem insertTriggerItem(final JMenu menu, final String textKey, final String symbol,
            final Runnable onTriggered,
            final int acc_char, final int acc_mod, final int mnemonic)
	{
		// Nothing is created for a null Runnable, and callers get null back instead of an item.
		if (onTriggered == null)
			return null;
		
		final Icon icon = symbol == null ? null : TourenplanerApp.getImageIcon(symbol);
		final JMenuItem menuitem = new JMenuItem(getText(textKey), icon);
		if (acc_char != -1)
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		if (mnemonic != -1)
			menuitem.setMnemonic(mnemonic);
		menuitem.addActionListener(app);
		if (menu != null)
			menu.add(menuitem);
		// The binding wraps the Runnable directly rather than coming from a UiClick.
		final UiClick.WithArg key = new UiClick.WithArg(onTriggered);
		menuitems.put(menuitem, key);
		addToFunctionMenus(key.getUuid(), menuitem);
		
		return menuitem;
	}
	
	public JRadioButtonMenuItem insertRadioButtonMenuItem(final JMenu menu, final ButtonGroup group, final boolean bSelected,
    	      final String Text, final UiClick uiClick, final String param)
	{
		return insertRadioButtonMenuItem(menu, group, bSelected, Text, uiClick, param, -1, 0, -1);
	}
	
	/**
	 * param before the action: the item calls the action through a listener of its own, not
	 * through the shared one, so it works with a helper built without an ActionListener.
	 */
	public JRadioButtonMenuItem insertRadioButtonMenuItem(final JMenu menu, final ButtonGroup group, final boolean selected,
			final String textKey, final String param, final UiClick click)
	{
		// No icon, accelerator or mnemonic, and no entry in menuitems.
		final JRadioButtonMenuItem menuitem = new JRadioButtonMenuItem(getText(textKey));
		menuitem.setSelected(selected);
		group.add(menuitem);
		if (menu != null)
			menu.add(menuitem);
		// The uuid is computed once and captured, so each click passes the same param and uuid to
		// click.onClick.
		final String uuid = click.withArg(param).getUuid();
		menuitem.addActionListener(e -> click.onClick(e, param, uuid));
		addToFunctionMenus(uuid, menuitem);
		
		return menuitem;
	}
	
	
	public JCheckBoxMenuItem insertCheckBoxMenuItem(final JMenu menu, final boolean bSelected, final String textKey,
				final UiClick uiClick, final String arg, final int acc_char, final int acc_mod, final int mnemonic)
	{
		// bSelected sets only the initial check state.
		final JCheckBoxMenuItem menuitem = new JCheckBoxMenuItem(getText(textKey), bSelected);
		if (acc_char != -1)
			menuitem.setAccelerator(KeyStroke.getKeyStroke(acc_char, acc_mod));
		if (mnemonic != -1)
			menuitem.setMnemonic(mnemonic);
		menuitem.addActionListener(app);
		if (menu != null)
			menu.add(menuitem);
		final UiClick.WithArg fkt = uiClick.withArg(arg);
		menuitems.put(menuitem, fkt);
		addToFunctionMenus(fkt.getUuid(), menuitem);
		
		return menuitem;
	}
	
	
	public JCheckBoxMenuItem insertCheckBoxMenuItem(final JMenu menu, final boolean selected, final String textKey, final UiClick uiClick)
	{
		return insertCheckBoxMenuItem(menu, selected, textKey, uiClick, null, -1, 0, -1);
	}
	
	/**
	 * Throws IllegalArgumentException when the uuid is already a key, which limits each function
	 * to one registered item per functionMenus map.
	 */
	private void addToFunctionMenus(String key, JMenuItem menuitem)
	{
		if (functionMenus != null)
		{
			if (functionMenus.containsKey(key))
			{
				throw new IllegalArgumentException("Funktion mit Uuid " + key + " mehrfach verwendet !");
			}
			functionMenus.put(key, menuitem);
		}
	}
	
	
	/**
	 * Falls back to the key when the lookup yields a value that OtherUtils.isEmpty reports as
	 * empty.
	 */
	private static String getText(String key)
	{
		String text = TPStrings.get(key);
		return OtherUtils.isEmpty(text) ? key : text;
	}
}
