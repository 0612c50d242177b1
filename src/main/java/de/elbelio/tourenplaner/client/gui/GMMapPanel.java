/*
 * Renders a map view as a Swing panel. The background comes either from online tiles of the
 * current MapTileProvider or from a mapsforge background, and overlays are drawn on top of it:
 * paths and landmarks of the loaded maps, imported GPS tracks, the tour or day, selected paths and
 * extra layers. The visible area is held in ul, lr, extent and currentZoom, which screenToUser and
 * userToScreen also use. Zoom and pan methods only store forcePos or forceExtent and call repaint,
 * and printMap applies those requests at the start of the next draw. printMap draws the background
 * into backgroundBuf and the overlays into qdtpBuf, then composites both onto the target, fading
 * only the background. getImage builds a temporary panel to render the same picture off screen for
 * printing.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.layer.MapPanelLayer;
import de.elbelio.tourenplaner.client.gui.layer.PrintSectionsLayer;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.QuadTreeTileSystem;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.MatchPosition;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.LoadedTile;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserverForUi;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserverFullRepaint;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsforgeBackground;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.VideoMarker;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.ImageUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDebug;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.GMTileGenerator;
import de.elbelio.tourenplaner.tools.ZoomLevelStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * JPanel with support to draw tour maps
 */
public abstract class GMMapPanel extends JPanel implements IMapPanelInterface {

    /**
	 * default UID
	 */
	private static final long serialVersionUID = -1L;

	private final static Logger LOG = LoggerFactory.getLogger(GMMapPanel.class);

    /**
     * current zoom factor
     */
    private int currentZoom = 14;

	/**
     * Format for the scalebar text
     */
    final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");

    /**
     * Layers in the order they were added, which is the order paintQdtp draws them; addLayer fills
     * this list and hsLayer together.
     */
    private final ArrayList<MapPanelLayer> listLayer = new ArrayList<>();

    /**
     * Lookup of the same layers by key; if a key is added twice, the list holds both layers but
     * this map keeps only the later one.
     */
    private final HashMap<String, MapPanelLayer> hsLayer = new HashMap<>();

    /**
     * if the current zoom extent is changed externally then this is the kept
     * new position (is used as extent-center )
     */
    protected Position3D forcePos = null;

    /**
     * zoom level forced on the next draw (-1 if not set)
     */
    protected int forceZoom = -1;

    /**
     * if the current zoom extent is changed externally then this is the kept
     * new extent
     */
    protected Extent forceExtent = null;

    /**
     * as long we do not know the size of the paintable area then draw in
     * extent. this is switched to false on first draw
     */
    protected boolean firstDrawToFallbackExtent = true;

    /**
     * is currently inside a zoom operation
     */
    protected boolean isZooming = false;

    /**
     * upper left corner of current tile
     */
    protected final Position3D ul = new Position3D(0d, 0d);

    /**
     * lower right corner of current tile
     */
    protected final Position3D lr = new Position3D(10d, 10d);

    /**
     * current extent (is always the same as ul and lr, but stored here for
     * utility reasons)
     */
    protected Extent extent = new Extent();

    /**
     * Rubber-band rectangle last drawn by rectZoom in screen pixels; resetRectZoom sets all four
     * values back to -1.
     */
    private int yZoom = -1;
    private int xZoom = -1;
    private int zoomWidth = -1;
    private int zoomHeight = -1;

    /**
     * Start corner of the rubber-band rectangle, set by setStartPos and compared with the current
     * mouse position in rectZoom.
     */
    private int xstartpos = -1;
    private int ystartpos = -1;
    /**
     * Video mode animates the tour path growing over time; the fields below hold its progress
     * between frames and are cleared by stopVideoMode.
     */
    private boolean bVideoMode = false;
    /**
     * Path length added per elapsed millisecond; with 0.5, a frame 40 ms after the previous one
     * extends the drawn path by 20 units.
     */
    private double videoSpeed = 0.5;
    private long startVideoPrint = -1;
    private double videoPathLength = 0;
    private Path videoPath = null;
    /**
     * Cached map background for video mode, built once per zoom level so that frames only redraw
     * the path on top of it.
     */
    private BufferedImage videoMapImage = null;
    private int videoMapImageZoom = -1;
    private List<VideoMarker> videoMarkerList = null;
    /**
     * Index of the last video marker already shown; -1 means the first marker in the list is the
     * next one to wait for.
     */
    private int lastVideoMarkerIndex = -1;
    /**
     * Path length frozen while a marker is on screen; drawing resumes from it after the marker
     * delay.
     */
    private double lastVideoMarkerLength = 0;
    /**
     * Time a marker started being shown, or -1 when no marker is being shown.
     */
    private long lastVideomarkerDrawStart = -1;
    /**
     * How long, in milliseconds, each video marker stays on screen while the path stops growing.
     */
    private final long videoMarkerDelay = 2000;
    /**
     * Path length drawn in the previous frame; each frame adds its increment to this value.
     */
    private double lastlengthToPrint = 0;
    private long lastElapsed = 0;
    private final ContextMenuHandler cmh;
    /**
     * When non-null, the mapsforge background replaces tile drawing in printMap and the zoom
     * methods use its fixed limits of 1 and 19.
     */
    private MapsforgeBackground mapsforge;
    
    /**
     * Gives the monitor object of the mapsforge background, or null without one; the observer in
     * getImage notifies it when all tiles are done.
     */
    protected Object getWaitOn() {
    	return mapsforge==null ? null : mapsforge.waitOn; 
    }
    /**
     * Called from the GMMapPanel constructor after this class's field initializers have run, so
     * implementations can use backgroundBuf and qdtpBuf; fields of the subclass itself are not yet
     * assigned at that point.
     */
    protected abstract MapTileLoaderObserver defineMapTileLoaderObserver();

    /**
     * force the script to only print the currently selected day
     */
    public boolean bForceOnlyCurrentStage = false;

    /**
     * font for the ruler in the lower left corner
     */
    public final Font rulerfont = new Font("SansSerif", Font.BOLD, 12);

    /**
     * scale factor where the title element will show in the mouse tooltip
     */
    public final static double[] limitToolTip = new double[]
    {
        250,
        250,
        250,
        250,
        250,
        250,
        250,
        250,
        250,
        160,
        80,
        40,
        20,
        10,
        3,
        1,
        0.5,
        0.25,
        0.125,
        0.0625,
        0.03
    };

    /**
     * Application whose current tour, UI state, imported data and tile provider are read on each
     * paint.
     */
    public final TourenplanerApp tpa;
    /**
     * True when built with switchBySettings false; then printMap and paintQdtp skip the user's
     * suppress-map, suppress-passes and suppress-stage settings.
     */
    private final boolean ignoreVisibilitySettings;

    /**
     * Builds a panel that ignores the user's view-suppression settings.
     */
    public GMMapPanel(TourenplanerApp tpa) {
		this(tpa, false);
	}
    /**
     * Creates the tile-load observer first so it exists before updateTileProvider can pass it to a
     * mapsforge background, then attaches one listener for mouse, key, motion and wheel input.
     */
    public GMMapPanel(TourenplanerApp tpa, boolean switchBySettings) {
        this.tpa = tpa;
        ignoreVisibilitySettings = !switchBySettings;
        tileEventHandler = defineMapTileLoaderObserver();
        GMMapPanelListener listener = new GMMapPanelListener(this);
        addMouseListener(listener);
        addKeyListener(listener);
        addMouseMotionListener(listener);
        addMouseWheelListener(listener);
        // The print-section layer is always registered and is drawn last in paintQdtp whenever it
        // reports itself active.
        addLayer("PRINTSECTION", new PrintSectionsLayer(this));

        // The context menu handler shares the application's UI state with the tooltip logic in
        // contains.
        cmh = new ContextMenuHandler(this, tpa.uiState);
    }
    
    /**
     * Appends the layer to the draw order and registers it for lookup by key.
     */
    public void addLayer(String key, MapPanelLayer layer) {
        listLayer.add(layer);
        hsLayer.put(key, layer);
    }
    
    public MapPanelLayer getLayer(String key) {
        return hsLayer.get(key);
    }

    public Extent getExtent() {
        return extent;
    }

    public int getCurrentZoom() {
        return currentZoom;
    }

    /**
     * Swing calls this for hit tests and tooltips, so besides answering the hit test it sets the
     * tooltip text and colour as a side effect. It returns true over a landmark or a nearby path
     * and otherwise falls back to the panel bounds.
     */
    public boolean contains(int x, int y) {
        double limit;
        // Points outside the panel never match; the right and bottom edges themselves still count
        // as inside.
        if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
            return false;
        }

        Day day = tpa.getCurrentTour().getCurrentday();

        if (day != null)
        {
            // Any mouse movement inside the panel clears the day's mouse-over marker and repaints
            // the whole panel.
            if (day.getMouseOverMarker() != null) {
                day.resetMouseOverMarker();
                repaint();
                // ToDo: (nur) den umgebenden Ausschnitt neu zeichnen
            }
        }

        Landmark rcItem = null;
        Path rcPath = null;

        Point2D.Double point = screenToUser(new Position3D(x, y));

