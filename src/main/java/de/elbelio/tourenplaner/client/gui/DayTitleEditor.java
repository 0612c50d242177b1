/*
 * Modal dialog for editing a day's title, with a label underneath showing what nameForTitle
 * returns for the text. The label is recomputed from the full field text on every document change.
 * OK writes the text into the day and disposes; Cancel, the close box and Escape only dispose, so
 * the day keeps its old title.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.BorderLayout;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal editor for a day title that shows the resulting file name (nameForTitle) while typing.
 */
public class DayTitleEditor extends JDialog
{
    private static final long serialVersionUID = 1L;

    public DayTitleEditor(Day day, BiFunction<Day, String, String> nameForTitle)
    {
        setModal(true);
        setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        JTextField txtTitle = new JTextField(day.getTitle(), 30);
        JLabel lblName = new JLabel(nameForTitle.apply(day, day.getTitle()));
        // The listener fires on every insert or removal, so the label follows each keystroke and
        // also paste and delete.
        txtTitle.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(
                () -> lblName.setText(nameForTitle.apply(day, txtTitle.getText()))));

        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(e -> {
            // This is the only place where the day is changed.
            day.setTitle(txtTitle.getText());
            dispose();
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(e -> dispose());

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(txtTitle, BorderLayout.NORTH);
        content.add(lblName, BorderLayout.CENTER);
        // The cancel action is plain dispose, so closing the window or pressing Escape discards
        // the edit. OK is the Enter default because it is passed first.
        content.add(DialogButtons.create(this, content, this::dispose, btnOK, btnCancel), BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }
}
