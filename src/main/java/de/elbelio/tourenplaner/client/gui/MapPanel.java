/*
 * Draws the tour map in a Swing panel and handles panning, zooming and map tooltips. The visible
 * area is kept as the inherited lower-left and upper-right corners (ll, ur). zoomIn, zoomOut,
 * moveMap, dragGraphic and zoomToItem each work out new corners and pass them to zoomTo, which
 * records them on a history stack for zoomLast and repaints. paintComponent copies the current
 * scale, offsets and panel size into the DrawSettings held by uiState, then draws relief,
 * landscape, navigation arrows, map, tagged landmarks, imported GPS paths, the tour and the
 * selected paths, with later layers on top. The navigation arrow shapes exist only after a paint,
 * so testNavigationArrows matches nothing before the first paint. testItemConnected and
 * testExistingPath put their results into uiState's selected-path list, which the next paint
 * draws.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MatchPosition;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Relief;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapPanel extends TourenplanerMapPanel implements IMapPanelInterface {
    private static final long serialVersionUID = -1;
    private static final Logger LOG = LoggerFactory.getLogger(MapPanel.class);
    /**
     * Holds past views for zoomLast; every accepted zoomTo pushes onto it, and the ten oldest
     * entries are dropped once it holds more than 200.
     */
    private final Stack<Extent> lastViews = new Stack<Extent>();

    private final TourenplanerApp tpa;

    private final ContextMenuHandler cmh;

    public boolean buttonZoomIn = false;
    public boolean buttonZoomOut = false;

    /**
     * The share of the current width and height removed per zoom-in step or added per zoom-out
     * step.
     */
    private final float zoomInLevel = 0.2f;
    private final float zoomOutLevel = 0.2f;

    /**
     * State for the rubber-band rectangle; -1 means no rectangle is drawn and no drag start is
     * set.
     */
    private int yZoom = -1;
    private int xZoom = -1;
    private int zoomWidth = -1;
    private int zoomHeight = -1;
    private int xstartpos = -1;
    private int ystartpos = -1;

    /**
     * Rebuilt on every paint from the panel size; they stay null until the first paint.
     */
    GeneralPath arrowLeft = null;
    GeneralPath arrowRight = null;
    GeneralPath arrowTop = null;
    GeneralPath arrowDown = null;

    /**
     * While true, paintComponent draws nothing at all.
     */
    private boolean disablePrint = false;

    public MapPanel(TourenplanerApp tpa) {
        super();
        this.tpa = tpa;
        MapPanelListener listener = new MapPanelListener(this);
        addMouseListener(listener);
        addKeyListener(listener);
        addMouseMotionListener(listener);
        addMouseWheelListener(listener);
        tpa.uiState.drawsettings.setShowOnlyCurrentStage(UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE
                .getBoolean());
        showRuler = true;
        // The context menu handler gets this panel and the shared ui state; handleContextMenu
        // forwards to it.
        cmh = new ContextMenuHandler(this, tpa.uiState);
    }

    @Override
    public boolean contains(int x, int y) {
        // Points outside the panel get no hit test; the > comparisons still accept x equal to the
        // width and y equal to the height.
        if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
            return false;
        }
        Landmark rcItem = null;
        Path rcPath = null;
        TourItem item = null;
        Point2D.Double point = null;
        // A pointer within 4 pixels of the last tooltip position on both axes reuses the cached
        // landmark and tour item and skips a new search; point stays null, so no path is looked up
        // in that case.
        if (tpa.uiState.lasttooltipitem != null && Math.abs(tpa.uiState.lasttooltip_x - x) < 5
                && Math.abs(tpa.uiState.lasttooltip_y - y) < 5) {
            rcItem = tpa.uiState.lasttooltipitem;
            item = tpa.uiState.lastTourItem;
        } else {
            // The cache is cleared before a fresh search, so a miss cannot leave an earlier
            // landmark behind.
            tpa.uiState.lasttooltipitem = null;
            // If the conversion yields null, nothing is searched and every hit stays null.
            point = screenToUser(new Position3D(x, y));
            if (point != null) {
                DrawSettings drawsettings = tpa.uiState.drawsettings;
                rcItem = MapList.getInstance().guessBestLandmarkFit(point.x, point.y, x, y, drawsettings, this);
                if (rcItem != null) {
                    // The tour item is looked up before the type check, so a landmark of type 3
                    // loses its own tooltip but can still show its tour item through the roadbook
                    // branch below.
                    item = tpa.getCurrentTour().findTourItem(rcItem);
                    if (rcItem.getType() == 3) {
                        rcItem = null;
                    }
                }
                // The path is searched on its own but only used when neither a landmark nor a
                // roadbook item matched.
                rcPath = MapList.getInstance().guessBestPathFit(point.x, point.y, false, drawsettings.scale, false, true);
            }
            // Stores this position so the next call can apply the 4-pixel reuse test.
            tpa.uiState.lasttooltip_x = x;
            tpa.uiState.lasttooltip_y = y;
        }
        // Precedence is landmark first, then a tour item shown in the roadbook, then a path, and
        // otherwise the inherited test.
        if (rcItem != null) {
            UIManager.put("ToolTip.foreground", Color.black);
            StringBuilder sb = new StringBuilder().append(rcItem.getHTMLToolTipText());
            if (item != null) {
                // Drops the last seven characters of the landmark text and appends the tour item
                // text in their place, so both appear in one tooltip.
                sb.setLength(sb.length() - 7);
                sb.append(item.getHtmlToolTipText(false));
            }
            setToolTipText(sb.toString());
            tpa.uiState.lasttooltipitem = rcItem;
            tpa.uiState.lastTourItem = item;
            return true;
        }
        if (item != null && item.isShowInRoadbook()) {
            StringBuilder sb = new StringBuilder().append(item.getHtmlToolTipText(true));
            setToolTipText(sb.toString());
            return true;
        }
        if (rcPath != null) {
            if (point != null) {
                MatchPosition pointOnPath = rcPath.getMatchPosition(new Position3D(point.x, point.y, 0));
                if (pointOnPath != null) {
                    Object[] info = rcPath.getHTMLToolTipText(pointOnPath);
                    // The second element is read as a Double: 10 or more gives white text,
                    // anything else or null gives black.
                    UIManager.put("ToolTip.foreground",
                            info[1] != null && ((Double) info[1]).doubleValue() >= 10 ? Color.white : Color.black);
                    // With no text in the first element, the earlier tooltip text is left in
                    // place.
                    if (info[0] != null) {
                        setToolTipText((String) info[0]);
                    }
                }
                // Returns true whenever a path was found, even if no match position was computed.
                return true;
            } else {
                return false;
            }
        }
        // With no hit the tooltip is cleared and the inherited bounds test decides.
        setToolTipText(null);
        return super.contains(x, y);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(1024, 768);
    }

    public void setDisablePrint(boolean disablePrint) {
        this.disablePrint = disablePrint;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void paintComponent(Graphics g) {
        if (!disablePrint) {
            long startPaintComponent = System.currentTimeMillis();
            // Runs before scale and the offsets are read below, so the copied values belong to
            // this paint.
            calcTransformation(-1, -1);
            Graphics2D g2 = (Graphics2D) g;
            Object oldAntiAliasingHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            DrawSettings drawsettings = tpa.uiState.drawsettings;
            // The DrawSettings object is shared through uiState and changed in place; contains
            // passes it to the landmark search, so it reflects the most recent paint.
            drawsettings.scale = scale;
            drawsettings.offsetx = offsetx;
            drawsettings.offsety = offsety;
            // Reciprocal of scale, for example a scale of 2000 gives 0.0005 user units per pixel.
            drawsettings.gradperpixel = (1 / scale);
            drawsettings.screenwidth = getWidth();
            drawsettings.screenheight = getHeight();
            // The screen extent spans (0,0) to (width,height) and is converted to the user extent,
            // whose lower-left y feeds the accuracy value.
            drawsettings.screenextent.getLl().x = 0;
            drawsettings.screenextent.getLl().y = 0;
            drawsettings.screenextent.getUr().x = getWidth();
            drawsettings.screenextent.getUr().y = getHeight();
            drawsettings.userextent = drawsettings.screenToUser(drawsettings.screenextent);
            drawsettings.accuracy = CoordinateUtils.get1mAccuracy(drawsettings.userextent.getLl().getY());
            g2.clearRect(0, 0, getWidth(), getHeight());
            if (drawsettings.isShowRelief()) {
                Relief.getInstance().draw(this, g2, getExtent());
            }
            paintLandscape(g2, drawsettings);
            // Must run after screenwidth and screenheight are set above, because the arrows are
            // placed from them.
            paintNavigationArrows(g2);
            // The label area and count start empty on every paint, before the map list draws.
            drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
            drawsettings.textLabelCount = 0;
            long startPaintComponentMap = System.currentTimeMillis();
            MapList.getInstance().draw(g2, drawsettings);
            long endPaintComponentMap = System.currentTimeMillis();
            // Each tagged landmark is drawn at size 10 with an orange pin, and its own size is
            // restored right after so the change does not persist.
            for (Landmark item : tpa.uiState.taggedLandmarks) {
                int oldsize = item.getSize();
                item.setSize(10);
                item.draw(g2, drawsettings, ImageProvider.getBufferedImage("pin_orange.gif"), null,
                        null);
                item.setSize(oldsize);
            }
            ImportedData importdata = tpa.importeddata;
            if (importdata != null && importdata.isVisible()) {
                List<ImportedPath> listGPS = importdata.getImportedPaths();
                ImportedPath selected = importdata.getSelectedPath();
                Float lineWidth = 2.0f;
                int iShowUpTo = importdata.getVisibleUpTo();
                // A visible-up-to value of -1 means all imported paths are drawn.
                if (iShowUpTo == -1) {
                    iShowUpTo = listGPS.size();
                }
                for (int i = 0; i < iShowUpTo; i++) {
                    Path path = listGPS.get(i).getPath();
                    // The selected path is skipped here so it can be drawn last in red on top;
                    // other paths alternate by index, green for even and light green for odd.
                    if (selected == null || selected.getPath() != path) {
                        if (i % 2 == 0) {
                            path.draw(g2, drawsettings, Color.GREEN, lineWidth, null, true);
                        } else {
                            path.draw(g2, drawsettings, new Color(128, 255, 128), lineWidth, null, true);
                        }
                    }
                }
                // When the path is suppressed, the selected path is drawn neither here nor in the
                // loop.
                if (selected != null && !importdata.isSuppressPath()) {
                    selected.getPath().draw(g2, drawsettings, new Color(255, 0, 0), lineWidth, null, true);
                }
            }
            if (tpa.uiState.gpsEditLandmark != null) {
                tpa.uiState.gpsEditLandmark.draw(g2, drawsettings,
                        ImageProvider.getBufferedImage("bullet_ball_grey.gif"), null, null);
            }
            Tour tour = tpa.getCurrentTour();
            tour.draw(g2, drawsettings, false);
            Landmark lasthotel = tpa.uiState.getLasthotel();
            if (lasthotel != null) {
                BufferedImage img = null;
                // Above a scale of 2400 the medium icon is used, otherwise the small one.
                if (drawsettings.scale > 2400) {
                    img = ImageProvider.getBufferedImage("school_medium_selected.gif");
                } else {
                    img = ImageProvider.getBufferedImage("school_selected.gif");
                }
                lasthotel.draw(g2, drawsettings, img, Color.blue, null);
            }
            // Selected paths come last, in blue with the dashed stroke, so they sit above the
            // tour.
            for (Path path : tpa.uiState.getSelectedPaths()) {
                path.draw(g2, drawsettings, Color.blue, Float.valueOf(2), dashSelectedPathStroke, true);
            }
            long endPaintComponent = System.currentTimeMillis();
            // Restores the caller's antialiasing hint before the timings are reported.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
            // Only the map list draw is timed on its own; the total covers everything from the
            // start of this method.
            AuditService.getInstance().addInformation("MapPanel.paintComponent.Map",
                    endPaintComponentMap - startPaintComponentMap, null);
            AuditService.getInstance().addInformation("MapPanel.paintComponent.Total",
                    endPaintComponent - startPaintComponent, null);
        }
    }

    /**
     * Builds four triangles 20 pixels in from each edge with 15-pixel legs; on a 1024x768 panel
     * the left arrow has its tip at (5,384) and its base from (20,399) to (20,369).
     */
    private void paintNavigationArrows(Graphics2D g2) {
        DrawSettings drawsettings = tpa.uiState.drawsettings;
        int arrowmargin = 20;
        int arrowsize = 15;
        arrowLeft = new GeneralPath();
        Point2D.Float p = new Point2D.Float(arrowmargin, drawsettings.screenheight / 2f);
        arrowLeft.moveTo(p.x - arrowsize, p.y);
        arrowLeft.lineTo(p.x, p.y + arrowsize);
        arrowLeft.lineTo(p.x, p.y - arrowsize);
        arrowLeft.closePath();
        g2.draw(arrowLeft);
        arrowRight = new GeneralPath();
        p = new Point2D.Float(drawsettings.screenwidth - arrowmargin, drawsettings.screenheight / 2f);
        arrowRight.moveTo(p.x + arrowsize, p.y);
        arrowRight.lineTo(p.x, p.y + arrowsize);
        arrowRight.lineTo(p.x, p.y - arrowsize);
        arrowRight.closePath();
        g2.draw(arrowRight);
        arrowTop = new GeneralPath();
        p = new Point2D.Float(drawsettings.screenwidth / 2f, arrowmargin);
        arrowTop.moveTo(p.x, p.y - arrowsize);
        arrowTop.lineTo(p.x + arrowsize, p.y);
        arrowTop.lineTo(p.x - arrowsize, p.y);
        arrowTop.closePath();
        g2.draw(arrowTop);
        arrowDown = new GeneralPath();
        p = new Point2D.Float(drawsettings.screenwidth / 2f, drawsettings.screenheight - arrowmargin);
        arrowDown.moveTo(p.x, p.y + arrowsize);
        arrowDown.lineTo(p.x + arrowsize, p.y);
        arrowDown.lineTo(p.x - arrowsize, p.y);
        arrowDown.closePath();
        g2.draw(arrowDown);
    }

    @Override
    public void zoomOut(int xPos, int yPos) {
        // Refuses to zoom out once scale is below 50, because 50 × 0.2 equals 10.
        if (scale * zoomOutLevel < 10.0) {
            return;
        }
        double lastxMin = this.ll.getX();
        double lastxMax = this.ur.getX();
        double lastyMin = this.ll.getY();
        double lastyMax = this.ur.getY();
        double dif_x = lastxMax - lastxMin;
        double dif_y = lastyMax - lastyMin;
        Point2D.Double pos = null;
        // A value of -1 for either coordinate zooms about the centre of the current view instead
        // of the pointer.
        if (xPos != -1 && yPos != -1) {
            pos = screenToUser(new Point2D.Double(xPos, yPos));
        } else {
            pos = new Point2D.Double((float) (lastxMin + ((lastxMax - lastxMin) / 2.0)),
                    (float) (lastyMin + ((lastyMax - lastyMin) / 2.0)));
        }
        // dx1 and dx2 are the shares of the width on each side of pos and add up to 1, so the
        // growth is split to keep pos at the same relative place; with x from 0 to 10 and pos 2,
        // the new range is -0.4 to 11.6 and pos stays at 20 percent.
        double dx1 = (pos.x - lastxMin) / dif_x;
        double dx2 = (lastxMax - pos.x) / dif_x;
        double dy1 = (pos.y - lastyMin) / dif_y;
        double dy2 = (lastyMax - pos.y) / dif_y;
        lastxMin -= zoomOutLevel * dif_x * dx1;
        lastxMax += zoomOutLevel * dif_x * dx2;
        lastyMin -= zoomOutLevel * dif_y * dy1;
        lastyMax += zoomOutLevel * dif_y * dy2;
        this.ll = new Position3D(lastxMin, lastyMin);
        this.ur = new Position3D(lastxMax, lastyMax);
        zoomTo(new Extent(ll, ur));
    }

    @Override
    public void zoomIn(int xPos, int yPos) {
        // Refuses to zoom in beyond a scale of 10,000,000.
        if (scale > 10000000) {
            return;
        }
        double lastxMin = this.ll.getX();
        double lastxMax = this.ur.getX();
        double lastyMin = this.ll.getY();
        double lastyMax = this.ur.getY();
        double dif_x = lastxMax - lastxMin;
        double dif_y = lastyMax - lastyMin;
        Point2D.Double pos = null;
        if (xPos != -1 && yPos != -1) {
            pos = screenToUser(new Point2D.Double(xPos, yPos));
        } else {
            pos = new Point2D.Double((float) (lastxMin + ((lastxMax - lastxMin) / 2.0)),
                    (float) (lastyMin + ((lastyMax - lastyMin) / 2.0)));
        }
        double dx1 = (pos.x - lastxMin) / dif_x;
        double dx2 = (lastxMax - pos.x) / dif_x;
        double dy1 = (pos.y - lastyMin) / dif_y;
        double dy2 = (lastyMax - pos.y) / dif_y;
        // Removes 20 percent of the width and height, split so pos keeps its relative place; with
        // x from 0 to 10 around pos 5, the new range is 1 to 9.
        lastxMin += zoomInLevel * dif_x * dx1;
        lastxMax -= zoomInLevel * dif_x * dx2;
        lastyMin += zoomInLevel * dif_y * dy1;
        lastyMax -= zoomInLevel * dif_y * dy2;
        this.ll = new Position3D(lastxMin, lastyMin);
        this.ur = new Position3D(lastxMax, lastyMax);
        zoomTo(new Extent(ll, ur));
    }

    @Override
    public void zoomTo(Extent extent) {
        zoomTo(extent, true);
    }

    public void zoomTo(Extent extent, boolean repaint) {
        // A null extent or corner is ignored and leaves the view and history unchanged.
        if (extent == null || extent.getLl() == null || extent.getUr() == null) {
            return;
        }
        this.ll = extent.getLl();
        this.ur = extent.getUr();
        lastViews.push(extent);
        // Removing index 0 takes the oldest entries at the bottom of the Stack, leaving 191 after
        // trimming.
        if (lastViews.size() > 200) {
            for (int i = 0; i < 10; i++) {
                lastViews.remove(0);
            }
        }
        if (repaint) {
            repaintMap();
        }
    }

    public void zoomLast() {
        // The top entry is the current view: it is dropped, then the previous view is popped and
        // pushed back again by zoomTo, so the history shrinks by one.
        if (lastViews.size() > 1) {
            lastViews.pop();
            zoomTo(lastViews.pop());
        }
    }

    @Override
    public void zoomToItem(Landmark item) {
        // The default reaches 0.05 user units on each side of the landmark.
        zoomToItem(item, 0.05);
    }

    @Override
    public void zoomToItem(Landmark item, double extent) {
        // Builds a square extent of twice the given half-width around the landmark, whatever the
        // panel's aspect ratio.
        Position3D center = item.getPosition();
        this.ll = new Position3D(center.getX() - extent, center.getY() - extent);
        this.ur = new Position3D(center.getX() + extent, center.getY() + extent);
        zoomTo(new Extent(ll, ur));
    }

    /**
     * The corners are copied so the fields stay unchanged until zoomTo sets them.
     */
    public void moveMap(int mode) {
        Position3D ll = new Position3D(this.ll.getX(), this.ll.getY());
        Position3D ur = new Position3D(this.ur.getX(), this.ur.getY());
        // Each step shifts by a tenth of the view: mode 1 moves x up, 2 moves x down, 3 moves y
        // up, 4 moves y down; any other mode pushes the same view again.
        double dx = (ur.getX() - ll.getX()) / 10.0;
        double dy = (ur.getY() - ll.getY()) / 10.0;
        if (mode == 1) {
            ll.setLocation(ll.getX() + dx, ll.getY());
            ur.setLocation(ur.getX() + dx, ur.getY());
        } else if (mode == 2) {
            ll.setLocation(ll.getX() - dx, ll.getY());
            ur.setLocation(ur.getX() - dx, ur.getY());
        } else if (mode == 3) {
            ll.setLocation(ll.getX(), ll.getY() + dy);
            ur.setLocation(ur.getX(), ur.getY() + dy);
        } else if (mode == 4) {
            ll.setLocation(ll.getX(), ll.getY() - dy);
            ur.setLocation(ur.getX(), ur.getY() - dy);
        }
        zoomTo(new Extent(ll, ur));
    }

    @Override
    public double getBorderFac() {
        return 0;
    }

    @Override
    public UiState.MapVisibility isVisible(Extent extent) {
        // An empty day has no corners (as in GMMapPanel).
        if (extent.getLl() == null || extent.getUr() == null) {
            return UiState.MapVisibility.VISIBLE_NONE;
        }
        // min and abs are used below because the converted corners need not be ordered top-left
        // and bottom-right on screen.
        Point2D.Double ll = userToScreen(extent.getLl());
        Point2D.Double ur = userToScreen(extent.getUr());
        Rectangle rect = new Rectangle(getWidth(), getHeight());
        // Both corners inside gives complete; an extent that does not overlap the panel gives none,
        // any other (one corner inside, or reaching past the panel) gives partial.
        if (rect.contains(ll) && rect.contains(ur)) {
            return UiState.MapVisibility.VISIBLE_COMPLETE;
        }
        if (!rect.intersects(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y), Math.abs(ur.x - ll.x), Math.abs(ur.y - ll.y))) {
            return UiState.MapVisibility.VISIBLE_NONE;
        }
        return UiState.MapVisibility.VISIBLE_PART;
    }

    @Override
    public Component asComponent() {
        return this;
    }

    @Override
    public void setStartPos(int xpos, int ypos) {
        this.xstartpos = xpos;
        this.ystartpos = ypos;
    }

    @Override
    public void dragGraphic(float x1, float x2, float y1, float y2) {
        // Both corners are moved against the difference, so the view shifts opposite to the drag;
        // note the parameter order x1, x2, y1, y2.
        double dif_x = x2 - x1;
        double dif_y = y2 - y1;
        this.ll = new Position3D(this.ll.getX() - dif_x, this.ll.getY() - dif_y);
        this.ur = new Position3D(this.ur.getX() - dif_x, this.ur.getY() - dif_y);
        zoomTo(new Extent(ll, ur));
    }

    @Override
    public void resetRectZoom() {
        yZoom = -1;
        xZoom = -1;
        zoomWidth = -1;
        zoomHeight = -1;
        xstartpos = -1;
        ystartpos = -1;
    }

    @Override
    public void rectZoom(MouseEvent me) {
        // XOR mode lets a rectangle be erased by drawing it again: the first pair removes the
        // previous frame and the second pair draws the new one, each pair offset by one pixel for
        // a thicker outline.
        Graphics g = getGraphics();
        g.setXORMode(this.getBackground());
        g.setColor(Color.RED);
        g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
        g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);
        // Sets xZoom to the left edge and keeps the width positive, clamped at the panel edges;
        // from a start of 100, a pointer at 300 gives width 199, and a pointer at 50 gives xZoom
        // 51 and width 50.
        if (xstartpos < me.getX()) {
            xZoom = xstartpos;
            if (me.getX() >= getWidth()) {
                zoomWidth = getWidth() - xstartpos - 2;

            } else {
                zoomWidth = me.getX() - xstartpos - 1;
            }
        } else {
            if (me.getX() <= 0) {
                xZoom = 0;
            } else {
                xZoom = me.getX() + 1;
            }
            zoomWidth = xstartpos - me.getX();
        }
        if (ystartpos < me.getY()) {
            yZoom = ystartpos;
            if (me.getY() >= getHeight()) {
                zoomHeight = getHeight() - yZoom - 2;
            } else {
                zoomHeight = me.getY() - yZoom - 1;
            }
        } else {
            if (me.getY() <= 0) {
                yZoom = 0;
            } else {
                yZoom = me.getY() + 1;
            }
            zoomHeight = ystartpos - me.getY();
        }
        g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
        g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);
        // The Graphics came from getGraphics, so it is disposed here rather than left to Swing.
        g.dispose();
    }

    /**
     * The first arrow containing the point wins and the map moves one step; true tells the caller
     * the click was used.
     */
    boolean testNavigationArrows(int xScreenpos, int yScreenpos) {
        if (arrowLeft != null && arrowLeft.contains(xScreenpos, yScreenpos)) {
            moveMap(2);
            return true;
        }
        if (arrowRight != null && arrowRight.contains(xScreenpos, yScreenpos)) {
            moveMap(1);
            return true;
        }
        if (arrowTop != null && arrowTop.contains(xScreenpos, yScreenpos)) {
            moveMap(3);
            return true;
        }
        if (arrowDown != null && arrowDown.contains(xScreenpos, yScreenpos)) {
            moveMap(4);
            return true;
        }
        return false;
    }

    @Override
    public void repaintMap() {
        super.repaint();
    }

    @SuppressWarnings("unchecked")
    public boolean testItemConnected(long itemID) {
        Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(itemID);
        if (mark == null) {
            return false;
        }
        // Searches paths in a small box, 0.001 beyond the landmark position, and keeps the one
        // with the least minimal distance.
        Extent testextent = new Extent(mark.getPosition(), mark.getPosition());
        testextent = testextent.getExtentWithMargin(0.001);
        List<Path> pathlist = new ArrayList<Path>();
        TourenplanerEngine.getLoadedMaps().findPathsInExtent(testextent, pathlist);
        Path bestpath = null;
        double bestdistance = Double.MAX_VALUE;
        for (Path test : pathlist) {
            double dist = test.getMinimalDistance(mark.getPosition());
            if (dist < bestdistance) {
                bestpath = test;
                bestdistance = dist;
            }
        }
        List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
        // The selection is cleared on every call that finds the landmark, including calls that
        // return false.
        selectedPaths.clear();
        if (bestpath != null) {
            Point2D.Double pos = bestpath.getMinimalDistancePosition(mark.getPosition());
            double dist = CoordinateUtils.getRealDistance(mark.getPosition(), pos);
            // A nearest point more than 20 away by getRealDistance means the landmark is not on
            // the path, and the result is false.
            if (dist > 20) {
                return false;
            } else {
                Landmark start = bestpath.getStartPoint();
                Landmark end = bestpath.getEndPoint();
                // True only when the landmark lies near a path without being one of its endpoints;
                // that path is then selected and the landmark stored as the current day's
                // disconnected item.
                if (!(start.getId() == itemID || end.getId() == itemID)) {
                    selectedPaths.add(bestpath);
                    tpa.getCurrentTour().getCurrentday().setDisconnectedItem(mark);
                    repaintMap();
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public boolean testExistingPath(long startID, long endID, Extent testextent) {
        return testExistingPath(startID, endID, testextent, true);
    }

    @SuppressWarnings("unchecked")
    public boolean testExistingPath(long startID, long endID, Extent testextent, boolean clearSelected) {
        // Returns false before touching the selection when either id has no landmark.
        Landmark startmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(startID);
        if (startmark == null) {
            return false;
        }
        Landmark endmark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(endID);
        if (endmark == null) {
            return false;
        }
        List<Path> pathlist = new ArrayList<Path>();
        TourenplanerEngine.getLoadedMaps().findPathsInExtent(testextent, pathlist);
        Path existingpath = null;
        // Takes the first path in the extent that joins the two ids in either direction, and the
        // loop stops there.
        for (int i = 0; i < pathlist.size() && existingpath == null; i++) {
            Path test = pathlist.get(i);
            if ((test.getStartID() == startID && test.getEndID() == endID)
                    || (test.getStartID() == endID && test.getEndID() == startID)) {
                existingpath = test;
            }
        }
        List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
        // Passing false keeps earlier selections, so several calls can build up a set of
        // highlighted paths.
        if (clearSelected) {
            selectedPaths.clear();
        }
        if (existingpath != null) {
            selectedPaths.add(existingpath);
            return true;
        }
        return false;
    }

    @Override
    public void setShowRuler(boolean showRuler) {
        this.showRuler = showRuler;
    }

    @Override
    public TourenplanerApp getTpa() {
        return tpa;
    }

    @Override
    public double getScaleForLimit() {
        return scale;
    }

    @Override
    public void handleContextMenu(MouseEvent e) {
        cmh.handleContextMenu(e);
    }

    /**
     * Shared dashed stroke for selected paths: 2 pixels wide, 15-pixel dashes with 30-pixel gaps.
     */
    private static final BasicStroke dashSelectedPathStroke = new BasicStroke(2f, BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER, 1.0f, new float[] { 15.0f, 30.0f }, 0.0f);
}
