/*
 * Holds every user setting as a typed key object in a public final field of one eagerly built
 * singleton. Each key carries its file name, its default and its current value, and it converts
 * the value to text and back. keys() finds the keys by reflection over the public fields, so a new
 * public Key field is loaded and saved with no other change. Values are layered: field
 * initialisers set the built-in defaults, withClasspathDefaultFile applies the classpath defaults
 * file and loadFromFile the user file, each overriding earlier values key by key. Files are Java
 * properties in UTF-8; keys absent from a file keep their value and malformed values are logged
 * and ignored.
 */
package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent typed user settings (singleton). Every key has a default; the classpath defaults file
 * and then the user file {@code <applicationDir>user.settings} override it. On disk one
 * {@code name=value} line per key, e.g. {@code admin.srtmroot=...}.
 */
public class UserSettings {

	private static final UserSettings instance = new UserSettings();

	/** Base of all keys: the name under which the value is stored in user.settings. */
	public abstract static class Key {
		/**
		 * Property name under which apply reads and saveToFile writes the value; two keys with one
		 * name would read the same property, and on save one of them would overwrite the other.
		 */
		final String name;

		Key(String name) {
			this.name = name;
		}

		/** The value as text, as it is stored in user.settings; null is not stored. */
		public abstract String fileRepresentation();

		/** Sets the value from its text in a settings file; throws on a malformed text. */
		abstract void parse(String text);
	}

	/**
	 * set(null) is allowed: fileRepresentation then returns null and saveToFile leaves the key
	 * out, so it reads back as whatever the defaults files give.
	 */
	public static class StringKey extends Key {
		final String defaultValue;
		String value;

		StringKey(String name, String defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public String get() {
			return value;
		}

		public void set(String value) {
			this.value = value;
		}

		@Override
		public String fileRepresentation() {
			return value;
		}

		@Override
		void parse(String text) {
			// Stored as is, without trimming, unlike the numeric keys; an empty string is a valid
			// value.
			value = text;
		}
	}

	public static class BooleanKey extends Key {
		final boolean defaultValue;
		boolean value;

		BooleanKey(String name, boolean defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		/**
		 * Boxes the primitive value, so it never returns null.
		 */
		public Boolean get() {
			return value;
		}

		public boolean getBoolean() {
			return value;
		}

		public void set(boolean value) {
			this.value = value;
		}

		/** Flips the value, stores it and returns the new value. */
		public boolean invert() {
			value = !value;
			return value;
		}

		@Override
		public String fileRepresentation() {
			return Boolean.toString(value);
		}

		@Override
		void parse(String text) {
			// Accepts true or false in any case, with surrounding whitespace ignored; any other
			// text, e.g. "yes", throws IllegalArgumentException before the value is touched, which
			// apply catches so the old value stays.
			if ("true".equalsIgnoreCase(text.trim()))
				value = true;
			else if ("false".equalsIgnoreCase(text.trim()))
				value = false;
			else
				throw new IllegalArgumentException(text);
		}
	}

	public static class LongKey extends Key {
		final long defaultValue;
		long value;

		LongKey(String name, long defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public Long get() {
			return value;
		}

		public long getLong() {
			return value;
		}

		public void set(long value) {
			this.value = value;
		}

		@Override
		public String fileRepresentation() {
			return Long.toString(value);
		}

		@Override
		void parse(String text) {
			// After trimming, "30 " gives 30, while "30.5" throws NumberFormatException, a
			// subclass of IllegalArgumentException, so apply's catch covers it.
			value = Long.parseLong(text.trim());
		}
	}

	/** Routing mode, stored as {@link DijkstraEngine.DjkMode#modeNum}. */
	public static class RoutingModeKey extends LongKey {

		RoutingModeKey(String name, long defaultValue) {
			super(name, defaultValue);
		}

		/** The mode whose modeNum is stored; an unknown number gives the shortest route. */
		public DijkstraEngine.DjkMode getMode() {
			// Compares each mode's modeNum with the stored long and returns the first match; a
			// number that matches no mode yields MODE_SHORTEST.
			for (DijkstraEngine.DjkMode mode : DijkstraEngine.DjkMode.values()) {
				if (mode.modeNum == value)
					return mode;
			}
			return DijkstraEngine.MODE_SHORTEST;
		}
	}

	public static class DoubleKey extends Key {
		final double defaultValue;
		double value;

		DoubleKey(String name, double defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			this.value = defaultValue;
		}

		public double getDouble() {
			return value;
		}

		public void set(double value) {
			this.value = value;
		}

		@Override
		public String fileRepresentation() {
			return Double.toString(value);
		}

