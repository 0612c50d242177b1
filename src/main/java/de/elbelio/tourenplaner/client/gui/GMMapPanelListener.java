package de.elbelio.tourenplaner.client.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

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
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void mousePressed(MouseEvent e) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
}
