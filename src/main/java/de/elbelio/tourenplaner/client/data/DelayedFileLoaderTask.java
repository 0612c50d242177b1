/*
 * Reads gzip-compressed, Java-serialized Map parts from one directory on a background thread and
 * merges each into a shared Map on the Swing event thread, so integrateMap is only called there.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.map.Map;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

public class DelayedFileLoaderTask implements Runnable {
	private final Map map;
	private final List<String> delayedFileParts;
	private final String dir;

	public DelayedFileLoaderTask(final List<String> delayedFileParts, final String dir, Map map) {
		this.delayedFileParts = delayedFileParts;
		this.dir = dir;
		this.map = map;
	}

	@Override
	public void run() {
		for (String filename : this.delayedFileParts) {
			try {
				// This is plain concatenation, so dir must end with a separator: "maps/" + "a.gz"
				// gives "maps/a.gz".
				filename = this.dir + filename;
				ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
				final Map partmap = (Map) in.readObject();

				SwingUtilities.invokeLater(() -> {
					map.integrateMap(partmap);
				});

				in.close();
			} catch (Exception e) {
				System.out.println("Fehler beim Lesen von: " + filename);
				e.printStackTrace();
			}
		}
	}
}
