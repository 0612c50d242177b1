/*
 * Models a named map point that can be drawn, joined to other points by paths and searched by the
 * router. Each landmark keeps a map position, an altitude, a type, a size and two ids, and it
 * records the paths registered on it together with the neighbours those paths reach. Shortest-path
 * lookups choose among those registered paths. Drawing always starts by projecting the position
 * into `screenpos`: `draw` projects through `DrawSettings`, while `drawGM` and `drawSymbolsGM`
 * turn a Mercator pixel into a tile-relative pixel. Symbols are drawn before labels, and labels
 * are kept apart through an area registry held in the draw settings, which accepts at most 100
 * labels.
 */
package de.elbelio.tourenplaner.common.map;

import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routing identity is the numeric id: `compareTo` subtracts ids, and path ends are matched against
 * `id`. Transient fields (screen position, paths, reachable, facilities, draw flags) are not
 * serialized; `registerPath` and `referenceFacility` recreate their lists when they are null.
 */
public abstract class Landmark extends MapObject implements RouteNode, Serializable {
	private static final Logger LOG = LoggerFactory.getLogger(Landmark.class);

	protected String name = "";
	/**
	 * Derived from `name` only by `setName`, and null whenever the name fails
	 * `OtherUtils.isValid`.
	 */
	private String normalizedname = null;

	/**
	 * Parallel to `normalizedalternativenames` index by index; both stay null until
	 * `setAlternativenamesFromString` gets non-blank input.
	 */
	protected ArrayList<String> alternativenames = null;
	protected ArrayList<String> normalizedalternativenames = null;

	protected String region = "";
	protected String country = "";

	protected final Position3D position = new Position3D(0.0, 0.0);
	/**
	 * Pixel position from the last `draw`, `drawGM`, `drawSymbolsGM` or `setScreenPosGM`;
	 * `isInScreen` and `drawText` read it, so one of those must run first.
	 */
	protected transient Position3D screenpos = new Position3D(0.0, 0.0);

	/**
	 * Mirrors the z of `position`; `set` and `setAltitude` write both.
	 */
	private double altitude = 0.0;

	private boolean pictures = false;
	/**
	 * Raw type code; drawing branches on values 1 to 7, `isVisible` hides 4 and 5 on settings, and
	 * `getType` reports an unnamed 2 as 3.
	 */
	private int type = 0;
	/**
	 * Negative means undefined: drawing treats values up to 0 as 4, and the tooltip shows a
	 * fallback text.
	 */
	private int size = -1;
	private long id = -1;
	/**
	 * Second id; `getElbelioID` falls back to it when `id` is outside 1 to 999999.
	 */
	private long referenceid = -1;

	public transient boolean bWasDrawn = false;
	/**
	 * When true, `drawText` ignores label overlap and the 100-label cap.
	 */
	transient protected boolean forceTextDraw = false;

	transient protected ArrayList<Path> paths = new ArrayList<Path>();
	/**
	 * Holds the landmark at the other end of each registered path that has no split parts.
	 */
	transient protected ArrayList<Landmark> reachable = new ArrayList<Landmark>();

	public Landmark(double x, double y, double z) {
		set(x, y, z);
	}

	public void set(double x, double y, double z) {
		position.setX(x);
		position.setY(y);
		position.setZ(z);
		altitude = z;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		if (hasName()) {
			this.normalizedname = FormatUtils.normalizeName(name);
		} else {
			this.normalizedname = null;
		}
	}

	public String getNameOrID() {
		if (!hasName()) {
			return String.valueOf(id);
		} else {
			return name;
		}
	}

	/**
	 * For example, id 42 with name "Mill" gives "42 - Mill"; without a valid name it gives "42".
	 */
	public String getNameAndID() {
		if (!hasName()) {
			return String.valueOf(id);
		} else {
			return String.valueOf(id) + " - " + name;
		}
	}

	public boolean hasName() {
		return OtherUtils.isValid(this.name);
	}