		@Override
		void parse(String text) {
			// Double.parseDouble also accepts forms such as "1e3" (1000.0); the default 3 is
			// written back as "3.0" by Double.toString.
			value = Double.parseDouble(text.trim());
		}
	}

	public static class StringArrayKey extends Key {
		final String[] defaultValue;
		String[] value;

		StringArrayKey(String name, String[] defaultValue) {
			super(name);
			this.defaultValue = defaultValue;
			// value starts as the very default array, not a copy, and set stores the caller's
			// array by reference.
			this.value = defaultValue;
		}

		public String[] get() {
			return value;
		}

		/** Elements must not contain ARRAY_SEPARATOR. */
		public void set(String[] value) {
			this.value = value;
		}

		/** The elements joined by ARRAY_SEPARATOR. */
		@Override
		public String fileRepresentation() {
			// E.g. {"a", "b"} is written as "a;b", and an empty array as "".
			return String.join(ARRAY_SEPARATOR, value);
		}

		@Override
		void parse(String text) {
			// Limit -1 keeps trailing empty elements, so "a;;" gives three elements "a", "", "";
			// empty text gives an empty array rather than the single empty element that split
			// would return.
			value = text.isEmpty() ? new String[0] : text.split(ARRAY_SEPARATOR, -1);
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);

	/** Classpath defaults file, same format as user.settings. */
	private static final String DEFAULT_FILE = "user.settings.default";

	/** Separator of the elements of a string-array key in the settings files. */
	static final String ARRAY_SEPARATOR = ";";

	/**
	 * Read once at class initialisation; used as the default of several directory keys and as the
	 * replacement for ${user.home} in the defaults file.
	 */
	private static final String USER_HOME = System.getProperty("user.home");

