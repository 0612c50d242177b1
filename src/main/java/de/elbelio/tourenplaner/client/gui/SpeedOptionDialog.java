package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Edits the speed calculation settings (v0, climb, vmax) and the named speed profiles.
 */
public class SpeedOptionDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    public SpeedOptionDialog(JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
