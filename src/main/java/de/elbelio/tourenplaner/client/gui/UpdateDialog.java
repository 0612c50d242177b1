package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the given data files into the data directory with progress, then records the update
 * (key_UPDATE_LAST, key_UPDATE_LASTSERIAL). The download starts when the dialog opens and the
 * dialog closes itself when it is done.
 */
public class UpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(UpdateDialog.class);

	/** Folder of the data files on the update server, the one of version.xml (FileDataSource.loadVersions). */
	static final String DATA_URL = "http://www.tourserver.example/data/tp/6/";

	private final List<FileDataSource.QDFileInfo> files;

	JProgressBar progressBar;
	JLabel lblFile;
	JButton buttonCancel;

	private volatile boolean cancelled = false;
	/** true once every file was downloaded. */
	boolean finished = false;

	/** The writable data directory, or null when there is none. */
	public static File getValidDataDirectory() {
		String dir = null;
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		if (tpa != null && tpa.getDataSource() instanceof FileDataSource) {
			dir = ((FileDataSource) tpa.getDataSource()).directory;
		}
		if (!Nullsafe.hasText(dir)) {
			// as FileDataSource.open: the setting, else the folder data of the application
			dir = UserSettings.getInstance().key_PATH_DATADIR.get();
			if (!Nullsafe.hasText(dir) || dir.startsWith(".")) {
				dir = Nullsafe.string(RuntimeConfig.getInstance().applicationDir) + "data";
			}
		}
		File directory = new File(dir);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			return null;
		}
		return directory.canWrite() ? directory : null;
	}

	public UpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		super(owner, true);
		this.files = files;
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		lblFile = new JLabel("Aktualisiere Daten ...");
		contentPane.add(lblFile, BorderLayout.NORTH);
		long total = 0;
		for (FileDataSource.QDFileInfo file : files) {
			total += file.getSize();
		}
		// progress in kB, so large totals fit into an int
		progressBar = new JProgressBar(0, (int) Math.max(1, total / 1024));
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(400, 22));
		contentPane.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonCancel = new JButton("Abbrechen");
		buttonCancel.addActionListener(e -> cancelled = true);
		buttons.add(buttonCancel);
		contentPane.add(buttons, BorderLayout.SOUTH);
		setContentPane(contentPane);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				new Thread(UpdateDialog.this::download, "dataupdate").start();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				cancelled = true;
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	/** Runs on its own thread; closes the dialog when done. */
	private void download() {
		String error = null;
		File dir = getValidDataDirectory();
		long done = 0;
		try {
			if (dir == null) {
				throw new IOException("no writable data directory");
			}
			for (FileDataSource.QDFileInfo file : files) {
				if (cancelled) {
					break;
				}
				String name = file.getName();
				SwingUtilities.invokeLater(() -> lblFile.setText(name));
				done = downloadFile(name, dir, done);
			}
		} catch (IOException e) {
			LOG.error("update failed", e);
			error = e.toString();
		}
		boolean ok = error == null && !cancelled;
		if (ok) {
			UserSettings.getInstance().key_UPDATE_LAST.set(System.currentTimeMillis());
			UserSettings.getInstance().key_UPDATE_LASTSERIAL.set(TourenplanerApp.DATAFILE_VERSION);
		}
		final String message = error;
		SwingUtilities.invokeLater(() -> {
			finished = ok;
			if (message != null) {
				JOptionPane.showMessageDialog(this, TPStrings.get("MSG_UPDATE_CONNERROR") + "\n" + message,
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE);
			}
			dispose();
		});
	}

	/**
	 * Loads one file next to version.xml into the directory, under its name with ".gz" as
	 * FileDataSource looks for it. It is written to a ".part" file first, so a broken download
	 * leaves the old file in place. Returns the bytes loaded so far.
	 */
	private long downloadFile(String name, File dir, long done) throws IOException {
		String localName = name.endsWith(".gz") ? name : name + ".gz";
		File target = new File(dir, localName);
		File part = new File(dir, localName + ".part");
		URLConnection connection = new URL(DATA_URL + name).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part.toPath())) {
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) > 0) {
				if (cancelled) {
					break;
				}
				out.write(buffer, 0, n);
				done += n;
				final int kb = (int) (done / 1024);
				SwingUtilities.invokeLater(() -> progressBar.setValue(kb));
			}
		}
		if (cancelled) {
			Files.deleteIfExists(part.toPath());
		} else {
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return done;
	}
}
