/*
 * Modal dialog that shows one read-only table row per file (name, size rounded up to whole kB,
 * region name or blank), adds up the raw byte sizes for a total line and records the user's yes or
 * no in doUpdate. The Yes and No buttons, the close box and Escape (the last two wired through
 * DialogButtons.create) all end in close, which stores the answer and disposes the dialog. The
 * caller reads doUpdate once the modal display returns; it stays false unless Yes was pressed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the data files that need an update (name, size, region) with their total size and asks
 * whether to download them.
 */
public class AskForUpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared formatter for kB figures, grouped with the default locale's separators, e.g. 1234567
	 * becomes "1,234,567" in an English locale.
	 */
	private static final DecimalFormat KB = new DecimalFormat("#,##0");

	/** true when the user accepted the update. */
	public boolean doUpdate;

	JButton buttonYes;
	JButton buttonNo;

	public AskForUpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		DefaultTableModel model = new DefaultTableModel(new Object[] { "Datei", "Größe (kB)", "Region" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		long total = 0;
		for (FileDataSource.QDFileInfo file : files) {
			Region region = file.getRegion();
			// (size + 1023) / 1024 rounds up to whole kB: 0 bytes show 0, 1 byte shows 1, 1024
			// shows 1 and 1025 shows 2. A file without a region gets an empty cell.
			model.addRow(new Object[] { file.getName(), KB.format((file.getSize() + 1023) / 1024),
					region == null ? "" : region.getName() });
			// The total sums raw bytes and is rounded only once, at the label, so it can be less
			// than the sum of the rows: two 1-byte files show 1 kB each but 1 kB in total.
			total += file.getSize();
		}
		JTable table = new JTable(model);
		JScrollPane scroll = new JScrollPane(table);
		// The height grows by 20 px per file on top of 40 px and is capped at 300, e.g. 5 files
		// give 140 px and 13 or more give 300 px.
		scroll.setPreferredSize(new Dimension(450, Math.min(300, 40 + 20 * files.size())));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel("Für folgende Daten gibt es eine neue Version:"), BorderLayout.NORTH);
		contentPane.add(scroll, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout(5, 5));
		south.add(new JLabel("<html>" + files.size() + " Dateien, zusammen " + KB.format((total + 1023) / 1024)
				+ " kB.<br>Jetzt herunterladen?</html>"), BorderLayout.NORTH);
		buttonYes = new JButton("Ja");
		buttonNo = new JButton("Nein");
		// The cancel action, used by the close box and Escape, answers no, just like the No
		// button.
		south.add(DialogButtons.create(this, contentPane, () -> close(false), buttonYes, buttonNo), BorderLayout.SOUTH);
		contentPane.add(south, BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonYes.addActionListener(e -> close(true));
		buttonNo.addActionListener(e -> close(false));
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * doUpdate is written only here, and then the dialog is disposed.
	 */
	private void close(boolean update) {
		doUpdate = update;
		dispose();
	}
}