	public final StringKey key_ADMIN_FEEDBACK_ROOT = new StringKey("admin.feedback.root", "");
	public final StringKey key_ADMIN_GEFILES_ROOT = new StringKey("admin.gefiles.root", "");
	public final StringKey key_ADMIN_SERIALIZEROOT = new StringKey("admin.serializeroot", "");
	public final StringKey key_ADMIN_SRTMROOT = new StringKey("admin.srtmroot", "");
	/**
	 * The default 3 is held as the double 3.0.
	 */
	public final DoubleKey key_BROUTER_SMOOTHFACTOR = new DoubleKey("brouter.smoothfactor", 3);
	public final BooleanKey key_BROUTER_SMOOTHGRADIENT = new BooleanKey("brouter.smoothgradient", false);
	public final StringKey key_DEBUG_UI = new StringKey("debug.ui", "");
	public final StringKey key_FEEDBACK_USER_NAME = new StringKey("feedback.user.name", "");
	public final BooleanKey key_GPSDIALOG_SHOW = new BooleanKey("gpsdialog.show", true);
	public final BooleanKey key_GPS_EXPORT_REDUCEWAYPOINTS = new BooleanKey("gps.export.reducewaypoints", false);
	public final LongKey key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT = new LongKey("gps.export.reducewaypoints.count", 500);
	public final LongKey key_GPS_EXPORT_SPEED = new LongKey("gps.export.speed", 30);
	public final StringKey key_HTTP_PROXY_HOST = new StringKey("http.proxy.host", "");
	public final StringKey key_HTTP_PROXY_PORT = new StringKey("http.proxy.port", "");
	public final StringKey key_LANGUAGE = new StringKey("language", "System");
	public final LongKey key_LAST_FEEDBACKAPPROVAL = new LongKey("last.feedbackapproval", 0);
	public final StringKey key_MAPSFORGE_MAPFILES = new StringKey("mapsforge.mapfiles", "");
	public final StringKey key_MAPSFORGE_THEMEFILES = new StringKey("mapsforge.themefiles", "");
	public final StringKey key_NATIVE_FILE_DIALOG_ENABLE_OS = new StringKey("native.file.dialog.enable.os", "Windows");
	public final StringKey key_OPTION_MAPDEFFILE = new StringKey("option.mapdeffile", "");
	public final BooleanKey key_OUTLINE_QDTP_PATHS = new BooleanKey("outline.qdtp.paths", true);
	public final LongKey key_OUTLINE_WIDTH = new LongKey("outline.width", 0);
	public final LongKey key_PATH_ACCEPTEDSTATE = new LongKey("path.acceptedstate", 10);
	public final BooleanKey key_PATH_ACCEPTFERRY = new BooleanKey("path.acceptferry", true);
	public final BooleanKey key_PATH_ACCEPTFORBIDDEN = new BooleanKey("path.acceptforbidden", false);
	public final StringKey key_PATH_BROWSER = new StringKey("path.browser", "");
	public final StringKey key_PATH_DATADIR = new StringKey("path.datadir", "");
	public final StringKey key_PATH_EXPORTGPXDIR = new StringKey("path.exportgpxdir", USER_HOME);
	public final StringKey key_PATH_EXPORTTIPPDIR = new StringKey("path.exporttippdir", "");
	public final StringKey key_PATH_GOOGLEEARTH = new StringKey("path.googleearth", "");
	public final StringKey key_PATH_IMPORTGPXDIR = new StringKey("path.importgpxdir", USER_HOME);
	public final BooleanKey key_PATH_ITEMDELETION_SELECTPREVIOUS = new BooleanKey("path.itemdeletion.selectprevious", true);
	public final StringKey key_PATH_LOADGPXDIR = new StringKey("path.loadgpxdir", "");
	public final StringKey key_PATH_PDFVIEWER = new StringKey("path.pdfviewer", "");
	public final StringKey key_PATH_TOURENDIR = new StringKey("path.tourendir", USER_HOME);
	public final BooleanKey key_PATH_USESTANDARDBROWSER = new BooleanKey("path.usestandardbrowser", true);
	public final StringKey key_POSITION_MAINWND = new StringKey("position.mainwnd", "");
	public final BooleanKey key_PRINTMAP_GREYSCALE = new BooleanKey("printmap.greyscale", false);
	public final LongKey key_PRINTMAP_PAGEORIENTATION = new LongKey("printmap.pageorientation", 0);
	public final DoubleKey key_PRINTMAP_TEXTZOOM = new DoubleKey("printmap.textzoom", 1);
	public final DoubleKey key_PRINTMAP_TRANSPARENCY = new DoubleKey("printmap.transparency", 1);
	public final BooleanKey key_PROFILE_PRINTTRANSPARENT = new BooleanKey("profile.printtransparent", false);
	public final BooleanKey key_PROFILE_SETZEROALTITUDE = new BooleanKey("profile.setzeroaltitude", false);
	public final BooleanKey key_PROFILE_SHOWALTITUDELINES = new BooleanKey("profile.showaltitudelines", true);
	public final BooleanKey key_PROFILE_SHOWGRADIENTDOWN = new BooleanKey("profile.showgradientdown", false);
	public final BooleanKey key_PROFILE_SHOWNAMES = new BooleanKey("profile.shownames", true);
	/**
	 * Stored as the modeNum of MODE_SHORTEST, which getMode maps back to that mode.
	 */
	public final RoutingModeKey key_ROUTING_MODE = new RoutingModeKey("routing.mode", DijkstraEngine.MODE_SHORTEST.modeNum);
	public final DoubleKey key_SPEEDCALC_CLIMB = new DoubleKey("speedcalc.climb", 1000);
	/**
	 * Default is an empty array, written as an empty string.
	 */
	public final StringArrayKey key_SPEEDCALC_PROFILES = new StringArrayKey("speedcalc.profiles", new String[0]);
	public final DoubleKey key_SPEEDCALC_V0 = new DoubleKey("speedcalc.v0", 25);
	public final DoubleKey key_SPEEDCALC_VMAX = new DoubleKey("speedcalc.vmax", 50);
	public final StringKey key_STARTUP_LASTEXTENT = new StringKey("startup.lastextent", "");
	public final StringKey key_STARTUP_LASTREGIONS = new StringKey("startup.lastregions", "");
	public final BooleanKey key_STARTUP_LOADLASTREGIONS = new BooleanKey("startup.loadlastregions", true);
	public final BooleanKey key_STARTUP_SHOWLASTEXTENT = new BooleanKey("startup.showlastextent", true);
	public final BooleanKey key_STARTUP_TIPOFDAY = new BooleanKey("startup.tipofday", true);
	public final StringKey key_TIPP_UPLOAD_URL = new StringKey("tipp.upload.url", "");
	public final BooleanKey key_TOOLTIP_SHOW_ID = new BooleanKey("tooltip.show.id", false);
	public final BooleanKey key_TOOLTIP_SHOW_LANDMARKSIZE = new BooleanKey("tooltip.show.landmarksize", false);
	public final LongKey key_UPDATE_INTERVAL = new LongKey("update.interval", 1);
	public final LongKey key_UPDATE_LAST = new LongKey("update.last", 0);
	public final LongKey key_UPDATE_LASTSERIAL = new LongKey("update.lastserial", 0);
	public final BooleanKey key_VIEW_BORDER = new BooleanKey("view.border", true);
	public final LongKey key_VIEW_HIGHLIGHTPATHS = new LongKey("view.highlightpaths", 0);
	public final StringKey key_VIEW_HIGHLIGHTPATHS_AUTHOR = new StringKey("view.highlightpaths.author", "");
	public final LongKey key_VIEW_HIGHLIGHTPATHS_MAX = new LongKey("view.highlightpaths.max", 0);
	public final LongKey key_VIEW_HIGHLIGHTPATHS_MIN = new LongKey("view.highlightpaths.min", 0);
	public final BooleanKey key_VIEW_HIGHLIGHTPATHS_SUPPRESS = new BooleanKey("view.highlightpaths.suppress", false);
	public final BooleanKey key_VIEW_HOTELS = new BooleanKey("view.hotels", true);
	public final BooleanKey key_VIEW_KREUZUNGEN = new BooleanKey("view.kreuzungen", false);
	public final BooleanKey key_VIEW_LAKES = new BooleanKey("view.lakes", true);
	public final BooleanKey key_VIEW_MAPSHADING = new BooleanKey("view.mapshading", false);
	public final DoubleKey key_VIEW_MAPTRANSPARENCY = new DoubleKey("view.maptransparency", 1);
	public final BooleanKey key_VIEW_MARKQUAELDICH = new BooleanKey("view.markquaeldich", true);
	public final BooleanKey key_VIEW_ONLYCURRENTSTAGE = new BooleanKey("view.onlycurrentstage", false);
	public final BooleanKey key_VIEW_REGIONEN = new BooleanKey("view.regionen", true);
	public final BooleanKey key_VIEW_RELIEF = new BooleanKey("view.relief", true);
	public final LongKey key_VIEW_SHOWLANDMARKS = new LongKey("view.showlandmarks", 17);
	public final BooleanKey key_VIEW_SHOW_NOT_ACCEPTED_ROADS = new BooleanKey("view.show.not.accepted.roads", false);
	public final BooleanKey key_VIEW_SHOW_STEEP_ROADS = new BooleanKey("view.show.steep.roads", false);
	public final DoubleKey key_VIEW_SHOW_STEEP_ROADS_LIMIT = new DoubleKey("view.show.steep.roads.limit", 10);
	public final BooleanKey key_VIEW_SUPPRESSMAP = new BooleanKey("view.suppressmap", false);
	public final BooleanKey key_VIEW_SUPPRESSSTAGE = new BooleanKey("view.suppressstage", false);
	public final BooleanKey key_VIEW_SUPPRESSTPMAP = new BooleanKey("view.suppresstpmap", false);
	public final BooleanKey key_VIEW_TEXTORTE = new BooleanKey("view.textorte", true);
	public final BooleanKey key_VIEW_TEXTPAESSE = new BooleanKey("view.textpaesse", true);
	public final StringKey key_VIEW_TILEMAP = new StringKey("view.tilemap", "CLASSIC");
	public final BooleanKey key_XUI_ALLSAMEDAY = new BooleanKey("xui.allsameday", false);
	public final BooleanKey key_XUI_FFIT = new BooleanKey("xui.ffit", false);
	public final BooleanKey key_XUI_FGPX = new BooleanKey("xui.fgpx", true);
	public final BooleanKey key_XUI_FKML = new BooleanKey("xui.fkml", false);
	public final BooleanKey key_XUI_FTCX = new BooleanKey("xui.ftcx", false);
	public final BooleanKey key_XUI_FULLCLEAR = new BooleanKey("xui.fullclear", false);
	public final BooleanKey key_XUI_JOINVARIANTS = new BooleanKey("xui.joinvariants", false);
	public final BooleanKey key_XUI_OPENEXTERNALLY = new BooleanKey("xui.openexternally", false);
	public final BooleanKey key_XUI_OVERWRITE = new BooleanKey("xui.overwrite", false);
	public final BooleanKey key_XUI_PMAPA4 = new BooleanKey("xui.pmapa4", false);
	public final BooleanKey key_XUI_PMAPPNG = new BooleanKey("xui.pmappng", false);
	public final BooleanKey key_XUI_PPROFILE = new BooleanKey("xui.pprofile", false);
	public final BooleanKey key_XUI_PROADBOOK = new BooleanKey("xui.proadbook", false);
	public final BooleanKey key_XUI_SHAREDPREFIX = new BooleanKey("xui.sharedprefix", false);
	public final StringKey key_XUI_STARTTIME = new StringKey("xui.starttime", "");
	public final StringKey key_XUI_SUBDIRNAME = new StringKey("xui.subdirname", "");
	public final BooleanKey key_XUI_SUBFORTOUR = new BooleanKey("xui.subfortour", false);
	public final BooleanKey key_XUI_SUBFORTYPE = new BooleanKey("xui.subfortype", false);
	public final BooleanKey key_XUI_SUBFROMTITLE = new BooleanKey("xui.subfromtitle", true);

