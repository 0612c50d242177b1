/*
 * Draws a height profile: level lines, the area under the curve filled segment by segment in
 * gradient colours, a dark outline, optional axes and rotated item names. One static draw routine
 * serves two callers: the panel's paintComponent, which takes its options from the user settings,
 * and getImage, which renders into an off-screen image for exports. Distances are mapped to x and
 * heights to y through the km and height ranges of a ProfileScalingInfo. getGradientColor holds
 * the colour classes that LegendPanel also displays. niceStep picks round spacings for level lines
 * and axis ticks.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.GradientProfileSection;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JPanel;

/**
 * Height profile with gradient colour band; getImage renders it off-screen for exports. As a
 * panel it shows the profile given by setProfile with the options of the settings
 * (key_PROFILE_*).
 */
public class ProfilePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private Profile profile = null;
    /**
     * Is a Day, a Tour or null; draw reads it only to label tour items.
     */
    private Object dayOrTour = null;

    public ProfilePanel()
    {
        // draw paints the white background unless the profile is shown without one
        setOpaque(false);
        setPreferredSize(new Dimension(600, 200));
    }

    public void setProfile(Profile profile)
    {
        setProfile(profile, null);
    }

    /**
     * dayOrTour (a Day or a Tour, may be null) gives the names written above the profile.
     */
    public void setProfile(Profile profile, Object dayOrTour)
    {
        this.profile = profile;
        this.dayOrTour = dayOrTour;
        // Only stores the values and schedules a repaint; the drawing happens in paintComponent.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (profile == null)
            return;
        UserSettings s = UserSettings.getInstance();
        // The panel always draws axes, uses gradient colouring (mode 1) with 0.1 km sections,
        // scales to this profile alone (psi null) and uses scale 1. Names, level lines and
        // transparency come from the settings.
        draw((Graphics2D) g, getWidth(), getHeight(), s.key_PROFILE_SHOWNAMES.getBoolean(), true,
                s.key_PROFILE_SHOWALTITUDELINES.getBoolean(), profile, null, s.key_PROFILE_PRINTTRANSPARENT.getBoolean(), 1, 0.1, dayOrTour, 1);
    }

    /**
     * @param showNames names of the tour items above the profile (with showAxes only)
     * @param showAxes axes with km and height labels
     * @param showLevel horizontal lines at round heights
     * @param psi common scaling; null scales to this profile
     * @param bTransparent no white background (the image has alpha)
     * @param mode 1 fills the profile in gradient colours, 0 in one colour
     * @param gradientScale section length in km for the gradients
     * @param dayOrTour Day or Tour for the names, may be null
     * @param highResolution doubles lines, fonts and margins
     */
    public static BufferedImage getImage(int width, int height, boolean showNames, boolean showAxes, boolean showLevel,
            Profile profile, ProfileScalingInfo psi, boolean bTransparent, int mode, double gradientScale,
            Object dayOrTour, boolean highResolution)
    {
        // ARGB is used only for transparent output, so undrawn pixels stay see-through; otherwise
        // draw fills the RGB image white.
        BufferedImage img = new BufferedImage(width, height, bTransparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        // Names are drawn only together with axes. High resolution passes scale 2, which doubles
        // font size, stroke width and margins.
        draw(g2, width, height, showNames && showAxes, showAxes, showLevel, profile, psi, bTransparent, mode,
                gradientScale, dayOrTour, highResolution ? 2 : 1);
        g2.dispose();
        return img;
    }

    /**
     * Colour of a gradient in %; downhill is coloured only with showDown, otherwise like flat.
     */
    public static Color getGradientColor(double gradient, boolean showDown)
    {
        // Downhill classes go by magnitude: -3 with showDown gives magnitude 3, which matches "<
        // 5" (the second blue). Without showDown, any negative gradient falls through to "< 2",
        // the flat green.
        if (gradient < 0 && showDown)
        {
            double g = -gradient;
            if (g < 2) return new Color(160, 210, 235);
            if (g < 5) return new Color(90, 150, 220);
            if (g < 8) return new Color(40, 90, 200);
            return new Color(20, 40, 140);
        }
        // All comparisons are strict, so exactly 2 % lands in the 2 to 4 class, matching the
        // legend's "2 bis 4 %".
        if (gradient < 2) return new Color(120, 200, 80);
        if (gradient < 4) return new Color(190, 220, 60);
        if (gradient < 6) return new Color(250, 220, 50);
        if (gradient < 8) return new Color(250, 160, 40);
        if (gradient < 10) return new Color(230, 80, 30);
        if (gradient < 12) return new Color(190, 20, 20);
        return new Color(120, 0, 60);
    }

    private static void draw(Graphics2D g2, int width, int height, boolean showNames, boolean showAxes, boolean showLevel,
            Profile profile, ProfileScalingInfo psi, boolean bTransparent, int mode, double gradientScale,
            Object dayOrTour, int scale)
    {
        UserSettings s = UserSettings.getInstance();
        if (!bTransparent)
        {
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, width, height);
        }
        if (psi == null)
            psi = new ProfileScalingInfo(profile, s.key_PROFILE_SETZEROALTITUDE.getBoolean());
        int n = profile.getSize();
        // With fewer than two points there is no segment to draw, so only the background (if any)
        // remains.
        if (n < 2)
            return;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(new Font("SansSerif", Font.PLAIN, 10 * scale));
        FontMetrics fm = g2.getFontMetrics();
        // Margins are sized from the font so that labels such as "00000 m" fit; since the font is
        // 10 * scale, the margins grow with scale.
        int left = showAxes ? fm.stringWidth("00000 m") + 6 * scale : 0;
        int bottom = showAxes ? fm.getHeight() + 6 * scale : 0;
        // With names, the top margin is a third of the height, capped at 80 * scale; for example,
        // height 200 at scale 1 gives min(66, 80) = 66.
        int top = showNames ? Math.min(height / 3, 80 * scale) : (showAxes ? fm.getHeight() / 2 : 0);
        int right = showAxes ? fm.stringWidth("000 km") / 2 : 0;
        // Clamping to 1 keeps the plot size positive when the image is smaller than its margins.
        int plotW = Math.max(1, width - left - right);
        int plotH = Math.max(1, height - top - bottom);
        double kmRange = psi.maxKm - psi.minKm;
        double hRange = psi.maxHeight - psi.minHeight;
        // Screen y grows downward, so heights are subtracted from the plot's bottom edge.
        int baseY = top + plotH;

        if (showLevel)
        {
            g2.setColor(new Color(210, 210, 210));
            // Aims for about one line per 20 px. For example, hRange 450 and plotH 160 give a
            // count of 8 and a raw step of 56.25; 10, 20 and 50 are all too small, so the step is
            // 100.
            double step = niceStep(hRange, plotH / (20.0 * scale));
            // Starts at the first multiple of step at or above minHeight; for example, minHeight
            // 130 with step 100 starts at 200.
            for (double hh = Math.ceil(psi.minHeight / step) * step; hh <= psi.maxHeight; hh += step)
            {
                int y = baseY - (int) Math.round((hh - psi.minHeight) / hRange * plotH);
                g2.drawLine(left, y, left + plotW, y);
            }
        }

        // Sections exist only in mode 1; with null every segment gets the single default green.
        List<GradientProfileSection> sections = mode == 1 ? profile.getGradientProfile(gradientScale, false) : null;
        boolean showDown = s.key_PROFILE_SHOWGRADIENTDOWN.getBoolean();
        int sec = 0;
        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++)
        {
            // x = left + (distance - minKm) / kmRange * plotW; for example, 25 km in a 0 to 50 km
            // range with plotW 500 and left 40 gives x = 290.
            xs[i] = left + (int) Math.round((profile.get(i).getDistance() - psi.minKm) / kmRange * plotW);
            ys[i] = baseY - (int) Math.round((profile.get(i).getHeight() - psi.minHeight) / hRange * plotH);
        }
        for (int i = 0; i + 1 < n; i++)
        {
            Color c = new Color(150, 200, 120);
            if (sections != null)
            {
                // Each segment takes the colour of the section containing its midpoint. sec only
                // moves forward, so this needs points in ascending distance.
                double mid = (profile.get(i).getDistance() + profile.get(i + 1).getDistance()) / 2;
                while (sec + 1 < sections.size() && sections.get(sec).getEnd() < mid)
                    sec++;
                // An empty section list keeps the default colour.
                if (!sections.isEmpty())
                    c = getGradientColor(sections.get(sec).getGradient(), showDown);
            }
            g2.setColor(c);
            // Fills the quadrilateral from the two profile points straight down to the baseline.
            g2.fillPolygon(new Polygon(new int[] { xs[i], xs[i + 1], xs[i + 1], xs[i] },
                    new int[] { ys[i], ys[i + 1], baseY, baseY }, 4));
        }
        g2.setColor(Color.DARK_GRAY);
        g2.setStroke(new BasicStroke(scale));
        // The outline is drawn after the fills so that it stays on top of them.
        g2.drawPolyline(xs, ys, n);

        if (showAxes)
        {
            g2.setColor(Color.BLACK);
            g2.drawLine(left, top, left, baseY);
            g2.drawLine(left, baseY, left + plotW, baseY);
            double kmStep = niceStep(kmRange, plotW / (50.0 * scale));
            // The 1e-9 tolerance keeps the tick at maxKm when repeated additions of kmStep
            // overshoot it slightly.
            for (double km = Math.ceil(psi.minKm / kmStep) * kmStep; km <= psi.maxKm + 1e-9; km += kmStep)
            {
                int x = left + (int) Math.round((km - psi.minKm) / kmRange * plotW);
                String label = Math.round(km) + " km";
                g2.drawLine(x, baseY, x, baseY + 3 * scale);
                g2.drawString(label, x - fm.stringWidth(label) / 2, baseY + 3 * scale + fm.getAscent());
            }
            double hStep = niceStep(hRange, plotH / (20.0 * scale));
            for (double hh = Math.ceil(psi.minHeight / hStep) * hStep; hh <= psi.maxHeight; hh += hStep)
            {
                int y = baseY - (int) Math.round((hh - psi.minHeight) / hRange * plotH);
                String label = Math.round(hh) + " m";
                g2.drawLine(left - 3 * scale, y, left, y);
                // Labels are right-aligned just left of the axis and roughly centred on their
                // tick.
                g2.drawString(label, left - 4 * scale - fm.stringWidth(label), y + fm.getAscent() / 2);
            }
        }

        if (showNames && dayOrTour != null)
        {
            g2.setColor(Color.BLACK);
            // A Tour contributes all its days, a Day only itself, and any other object none.
            List<Day> days = dayOrTour instanceof Tour ? ((Tour) dayOrTour).getDays()
                    : dayOrTour instanceof Day ? List.of((Day) dayOrTour) : List.of();
            double offset = 0;
            for (Day day : days)
            {
                for (TourItem item : day.getTourItems())
                {
                    // A custom name wins over the landmark name; items that are not SELECTABLE, or
                    // that have no name text, are skipped.
                    String name = Nullsafe.hasText(item.getCustomName()) ? item.getCustomName() : item.getLandmark().getName();
                    if (item.getType() != TourItem.TYPE.SELECTABLE || !Nullsafe.hasText(name))
                        continue;
                    // Item distances are added to the summed lengths of the earlier days to place
                    // them on the tour's km axis.
                    double km = offset + item.getDistance();
                    int x = left + (int) Math.round((km - psi.minKm) / kmRange * plotW);
                    int y = baseY - (int) Math.round((item.getLandmark().getAltitude() - psi.minHeight) / hRange * plotH);
                    g2.setColor(Color.GRAY);
                    // Math.max clamps the start to the plot top, so items above the range do not
                    // draw a line into the margin.
                    g2.drawLine(x, Math.max(top, y), x, top);
                    g2.setColor(Color.BLACK);
                    AffineTransform old = g2.getTransform();
                    // Rotating by -90° makes the text run upward from just above the plot top; the
                    // half-ascent shift centres it on the marker line.
                    g2.translate(x + fm.getAscent() / 2, top - 2 * scale);
                    g2.rotate(-Math.PI / 2);
                    g2.drawString(name, 0, 0);
                    // Restores the transform so that the next item and later drawing are not
                    // rotated.
                    g2.setTransform(old);
                }
                offset += day.getLength();
            }
        }
    }

    /**
     * A round step (1, 2 or 5 times a power of ten) so that range gets about count steps.
     */
    private static double niceStep(double range, double count)
    {
        // count is clamped to at least 1, so the raw step never exceeds the range itself.
        double raw = range / Math.max(1, count);
        double pow = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double f : new double[] { 1, 2, 5 })
        {
            if (f * pow >= raw)
                return f * pow;
        }
        // Is reached when raw is above 5 * pow; for example, raw 60 with pow 10 gives 100.
        return 10 * pow;
    }
}