        // If the mouse moved less than 5 px in both directions from where the last tooltip item
        // was found, that item is reused and no new search runs.
        if ((tpa.uiState.lasttooltipitem != null)
                && (Math.abs(tpa.uiState.lasttooltip_x - x) < 5)
                && (Math.abs(tpa.uiState.lasttooltip_y - y) < 5)) {
            rcItem = tpa.uiState.lasttooltipitem;
        } else if (currentZoom >= 10) {
            tpa.uiState.lasttooltipitem = null;
            DrawSettings drawsettings = tpa.uiState.drawsettings;

            if (point != null) {
                rcItem =
                        MapList.getInstance().guessBestLandmarkFit(point.x,
                                        point.y, x, y, drawsettings, this);
                // Landmarks of type 3 never get a tooltip here.
                if (rcItem != null && rcItem.getType() == 3) {
                    rcItem = null;
                }

                // The path search tolerance depends on zoom; for example zoom 14 takes
                // limitToolTip[14] = 3, and zoom 0 or anything above 20 keeps 250.
                limit = 250d;
                if (0 < currentZoom && currentZoom <= 20) {
                    limit = limitToolTip[currentZoom];
                }
                rcPath = MapList.getInstance().guessBestPathFit(point.x,
                                point.y, false, limit, false, true);
            }

            // The position is stored only when a search ran, so the 5 px reuse test measures from
            // the last searched point.
            tpa.uiState.lasttooltip_x = x;
            tpa.uiState.lasttooltip_y = y;
        }