	private UserSettings() {
	}

	public static UserSettings getInstance() {
		return instance;
	}

	/**
	 * Loads the defaults file from the classpath; returns this. In its values ${user.home} stands
	 * for the user's home directory.
	 */
	public UserSettings withClasspathDefaultFile() {
		// A relative name, so Class.getResourceAsStream looks for the file beside this class in
		// its package. When it is missing, only a warning is logged and the built-in defaults
		// stay; returning this allows getInstance().withClasspathDefaultFile() in one chain.
		try (InputStream in = UserSettings.class.getResourceAsStream(DEFAULT_FILE)) {
			if (in == null) {
				LOG.warn("Defaults file {} not on the classpath", DEFAULT_FILE);
			} else {
				Properties props = load(new InputStreamReader(in, StandardCharsets.UTF_8));
				// Only the literal ${user.home} is replaced, and only in the defaults file, e.g.
				// "${user.home}/tours" becomes the home directory followed by "/tours".
				props.replaceAll((k, v) -> v.toString().replace("${user.home}", USER_HOME));
				apply(props, DEFAULT_FILE);
			}
		} catch (IOException e) {
			LOG.error("Defaults file {} unreadable", DEFAULT_FILE, e);
		}
		return this;
	}

	/** Loads the user settings file; a missing file leaves the defaults. */
	public void loadFromFile(String path) {
		// The whole file is read before apply runs, so a read error part way, e.g. bytes that are
		// not valid UTF-8, leaves every key as it was.
		try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			apply(load(reader), path);
		} catch (NoSuchFileException e) {
			LOG.info("No settings file {}, defaults kept", path);
		} catch (IOException e) {
			LOG.error("Settings file {} unreadable, defaults kept", path, e);
		}
	}

