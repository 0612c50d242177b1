/*
 * Common contract of the classic and the tile map panel, used by listeners and dialogs without
 * knowing which one is active. It covers conversion between screen and map coordinates, the
 * visible extent, zoom and pan, and the mouse hooks for drag start, rectangle zoom and context
 * menu. asComponent returns the Swing component.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Gemeinsame Schnittstelle der Kartenpanels (klassisch: MapPanel, Kacheln: GMMapPanel).
 */
public interface IMapPanelInterface {

	TourenplanerApp getTpa();

	Component asComponent();

	Point2D.Double screenToUser(Point2D ptSrc);

	Point2D.Double userToScreen(Point2D ptSrc);

	Extent getExtent();

	double getScaleForLimit();

	void repaintMap();

	void zoomTo(Extent extent);

	/** -1, -1 = Mitte. */
	void zoomIn(int xPos, int yPos);

	/** -1, -1 = Mitte. */
	void zoomOut(int xPos, int yPos);

	void zoomToItem(Landmark item);

	void zoomToItem(Landmark item, double extent);

	UiState.MapVisibility isVisible(Extent extent);

	void setStartPos(int xpos, int ypos);

	void dragGraphic(float x1, float x2, float y1, float y2);

	void rectZoom(MouseEvent me);

	void resetRectZoom();

	void handleContextMenu(MouseEvent e);
}