        if (rcItem != null) {
            UIManager.put("ToolTip.foreground", Color.black);
            setToolTipText(rcItem.getHTMLToolTipText());
            tpa.uiState.lasttooltipitem = rcItem;
            return true;
        } else if (rcPath != null) {
            if (point != null) {
                Object[] res;
                MatchPosition pointOnPath =
                        rcPath.getMatchPosition(new Position3D(point.x, point.y, 0));
                if (pointOnPath != null) {
                    Point2D pathPointScr =
                            userToScreen(new Position3D(pointOnPath.position
                                    .getX(), pointOnPath.position.getY()));
                    // distanceSq compares squared pixels, so 25 means the matched path point must
                    // lie within 5 screen pixels of the mouse to count.
                    double dist =
                            pathPointScr.distanceSq(new Point2D.Double(x, y));
                    if (dist > 25d) {
                        pointOnPath = null;
                    }
                }
                if (pointOnPath != null) {
                    res = rcPath.getHTMLToolTipText(pointOnPath);
                    // res[1] is read as a Double; a value of 10 or more switches the tooltip text
                    // to white, otherwise black.
                    UIManager.put("ToolTip.foreground",
                            (res[1] != null
                                    && ((Double) res[1]).doubleValue() >= 10) ?
                                    Color.white :
                                    Color.black);
                    // The tooltip text is changed only when the path supplies one; otherwise the
                    // previous text stays.
                    if (res[0] != null) {
                        setToolTipText((String) res[0]);
                    }
                }
                // Returns true once a path was found, even when no match point lies within 5 px.
                return true;
            } else {
                return false;
            }
        } else {
            setToolTipText(null);
            return super.contains(x, y);
        }
    }

    /**
     * Holds the map background (tiles or mapsforge); printMap draws it with the transparency fade.
     */
    WindowBuffer.MFWindowBuffer backgroundBuf=new WindowBuffer.MFWindowBuffer();
    /**
     * Holds the overlays drawn by paintQdtp; printMap composites it over the background without
     * fading.
     */
    WindowBuffer qdtpBuf=new WindowBuffer(true);

    /**
     * Clears the panel and draws the full map at panel size with the user's map transparency and
     * no explicit tour or day, so paintQdtp uses the application's current tour.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2;
        double mapTransparency = 1;

        g.getClipBounds();
        g2 = (Graphics2D) (g);
        g2.clearRect(0, 0, getWidth(), getHeight());
        mapTransparency = UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.getDouble();
        printMap(g2, getWidth(), getHeight(), null, null, false, mapTransparency, false, false, null);

        // zoomIn and zoomOut ignore requests while isZooming is set, so a zoom is accepted again
        // only after a paint has finished.
        isZooming = false;

    }

    /**
     * Shared converter to the grey colour space, used for greyscale printing of tiles.
     */
    private final static ColorConvertOp grayScaleConversionOp=new ColorConvertOp(
                    ColorSpace.getInstance(ColorSpace.CS_GRAY), null);

    /**
     * Observer from defineMapTileLoaderObserver, passed to every tile request and to the mapsforge
     * background so tile-load events reach this panel.
     */
    private final MapTileLoaderObserver tileEventHandler;

    /**
     * Draws one complete frame onto parentG2d at the given size. It first applies any pending
     * position or extent, then draws the background, then the overlays, and finally composites the
     * two buffers. Passing an enforcer marks a print run: tiles and overlays are then drawn
     * straight to parentG2d and tile-load failures are reported to it.
     */
    public void printMap(Graphics2D parentG2d, int width, int height,
            Tour tourToPrint, Day dayToPrint, boolean bGreyscale,
            double mapTransparency, boolean useCurrentDayColour,
            boolean drawMarker, MapTileLoadEnforcer enforcer)
    {
        MapTileProvider provider = tpa.currentMapTileProvider;

        // Without a tile provider and without mapsforge there is nothing to draw on, so the call
        // returns without drawing anything.
        if (provider == null && mapsforge == null) {
            return;
        }

        MapTileLoaderObserver repaintAggregator = tileEventHandler;
        
        // Pending requests take priority in this order: forcePos, then forceExtent, then the
        // first-draw fallback. forcePos is always consumed, but forceExtent is cleared only when
        // its bounds could be computed, so an extent without corners is tried again on the next
        // draw.
        if (forcePos != null) {
            calculateBoundsFromPosition(forcePos, width, height);
            forcePos = null;
            firstDrawToFallbackExtent = false;
        } else if (forceExtent != null) {
            if (calculateBoundsFromExtent(forceExtent, width, height)) {
                forceExtent = null;
                firstDrawToFallbackExtent = false;
            }
        } else if (firstDrawToFallbackExtent ) {
            Extent firstDrawExtent=Extent.parseStored();
            if (firstDrawExtent==null && mapsforge==null)
            		firstDrawExtent=provider.initialextent;
            if (firstDrawExtent==null)
            	firstDrawExtent=Extent.defaultExtent;
            // The flag stays true only if even that extent has no corners; both branches below set
            // it false anyway.
            firstDrawToFallbackExtent = !calculateBoundsFromExtent(firstDrawExtent, width, height);
        }

        long[] pixel;
        int offsetX;
        int offsetY;

        long pixel_x;
        long pixel_y;
        long tile_x;
        long tile_y;
        long tile_dx;
        long tile_dy;
        String copyright;
        GMDrawSettings gmdrawsettings;

        Graphics2D g2dTiles;
        Graphics2D g2dVectors;
        // In mapsforge mode the model is synced to this panel's zoom and centre first, and
        // mapsforge paints only when the background buffer hands out a graphics context.
        if (mapsforge!=null) {
            mapsforge.checkConfig();
            copyright = "openstreetmaps";
            gmdrawsettings = MapTileProviderList.getInstance().getDrawSettings();
            updateBackgroundModel();
            g2dTiles = backgroundBuf.getPaintTo(this, width, height, parentG2d);
            g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
            if (g2dTiles!=null) {
            	mapsforge.paint();
            } else {
                LOG.debug("mapsforge paint skipped {}", this);
            }
            firstDrawToFallbackExtent = false;
            
        } else {
            copyright = provider.copyright;
            gmdrawsettings = provider.getDrawSettings();
            // forceZoom is not reset here, so while it differs from -1 it replaces the zoom on
            // every draw.
            if (forceZoom != -1) {
                currentZoom = forceZoom;
            }
            firstDrawToFallbackExtent = false;

            // Clamps the zoom to the provider's range before the north-west corner is turned into
            // tile coordinates.
            ensureCurrentZoomIsInBounds(width, height);

            // Splits the north-west corner's pixel into a tile index and an offset inside that
            // tile. Example: pixel[0] = 1000 gives tile_x 3, tile_dx 232 and pixel_x 768. The
            // first tile column is then drawn at offsetX -232, so the corner lands on screen x 0.
            pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
            tile_x = pixel[0] / 256L;
            tile_dx = pixel[0] - tile_x * 256L;
            tile_y = pixel[1] / 256L;
            tile_dy = pixel[1] - tile_y * 256L;
            pixel_x = pixel[0] - tile_dx;
            pixel_y = pixel[1] - tile_dy;
            offsetX = (int) -tile_dx;
            offsetY = (int) -tile_dy;

            // When printing, both background and overlays go straight to the target; on screen
            // they go to the two buffers.
            if (enforcer != null) {
                g2dVectors=g2dTiles=parentG2d; // draw to given g2d for printing...
            } else {
                g2dTiles=parentG2d;
                g2dTiles = backgroundBuf.getPaintTo(this, width, height, parentG2d);
                g2dVectors = qdtpBuf.getPaintTo(this, width, height, parentG2d);
            }
            Graphics2D g2ForMap = g2dTiles;
            boolean bSkipMap = false;

            // When the background buffer returns no graphics context, tile drawing is skipped for
            // this frame.
            if (g2ForMap != null) {
                // Video mode renders the map once into videoMapImage per zoom level; later frames
                // set bSkipMap and reuse the image. zoomTo and dragGraphic clear it so that a new
                // area is rendered.
                if (bVideoMode) {
                    if (currentZoom != videoMapImageZoom) {
                        videoMapImage = null;
                    }
                    if (videoMapImage == null) {
                        videoMapImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        g2ForMap=videoMapImage.createGraphics();
                        videoMapImageZoom = currentZoom;
                    } else {
                        bSkipMap = true;
                    }
                }

                // With map suppression active, the background is plain white, or the cached video
                // image in video mode, and no tiles are requested.
                if (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean()) {
                    if (bVideoMode) {
                        g2ForMap.drawImage(videoMapImage, 0, 0, null);
                    } else {
                        g2ForMap.setColor(Color.white);
                        Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
                        g2ForMap.fill(rect);
                    }
                } else {
                    // On screen the whole background buffer is faded when it is drawn, so the
                    // tiles themselves are drawn unfaded.
                    if (!bSkipMap) {
                        // With an enforcer the tiles go straight to the target graphics, so the
                        // transparency is applied to each tile instead of to the buffer.
                        paintOnlineTiles(width, height, bGreyscale, enforcer == null ? 1d : mapTransparency, enforcer,
                                provider, repaintAggregator, tile_x, tile_y,
                                pixel_x, pixel_y, offsetX, offsetY, g2ForMap);
                    }
                    // The cached video background is copied into the tile buffer on every frame,
                    // whether it was just rendered or reused.
                    if (bVideoMode) {
                        g2dTiles.drawImage(videoMapImage, 0, 0, null);
                    }
                }
            }
        }
        
        // Overlays are drawn in both tile mode and mapsforge mode, onto whatever graphics the
        // overlay buffer or print run supplied.
        if (g2dVectors != null) {
            paintQdtp(width, height, tourToPrint, dayToPrint, useCurrentDayColour,
                    drawMarker, enforcer, gmdrawsettings, copyright, g2dVectors);
        }
        
        // Fades the background toward white: each colour channel becomes c*t + (1-t)*256, with
        // alpha unchanged because only three factors are given. With t = 0.6, black 0 becomes
        // 102.4 and white 255 is clamped to 255. Values of 0.99 or more count as opaque and use no
        // op.
        RescaleOp rop=null;
        if (mapTransparency<0.99d) {
        	float self=(float)mapTransparency;
        	float rest=1f-self;
        	float offset=rest*256f;
        	float a[]={ self, self, self},
        			b[]={ offset, offset, offset};
			//set up the op
        	rop=new RescaleOp(a,b, null);
        }
        
        // The background is drawn first with the fade, then SrcOver is set so the unfaded overlays
        // blend on top; swapping the order would hide the overlays under the map.
        backgroundBuf.paintTo(parentG2d, rop);
        parentG2d.setComposite(AlphaComposite.SrcOver);
        qdtpBuf.paintTo(parentG2d, null);

    }

    /**
     * Drawing settings owned by this panel, reused across frames; paintQdtp resets the label area
     * and recomputes the scale on each call.
     */
    private DrawSettings drawsettings=new DrawSettings();
    /**
     * Provider seen at the last updateTileProvider call; a non-null value there switches mapsforge
     * off.
     */
    MapTileProvider currentMapTileProvider;
	private void paintQdtp(int width, int height, Tour tourToPrint,
			Day dayToPrint, boolean useCurrentDayColour, boolean drawMarker,
			MapTileLoadEnforcer enforcer, GMDrawSettings gmdrawsettings,
			String copyright, Graphics2D g2)
	{
		
		Extent tileExtent;
		long[] pixel;
		long offsetx;
		long offsety;
		long timestamp;
		drawCopyright(g2, copyright, width, height);
		drawRuler(g2, width, height);

		tileExtent = new Extent();
		tileExtent.include(ul);
		tileExtent.include(lr);

		// Scale is 256 divided by the longitude width of the view; a view 0.5 degrees wide gives
		// 512. printLoadedMaps shows type 3 landmarks only from 600 upward.
		drawsettings.scale =  (256.0
				/ (tileExtent.getUr().getX() - tileExtent.getLl().getX()));

		// The occupied-label area starts empty each frame so that label placement in the drawing
		// calls starts fresh.
		drawsettings.textLabels = new Area(new Rectangle(0, 0, 0, 0));
		drawsettings.textLabelCount = 0;
		drawsettings.setConnectionStateMode(17);
		drawsettings.setShowNotAcceptedRoads(tpa.uiState.drawsettings
				.isShowNotAcceptedRoads());
		drawsettings.setShowOnlyCurrentStage(tpa.uiState.drawsettings
				.isShowOnlyCurrentStage()
				|| bForceOnlyCurrentStage);

		MercatorProjection projection = MercatorProjection.getInstance();

		// World pixel of the north-west corner at the current zoom; the drawing calls receive it
		// as the origin to subtract, as userToScreen does.
		pixel = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
		offsetx = pixel[0];
		offsety = pixel[1];

		// Each video frame grows the drawn length by elapsed time times videoSpeed, pauses for
		// videoMarkerDelay at each marker's distance, and schedules the next frame with repaint.
		if (bVideoMode) {
			timestamp = System.currentTimeMillis();
			long elapsed = timestamp - startVideoPrint;

			boolean bDrawVideoMarker = false;
			VideoMarker nextVideomarker = null;

			double lengthToPrint = lastlengthToPrint
					+ (elapsed - lastElapsed) * videoSpeed;
			lastElapsed = elapsed;
			
			// A marker is checked only while markers remain after lastVideoMarkerIndex.
			if (videoMarkerList != null && videoMarkerList.size() > 0
					&& lastVideoMarkerIndex < videoMarkerList.size() - 1) {
				nextVideomarker = videoMarkerList.get(lastVideoMarkerIndex+1);

				// When the length passes the next marker, the first frame records the start time
				// and freezes the length. Frames within 2000 ms keep showing the marker. The first
				// frame after that advances the index.
				if (lengthToPrint > nextVideomarker.getDistance()) {
					if (lastVideomarkerDrawStart == -1) {
						lastVideomarkerDrawStart = System.currentTimeMillis();
						bDrawVideoMarker = true;

						lastVideoMarkerLength = lengthToPrint;
					} else if (System.currentTimeMillis()
							- lastVideomarkerDrawStart < videoMarkerDelay) {
						bDrawVideoMarker = true;
					} else {
						lastVideoMarkerIndex++;
						lastVideomarkerDrawStart = -1;

						// Both time bases shift by the delay, which leaves the per-frame
						// difference elapsed - lastElapsed unchanged, and the length resumes from
						// the frozen value, so the time spent on the marker adds no path length.
						startVideoPrint += videoMarkerDelay;
						lastElapsed -= videoMarkerDelay;
						lengthToPrint = lastVideoMarkerLength;

					}
				}
			}

			// While a marker is shown, lastElapsed still advances but the length stays frozen, so
			// the path resumes exactly where it stopped.
			if (bDrawVideoMarker) {
				lengthToPrint = lastVideoMarkerLength;
			}
			lastlengthToPrint = lengthToPrint;
			// The path is cut to the current length, drawn in red, and its last point is marked
			// with a yellow bullet symbol.
			Path cuttedPath = videoPath.cutToLength(lengthToPrint);

			if (cuttedPath != null && cuttedPath.getPoints().size() > 0) {
				g2.setColor(Color.red);
				GMTileGenerator.drawPath(g2, cuttedPath, tileExtent, currentZoom,
						projection, offsetx, offsety, gmdrawsettings
						.getStroke("STROKE_SELECTEDGPS"));

				Position3D lastpos = cuttedPath.getPoints().get(
						cuttedPath.getPoints().size() - 1);

				Landmark endPos = new UserLandmark(
						lastpos.getX(), lastpos.getY(), 0);

				endPos.drawSymbolsGM(g2, gmdrawsettings, ImageProvider
						.getBufferedImage("bullet_ball_yellow.gif"),
						null, endPos.getType(), currentZoom, projection,
						offsetx, offsety);

			}

			if (bDrawVideoMarker) {
				Point2D.Double pos = nextVideomarker.getPos();

				Point2D scrpos = userToScreen(pos);
				nextVideomarker.draw(g2, scrpos);
			}

			// A 10 ms pause between frames limits the repaint loop; an interruption is ignored.
			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}

			// The next frame is requested only while the drawn length is below the path's
			// estimated length times 1000, so the animation stops by itself at the end of the
			// path.
			if (lengthToPrint < videoPathLength * 1000)
			{
				repaint();
			}

		} else if (dayToPrint == null && tourToPrint == null) {
			ZoomLevelStyle style=new ZoomLevelStyle();

			if (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean()) {
				printLoadedPasses(g2, style, null, drawsettings, gmdrawsettings);
			} else {
				printLoadedMaps(g2, style, null, drawsettings, gmdrawsettings);
			}
		}

		// draw highlighted landmarks in orange
        List<Landmark> taggedLandmarks=tpa.uiState.taggedLandmarks;
        // Tagged landmarks inside the view are drawn enlarged to size 10 with an orange pin, and
        // each one's own size is restored afterwards.
        for (Landmark item : taggedLandmarks) {
			if (isInExtent(item.getPosition())) {
				int oldsize = item.getSize();
				item.setSize(10);
				item.drawGM(g2, drawsettings, MercatorProjection.getInstance(),
						currentZoom,
						null, null, null, offsetx, offsety, false,
						ImageProvider.getBufferedImage("pin_orange.gif"),
						null);
				item.setSize(oldsize);
			}
		}

		// draw imported gps-tracks
		ImportedData importdata = tpa.importeddata;
		if (importdata != null && importdata.isVisible()) {
			List<ImportedPath> listGPS = importdata.getImportedPaths();
			ImportedPath selected = importdata.getSelectedPath();
			Path path;

			// -1 means all imported tracks are shown; otherwise only the first iShowUpTo of them.
			int iShowUpTo = importdata.getVisibleUpTo();

			if (iShowUpTo == -1) {
				iShowUpTo = listGPS.size();
			}

			for (int i = 0; i < iShowUpTo; i++) {
				path = listGPS.get(i).getPath();
				if (selected == null || selected.getPath() != path) {
					// Unselected tracks alternate between two colours by index so that
					// neighbouring tracks can be told apart.
					if (i % 2 == 0) {
						g2.setColor(gmdrawsettings.gps_nonselectedpath_color);
					} else {
						g2.setColor(gmdrawsettings.gps_nonselectedpath_color2);
					}
					GMTileGenerator.drawPath(g2, path, tileExtent,
							currentZoom, projection, offsetx, offsety,
							gmdrawsettings
							.getStroke("STROKE_NONSELECTEDGPS"));
				}
			}

			// The selected track is left out of the loop and drawn afterwards so it lies on top,
			// unless the import data suppresses it.
			if (selected != null && !importdata.isSuppressPath()) {
				g2.setColor(gmdrawsettings.gps_selectedpath_color);
				GMTileGenerator.drawPath(g2, selected.getPath(), tileExtent,
						currentZoom, projection, offsetx, offsety,
						gmdrawsettings
						.getStroke("STROKE_SELECTEDGPS"));
			}
		}

		// The GPS-edit landmark is drawn with the shared UI draw settings rather than this panel's
		// own ones.
		Landmark gpsEditLandmark = tpa.uiState.gpsEditLandmark;
        if (gpsEditLandmark != null) {
        	gpsEditLandmark.drawGM(
					g2,
					tpa.uiState.drawsettings,
					projection,
					currentZoom,
					null,
					null,
					null,
					offsetx, offsety, false, ImageProvider
					.getBufferedImage("bullet_ball_grey.gif"),
					null);
        }

		// An explicit tour or day, as given for printing, or the suppress-stage setting takes this
		// branch; with suppress-stage and neither given, no stage is drawn at all.
		if (tourToPrint != null || dayToPrint != null
				|| (!ignoreVisibilitySettings && UserSettings.getInstance().key_VIEW_SUPPRESSSTAGE.getBoolean())) {
			if (tourToPrint != null) {
				Day day, oldcurrent;

				oldcurrent = tourToPrint.getCurrentday();
				// Each day is made the tour's current day in turn while it draws, and the previous
				// current day is restored afterwards.
				for (int i = 0; i < tourToPrint.getSize(); i++) {
					day = tourToPrint.getDay(i);
					tourToPrint.setCurrentday(day);
					day.drawGM(false, enforcer != null, useCurrentDayColour,
							drawMarker, currentZoom, tileExtent, drawsettings,
							gmdrawsettings, offsetx, offsety, projection, g2);
				}
				tourToPrint.setCurrentday(oldcurrent);

			} else if (dayToPrint != null) {
				dayToPrint.drawGM(true, enforcer != null, useCurrentDayColour,
						drawMarker, currentZoom, tileExtent, drawsettings,
						gmdrawsettings, offsetx, offsety, projection, g2);
			}

		} else {
			Tour tour = tpa.getCurrentTour();

			if (dayToPrint != null) {
				dayToPrint.drawGM(true, enforcer != null, true, true,
						currentZoom, tileExtent, drawsettings, gmdrawsettings,
						offsetx, offsety, projection, g2);
			} else {
				// Without an explicit tour or day, the application's current tour is drawn with
				// its current day.
				tour.drawGM(tour.getCurrentday(), g2, tpa.uiState.drawsettings,
						tileExtent, currentZoom, projection, offsetx, offsety,
						gmdrawsettings, enforcer != null);
			}
		}

		// Paths selected in the UI are drawn with one shared stroke on top of the tour.
		List<Path> selectedPaths = tpa.uiState.getSelectedPaths();
		if (selectedPaths.size() > 0) {
			g2.setColor(gmdrawsettings.map_selectedpath_color);
			Stroke selectedPathStroke = gmdrawsettings
					.getStroke("STROKE_SELECTEDPATH");
			for (Path path : selectedPaths) {
				GMTileGenerator.drawPath(g2, path, tileExtent, currentZoom,
						projection, offsetx, offsety, selectedPathStroke);
			}
		}

		// draw the active additional layers
		for (MapPanelLayer layer : listLayer) {
			// Layers are drawn in the order they were added, and only when active.
			if (layer.isActive()) {
				layer.printGMMap(g2, width, height);
			}
		}
		
	}
	/**
	 * Draws the grid of 256 px tiles that covers width by height, starting at the given offset of
	 * the north-west corner. Each cell may get a base tile and, with map shading on, a hillshade
	 * tile on top. When the transparency is below 0.99 every tile is faded through a reusable
	 * temporary image.
	 */
	private void paintOnlineTiles(int width, int height, boolean bGreyscale,
			double mapTransparency, MapTileLoadEnforcer enforcer, MapTileProvider provider,
			MapTileLoaderObserver repaintAggregator, long tile_x,
			long tile_y, long pixel_x, long pixel_y, int offsetX,
			int offsetY, Graphics2D g2ForMap)
	{
		boolean isMapShading = UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean();
		MapTileProvider hillshadeprovider = isMapShading ? MapTileProviderList.getInstance().hillshadeProvider : null;
		
		Image image;
		Icon icon;
		int idx_x;
		int idx_y;
		LoadedTile ti;
		BufferedImage tempImage=null;
		Graphics2D tempGraphics=null;
		RescaleOp rop=null;
		// Unlike the buffer fade in printMap, four factors also scale alpha: with t = 0.5, colour
		// 0 becomes 128 and alpha 255 stays at 255 after clamping.
		if (mapTransparency<0.99d) {
			float fact, fL, fR;
			fact = (float)mapTransparency;
			fL=1f-fact;
			fR=fL*256f;
		    float[] a={fact,	fact, fact, fact},
		    		b={ fR, fR, fR, fR};

			//set up the op
	     rop=new RescaleOp(a,b, null);
		}

		// pixel_x/pixel_y stay the origin, tiles are addressed by their index
		for (idx_x = 0; offsetX < width; 
				tile_x++, offsetX += 256, idx_x++) 
		{
			// The row offset and tile row restart for every column, while tile_x and offsetX
			// advance with the outer loop.
			int offsetY2 = offsetY;
			long tile_y2 = tile_y;
			for (idx_y = 0; 
					offsetY2 < height; tile_y2++, offsetY2 += 256, 
					idx_y++) 
			{
				// Columns and rows advance 256 px at a time until they pass width or height. The
				// quadkey is derived from the fixed pixel origin plus the tile index, while
				// tile_x and tile_y2 count up alongside.
				String quadkey=QuadTreeTileSystem.PixelXYToQuadKey(
						pixel_x+idx_x*256, 
						pixel_y+idx_y*256, currentZoom); 
				// Only tiles with status 2 are drawn; tiles in any other state leave their cell
				// empty in this frame.
				ti = provider.getImage(tile_x, tile_y2, quadkey, currentZoom,
						repaintAggregator, enforcer);
				if (ti != null && ti.getStatus() == 2) {
					icon = ti.getIcon();
					if (icon == null) {
						// A tile with status 2 but no icon counts as failed, and only a print run
						// (with an enforcer) is told.
						if (enforcer != null) {
							enforcer.onFailedToLoad();
						}
					} else {
						image = ((ImageIcon) icon).getImage();
						if (image != null) {
							
							if (bGreyscale) {
								image = ImageUtils.greyScale(image, grayScaleConversionOp);
							}
		
							// A width of -1 means the image size is not known yet, so the tile is
							// skipped.
							if (image.getWidth(null) != -1) {
								// The op-taking drawImage accepts only a BufferedImage, so the
								// tile is first copied into tempImage.
								if (rop != null ) {
									// tempImage is reused for tiles of the same size and cleared
									// with the CLEAR composite first, so pixels of the previous
									// tile cannot show through transparent areas.
									if (tempImage != null
											&& tempImage.getWidth()==image.getWidth(null) 
											&& tempImage.getHeight()==image.getHeight(null))
									{
										tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
										tempGraphics.setColor(Color.BLACK);
										tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
										tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
										
									} else {
										tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
										if (tempGraphics!=null)
											tempGraphics.dispose();
										tempGraphics= tempImage.createGraphics();
									}
									tempGraphics.drawImage(image, 0, 0, 
										image.getWidth(null), image.getHeight(null), null);
									g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
								} else
									g2ForMap.drawImage(image, offsetX, offsetY2, null);
							}
						}
					}
				}
				// Falls ein alternativer Provider der Kacheln ein zusätzliches halb-opakes Layer zeichnen soll, wird dieser hier abgefragt
				LoadedTile shadeTile=hillshadeprovider==null ? null : hillshadeprovider.getImage(
						tile_x, tile_y2, quadkey, currentZoom, 
						repaintAggregator, enforcer);
				// The hillshade tile is processed like the base tile and drawn over it in the same
				// cell, sharing tempImage.
				if (shadeTile != null && shadeTile.getStatus() == 2) {
					icon = shadeTile.getIcon();
					if (icon != null) {
						image = ((ImageIcon) icon).getImage();
						if (image!=null) {
							if (bGreyscale) {
								image = ImageUtils.greyScale(image, grayScaleConversionOp);
							}
							if (image.getWidth(null) != -1) {
								if (rop!=null) {
									if (tempImage != null
											&& tempImage.getWidth()==image.getWidth(null) 
											&& tempImage.getHeight()==image.getHeight(null))
									{
										tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR));
										tempGraphics.setColor(Color.BLACK);
										tempGraphics.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
										tempGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
										
									} else {
										tempImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
										tempGraphics= tempImage.createGraphics();
									}
									tempGraphics.drawImage(image, 0, 0, 
										image.getWidth(null), image.getHeight(null), null);
									g2ForMap.drawImage(tempImage, rop, offsetX, offsetY2);
								} else
									g2ForMap.drawImage(image, offsetX, offsetY2, null);
							}
						}
					}
				}
			}
		}
	}
    /**
     * Draws the loaded maps whose region overlaps the view. A first pass draws all their paths, a
     * second pass draws their landmarks by type, and region and country borders come last, so
     * landmarks lie above paths. Stroke and colour are restored at the end.
     */
    private boolean printLoadedMaps(Graphics2D g2, ZoomLevelStyle style,
            String mode, DrawSettings settings, GMDrawSettings gmdrawsettings)
    {
        boolean rc = false;
        Extent tileExtent;
        List<Map> maplist;
        List<Border> borderlist;
        List<Border> regionborderlist;
        List<Landmark> landmarks;
        List<Path> pathlist;
        Map map;
        Landmark mark;
        Extent regionextent;
        Stroke oldstroke;
        Stroke forceStroke;
        Stroke regionStroke;
        Color oldcolor;
        Color oldcolor2;
        boolean bShowText;

        MercatorProjection projection = MercatorProjection.getInstance();

        long[] pixel = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        System.currentTimeMillis();
        long offsetx = pixel[0];
        long offsety = pixel[1];

        oldstroke = g2.getStroke();
        oldcolor = g2.getColor();

        tileExtent = new Extent();
        tileExtent.include(ul);
        tileExtent.include(lr);

        maplist = TourenplanerEngine.getLoadedMaps().getList();
        borderlist = TourenplanerEngine.getInstance().getBorderlist();
        regionborderlist = TourenplanerEngine.getInstance().getRegionborderlist();

        DrawSettings mappanel_drawsettings = tpa.uiState.drawsettings;
        int markPathMode=mappanel_drawsettings.getMarkPathMode();
        for (int j = 0; j < maplist.size(); j++) {
            map = maplist.get(j);

            regionextent = map.getRegion().getBoundary().getExtent();
            
            if (!tileExtent.isDisjunct(regionextent)) {
                forceStroke = null;
                pathlist = map.getPaths();
                for (int i = 0; i < pathlist.size(); i++) {
                    Path path = pathlist.get(i);
                    // Paths marked as split are skipped.
                    if (path.isSplit()) {
                        continue;
                    }
                    // Reads as A or (B and C). With not-accepted roads shown, every path passes.
                    // Otherwise a positive state must reach the accepted threshold (state 0 or
                    // below always passes), and ferries with value 1 need the accept-ferry
                    // setting. For example, with a threshold of 30, state 20 is hidden and state 0
                    // is shown.
                    if (settings.isShowNotAcceptedRoads()
							|| (path.getState() > 0 ? path	.getState() >= UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get() : true) 
									&& (path.getFerry() != 1 ? true : UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean())){
                        boolean bDontDrawRegular=false;
                        
                        // In mark mode, marked paths get the highlight colour and stroke; unmarked
                        // ones are skipped when non-highlighted paths are suppressed, and
                        // otherwise drawn normally.
                        if (markPathMode != 0) {
                            if (path.isMarked(markPathMode, mappanel_drawsettings)) {
                                g2.setColor(gmdrawsettings.map_highlightedpath_color);
                                forceStroke =
                                        gmdrawsettings
                                                .getStroke("STROKE_HIGHLIGHTEDPATH");
                                bDontDrawRegular = true;
                            } else if (mappanel_drawsettings
                                    .isSuppressNonHighlightedPaths()) {
                                continue;
                            }
                        }

                        if (!bDontDrawRegular)  {
                            // States 1 to 49 are drawn in the unpaved style, so 30 is unpaved
                            // while 0 and 50 use the normal path style.
                            if (path.getState() > 0 && path.getState() < 50) {
                                g2
                                        .setColor(gmdrawsettings.map_unpavedpath_color);
                                forceStroke =
                                        gmdrawsettings
                                                .getStroke("STROKE_UNPAVEDPATH");
                            } else {
                                g2.setColor(gmdrawsettings.map_path_color);
                                forceStroke =
                                        gmdrawsettings
                                                .getStroke("STROKE_PATH");
                            }
                        }
                        
                        GMTileGenerator.drawPath(g2, path, tileExtent,
                                currentZoom, projection, offsetx, offsety,
                                forceStroke);
                    }
                }
            }
        }
        
		// Maps auf OM einzeichnen...
		for (int j = 0; j < maplist.size(); j++) {
			map = maplist.get(j);

            regionextent = map.getRegion().getBoundary().getExtent();
            if (!tileExtent.isDisjunct(regionextent)) {
                // at first draw the landmarks of type 1
                landmarks = map.getLandmarks();
                oldcolor2 = g2.getColor();
                for (Iterator<Landmark> itLand = Nullsafe.iterable(landmarks).iterator(); itLand.hasNext();) {
                    mark = itLand.next();
                    // Type 1 landmarks outside the visible extent are skipped; the others are
                    // drawn with a text background.
                    if (mark.getType() != 1 || !extent.contains(mark.getPosition()))
						continue;
                    mark.drawGM(g2, settings, projection, currentZoom,
                            Color.white,
                            gmdrawsettings.col_text_color,
                            gmdrawsettings.col_text_backgroundcolor,
                            offsetx, offsety, true, null, gmdrawsettings);
                }

                // then draw the landmarks of type 2
                for (Landmark value : Nullsafe.iterable(landmarks)) {
                    mark = value;
                    if (mark.getType() != 2 || !extent.contains(mark.getPosition())) {
                        continue;
                    }

                    mark.drawGM(g2, settings, projection, currentZoom,
                            Color.white, style.passColor, null, offsetx,
                            offsety, gmdrawsettings.map_site_showtext, null,
                            gmdrawsettings);
                }

                // Type 3 landmarks appear only at scale 600 or more, that is, when the view is at
                // most about 0.43 degrees of longitude wide (256 / 600). Bit 0x100 of the text
                // mode decides whether their text is shown.
                if (settings.scale >= 600d) {
                    bShowText =
                            (tpa.uiState.drawsettings.getTextDisplayMode() & 0x100) != 0;
                    settings.setTextDisplayMode(tpa.uiState.drawsettings.getTextDisplayMode());
                    for (Landmark item : Nullsafe.iterable(landmarks)) {
                    	if (item.getType() != 3 || !extent.contains(item.getPosition()))
    						continue;
                        mark = item;
                        mark.drawGM(g2, settings, projection, currentZoom,
                                Color.white, style.passColor, null, offsetx,
                                offsety, bShowText, null, gmdrawsettings);
                    }
                }
                g2.setColor(oldcolor2);
            }
        }
        

        // Region borders need zoom 8 or more and are drawn before the borders of the next list,
        // which already appear from zoom 4; paths without a valid extent are skipped.
        if (gmdrawsettings.map_border_draw) {
            g2.setColor(gmdrawsettings.map_regionborder_color);
            regionStroke =
                    gmdrawsettings
                            .getStroke("STROKE_REGIONBORDER");
            if (currentZoom >= 8) {
                for (Path path : Nullsafe.iterable(regionborderlist)) {
                    if (path.getExtent() != null && path.getExtent().isValid()) {
                        GMTileGenerator.drawPath(g2, path, tileExtent,
                                currentZoom, projection, offsetx, offsety,
                                regionStroke);
                    }
                }
            }
            if (currentZoom >= 4) {
                g2.setColor(gmdrawsettings.map_border_color);
                regionStroke =
                        gmdrawsettings
                                .getStroke("STROKE_BORDER");
                for (Border path : Nullsafe.iterable(borderlist)) {
                    if (path.getExtent() != null && path.getExtent().isValid()) {
                        GMTileGenerator.drawPath(g2, path, tileExtent,
                                currentZoom, projection, offsetx, offsety,
                                regionStroke);
                    }
                }
            }
        }

        g2.setStroke(oldstroke);
        g2.setColor(oldcolor);
        
        return rc;
    }


    /**
     * Reduced form of printLoadedMaps used when the suppress-passes setting is on: for each loaded
     * map overlapping the view it draws only type 1 landmarks inside the extent, and it returns
     * false.
     */
    private boolean printLoadedPasses(Graphics2D g2, ZoomLevelStyle style,
            String mode, DrawSettings settings, GMDrawSettings gmdrawsettings)
    {
        Extent tileExtent;
        List<Map> maplist;
        List<Landmark> landmarks;
        Landmark mark;
        Color oldcolor;
        Color oldcolor2;

        MercatorProjection projection = MercatorProjection.getInstance();

        long[] pixel = projection.fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        long offsetx = pixel[0];
        long offsety = pixel[1];

        oldcolor = g2.getColor();

        tileExtent = new Extent();
        tileExtent.include(ul);
        tileExtent.include(lr);

        maplist = TourenplanerEngine.getLoadedMaps().getList();
        for (int j = 0; j < maplist.size(); j++) {
            Map map = maplist.get(j);

            Extent regionextent = map.getRegion().getBoundary().getExtent();
            if (!tileExtent.isDisjunct(regionextent)) {
                // draw only the landmarks of type 1
                landmarks = map.getLandmarks();
                oldcolor2 = g2.getColor();
                for (Iterator<Landmark> i = Nullsafe.iterable(landmarks).iterator(); i.hasNext();) {
                    mark = i.next();
                    if (mark.getType() != 1) {
                        continue;
                    }

                    if (extent.contains(mark.getPosition())) {
                        mark.drawGM(g2, settings, projection, currentZoom,
                                Color.white,
                                gmdrawsettings.col_text_color,
                                gmdrawsettings.col_text_backgroundcolor,
                                offsetx, offsety, true, null, gmdrawsettings);
                    }
                }

                g2.setColor(oldcolor2);

            }
        }
        g2.setColor(oldcolor);

        return false;
    }



    /**
     * Fits the extent into width by height through the static overload. On success it adopts the
     * new zoom, writes ul and lr and replaces extent. On a null extent or missing corners it
     * returns false and leaves all state unchanged.
     */
    public boolean calculateBoundsFromExtent(Extent ext, int width, int height)
    {
    	BoundsRecalcResult res = calculateBoundsFromExtent(currentZoom, ext, width, height);
		if (res==null)
			return false;
    	
    	currentZoom = res.zoom;
		extent= res.getAsExtentAndWriteToUlLr(ul, lr);
		return true;
	}
    /**
     * Result of fitting an extent: a zoom plus north-west and south-east corners. The constructor
     * takes arrays in [lat, lng] order and stores index 1 as x and index 0 as y.
     */
    public static class BoundsRecalcResult {
    	private double ulx, uly;
    	private double lrx, lry;
    	private int zoom;

		public BoundsRecalcResult(int currentZoom, double ul[], double lr[]) {
			super();
			this.zoom=currentZoom;
			this.ulx=ul[1];
			this.uly=ul[0];
			this.lrx=lr[1];
			this.lry=lr[0];
		}
    	
    	/**
    	 * Writes the corners into the given positions, or creates new ones when null, and returns
    	 * an extent spanning both.
    	 */
    	public Extent getAsExtentAndWriteToUlLr(Position3D ul, Position3D lr) {
    		
    		if (ul==null)
    			ul=new Position3D(ulx, uly);
    		else
    			ul.setLocation(ulx, uly);
    			
    		if (lr==null)
    			lr=new Position3D(lrx, lry);
    		else
    			lr.setLocation(lrx, lry);
    		Extent extent=new Extent();
    	    extent.include(ul);
    	    extent.include(lr);
    	    return extent;
    	}
     	public int getZoom() {
    		return zoom;
    	}
    }
    /**
     * Finds the zoom at which ext fits into width by height and centres it. Starting from
     * currentZoom, it halves the pixel span and lowers the zoom until both sides fit. It then
     * doubles and raises while both sides fit twice over below zoom 19. Example: a span of 3000 by
     * 1000 px at zoom 14 in 800 by 600 gives 1500 by 500 at zoom 13, then 750 by 250 at zoom 12,
     * where the doubling test fails on 750. Returns null without corners.
     */
    public static BoundsRecalcResult calculateBoundsFromExtent(int currentZoom,
    			Extent ext, int width, int height) 
    {
    	if (ext==null)
    		return null;
    	Position3D ll = ext.getLl();
    	Position3D ur = ext.getUr();
        if (ll==null || ur==null)
        	return null;


        long[] pixel1 = MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
        long[] pixel2 = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);
        double distx= Math.abs( pixel1[0]- pixel2[0]), 
			disty= Math.abs( pixel1[1]- pixel2[1]);
        while (/* nicht passend */distx >= width+0.001 || disty >= height+0.001) {
            distx /= 2;
            disty /= 2;
            currentZoom--;
        }
        while (/* noch klein genug */distx < width / 2d-0.001 && disty < height / 2d-0.001	&& currentZoom < 19)
        {
            distx *= 2;
            disty *= 2;
            currentZoom++;
        }
        // The spans are measured again at the final zoom so that centring uses real pixel
        // distances, not the values rounded by repeated halving.
        pixel1=MercatorProjection.getInstance().fromLatLngToPixel(ll.getY(), ll.getX(), currentZoom);
        pixel2 = MercatorProjection.getInstance().fromLatLngToPixel(ur.getY(), ur.getX(), currentZoom);
        distx = Math.abs(pixel1[0] - pixel2[0]);
        disty = Math.abs(pixel1[1] - pixel2[1]);

        // The north-west corner combines the latitude of ur with the longitude of ll.
        long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(
                ur.getY(), ll.getX(), currentZoom);

        // The leftover space is split evenly: with width 800 and span 750, the corner sits 25 px
        // inside, so ul lies 25 px to the left and lr reaches 800 px right of ul.
        int offsetX = (int) (width - distx) / 2;
        int offsetY = (int) (height - disty) / 2;

        double[] ul = MercatorProjection.getInstance().fromPixelToLatLng(
                pixel[0] - offsetX, pixel[1] - offsetY, currentZoom);
        double[] lr = MercatorProjection.getInstance().fromPixelToLatLng(
                pixel[0] - offsetX + width, pixel[1] - offsetY + height,
                currentZoom);
        
        return new BoundsRecalcResult(currentZoom, ul, lr);
	}

    /**
     * Centres the view on pos at the current zoom without changing the zoom. With width 801, ul
     * lies 400 px left of pos and lr 401 px right of it, so the span is always exactly width by
     * height.
     */
    private void calculateBoundsFromPosition(Position3D pos, int width,
            int height)
    {
        long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(
                pos.getY(), pos.getX(), currentZoom);

        double[] ul = MercatorProjection.getInstance().fromPixelToLatLng(
                pixel[0] - (width / 2), pixel[1] - (height / 2), currentZoom);
        double[] lr = MercatorProjection.getInstance().fromPixelToLatLng(
                pixel[0] - (width / 2) + width,
                pixel[1] - (height / 2) + height, currentZoom);

        this.ul.setLocation(ul[1], ul[0]);
        this.lr.setLocation(lr[1], lr[0]);
        extent = new Extent();
        extent.include(this.ul);
        extent.include(this.lr);
    }

    /**
     * A tile provider in the application switches this panel to tile mode and drops mapsforge.
     * Without one, a mapsforge background is created once, sized to maxDimension and drawing into
     * backgroundBuf with this panel's observer; an existing one is kept.
     */
    public void updateTileProvider(Dimension maxDimension) {
        if (tpa.currentMapTileProvider!=currentMapTileProvider) {
        }
        currentMapTileProvider = tpa.currentMapTileProvider;
		if (currentMapTileProvider!=null) {
            setMapsforgeBackground(null);
		} else if (mapsforge == null) {
			{
				MapsforgeBackground background = new MapsforgeBackground(
						tpa.mapsForgeConfig, maxDimension, backgroundBuf, tileEventHandler);
				setMapsforgeBackground(background);
			}
            
		}
	}

	/**
     * return the current screen as graphics
     *
     * @param width
     *            with of the desired image
     * @param height
     *            height of the desired image
     * @param tour
     *            tour to print
     * @param day
     *            day to print
     * @param bGreyscale
     *            make the image grey
     * @param mapTransparency
     *            alpha-value the printed tiles should have
     * @param forceExtent
     *            Extent to draw (if null then use the extent of day or tour)
     * @param useCurrentDayColour
     *            draw each day of a tour in specific colour (only relevant if
     *            tour is set)
     * @param drawMarker
     *            draw the day marker
     * @param enforcer
     *            callback informed about tiles that failed to load
     * @return the graphics as BufferedImage
     */
    public static BufferedImage getImage(int width, int height, Tour tour,
            Day day, boolean bGreyscale, double mapTransparency,
            Extent forceExtent, boolean useCurrentDayColour,
            boolean drawMarker, MapTileLoadEnforcer enforcer)
    {
    	// The image starts white, so areas without tiles print white.
    	BufferedImage img=new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2=img.createGraphics();
        Paint oldpaint = g2.getPaint();
        g2.setPaint(Color.white);
        g2.setBackground(Color.white);
        g2.fill3DRect(0, 0, width, height, true);
        g2.setPaint(oldpaint);

        TourenplanerApp tpa=TourenplanerApp.getApplicationInstance();
        GMMapPanel panel;
        // Throwaway panel whose observer redraws the whole picture into the same g2 for every tile
        // event, so tiles that arrive later still reach the image.
        panel=new GMMapPanel(tpa) {
			@Override
			protected MapTileLoaderObserver defineMapTileLoaderObserver()
            {
                // reprint the whole image whenever tiles were created
                return new MapTileLoaderObserverFullRepaint()
                {
                	protected void doOnTileCreated(Boolean complete)
                    {
	                    // complete FALSE is logged as the last redraw, and TRUE or null as
	                    // partial; the redraw itself is the same in both cases.
	                    final boolean intermediate = !Boolean.FALSE.equals(complete);
						LOG.debug("REPRINTING for {}", (intermediate ? "partial" : "last"));
	                    printMap(g2, width, height, tour, day, bGreyscale, mapTransparency, useCurrentDayColour, drawMarker, enforcer);
	                    LOG.debug("REPRINTED  for {}", (intermediate ? "partial" : "last"));
	                }

					@Override
                    protected void doOnAll()
                    {
                    	// Wakes a thread waiting on the mapsforge monitor once all tiles are done;
                    	// notify must run while holding that monitor.
                    	final Object waitOn = getWaitOn();
                    	            LOG.debug("DONE for last tile {}", waitOn);
                    	            if (waitOn!=null) {
                    	            	synchronized (waitOn) {
                    	                    LOG.debug("DONE for last tile");
                    	                    LOG.debug("waitOn.notify() b/c FullRepaintObserver");
                    	                	waitOn.notify();
                    	                }
                    	            }
                    }
                };
            }
        };
        // Must run before zooming and printing so that the panel knows whether it uses tiles or
        // mapsforge at the requested size.
        panel.updateTileProvider(new Dimension(width, height));

        // An explicit extent wins over the day's extent, which wins over the tour's; zoomTo only
        // stores it, and the first printMap applies it.
        if (forceExtent != null) {
            panel.zoomTo(forceExtent);
        } else if (day != null) {
            panel.zoomTo(day.getExtent());
        } else if (tour != null) {
            panel.zoomTo(tour.getExtent());
        }

        // In tile mode one synchronous print is made; later tile arrivals redraw through the
        // observer above.
        if (panel.mapsforge==null) {
        	panel.printMap(g2, width, height, tour, day, bGreyscale, mapTransparency,
        		useCurrentDayColour, drawMarker, enforcer);
        	
        } else {
        	// In mapsforge mode a separate thread sets the text scale and prints, while this
        	// thread blocks until mapsforge reports the background drawn and then prints once more
        	// to composite the finished background.
        	new Thread(()->{
				panel.mapsforge.model.displayModel.setUserScaleFactor((float) UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble());
				LOG.debug("..starting paint printMapOnThread");
	        	panel.printMap(g2,  width, height, tour, day, bGreyscale, mapTransparency,
		        		useCurrentDayColour, drawMarker, enforcer);
	        	LOG.debug("..returned from printMapOnThread");
			}, "painter").start();
        	
		    LOG.debug("waiting......");
        	panel.mapsforge.blockUntilDrawn();
		    LOG.debug(".......waited");
        	
        	panel.printMap(g2, width, height,  tour, day, bGreyscale, mapTransparency, useCurrentDayColour,
					drawMarker, enforcer);
        	
        }

        
        g2.dispose();

        return img;
    }

    /**
     * perform a zoom-out action
     */
    public void zoomOut(int xPos, int yPos) {
        // Zooms out by one level. With a screen point the location under that point stays under
        // it; otherwise the current centre is kept through forcePos. Tile mode stops at the
        // provider's minimum zoom and cancels pending tile loads, and mapsforge stops at zoom 1.
        if (isZooming) {
            return;
        }
        
        if (mapsforge==null) {
	        MapTileProvider provider = tpa.currentMapTileProvider;
	
	        if (provider == null) {
	            return;
	        }
	
	
	        // Tile providers stop at minzoom, mapsforge at zoom 1.
	        if (currentZoom == provider.minzoom) {
	            return;
	        }

	        MapTileProvider.cancelAll();
        } else if (currentZoom <= 1) {
            return;
        }
        isZooming = true;

        // Both coordinates must differ from -1 for the cursor-anchored zoom to be used.
        if (xPos != -1 && yPos != -1) {
            Point2D pos =
                    screenToUser(new Point2D.Float(xPos, yPos));

            currentZoom--;
            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()),
                    getWidth(), getHeight());

            // After centring on the clicked location at the new zoom, the point mirrored about the
            // centre is converted and used as the new centre. With width 800 and a click at x 600,
            // the mirror is x 200; centring there puts the clicked location back at x 600.
            int width_2 = getWidth() / 2;
            int height_2 = getHeight() / 2;

            int deltax = width_2 - xPos;
            int deltay = height_2 - yPos;

            Point2D pos2 =
                    screenToUser(new Point2D.Float(width_2 + deltax, height_2
                            + deltay));

            calculateBoundsFromPosition(new Position3D(pos2.getX(), pos2
                    .getY()), getWidth(), getHeight());
        } else {
            // Without a point, the current centre is applied on the next paint at the new zoom.
            forcePos =
                    new Position3D((lr.x + ul.x) / 2,
                            (ul.y + lr.y) / 2);
            currentZoom--;
        }

        SwingUtilities.invokeLater(this::repaint);

    }

    /**
     * Accepts any zoom when no tile provider is set; with one, zooms above its maximum are
     * ignored, and no lower bound is checked.
     */
    public void setCurrentZoom(int zoom) {
        MapTileProvider provider = tpa.currentMapTileProvider;

        if (provider != null && zoom > provider.maxzoom) {
            return;
        }
        currentZoom = zoom;

    }

    /**
     * perform a zoom-in action
     */
    public void zoomIn(int xPos, int yPos) {
        // Zooms in by one level in the same way as zoomOut, stopping at the provider's maximum
        // zoom or at 19 with mapsforge.
        if (isZooming) {
            return;
        }

        if (mapsforge==null) {
	        MapTileProvider provider = tpa.currentMapTileProvider;
	
	        if (provider == null) {
	            return;
	        }
	
	        if (currentZoom == provider.maxzoom) {
	            return;
	        }
	        MapTileProvider.cancelAll();
        } else if (currentZoom >= 19) {
            return;
        }

        isZooming = true;

        // Same mirror-about-the-centre step as in zoomOut, so the location under the cursor stays
        // in place.
        if (xPos != -1 && yPos != -1) {
            Point2D pos = screenToUser(new Point2D.Float(xPos, yPos));

            currentZoom++;
            calculateBoundsFromPosition(new Position3D(pos.getX(), pos.getY()),
                    getWidth(), getHeight());

            int width_2 = getWidth() / 2;
            int height_2 = getHeight() / 2;

            int deltax = width_2 - xPos;
            int deltay = height_2 - yPos;

            Point2D pos2 =
                    screenToUser(new Point2D.Float(width_2 + deltax, height_2
                            + deltay));

            calculateBoundsFromPosition(new Position3D(pos2.getX(), pos2
                    .getY()), getWidth(), getHeight());
        } else {
            forcePos =
                    new Position3D((lr.x + ul.x) / 2,
                            (ul.y + lr.y) / 2);
            currentZoom++;
        }

        repaint();
    }

    /**
     * zoom to a given extent
     */
    public void zoomTo(Extent ext) {
        setZoomExtent(ext);
        videoMapImage = null;
        repaint();



    }

    /**
     * Only valid extents are queued; printMap applies them on the next draw.
     */
    public void setZoomExtent(Extent ext) {
        if (ext != null && ext.isValid()) {
            forceExtent = ext;
        }
    }

    /**
     * zoom to a given landmark
     */
    public void zoomToItem(Landmark mark) {
        // Centres on the landmark at the current zoom; a null landmark does nothing.
        if (mark != null) {
            zoomTo(mark.getPosition());
        }

    }

    /**
     * zoom to a given landmark and a delta to the extent
     */
    public void zoomToItem(Landmark item, double extent) {
        // Builds a square of plus and minus extent in map coordinates around the landmark, for
        // example 0.01 on each side, and zooms to fit it.
        Position3D center = item.getPosition();
        Position3D pos1 = new Position3D( center.getX()- extent, center.getY() - extent);
        Position3D pos2 = new Position3D( center.getX() + extent, center.getY() + extent);
        zoomTo(new Extent( pos1, pos2));
    }

    /**
     * zoom to a given position
     */
    public void zoomTo(Position3D pos) {
        // A position overrides any pending extent, since printMap checks forcePos first and
        // forceExtent is cleared here.
        forcePos = pos;
        forceExtent = null;
        
        repaint();

    }

    /**
     * force the mapPanel to repaint
     */
    public void repaintMap() {
        // Unlike a plain repaint, this also calls dirty on the overlay buffer before requesting
        // the repaint.
        qdtpBuf.dirty();
        super.repaint();
    }

    /**
     * Adds the screen offset to the world pixel of ul and converts back, returning x as longitude
     * and y as latitude. Fractions of a pixel are dropped by the long casts.
     */
    public Point2D.Double screenToUser(Point2D ptSrc) {
        double[] pos;
        long[] pixel;

        pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        pos =
                MercatorProjection.getInstance().fromPixelToLatLng(
                        pixel[0] + (long) ptSrc.getX(),
                        pixel[1] + (long) ptSrc.getY(), currentZoom);

        return new Point2D.Double(pos[1], pos[0]);
    }

    /**
     * convert user-coordinates (Mercator Projection) to screen coordinates
     *
     * @param ptSrc
     *            position in user coordinates
     * @return translated coordinates
     */
    public Point2D.Double userToScreen(Point2D ptSrc) {
        // Subtracts the world pixel of ul from that of the point, so results are whole pixels and
        // ul maps to (0, 0).
        long[] pixel;
        long[] pixelPos;

        pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.getY(), ul.getX(), currentZoom);
        pixelPos =
                MercatorProjection.getInstance().fromLatLngToPixel(ptSrc.getY(),
                        ptSrc.getX(), currentZoom);

        return new Point2D.Double(pixelPos[0] - pixel[0], pixelPos[1]
                - pixel[1]);
    }

    public void setStartPos(int xpos, int ypos) {
        xstartpos = xpos;
        ystartpos = ypos;
    }

    /**
     * move map to show a different area
     */
    public void dragGraphic(float x1, float x2, float y1, float y2) {
        // The differences are subtracted from map coordinates, so callers must pass x1 to y2 in
        // the units of ul and lr, not in screen pixels.
        double dif_x = (x2 - x1);
        double dif_y = (y2 - y1);

        videoMapImage = null;
        Position3D center= new Position3D (
        		(lr.getX() + ul.getX()) / 2 - dif_x,
        		(ul.getY()+ lr.getY()) / 2 - dif_y);
    																		
        zoomTo( center);

    }

    /**
     * Puts the rubber-band state back to -1 so that the next rectZoom starts from a fresh corner.
     */
    public void resetRectZoom() {
        yZoom = -1;
        xZoom = -1;
        zoomWidth = -1;
        zoomHeight = -1;
        xstartpos = -1;
        ystartpos = -1;
    }

    /**
     * zoom to a given screen rectangle
     */
    public void rectZoom(MouseEvent me) {
        // In XOR mode, drawing the same rectangle twice erases it, so the previous rectangle is
        // redrawn first to remove it, then the new one is drawn. Each rectangle is drawn twice
        // with a 1 px shift for a thicker outline.
        Graphics g = getGraphics();
        g.setXORMode(getBackground());

        g.setColor(Color.RED);

        g.drawRect(xZoom, yZoom, zoomWidth, zoomHeight);
        g.drawRect(xZoom + 1, yZoom + 1, zoomWidth, zoomHeight);

        // The rectangle is normalised so it runs from the smaller to the larger coordinate, and it
        // is clamped to the panel when the mouse leaves it.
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
        g.dispose();
    }

    public UiState.MapVisibility isVisible(Extent extent) {
        // Both corners inside the panel rectangle give complete, no overlap with it gives none.
        if (extent.getLl() != null && extent.getUr() != null) {
            Point2D.Double ll = userToScreen(extent.getLl());
            Point2D.Double ur = userToScreen(extent.getUr());
            Rectangle rect = new Rectangle(getWidth(), getHeight());
            if (rect.contains(ll) && rect.contains(ur)) {
                return UiState.MapVisibility.VISIBLE_COMPLETE;
            }
            // The converted corners may come out in either order on screen, so the test rectangle
            // is rebuilt from their minimum and absolute differences.
            if (rect.intersects(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y), Math.abs(ur.x - ll.x), Math.abs(ur.y - ll.y)) == false) {
                return UiState.MapVisibility.VISIBLE_NONE;
            }
            return UiState.MapVisibility.VISIBLE_PART;
        }

        return UiState.MapVisibility.VISIBLE_NONE;
    }

    public boolean isInExtent(Position3D pos) {
        return extent.contains(pos);
    }

    /**
     * make sure the current zoom level is in the bounds of the map's provider
     */
    public void ensureCurrentZoomIsInBounds(int width, int height)
    {
        // Raising the zoom to the minimum also refits the provider's initial extent, which can
        // change the zoom again; lowering it to the maximum keeps the current corners.
        MapTileProvider provider = tpa.currentMapTileProvider;

        if (provider == null) {
            return;
        }
        if (currentZoom < provider.minzoom) {
            currentZoom = provider.minzoom;
            if (provider.initialextent != null
                    && provider.initialextent.isValid()) {
                calculateBoundsFromExtent(provider.initialextent, width, height);
            }
        } else if (currentZoom > provider.maxzoom) {
            currentZoom = provider.maxzoom;
        }
    }

    /**
     * draw the legalities on the map
     */
    private void drawCopyright(Graphics2D g2, String copyright, int width, int height)
    {
        // The text is placed right-aligned 20 px from the right edge with its baseline 20 px above
        // the bottom. It is drawn four times in light grey, shifted by 1 px in each direction,
        // then in black, which gives it a halo.
        float xPos;
        double textwidth;

        if (OtherUtils.isEmpty(copyright)) {
            copyright = "tourmaps.example";
        } else {
            copyright = copyright + ", tourmaps.example";
        }

        copyright = "\u00A9 " + copyright;
        g2.setFont(rulerfont);
        textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(copyright);

        xPos = (float) (width - 20 - textwidth);
        g2.setColor(Color.lightGray);
        g2.drawString(copyright, xPos - 1, height - 20);
        g2.drawString(copyright, xPos, height - 19);
        g2.drawString(copyright, xPos, height - 21);
        g2.drawString(copyright, xPos + 1, height - 20);
        g2.setColor(Color.black);
        g2.drawString(copyright, xPos, height - 20);

    }

    /*
     * ToDo: draw the scalebar with correct longitude better performance
     */
    private void drawRuler(Graphics2D g2, int screenwidth, int screenheight) {
        // Picks a ruler distance from the pixels per degree of longitude. For example, width 800
        // over a 0.1 degree view gives 8000, which selects 1 km. The distance is converted with
        // CoordinateUtils at the latitude of the ruler's corner and multiplied by the scale to get
        // pixels. The ruler is drawn 20 px from the left and bottom: a white segment with a black
        // outline, then a black segment of equal length to its right, with the label above.
        double dist, scale, rulerlength;
        float xPos;
        double extentwidth = extent.getUr().getX() - extent.getLl().getX();

        scale = screenwidth / extentwidth;

        if (scale > 24000) {
            dist = 0.2; // 200 m
        } else if (scale > 12000) {
            dist = 0.5; // 500m
        } else if (scale > 6000) {
            dist = 1; // 1 km
        } else if (scale > 3000) {
            dist = 2; // 2 km
        } else if (scale > 1500) {
            dist = 5; // 5 km
        } else if (scale > 700) {
            dist = 10; // 10 km
        } else if (scale > 350) {
            dist = 20; // 20 km
        } else if (scale > 140) {
            dist = 50; // 50 km
        } else if (scale > 70) {
            dist = 100; // 100 km
        } else if (scale > 35) {
            dist = 200; // 200 km
        } else {
            dist = 500; // 500 km
        }

        Point2D.Double pos = screenToUser(new Point2D.Float(20,
                screenheight - 20));
        rulerlength = CoordinateUtils.getRulerLength(dist, pos.y);
        rulerlength *= scale;
        xPos = 20.0f;
        float width;

        width =((float) ( 1/scale));

        float height = 5f;
        Stroke oldstroke;
        Point2D scrpos;

        oldstroke = g2.getStroke();
        g2.setStroke(new BasicStroke(width));
        scrpos = userToScreen(pos);
        g2.setColor(Color.white);
        // Stacked outlines of shrinking height in steps of 0.5 fill the first segment in white.
        while (height > 0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(),
                    rulerlength, height));
            height -= 0.5f;
        }

        height = 5;
        g2.setColor(Color.black);
        g2.draw(new Rectangle2D.Double(scrpos.getX(), scrpos.getY(),
                    rulerlength, height));

        height = 5;
        // The colour is still black here, so the second segment is filled black.
        while (height > 0) {
            g2.draw(new Rectangle2D.Double(scrpos.getX()
                    + rulerlength, scrpos.getY(),
                    rulerlength, height));
            height -= 0.5f;
        }
        g2.setStroke(oldstroke);

        String s = fmtRuler.format(dist) + " km";
        if (tpa.showScale) {
            s += ", Skalierungsfaktor:  " + fmtRuler.format(scale);
        }
        g2.setFont(rulerfont);
        g2.setColor(Color.lightGray);
        g2.drawString(s, xPos - 1, screenheight - 30);
        g2.drawString(s, xPos, screenheight - 29);
        g2.drawString(s, xPos, screenheight - 31);
        g2.drawString(s, xPos + 1, screenheight - 30);
        g2.setColor(Color.black);
        g2.drawString(s, xPos, screenheight - 30);
    }

    /**
     * start the video-mode which displays the tour in animated style tour =
     * show the tour in video mode; if tour of a day is set then only the speed
     * of the day is used
     */
    public void startVideoMode(Tour tourToShow, Day dayToShow) {
        // Only the first path returned by the tour or day is animated, and video markers are only
        // taken from a tour. Without any path nothing changes.
        ArrayList<Path> list = new ArrayList<>();
        if (tourToShow != null) {
            tourToShow.getTotalPath(list);
        } else if (dayToShow != null) {
            dayToShow.getTotalPath(list);
        }
        if (list.size() != 0) {
            videoPath = list.get(0);
            videoPathLength = Path.estimateLength(videoPath);

            lastVideoMarkerIndex = -1;
            videoMarkerList = new ArrayList<>();
            if (tourToShow != null) {
                videoMarkerList = tourToShow.getVideoMarkerList(videoPath);
            }
            bVideoMode = true;
            videoMapImage = null;
            startVideoPrint = System.currentTimeMillis();
            repaint();
        }
    }

    /**
     * stop the animated videoprint
     */
    public void stopVideoMode() {
        // Resets the video state and repaints in the normal mode.
        bVideoMode = false;
        startVideoPrint = -1;
        videoPathLength = 0;
        videoPath = null;
        videoMapImage = null;
        videoMarkerList = null;

        repaint();
    }

    /**
     * set the speed for the animated tour videoprint
     */
    public void setVideoSpeed(double speed) {
        videoSpeed = speed;

    }

    public void handleContextMenu(MouseEvent event) {
        cmh.handleContextMenu(event);
    }

	/**
	 * Keeps the map centre when the panel is resized: ul is unchanged until the recalculation, so
	 * the old half size still finds the old centre, which is then centred at the new size with the
	 * same zoom.
	 */
	@Override
    public void reshape(int x, int y, int w, int h) {
        int oldw=getWidth(),
        	oldh=getHeight();
        super.reshape(x, y, w, h);
    	Point2D pos = screenToUser(new Point2D.Float(oldw/2f, oldh/2f));
        calculateBoundsFromPosition(new Position3D(
        		pos.getX(), pos.getY()), getWidth(), getHeight());
    }
    /**
     * @param background
     *            the mapsforge background to set
     */
    public void setMapsforgeBackground(MapsforgeBackground background) {
        // A non-null background is synced to the current zoom and centre at once.
        mapsforge = background;
        if (background!=null) {
        	updateBackgroundModel();
        }
    }
    /**
     * Copies the panel view into the mapsforge model: zoom currentZoom-1, at least 0, so 14
     * becomes 13, and the midpoint of ul and lr with longitude wrapped into -180 to 180, so 190
     * becomes -170. Values are set only where they differ from the model's.
     */
    private void updateBackgroundModel() {
        Model m = mapsforge.model;
        byte mfZoomLevelDesired = (byte) Math.max(0, currentZoom-1);
        byte mfZoomLevelCurrent = m.mapViewPosition.getZoomLevel();
        if (mfZoomLevelDesired!=mfZoomLevelCurrent) {
            m.mapViewPosition.setZoomLevel(mfZoomLevelDesired, false);
        }
        
    	double lat = (ul.getY() + lr.getY()) / 2d; 
    	double lon = (ul.getX() + lr.getX()) / 2d;

		// normalize longitude (lower bound)
		while (lon < -180d) {
			lon += 360d;
		}
		
		// normalize longitude (upper bound)
		while (lon > 180d) {
			lon -= 360d;
		}

    	LatLong center = m.mapViewPosition.getCenter();
        if (center.getLatitude()!=lat || center.getLongitude()!=lon) {
            m.mapViewPosition.setCenter(new LatLong(lat, lon));
        }
    }
	@Override
	public Component asComponent() {
		return this;
	}
	/**
	 * @return the tpa
	 */
	public TourenplanerApp getTpa() {
		return tpa;
	}
	/**
	 * Same zoom-based lookup as the tooltip search in contains: zoom 1 to 20 reads limitToolTip,
	 * anything else gives 250.
	 */
	@Override
	public double getScaleForLimit() {
		double limit = 250d;
		if (0 < getCurrentZoom() && getCurrentZoom() <= 20) {
		    limit = limitToolTip[getCurrentZoom()];
		}
		return limit;
	}
    /**
     * Print runs pass an implementation to hear about tiles that were reported ready but had no
     * image.
     */
    public interface MapTileLoadEnforcer {
        void onFailedToLoad();
    }
	/**
	 * On-screen variant whose tile observer is bound to this panel and to its two buffers.
	 */
	public static class ForUi extends GMMapPanel {
		public ForUi(TourenplanerApp tpa, boolean switchBySettings) {
			super(tpa, switchBySettings);
		}
		protected MapTileLoaderObserver defineMapTileLoaderObserver()
	    {
        return new MapTileLoaderObserverForUi(this, backgroundBuf, qdtpBuf);
    }
	}
	@Override
	public String toString() {
		return QDebug.id(this);
	}
}