	/** Writes every key with a value; a key set to null is left out and reads back as its default. */
	public void saveToFile(String path) {
		// Every key with a non-null text is written, including keys still at their default, so
		// later loads take the saved value and not the built-in default.
		Properties props = new Properties();
		for (Key key : keys()) {
			String text = key.fileRepresentation();
			if (text != null)
				props.setProperty(key.name, text);
		}
		// Failures are only logged; the caller cannot tell whether the file was written.
		try (Writer writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
			props.store(writer, "Tourenplaner user settings");
		} catch (IOException e) {
			LOG.error("Settings file {} not written", path, e);
		}
	}

	/** Element index of the array key; "" when there is none. */
	public static String getStringFromStringArray(StringArrayKey key, int index) {
		// Reads the field directly; a null array or an index below 0 or at least the length gives
		// "", e.g. {"a", "b"} with index 2.
		String[] values = key.value;
		return values != null && index >= 0 && index < values.length ? values[index] : "";
	}

	private static Properties load(Reader reader) throws IOException {
		Properties props = new Properties();
		// Properties.load resolves escapes and continuation lines; names that match no key are
		// ignored later by apply.
		props.load(reader);
		return props;
	}

	/** Sets every key found in props; a malformed value keeps the value the key had. */
	private void apply(Properties props, String source) {
		for (Key key : keys()) {
			// An absent name keeps the key's current value. Present but empty text gives "" for a
			// StringKey, an empty array for a StringArrayKey, and is rejected by the numeric and
			// boolean keys.
			String text = props.getProperty(key.name);
			if (text == null)
				continue;
			try {
				// Every parse either assigns its new value or throws before assigning, so a
				// rejected text leaves the previous value in place.
				key.parse(text);
			} catch (IllegalArgumentException e) {
				LOG.warn("{}: bad value '{}' of {} ignored", source, text, key.name);
			}
		}
	}

	/** All public key fields of this class. */
	private List<Key> keys() {
		List<Key> keys = new ArrayList<>();
		// Class.getFields lists the public fields in no fixed order, so keys() and the save order
		// do not follow the declarations; the private static instance field is not among them.
		for (Field field : UserSettings.class.getFields()) {
			if (Key.class.isAssignableFrom(field.getType())) {
				try {
					keys.add((Key) field.get(this));
				} catch (IllegalAccessException e) {
					// Field.get on these public fields is wrapped in an unchecked exception, so
					// keys() declares none.
					throw new IllegalStateException(e);
				}
			}
		}
		return keys;
	}
}
