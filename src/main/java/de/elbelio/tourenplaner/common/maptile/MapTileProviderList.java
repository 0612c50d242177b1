/*
 * Reads the tile source definitions from an XML stream into one shared instance and can write them
 * back. initProviderList parses the document and builds a MapTileProvider for each provider
 * element. It replaces the instance only after every element has been read, so getInstance returns
 * null until the first successful read. Draw styles move through reflection: applyDrawSettings
 * parses attributes into the public fields of GMDrawSettings, and drawSettingsElement formats
 * those same fields back, so a file written by dump can be read again by initProviderList.
 * clearLoadedMaps works on the providers' shared download queue and on each source's cache.
 */
package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alle Kachelquellen aus mapdefinitions.xml (Singleton, null vor initProviderList).
 * <p>
 * Aufbau: {@code <mapdefinitions><drawsettings .../><provider id name copyright minzoom maxzoom
 * initialextent url [hillshade="true"]><drawsettings .../></provider>...</mapdefinitions>}. Die
 * Attribute von drawsettings heissen wie die oeffentlichen Felder von GMDrawSettings (Farben als
 * #rrggbb oder #aarrggbb); die Zeichenstile einer Quelle beginnen mit denen der Liste.
 */
public class MapTileProviderList {

	private static final Logger LOG = LoggerFactory.getLogger(MapTileProviderList.class);

	/**
	 * Replaced only by a complete, successful initProviderList; a failed read keeps the previous
	 * list.
	 */
	private static MapTileProviderList instance = null;

	// Schluessel = ID in Grossbuchstaben
	public java.util.Map<String, MapTileProvider> hsMapTileProvider = new HashMap<String, MapTileProvider>();
	// in der Reihenfolge der Datei
	public List<MapTileProvider> listMapTileProvider = new ArrayList<MapTileProvider>();
	/**
	 * The last provider marked hillshade. It is kept out of both the map and the list, so
	 * getProvider, getNext and getPrev never return it.
	 */
	public MapTileProvider hillshadeProvider = null;

	private GMDrawSettings drawSettings;

	// liest mapdefinitions.xml, false bei Fehler
	public static boolean initProviderList(InputStream xml) {
		if (xml == null) {
			return false;
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			// Entities are not expanded, and a document with a DOCTYPE declaration is rejected
			// with an exception, which ends in the catch below.
			builder.setExpandEntities(false);
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = builder.build(xml).getRootElement();
			MapTileProviderList list = new MapTileProviderList();
			list.drawSettings = new GMDrawSettings();
			applyDrawSettings(list.drawSettings, root.getChild("drawsettings"));
			for (Element el : root.getChildren("provider")) {
				MapTileProvider provider = new MapTileProvider();
				// Ids are upper-cased so that lookups through getProvider ignore case. A provider
				// element without an id throws here and fails the whole read. Missing zoom
				// attributes default to 0 and 19.
				provider.id = el.getAttributeValue("id").toUpperCase();
				provider.name = el.getAttributeValue("name", provider.id);
				provider.copyright = el.getAttributeValue("copyright");
				provider.minzoom = Integer.parseInt(el.getAttributeValue("minzoom", "0"));
				provider.maxzoom = Integer.parseInt(el.getAttributeValue("maxzoom", "19"));
				provider.initialextent = Extent.parse(el.getAttributeValue("initialextent"));
				provider.url = el.getAttributeValue("url");
				provider.hillshade = Boolean.parseBoolean(el.getAttributeValue("hillshade"));
				// Each provider starts again from the root drawsettings element and then applies
				// its own, so its attributes override the list-wide ones.
				provider.drawSettings = new GMDrawSettings();
				applyDrawSettings(provider.drawSettings, root.getChild("drawsettings"));
				applyDrawSettings(provider.drawSettings, el.getChild("drawsettings"));
				if (provider.hillshade) {
					list.hillshadeProvider = provider;
				} else {
					list.listMapTileProvider.add(provider);
					list.hsMapTileProvider.put(provider.id, provider);
				}
			}
			// Published only after every provider has been parsed, so readers never see a
			// half-filled list.
			instance = list;
			return true;
		} catch (Exception e) {
			LOG.error("mapdefinitions not readable: {}", e.toString());
			return false;
		} finally {
			try {
				// The stream is closed on success and on failure alike.
				xml.close();
			} catch (Exception e) {
				// nichts
			}
		}
	}

	public static MapTileProviderList getInstance() {
		return instance;
	}

	public MapTileProvider getProvider(String id) {
		return id == null ? null : hsMapTileProvider.get(id.toUpperCase());
	}

	public MapTileProvider getNext(String id) {
		// Navigation wraps around. With three sources, next of index 2 is index 0, and getPrev of
		// index 0 is (0 + 3 - 1) % 3 = 2. An unknown id or the hillshade id gives -1 and therefore
		// null.
		int idx = listMapTileProvider.indexOf(getProvider(id));
		if (idx == -1) {
			return null;
		}
		return listMapTileProvider.get((idx + 1) % listMapTileProvider.size());
	}

	public MapTileProvider getPrev(String id) {
		int idx = listMapTileProvider.indexOf(getProvider(id));
		if (idx == -1) {
			return null;
		}
		return listMapTileProvider.get((idx + listMapTileProvider.size() - 1) % listMapTileProvider.size());
	}

	public GMDrawSettings getDrawSettings() {
		return drawSettings;
	}

	public void clearLoadedMaps() {
		// The download queue is shared by all providers, so waiting tasks of every source are
		// dropped before the caches are emptied.
		MapTileProvider.cancelAll();
		for (MapTileProvider provider : listMapTileProvider) {
			provider.clearTiles();
		}
		if (hillshadeProvider != null) {
			hillshadeProvider.clearTiles();
		}
	}

	public void resetQDTPTiles() {
		// Alle Quellen liefern fremde Kacheln; aus eigenen Daten erzeugte gibt es keine, die
		// nach dem Laden von Kartendaten verworfen werden muessten.
	}

	// schreibt die Definitionen (mit geaenderten GMDrawSettings) als XML zurueck
	public void dump(String filename) throws Exception {
		Element root = new Element("mapdefinitions");
		root.addContent(drawSettingsElement(drawSettings));
		// The hillshade provider is written last, with hillshade="true", so reading the file back
		// restores it as hillshadeProvider.
		List<MapTileProvider> all = new ArrayList<MapTileProvider>(listMapTileProvider);
		if (hillshadeProvider != null) {
			all.add(hillshadeProvider);
		}
		for (MapTileProvider provider : all) {
			Element el = new Element("provider");
			el.setAttribute("id", provider.id);
			el.setAttribute("name", provider.name);
			if (provider.copyright != null) {
				el.setAttribute("copyright", provider.copyright);
			}
			el.setAttribute("minzoom", String.valueOf(provider.minzoom));
			el.setAttribute("maxzoom", String.valueOf(provider.maxzoom));
			if (provider.initialextent != null) {
				el.setAttribute("initialextent", provider.initialextent.toString());
			}
			el.setAttribute("url", provider.url);
			if (provider.hillshade) {
				el.setAttribute("hillshade", "true");
			}
			// Every non-null field is written for each provider. On reading, these attributes are
			// applied over the root styles.
			el.addContent(drawSettingsElement(provider.drawSettings));
			root.addContent(el);
		}
		try (OutputStream out = new FileOutputStream(filename)) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		}
	}

	/**
	 * Setzt die Felder, deren Namen als Attribute vorkommen; zu einem Linienartnamen auch das
	 * Strichmuster.
	 */
	private static void applyDrawSettings(GMDrawSettings settings, Element el) throws Exception {
		if (el == null) {
			return;
		}
		for (Field field : drawSettingsFields()) {
			String value = el.getAttributeValue(field.getName());
			if (value == null) {
				continue;
			}
			Class<?> type = field.getType();
			if (type == Color.class) {
				// The hex digits after the first character are parsed, and the long is cut to its
				// low 32 bits. More than seven characters means alpha is included: "#ff0000" gives
				// opaque red, and "#80ff0000" gives red with alpha 0x80.
				long argb = Long.parseLong(value.substring(1), 16);
				field.set(settings, new Color((int) argb, value.length() > 7));
			} else if (type == float.class) {
				field.setFloat(settings, Float.parseFloat(value));
			} else if (type == boolean.class) {
				field.setBoolean(settings, Boolean.parseBoolean(value));
			} else {
				field.set(settings, value);
				// For a field named foo_linetypename, the name minus its last four characters
				// (foo_linetype) is looked up and set from setSafeLinestyle(value). A missing
				// field of that name throws and fails the read.
				if (field.getName().endsWith("_linetypename")) {
					String linetype = field.getName().substring(0, field.getName().length() - 4);
					GMDrawSettings.class.getField(linetype).set(settings, GMDrawSettings.setSafeLinestyle(value));
				}
			}
		}
		// Reached only when a drawsettings element exists; a missing element leaves the settings
		// untouched.
		settings.resetStrokes();
	}

	private static Element drawSettingsElement(GMDrawSettings settings) throws Exception {
		Element el = new Element("drawsettings");
		for (Field field : drawSettingsFields()) {
			Object value = field.get(settings);
			if (value instanceof Color) {
				Color c = (Color) value;
				// Opaque colors are written as #rrggbb and all others as #aarrggbb, the two forms
				// applyDrawSettings tells apart by length.
				value = c.getAlpha() == 255 ? String.format("#%06x", c.getRGB() & 0xffffff)
						: String.format("#%08x", c.getRGB());
			}
			if (value != null) {
				el.setAttribute(field.getName(), value.toString());
			}
		}
		return el;
	}

	/**
	 * die in der Datei stehenden Felder (ohne die abgeleiteten Strichmuster)
	 */
	private static List<Field> drawSettingsFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : GMDrawSettings.class.getFields()) {
			// Static fields and float[] fields are skipped on both reading and writing.
			if (!Modifier.isStatic(field.getModifiers()) && field.getType() != float[].class) {
				fields.add(field);
			}
		}
		return fields;
	}
}
