package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import standin.TileServer;

/**
 * Startet das Programm wie main() (ohne Fenster und Update-Pruefung) mit der Derby-Beispieldatenbank
 * in einem Temp-Ordner und den Kachelquellen des Kachelserver-Ersatzes; einmal je JVM.
 */
final class MapAppFixture {

	static TourenplanerApp app;
	static HttpServer tileServer;
	static Path mapdef;

	static synchronized TourenplanerApp start() throws Exception {
		Field field = TourenplanerApp.class.getDeclaredField("app");
		field.setAccessible(true);
		if (app != null) {
			// andere Tests setzen die Programminstanz, die Datenquelle und die Karten auch
			field.set(null, app);
			TourenplanerEngine.getInstance().setDatasource(app.getDataSource());
			if (TourenplanerEngine.getLoadedMaps().getLandmarkByID(101) == null) {
				onEdt(() -> app.onMapLoadRegion(null, "CH,2", null));
			}
			return app;
		}
		Path dir = Files.createTempDirectory("tp-maps");
		tileServer = TileServer.start(0);
		mapdef = dir.resolve("mapdef.xml");
		TileServer.writeDefinitions(tileServer.getAddress().getPort(), mapdef.toString());
		TourenplanerApp tpa = new TourenplanerApp();
		field.set(null, tpa);
		Method evaluateArgs = TourenplanerApp.class.getDeclaredMethod("evaluateArgs", String[].class);
		evaluateArgs.setAccessible(true);
		evaluateArgs.invoke(tpa, (Object) new String[] { "-appdir:" + dir, "-datasource:derby", "-mapdef:" + mapdef });
		Method init = TourenplanerApp.class.getDeclaredMethod("initApplication");
		init.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				field.set(null, tpa);
				Field wnd = TourenplanerApp.class.getDeclaredField("mainwnd");
				wnd.setAccessible(true);
				wnd.set(null, new JFrame());
				init.invoke(tpa);
				tpa.onMapLoadRegion(null, "CH,2", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		app = tpa;
		return tpa;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}
}
