package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per test JVM as main() does it, in a fresh application folder, and drives
 * it as a user does: menu clicks, answers to its dialogs, mouse clicks on the map. Also opens the
 * shipped sample database and makes the data files from it.
 */
public final class RunningApp {

	/** The stand-in for the browser, KML viewer and PDF viewer; it records what it was asked to open. */
	public static final Path OPENER = Path.of("stubs/standin/opener").toAbsolutePath();
	public static final Path OPENED = Path.of(System.getProperty("java.io.tmpdir"), "standin-opened.log");

	public static Path appDir;
	public static TourenplanerApp app;

	private RunningApp() {
	}

	/**
	 * settings: further user.settings lines; args: further program arguments. Without
	 * "-datasource:" the program reads the data files that its serializer made from the sample
	 * database.
	 */
	public static synchronized TourenplanerApp start(String settings, String... args) throws Exception {
		if (app != null)
			return app;
		appDir = Files.createTempDirectory("tp-app");
		Files.writeString(appDir.resolve("user.settings"), "startup.tipofday=false\nupdate.interval=4\n"
				+ "path.pdfviewer=" + OPENER + "\n" + settings);
		List<String> arguments = new ArrayList<>(List.of("-appdir:" + appDir, "-forcelang:de",
				"-browser:" + OPENER, "-googleearth:" + OPENER));
		arguments.addAll(Arrays.asList(args));
		if (arguments.stream().noneMatch(a -> a.startsWith("-datasource:")))
			serializeSampleData(appDir.resolve("data"));
		TourenplanerApp.main(arguments.toArray(new String[0]));
		app = TourenplanerApp.getApplicationInstance();
		idle();
		return app;
	}

	/** The shipped sample database (schema.sql and sampledata.sql), made in &lt;dir&gt;/db. */
	public static DerbyDataSource openDerby(Path dir) {
		TourenplanerApp.getApplicationProperties().setProperty("db.derby.dir", dir.resolve("db").toString());
		DerbyDataSource db = new DerbyDataSource();
		assertTrue(db.open(false));
		return db;
	}

	/** The data files as the admin start action writes them, made from the shipped sample database. */
	public static void serializeSampleData(Path dataDir) throws Exception {
		DerbyDataSource db = openDerby(Files.createTempDirectory("tp-sampledb"));
		serializeSampleData(db, dataDir);
		db.close();
	}

	/** The data files of all regions of the source, as the admin start action writes them, into dataDir. */
	public static void serializeSampleData(TourenplanerDataSource source, Path dataDir) throws Exception {
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.resetLoadedMaps();
		engine.setDatasource(source);
		engine.loadAllRegions();
		Path ser = dataDir.resolveSibling(dataDir.getFileName() + "-ser");
		Files.createDirectories(ser);
		engine.serialize(ser.toString(), true, (int) TourenplanerApp.DATAFILE_VERSION);
		engine.resetLoadedMaps();
		Files.move(ser.resolve("" + TourenplanerApp.DATAFILE_VERSION), dataDir);
	}

	/** Runs on the event thread and waits for it. */
	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Lets the event thread finish what is queued. */
	public static void idle() throws Exception {
		onEdt(() -> { });
		onEdt(() -> { });
	}

	/** The menu item of the menu bar, found by the texts (or text keys) along its path. */
	public static JMenuItem menuItem(String... path) {
		MenuElement current = TourenplanerApp.getMainWnd().getJMenuBar();
		for (String step : path) {
			String text = TPStrings.get(step);
			MenuElement next = null;
			for (MenuElement child : current.getSubElements()) {
				for (MenuElement item : child instanceof JMenuItem ? new MenuElement[] { child } : child.getSubElements()) {
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText()))
						next = item;
				}
			}
			assertNotNull(next, "menu item " + Arrays.toString(path) + " at " + step);
			current = next instanceof JMenu ? ((JMenu) next).getPopupMenu() : next;
		}
		return (JMenuItem) current;
	}

	/** Clicks the menu item and waits until its handler is done; for handlers that ask nothing. */
	public static void click(String... path) throws Exception {
		JMenuItem item = menuItem(path);
		onEdt(item::doClick);
		idle();
	}

	/** Clicks the menu item without waiting, for handlers that open a modal dialog. */
	public static void clickLater(String... path) {
		JMenuItem item = menuItem(path);
		SwingUtilities.invokeLater(item::doClick);
	}

	/** The first showing dialog that matches, waited for up to ten seconds. */
	public static JDialog awaitDialog(Predicate<JDialog> which) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && which.test((JDialog) w))
					return (JDialog) w;
			}
			Thread.sleep(50);
		}
		fail("no dialog came");
		return null;
	}

	/** Answers the next option pane (e.g. JOptionPane.YES_OPTION) and returns its message. */
	public static String answer(int option) throws Exception {
		JDialog dialog = awaitDialog(d -> find(d, JOptionPane.class) != null);
		JOptionPane pane = find(dialog, JOptionPane.class);
		Object message = pane.getMessage();
		onEdt(() -> pane.setValue(pane.getOptions() == null ? (Object) option : pane.getOptions()[option]));
		idle();
		return String.valueOf(message);
	}

	/** Presses the button with this text (or text key) in the container. */
	public static void press(Container in, String text) throws Exception {
		String label = TPStrings.get(text);
		AbstractButton button = find(in, AbstractButton.class, b -> label.equals(b.getText()));
		assertNotNull(button, "button " + text);
		onEdt(button::doClick);
	}

	/** Picks these files in the next file chooser (open or save) and approves, as a user does. */
	public static void chooseFiles(java.io.File... files) throws Exception {
		JDialog dialog = awaitDialog(d -> find(d, javax.swing.JFileChooser.class) != null);
		javax.swing.JFileChooser chooser = find(dialog, javax.swing.JFileChooser.class);
		onEdt(() -> {
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
		idle();
	}

	public static <T extends Component> T find(Container in, Class<T> type) {
		return find(in, type, c -> true);
	}

	public static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, which);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A left click on the landmark in the classic map, as the mouse gives it (press, release, click). */
	public static void clickOn(MapPanel panel, Landmark mark, int modifiers) {
		Point2D.Double pos = panel.userToScreen(mark.getPosition());
		int x = (int) Math.round(pos.x);
		int y = (int) Math.round(pos.y);
		long now = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> {
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, now, modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, now, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, now, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		});
	}
}