	/**
	 * Null or blank input leaves the current lists as they are; otherwise both lists are replaced.
	 * `StringTokenizer` skips empty tokens but does not trim, so "A;;B" gives A and B, and "A; B"
	 * gives "A" and " B".
	 */
	public void setAlternativenamesFromString(String alternativenames) {
		if (alternativenames == null)
			return;
		alternativenames = alternativenames.trim();
		if (alternativenames.length() == 0)
			return;
		this.alternativenames = new ArrayList<String>();
		this.normalizedalternativenames = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(alternativenames, ";");
		while (tok.hasMoreElements()) {
			String s = (String) tok.nextElement();
			this.alternativenames.add(s);
			this.normalizedalternativenames.add(FormatUtils.normalizeName(s));
		}
	}

	public ArrayList<String> getAlternativenames() {
		return alternativenames;
	}

	public ArrayList<String> getNormalizedAlternativenames() {
		return normalizedalternativenames;
	}

	public String getNormalizedname() {
		return normalizedname;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Position3D getPosition() {
		return position;
	}

	/**
	 * Only this getter maps a nameless type 2 to 3; `isVisible` and `isChanged` use the raw field.
	 */
	public int getType() {
		if (type == 2 && !hasName()) {
			return 3;
		} else {
			return type;
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Every path is appended to `paths`, so registering the same path twice lists it twice. Only
	 * unsplit paths add a neighbour to `reachable`.
	 */
	public void registerPath(Path path) {
		if (paths == null) {
			paths = new ArrayList<Path>();
		}
		paths.add(path);
		if (path.getSplitinto() == null) {
			if (reachable == null)
				reachable = new ArrayList<Landmark>();
			// If this landmark is the start, the neighbour is the end point; in every other case
			// the start point is taken.
			if (path.getStartID() == id) {
				reachable.add(path.getEndPoint());
			} else {
				reachable.add(path.getStartPoint());
			}
		}
	}
	public List<Path> getPaths(){
		return paths;
	}

	public Position3D getScreenpos() {
		return screenpos;
	}

	/**
	 * `screenpos` is refreshed before the visibility test, so even a skipped landmark has a
	 * current position. Without the mark-unclassified mode, the font comes from type, size
	 * (default 4) and scale. In that mode no font is looked up, so without `forcefont` a landmark
	 * with size above 0 is skipped and one with size -1 is drawn in red medium text. `bWasDrawn`
	 * records the outcome.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, BufferedImage forceImg, Color forcecolor, Font forcefont) {
		this.screenpos = new Position3D(settings.userToScreen(position));
		if (isVisible(settings) && isInScreen(settings)) {
			int typ = getType();
			int drawsize = size;
			Font font = null;

			if (!settings.isMarkNotclassifiedLandmarks()) {
				if (drawsize <= 0)
					drawsize = 4;
				font = LandmarkFontProvider.getFont(typ, drawsize, settings.scale);
			}
			if (font == null && forcefont == null) {
				if (!settings.isMarkNotclassifiedLandmarks() || size > 0) {
					bWasDrawn = false;
					return;
				} else {
					font = LandmarkFontProvider.fontMedium;
					forcecolor = Color.red;
				}
			}

			drawSymbols(g2, settings, forceImg, font, typ);
			if (forcefont == null) {
				forcefont = font;
			}
			drawText(g2, settings, forcecolor, forcefont, typ);
			bWasDrawn = true;
		} else {
			bWasDrawn = false;
		}
	}

	/**
	 * Screen position is the Mercator pixel at `zoomlevel` minus the tile offset, and the font
	 * lookup uses ten times the settings scale. Nothing is drawn when no font matches. Labels use
	 * `passColor` for type 1 and `ortsColor` otherwise, and they go through `drawText` with
	 * outline and off-screen tolerance switched on.
	 */
	public void drawGM(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel,
			Color ortsColor, Color passColor, Color forceBkgndColor, long offsetx, long offsety, boolean bDrawText,
			BufferedImage forceImg, GMDrawSettings gmdrawsettings) {
		boolean bDebugTileGen = false;

		long[] pos = projection.fromLatLngToPixel(position.getY(), position.getX(), zoomlevel);
		this.screenpos = new Position3D(pos[0] - offsetx, pos[1] - offsety);

		int typ = getType();
		int drawsize = size <= 0 ? 4 : size;
		Font font = LandmarkFontProvider.getFont(typ, drawsize, settings.scale * 10.0);
		if (font != null) {
			drawSymbolsGM(g2, gmdrawsettings, forceImg, font, typ, zoomlevel, projection, offsetx, offsety);
			if (bDrawText) {
				Color forcecolor = (typ == 1) ? passColor : ortsColor;
				drawText(g2, settings, forcecolor, forceBkgndColor, font, typ, true, true);
			}
		}
	}

	/**
	 * A forced image bypasses the filter that hides ids of 1000000 and above. The image is centred
	 * on `screenpos`: a 16x16 image at (100,50) is drawn from (92,42).
	 */
	protected void drawSymbols(Graphics2D g2, DrawSettings settings, BufferedImage forceImg, Font font, int typ) {
		BufferedImage img;
		if (forceImg != null)
			img = forceImg;
		else {
			if (settings.getShowOnlyElbelio() && getId() >= 1000000) {
				return;
			}
			img = getSymbolImage(typ, font, settings);
		}
		if (img != null) {
			g2.drawImage(img, (int) this.screenpos.x - img.getWidth() / 2,
					(int) this.screenpos.y - img.getHeight() / 2, null);
		}
	}

	public void setScreenPosGM(MercatorProjection projection, int zoomLevel, long offsetx, long offsety) {
		long[] pos = projection.fromLatLngToPixel(position.getY(), position.getX(), zoomLevel);
		this.screenpos = new Position3D(pos[0] - offsetx, pos[1] - offsety);
	}

	/**
	 * Recomputes `screenpos` exactly as `setScreenPosGM` does, so it can be called without a prior
	 * `drawGM`.
	 */
	public void drawSymbolsGM(Graphics2D g2, GMDrawSettings gmdrawsettings, BufferedImage forceImg, Font font, int typ,
			int zoomLevel, MercatorProjection projection, long offsetx, long offsety) {
		long[] pos = projection.fromLatLngToPixel(position.getY(), position.getX(), zoomLevel);
		this.screenpos = new Position3D(pos[0] - offsetx, pos[1] - offsety);

		BufferedImage img;
		if (forceImg != null)
			img = forceImg;
		else {
			img = getSymbolImageGM(typ, font, gmdrawsettings, zoomLevel);
		}
		if (img != null) {
			g2.drawImage(img, (int) this.screenpos.x - img.getWidth() / 2,
					(int) this.screenpos.y - img.getHeight() / 2, null);
		}
	}

	/**
	 * Fonts are compared by reference (`==`), so only the font objects of `LandmarkFontProvider`
	 * select an image. Type 3 gets an image only above scale 4000, type 4 picks one by scale, type
	 * 5 always gets one, and any other type returns null.
	 */
	private static BufferedImage getSymbolImage(int type, Font font, DrawSettings settings) {
		BufferedImage img = null;
		if (type == 1) {
			if (font == LandmarkFontProvider.fontBigBold || font == LandmarkFontProvider.fontBig) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
			} else if (font == LandmarkFontProvider.fontMediumBold || font == LandmarkFontProvider.fontMedium) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			} else if (font == LandmarkFontProvider.fontSmallBold || font == LandmarkFontProvider.fontSmall) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			}
		} else if (type == 2) {
			if (font == LandmarkFontProvider.fontBig) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
			} else if (font == LandmarkFontProvider.fontMedium) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
			} else if (font == LandmarkFontProvider.fontSmall) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
			}
		} else if (type == 3) {
			if (settings.scale > 4000) {
				img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
			}
		} else if (type == 5) {
			img = ImageProvider.getBufferedImage("wrench_blue.gif");
		} else if (type == 4) {
			if (settings.scale > 6000) {
				img = ImageProvider.getBufferedImage("school_medium.gif");
			} else if (settings.scale > 3000) {
				img = ImageProvider.getBufferedImage("school_medium.gif");
			} else {
				img = ImageProvider.getBufferedImage("school.gif");
			}
		}
		return img;
	}

	/**
	 * From zoom level 12 upward, types 1 to 3 still get a small fallback image when no font
	 * matched. Types outside 1 to 3 always return null.
	 */
	private static BufferedImage getSymbolImageGM(int type, Font font, GMDrawSettings settings, int zoomLevel) {
		BufferedImage img = null;
		// if text display is disabled for sites, draw them like unnamed landmarks
		if (settings != null) {
			if (!settings.map_site_showtext) {
				if (type == 2)
					type = 3;
			}
		}

		if (type == 1) {
			if (font != null) {
				if (font == LandmarkFontProvider.fontBigBold || font == LandmarkFontProvider.fontBig) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue.gif");
				} else if (font == LandmarkFontProvider.fontMediumBold || font == LandmarkFontProvider.fontMedium) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
				} else if (font == LandmarkFontProvider.fontSmallBold || font == LandmarkFontProvider.fontSmall) {
					img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
				}
			}
			if (img == null && zoomLevel >= 12) {
				img = ImageProvider.getBufferedImage("bullet_ball_blue_small.gif");
			}
		} else if (type == 2) {
			if (font != null) {
				if (font == LandmarkFontProvider.fontBig) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
				} else if (font == LandmarkFontProvider.fontMedium) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey_small.gif");
				} else if (font == LandmarkFontProvider.fontSmall) {
					img = ImageProvider.getBufferedImage("bullet_ball_grey_verysmall.gif");
				}
			}
			if (img == null && zoomLevel >= 12) {
				img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
			}
		} else if (type == 3) {

			if (img == null && zoomLevel >= 12) {
				img = ImageProvider.getBufferedImage("bullet_ball_white_verysmall.gif");
			}
		}
		return img;
	}

	protected void drawText(Graphics2D g2, DrawSettings settings, Color forcecolor, Font font, int typ) {
		drawText(g2, settings, forcecolor, null, font, typ, false, false);
	}

	/**
	 * Each filter returns early: no name, the id filter (only when no colour is forced),
	 * visibility, on-screen (unless `force`), then the display-mode bits 0x1, 0x10 and 0x100 for
	 * types 1, 2 and 3. Types 6 and 7 never get a label.
	 */
	protected void drawText(Graphics2D g2, DrawSettings settings, Color forcecolor, Color forceBkgndcolor, Font font,
			int typ, boolean bSat, boolean force) {
		boolean bDebugTileGen = false;

		// This local `name` is what gets decorated with "*" or the size suffix; the field stays
		// unchanged.
		String name = getNameOrID();
		if (name == null || name.length() == 0)
			return;
		if (forcecolor == null) {
			if (settings.getShowOnlyElbelio() && getId() >= 1000000) {
				return;
			}
		}
		if (!isVisible(settings)) {
			return;
		}
		if (!force) {
			if (!isInScreen(settings)) {
				return;
			}
		}
		if (typ == 1) {
			if ((settings.getTextDisplayMode() & 0x1) == 0)
				return;
		} else if (typ == 2) {
			if ((settings.getTextDisplayMode() & 0x10) == 0)
				return;
		} else if (typ == 3) {
			if ((settings.getTextDisplayMode() & 0x100) == 0)
				return;
		}
		if (typ == 6 || typ == 7)
			return;
		if (typ == 1 && settings.isMarkElbelioPaesse()) {
			// `getElbelioID` returns `Long.MAX_VALUE` when neither id is in range, so the star
			// appears only when one of the ids is in 1 to 999999.
			if (getElbelioID() < 1000000) {
				name += "*";
			}
		}
		if (typ == 1 || typ == 2) {
			if (settings.getShowOrtSize()) {
				name += ", S" + size;
			}
		}

		Font oldfont = g2.getFont();
		Color oldcolor = g2.getColor();
		g2.setFont(font);

		double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(name) / 2.0;
		double textheight = g2.getFontMetrics(g2.getFont()).getHeight();

		// Centres the label near the point with its baseline one line below. For screenpos
		// (100,50), width 40 and height 12 this gives x=85, y=62 and rect (83,50,44,16).
		double x = this.screenpos.x + 5 - 1 * textwidth;
		double y = this.screenpos.y + textheight;
		Rectangle rect = new Rectangle((int) x - 2, (int) (y - textheight), (int) (2.0 * textwidth) + 4,
				(int) textheight + 4);

		int margin = 0;
		// A 256-pixel margin lets tile rendering keep labels whose box starts just outside the
		// tile.
		if (force) {
			margin = 256;
		}
		if (rect.x >= 0 - margin && rect.y >= 0 - margin && rect.x <= settings.screenwidth + margin
				&& rect.y <= settings.screenheight + margin) {
			if (typ == 1) {
				g2.setColor(settings.passColorText);
			} else if (typ == 2) {
				g2.setColor(settings.ortsColorText);
			} else if (typ == 3) {
				g2.setColor(settings.krzColorText);
			}
			if (forcecolor != null) {
				g2.setColor(forcecolor);
			}
			// A label is drawn when there is no registry, or when fewer than 100 labels exist and
			// none intersects this box, or when `forceTextDraw` is set. Once 100 boxes are stored,
			// unforced labels stop.
			if (settings.textLabels == null || (settings.textLabelCount < 100 && !settings.textLabels.intersects(rect))
					|| forceTextDraw) {
				// Outline effect: the text is drawn shifted one pixel in four directions in the
				// background colour (dark grey by default), then drawn on top in the foreground
				// colour.
				if (bSat) {
					Color oldcol = g2.getColor();
					if (forceBkgndcolor != null) {
						g2.setColor(forceBkgndcolor);
					} else {
						g2.setColor(Color.DARK_GRAY);
					}

					g2.drawString(name, (float) x + 1, (float) y);
					g2.drawString(name, (float) x - 1, (float) y);
					g2.drawString(name, (float) x, (float) y + 1);
					g2.drawString(name, (float) x, (float) y - 1);
					g2.setColor(oldcol);
				}
				g2.drawString(name, (float) x, (float) y);

				if (settings.textLabels != null) {
					if (settings.textLabelCount < 100) {
						settings.textLabels.add(new Area(rect));
						settings.textLabelCount++;
					}
				}
			}
			g2.setFont(oldfont);
			g2.setColor(oldcolor);
		}
	}

	/**
	 * In connection-state mode 256 only landmarks at altitude exactly 0.0 are visible, whatever
	 * their type.
	 */
	public boolean isVisible(DrawSettings settings) {
		if (settings.getConnectionStateMode() == 256) {
			return getAltitude() == 0.0;
		} else {
			if (type == 4 && !settings.isShowHotels()) {
				return false;
			} else if (type == 5 && !settings.isShowShops()) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Bounds are inclusive, so a point at exactly `screenwidth` still counts as on screen.
	 */
	public boolean isInScreen(DrawSettings settings) {
		return this.screenpos.x >= 0 && this.screenpos.x <= settings.screenwidth && this.screenpos.y >= 0
				&& this.screenpos.y <= settings.screenheight;
	}

	public void addToExtent(Position3D ll, Position3D ur) {
		addToExtent(ll, ur, this.position);
	}

	public boolean isConnected() {
		return (paths != null) && (!paths.isEmpty());
	}

	public double getAltitude() {
		return altitude;
	}

	/**
	 * Also sets the z of `position`, keeping it equal to `altitude`.
	 */
	public void setAltitude(double altitude) {
		this.altitude = altitude;
		LOG.debug("{} ({}) H = {}", this.getNameOrID(), getType(), altitude);
		this.position.setZ(altitude);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReferenceid(long referenceid) {
		this.referenceid = referenceid;
	}

	/**
	 * Example: id 2000000 with referenceid 500 gives 500. When neither id is in range the result
	 * is `Long.MAX_VALUE`, so the checks `< 1000000` and `< 100000` elsewhere fail.
	 */
	public long getElbelioID() {
		if (id > 0 && id < 1000000)
			return id;
		if (referenceid > 0 && referenceid < 1000000)
			return referenceid;
		return Long.MAX_VALUE;
	}

	public boolean isPictures() {
		return pictures;
	}

	public void setPictures(boolean pictures) {
		this.pictures = pictures;
	}

	/**
	 * The size row appears only for elbelio ids of 100000 and above, which includes the
	 * `Long.MAX_VALUE` case. The more-information footer appears only below 100000, and altitude
	 * is shown only when above 0.
	 */
	public String getHTMLToolTipText() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><table>");
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_ID.getBoolean() && hasName()) {
			sb.append("<tr><td><b>").append(getName()).append("</b></td><td>").append(getId()).append("</td>");
		} else {
			sb.append("<tr><td colspan=\"2\"><b>");
			sb.append(getNameOrID());
			sb.append("</b></td>");
		}
		if (UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean()) {
			if (getElbelioID() >= 100000) {
				// The localized size text is cut before its " (F" part, so the fallback
				// "undefiniert (F)" is shown as "undefiniert".
				String size = getSize() >= 0 ? TPStrings.get("MENU_FEEDBACK_PLACE_SIZE_" + getSize())
						: "undefiniert (F)";
				sb.append("<tr><td>Ortsgröße:</td><td>")
						.append(OtherUtils.isValid(size) ? size.substring(0, size.indexOf(" (F")) : getSize())
						.append("</td></tr>");
			}
		}
		sb.append("<tr><td>Position:</td><td>");
		sb.append(CoordinateUtils.getPositionAsText(this.getPosition()));
		sb.append("</td></tr>");
		if (getAltitude() > 0) {
			sb.append("<tr><td>");
			sb.append(TPStrings.get("COMMON_ALTITIUDE"));
			sb.append(":</td><td>");
			sb.append(fmtHoehe.format(getAltitude()));
			sb.append(" m</td></tr>");
		}

		ArrayList<String> listnames = this.getAlternativenames();
		if (listnames != null) {
			sb.append("<tr valign=\"top\"><td>");
			sb.append(TPStrings.get("COMMON_ALTERNATIVE_NAMES"));
			sb.append(":</td><td>");
			for (int i = 0; i < listnames.size(); i++) {
				String s = listnames.get(i);
				if (i > 0)
					sb.append("<br>");
				sb.append(s);

			}
			sb.append("</td></tr>");
		}

		sb.append("</table>");

		if (this.getElbelioID() < 100000) {
			sb.append("<hr>").append(TPStrings.get("MSG_MORE_INFORMATION")).append("<br>(")
					.append(TPStrings.get("MSG_HOWTO_SHOW_DESCRIPTION"));
			if (pictures) {
				sb.append("<br>").append(TPStrings.get("MSG_HOWTO_SHOW_PICTURE"));
			}
			sb.append(")");
		}
		sb.append("</html>");

		return sb.toString();
	}

	/**
	 * Matches paths joining this landmark and `mark2` in either direction whose state is at most 0
	 * or at least the accepted state. It returns the shortest one under length 1000, or null.
	 * One-way, ferry and forbidden flags are not checked here.
	 */
	public Path getPathTo(Landmark mark2) {
		Path rc = null;
		if (paths != null) {
			double len = 1000;
			long id2 = mark2.getId();

			for (Path path : paths) {
				if (((path.getStartID() == id && path.getEndID() == id2) || (path.getEndID() == id && path.getStartID() == id2))
						&& (path.getState() <= 0 || path.getState() >= UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get())
						&& path.getLaenge() < len) {
					rc = path;
					len = path.getLaenge();
				}
			}
		}

		return rc;
	}

	@Override
	public int compareTo(RouteNode node) {
		// The id difference is cast to `int`, so the sign gives the order by id.
		return (int) (id - ((Landmark) node).getId());
	}

	/**
	 * Like `getPathTo`, but it skips custom and excluded paths and honours direction and user
	 * restrictions. A path of length 1000 or more is never returned. The result is marked when it
	 * is a `Path2`.
	 */
	public Path getShortestPath(Landmark mark2) {
		if (paths == null) {
			return null;
		}
		Path rc = null;
		long id2 = mark2.getId();
		double len = 1000;

		for (Path path : paths) {
			if (path instanceof CustomPath) {
				continue;
			}
			if (path.excludeFromRouting()) {
				continue;
			}

			int oneway = path.getOneWay();
			boolean bBlock = false;

			if (((path.getStartID() == id && path.getEndID() == id2) || (path.getEndID() == id && path.getStartID() == id2))) {
				if (oneway != 0) {
					// Oneway:
					// 0 = nicht Oneway
					// 1 = Oneway start nach end
					// 2 = Oneway end nach start
					if (1 == oneway && path.getStartID() != id) {
						bBlock = true;
					}
					if (2 == oneway && path.getEndID() != id) {
						bBlock = true;
					}
				} else {
					if (path.getFerry() == 1 && !UserSettings.getInstance().key_PATH_ACCEPTFERRY.getBoolean()) {
						bBlock = true;
					} else if (path.getForbidden() == 1 && !UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.getBoolean()) {
						bBlock = true;
					}
				}
				if (bBlock || (path.getState() > 0 && path.getState() < UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get())) {
					continue;
				}
				double val = path.getLaenge();
				if (val < len) {
					// path ist derzeit der kürzeste
					len = val;
					rc = path;
				}
			}
		}
		if (rc != null && rc instanceof Path2) {
			((Path2) rc).touchedByDijkstra = true;
		}
		return rc;
	}

	public List<Landmark> listReachable() {
		return reachable;
	}

	private transient List<Facility> facilities = null;

	public void referenceFacility(Facility facility) {
		if (facilities == null) {
			facilities = new ArrayList<Facility>();
		}
		facilities.add(facility);
	}

	public List<Facility> getFacilities() {
		return this.facilities;
	}

	public void setFacilities(List<Facility> newfacilities) {
		this.facilities = newfacilities;
	}

	public long getFacilityCount() {
		if (facilities == null)
			return 0;
		return facilities.size();
	}

	public Facility getFacility(int idx) {
		return facilities.get(idx);
	}

	/**
	 * Moves a randomly chosen element into a new list until one element is left, then appends that
	 * one. The index is `val*(n-1)` rounded half up: with 3 items and val 0.3, index round(0.6)=1.
	 * The field then points to the new list.
	 */
	public void randomizeFacilities() {
		if (facilities == null || facilities.size() < 2)
			return;
		ArrayList<Facility> temp = new ArrayList<Facility>();
		Random rnd = new Random();
		do {
			double val = rnd.nextDouble();
			int idx = (int) (val * (facilities.size() - 1) + 0.5);
			temp.add(facilities.get(idx));
			facilities.remove(idx);
		} while (facilities.size() > 1);
		temp.add(facilities.get(0));
		facilities = temp;
	}

	/**
	 * Vergleichsmethode, um Änderungen festzustellen. <br>
	 * Wenn <code>other</code> eine Änderung am <code>this</code>-Objekt darstellt,
	 * dann gibt diese Methode <code>true</code> zurück.
	 *
	 * @param other Objekt, dessen Änderungen geprüft werden sollen
	 * @return true, wenn <code>other</code> eine Änderung am <code>this</code>-Objekt
	 *         darstellt
	 */
	public boolean isChanged(Landmark other) {
		// Two null names count as equal; null against any string, including "", counts as a
		// change. Alternative names, region, country and pictures are not compared, and `type` is
		// compared raw.
		if (other.name != null || this.name != null) {
			if (other.name != null && this.name != null) {
				if (!other.name.equals(this.name)) {
					return true;
				}
			} else {
				if (other.name != null || this.name != null) {
					return true;
				}
			}
		}
		if (!this.position.isIdentical(other.position)) {
			return true;
		}
		if (this.altitude != other.altitude) {
			return true;
		}
		if (this.type != other.type) {
			return true;
		}
		if (this.size != other.size) {
			return true;
		}

		if (this.id != other.id) {
			return true;
		}
		if (this.referenceid != other.referenceid) {
			return true;
		}
		return false;
	}

	/**
	 * Whole metres with the default locale's grouping: 1234.6 becomes "1,235" in an English
	 * locale.
	 */
	private final static transient DecimalFormat fmtHoehe = new DecimalFormat("#,##0");

	/**
	 * Only `paths` is updated; the neighbour added to `reachable` by `registerPath` stays.
	 */
	public void deregisterPath(Path path) {
		LOG.debug("deregistering {}",path);
		this.paths.remove(path);
	}

	public boolean isCustom() {
		return false;
	}
	
	public boolean isBRouter() {
		return false;
	}

	public static final long serialVersionUID = 1;
	/**
	 * The reference is final, but the four entries can still be written.
	 */
	public final long[] distanceALTLandmarks = { 0, 0, 0, 0 };

	public String shortString() {
		String land = ""+getId();
		// Keeps the first two and the last three digits, e.g. 1234567 gives "12#567". For 1234 the
		// tail starts at index 2, giving "12#34"; a one-digit id gives "7#".
		land = land.substring(0, Math.min(2, land.length()))+"#"+land.substring(Math.min(land.length(), Math.max(2,land.length()-3)));
		return land;
	}
	
	/**
	 * For example, id 1234567 named "Mill" gives "12#567(Mill)".
	 */
	public String shortStringName() {
		if (!hasName()) {
			return shortString();
		}
		return shortString()+"("+name+")";
	}
	
	public static double _scale = 0.0;

}
