/*
 * Modal picker that lists author names sorted case-insensitively. The names come from the first
 * column of the author statistics or, only when that yields no name, from the values of the data
 * source's short-to-full name map. The current author is preselected by translating its short name
 * into the full name. OK (the button, Enter or a double click) turns the chosen full name back
 * into its short key in selectedAuthor; Cancel, the close box and Escape leave it null.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Auswahl eines Autors zum Hervorheben seiner Wege. Modal; selectedAuthor is null after cancel.
 */
public class AuthorSelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The chosen author as the paths name it (short name), null when cancelled. */
	public String selectedAuthor;

	/** short name -> full name */
	private final HashMap<String, String> authorNames;

	final JList<String> list;
	JButton buttonOK;
	JButton buttonCancel;

	public AuthorSelectDialog(JFrame owner, String currentAuthor, TourenplanerDataSource datasource) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		// names from the author statistics ([0] name), else from the author names
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// This is read before the statistics loop because the fallback list, the preselection and
		// onOK all use it. It may be null, and each use checks for that.
		authorNames = datasource.getAuthorNames();
		List<String[]> statistics = datasource.getAuthorStatistics();
		if (statistics != null) {
			for (String[] row : statistics) {
				if (row.length > 0 && row[0] != null && !row[0].trim().isEmpty()) {
					// Names are trimmed, and the case-insensitive TreeSet keeps only the first of
					// any names that differ just in case, so "Meier" and "meier" give one entry.
					names.add(row[0].trim());
				}
			}
		}
		// The map's full names are used only when the statistics gave no usable name at all, not
		// merged with them.
		if (names.isEmpty()) {
			if (authorNames != null) {
				for (String name : authorNames.values()) {
					if (name != null && !name.trim().isEmpty()) {
						names.add(name.trim());
					}
				}
			}
		}
		list = new JList<>(names.toArray(new String[0]));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(15);
		if (currentAuthor != null) {
			// If currentAuthor is a short-name key, its full name is selected; otherwise
			// currentAuthor itself is tried. If no list entry equals the value, nothing is
			// selected, and the true argument scrolls to the entry when one is found.
			list.setSelectedValue(authorNames != null && authorNames.containsKey(currentAuthor) ? authorNames.get(currentAuthor) : currentAuthor, true);
		}
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click confirms like OK. With no selection it does nothing, because onOK
				// returns early.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		});

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED")), BorderLayout.NORTH);
		contentPane.add(new JScrollPane(list), BorderLayout.CENTER);
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	private void onOK() {
		// Without a selection OK leaves the dialog open and selectedAuthor unchanged.
		if (list.getSelectedValue() == null) {
			return;
		}
		selectedAuthor = list.getSelectedValue();
		if (authorNames != null) {
			// Reverse lookup by value: if several short names share the full name, the last one
			// the iteration reaches wins. If none matches, as for a name taken only from the
			// statistics, the displayed name itself is kept.
			for (Map.Entry<String, String> author : authorNames.entrySet()) {
				if (selectedAuthor.equals(author.getValue())) {
					selectedAuthor = author.getKey();
				}
			}
		}
		dispose();
	}

	private void onCancel() {
		// A null value tells the caller the dialog was cancelled.
		selectedAuthor = null;
		dispose();
	}
}
