/*
 * Turns mouse and key events on the classic MapPanel into zooming, panning and context menus.
 * Anything it does not handle itself goes to the application's uiState, along with the panel. The
 * panel's zoom-button flags take precedence over normal clicks, and a hit on a navigation arrow
 * keeps the press away from uiState. functionKey is static and works on any IMapPanelInterface. It
 * maps unmodified F1 to F12 to the names "F1" to "F12" and passes them to onFunctionKey.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

/**
 * Maus- und Tastaturereignisse der klassischen Karte; reicht sie an UiState und MapPanel weiter.
 */
public class MapPanelListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	private final MapPanel panel;

	public MapPanelListener(MapPanel panel) {
		this.panel = panel;
	}

	/**
	 * Einfachklick waehlt bzw. fuegt ein, Doppelklick laedt eine Region; in den Zoom-Modi der
	 * Knoepfe wird stattdessen am Klickpunkt gezoomt.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Only left clicks count here; the right button reaches the context menu through the popup
		// trigger in mousePressed and mouseReleased.
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		if (panel.buttonZoomIn) {
			panel.zoomIn(e.getX(), e.getY());
		} else if (panel.buttonZoomOut) {
			panel.zoomOut(e.getX(), e.getY());
		} else if (e.getClickCount() == 1) {
			panel.getTpa().uiState.mouseClicked(e, panel);
		} else if (e.getClickCount() == 2) {
			panel.getTpa().uiState.mouseDoubleclicked(e, panel);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Takes keyboard focus on every press, so the keys handled in keyPressed reach this
		// listener afterwards.
		panel.requestFocusInWindow();
		// The popup trigger is tested both here and in mouseReleased because platforms flag it on
		// different events.
		if (e.isPopupTrigger()) {
			panel.handleContextMenu(e);
		} else if (!panel.testNavigationArrows(e.getX(), e.getY())) {
			panel.getTpa().uiState.mousePressed(e, panel);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			panel.handleContextMenu(e);
		} else {
			panel.getTpa().uiState.mouseReleased(e, panel);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		panel.getTpa().uiState.mouseDragged(e, panel);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Negative rotation (wheel turned away from the user) zooms in and positive zooms out,
		// each at the pointer. A rotation of 0 does nothing.
		if (e.getWheelRotation() < 0) {
			panel.zoomIn(e.getX(), e.getY());
		} else if (e.getWheelRotation() > 0) {
			panel.zoomOut(e.getX(), e.getY());
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * +/- zoomen, Pfeiltasten verschieben, F1..F12 ohne Zusatztaste gehen an onFunctionKey.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// mit Strg oder Alt sind es Menuekuerzel (Strg+Alt+Plus zoomt schon ueber das Menue)
		if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) {
			return;
		}
		switch (e.getKeyCode()) {
		case KeyEvent.VK_PLUS:
		case KeyEvent.VK_ADD:
			// -1, -1 is passed in place of a mouse position, since keyboard zoom has no click
			// point.
			panel.zoomIn(-1, -1);
			break;
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_SUBTRACT:
			panel.zoomOut(-1, -1);
			break;
		case KeyEvent.VK_RIGHT:
			// Direction codes: 1 right, 2 left, 3 up, 4 down.
			panel.moveMap(1);
			break;
		case KeyEvent.VK_LEFT:
			panel.moveMap(2);
			break;
		case KeyEvent.VK_UP:
			panel.moveMap(3);
			break;
		case KeyEvent.VK_DOWN:
			panel.moveMap(4);
			break;
		default:
			// Every other key, including non-function keys, goes to functionKey, which ignores all
			// but F1 to F12.
			functionKey(panel, e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * F1..F12 ohne Zusatztaste (mit Zusatztasten sind es Menuekuerzel)
	 */
	static void functionKey(IMapPanelInterface panel, KeyEvent e) {
		int code = e.getKeyCode();
		// Requires no modifier at all, so Shift+F5 is also dropped, unlike keyPressed, which
		// filters only Ctrl and Alt.
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12 && e.getModifiersEx() == 0) {
			// Relies on VK_F1 to VK_F12 being consecutive codes; for example, VK_F3 gives 3 and
			// the name "F3".
			String key = "F" + (code - KeyEvent.VK_F1 + 1);
			panel.getTpa().onFunctionKey(new ActionEvent(panel.asComponent(), ActionEvent.ACTION_PERFORMED, key), key);
		}
	}
}
