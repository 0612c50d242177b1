/*
 * Routes the mouse and key input of a GMMapPanel. Clicks, presses, releases and drags go to the
 * application's UiState together with the panel, and popup triggers open the panel's context menu.
 * The wheel, plus/minus and the arrow keys zoom and pan the panel directly, and all other keys go
 * to MapPanelListener.functionKey.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;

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
 * Maus- und Tastaturereignisse der Kachelkarte; reicht sie an UiState und GMMapPanel weiter.
 */
public class GMMapPanelListener implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {

	private final GMMapPanel panel;

	public GMMapPanelListener(GMMapPanel panel) {
		this.panel = panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only the left button counts, and a third click in a row has count 3 and is ignored.
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		if (e.getClickCount() == 1) {
			panel.tpa.uiState.mouseClicked(e, panel);
		} else if (e.getClickCount() == 2) {
			panel.tpa.uiState.mouseDoubleclicked(e, panel);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Focus is taken on every press so that this key listener receives the panel's keys
		// afterwards.
		panel.requestFocusInWindow();
		// The popup trigger is checked on both press and release because platforms report it on
		// either event.
		if (e.isPopupTrigger()) {
			panel.handleContextMenu(e);
		} else {
			panel.tpa.uiState.mousePressed(e, panel);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			panel.handleContextMenu(e);
		} else {
			panel.tpa.uiState.mouseReleased(e, panel);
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
		panel.tpa.uiState.mouseDragged(e, panel);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// A negative rotation (wheel turned away from the user) zooms in around the mouse
		// position, and a rotation of zero does nothing.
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
	 * +/- zoomen, Pfeiltasten verschieben um ein Zehntel des Ausschnitts, F1..F12 ohne Zusatztaste
	 * gehen an onFunctionKey.
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// mit Strg oder Alt sind es Menuekuerzel (Strg+Alt+Plus zoomt schon ueber das Menue)
		if ((e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) {
			return;
		}
		Extent ext = panel.getExtent();
		// The pan step is a tenth of the visible extent in map units, so an extent 50 wide gives
		// dx 5; with an invalid extent the step is 0.
		float dx = ext.isValid() ? (float) (ext.getUr().getX() - ext.getLl().getX()) / 10f : 0f;
		float dy = ext.isValid() ? (float) (ext.getUr().getY() - ext.getLl().getY()) / 10f : 0f;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_PLUS:
		case KeyEvent.VK_ADD:
			// Passing -1, -1 zooms around the panel's center.
			panel.zoomIn(-1, -1);
			break;
		case KeyEvent.VK_MINUS:
		case KeyEvent.VK_SUBTRACT:
			panel.zoomOut(-1, -1);
			break;
		case KeyEvent.VK_RIGHT:
			panel.dragGraphic(dx, 0f, 0f, 0f);
			break;
		case KeyEvent.VK_LEFT:
			panel.dragGraphic(0f, dx, 0f, 0f);
			break;
		case KeyEvent.VK_UP:
			panel.dragGraphic(0f, 0f, dy, 0f);
			break;
		case KeyEvent.VK_DOWN:
			panel.dragGraphic(0f, 0f, 0f, dy);
			break;
		default:
			MapPanelListener.functionKey(panel, e);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
