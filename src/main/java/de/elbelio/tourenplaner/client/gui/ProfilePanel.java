package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.common.tour.Profile;

import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Height profile with gradient colour band; getImage renders it off-screen for exports.
 */
public class ProfilePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    public static BufferedImage getImage(int width, int height, boolean showNames, boolean showAxes, boolean showLevel,
            Profile profile, ProfileScalingInfo psi, boolean param, int mode, double gradientScale,
            Object param2, boolean highResolution)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
