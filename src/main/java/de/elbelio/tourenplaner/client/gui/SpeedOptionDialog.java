/*
 * Loads the speed values and the stored profiles. Choosing a profile fills the three fields, and
 * the fields can be stored as a named profile or a profile deleted. On OK the values and the
 * profile list are written back and every day of the current tour recalculates. Store and delete
 * only change the profiles list in memory; nothing reaches the settings before OK, so Cancel
 * discards profile edits. After each change refreshCombo rebuilds the combo from that list.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the speed calculation settings (v0, climb, vmax) and the named speed profiles.
 * key_SPEEDCALC_PROFILES holds the chosen profile name at [0] ("" for none, then the export
 * speed is typed by hand) and after it one "name|v0|climb|vmax" entry per profile.
 */
public class SpeedOptionDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * The first item is always "", which stands for no profile.
     */
    private final JComboBox<String> cmbProfile = new JComboBox<String>();
    private final JTextField txtName = new JTextField(12);
    private final JTextField txtV0 = new JTextField(6);
    private final JTextField txtClimb = new JTextField(6);
    private final JTextField txtVmax = new JTextField(6);
    private final JLabel lblError = new JLabel(" ");
    /** Profile entries "name|v0|climb|vmax". */
    private final List<String> profiles = new ArrayList<String>();

    public SpeedOptionDialog(JFrame owner)
    {
        super(owner, TPStrings.get("COMMON_MSGBOX_TITLE"), true);
        UserSettings s = UserSettings.getInstance();
        String[] stored = s.key_SPEEDCALC_PROFILES.get();
        // Index 0 is the chosen name and is skipped; a null or one-element array leaves the list
        // empty.
        if (stored != null && stored.length > 1)
            profiles.addAll(Arrays.asList(stored).subList(1, stored.length));
        // Concatenation prints the double in Java's default form, for example 15.0.
        txtV0.setText("" + s.key_SPEEDCALC_V0.getDouble());
        txtClimb.setText("" + s.key_SPEEDCALC_CLIMB.getDouble());
        txtVmax.setText("" + s.key_SPEEDCALC_VMAX.getDouble());
        // The listener is added only after this first fill, so preselecting the stored profile
        // does not overwrite the stored values just put into the fields.
        refreshCombo(UserSettings.getStringFromStringArray(s.key_SPEEDCALC_PROFILES, 0));
        cmbProfile.addActionListener(e -> onProfileSelected());

        JPanel fields = new JPanel(new GridLayout(5, 2, 5, 5));
        fields.add(new JLabel("Profil:"));
        fields.add(cmbProfile);
        fields.add(new JLabel("Geschwindigkeit in der Ebene (km/h):"));
        fields.add(txtV0);
        fields.add(new JLabel("Steigleistung (Hm/h):"));
        fields.add(txtClimb);
        fields.add(new JLabel("Höchstgeschwindigkeit bergab (km/h):"));
        fields.add(txtVmax);
        fields.add(new JLabel("Profilname:"));
        fields.add(txtName);

        JButton btnStore = new JButton("Als Profil speichern");
        btnStore.addActionListener(e -> onStoreProfile());
        JButton btnDelete = new JButton("Profil löschen");
        btnDelete.addActionListener(e -> onDeleteProfile());
        JButton btnOK = new JButton("OK");
        btnOK.addActionListener(e -> onOK());
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnStore);
        buttons.add(btnDelete);
        buttons.add(btnOK);
        buttons.add(btnCancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.CENTER);
        // Error messages from readValues appear above the fields.
        content.add(lblError, BorderLayout.NORTH);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter in a field triggers OK.
        getRootPane().setDefaultButton(btnOK);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Rebuilds the combo as "" followed by each profile's name, the text before the first "|". The
     * name field mirrors the chosen selection.
     */
    private void refreshCombo(String selected)
    {
        cmbProfile.removeAllItems();
        cmbProfile.addItem("");
        for (String p : profiles)
            cmbProfile.addItem(p.split("\\|")[0]);
        cmbProfile.setSelectedItem(Nullsafe.string(selected));
        txtName.setText(Nullsafe.string(selected));
    }

    /**
     * Returns the first entry whose name part equals name, or null. A null name never matches,
     * because equals(null) is false.
     */
    private String findProfile(String name)
    {
        for (String p : profiles)
        {
            if (p.split("\\|")[0].equals(name))
                return p;
        }
        return null;
    }

    /**
     * Choosing "" only clears the name and keeps the typed values. A profile entry
     * "Tour|18.0|400.0|45.0" puts 18.0, 400.0 and 45.0 into the fields as stored strings.
     */
    private void onProfileSelected()
    {
        String name = (String) cmbProfile.getSelectedItem();
        String p = findProfile(name);
        txtName.setText(Nullsafe.string(name));
        if (p != null)
        {
            String[] v = p.split("\\|");
            txtV0.setText(v[1]);
            txtClimb.setText(v[2]);
            txtVmax.setText(v[3]);
        }
    }

    /**
     * The three values, or null (with a message) when one is no number above 0.
     */
    private double[] readValues()
    {
        try
        {
            // A comma is taken as decimal point, so "12,5" becomes 12.5.
            double[] v = { Double.parseDouble(txtV0.getText().trim().replace(',', '.')),
                    Double.parseDouble(txtClimb.getText().trim().replace(',', '.')),
                    Double.parseDouble(txtVmax.getText().trim().replace(',', '.')) };
            // Zero, negative values and NaN all fail these comparisons and fall through to the
            // message.
            if (v[0] > 0 && v[1] > 0 && v[2] > 0)
                return v;
        }
        catch (NumberFormatException e)
        {
            // fällt durch zur Meldung
        }
        lblError.setText(TPStrings.get("ERROR_INVALID_SPEED"));
        // Repacks so the message fits.
        pack();
        return null;
    }

    private void onStoreProfile()
    {
        double[] v = readValues();
        // "|" would break the entry's fields, so it and ";" become "_", for example "A|B" becomes
        // "A_B".
        String name = txtName.getText().trim().replaceAll("[|;]", "_");
        // The values are read first, so invalid values still show the message when the name is
        // empty.
        if (v == null || name.isEmpty())
            return;
        String entry = name + "|" + v[0] + "|" + v[1] + "|" + v[2];
        String old = findProfile(name);
        // An existing name is replaced in place, which keeps the profile order; a new name goes to
        // the end.
        if (old != null)
            profiles.set(profiles.indexOf(old), entry);
        else
            profiles.add(entry);
        refreshCombo(name);
    }

    private void onDeleteProfile()
    {
        String old = findProfile((String) cmbProfile.getSelectedItem());
        if (old != null)
            profiles.remove(old);
        // After deleting, the selection returns to "" (no profile).
        refreshCombo("");
    }

    /**
     * Stores values and profiles and recalculates the schedule of the current tour.
     */
    private void onOK()
    {
        double[] v = readValues();
        if (v == null)
            return;
        UserSettings s = UserSettings.getInstance();
        s.key_SPEEDCALC_V0.set(v[0]);
        s.key_SPEEDCALC_CLIMB.set(v[1]);
        s.key_SPEEDCALC_VMAX.set(v[2]);
        List<String> all = new ArrayList<String>();
        // Index 0 holds the chosen profile name and the entries follow, the same layout the
        // constructor reads.
        all.add(Nullsafe.string((String) cmbProfile.getSelectedItem()));
        all.addAll(profiles);
        s.key_SPEEDCALC_PROFILES.set(all.toArray(new String[0]));
        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        if (tpa != null && tpa.getCurrentTour() != null)
        {
            // Each day of the open tour gets its recalculation triggered so the new speeds take
            // effect.
            for (Day day : tpa.getCurrentTour().getDays())
                day.recalc.nowOrLater();
        }
        dispose();
    }
}
