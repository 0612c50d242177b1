/*
 * Modal dialog that shows the height profile of one or more paths as a single line chart. The
 * constructor joins the points of all paths in list order and hands them to ProfileChart, which
 * works out distances and scales on every paint.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.gui.DialogButtons;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the height profile of the given paths, one after the other.
 */
public class PathProfileDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final List<Path> paths;

	public PathProfileDialog(JFrame owner, List<Path> paths) {
		super(owner, true);
		this.paths = paths;
		setTitle(TPStrings.get("LABEL_PROFILE"));

		// Consecutive paths are joined end to start, so the step from one path's last point to the
		// next path's first point counts as distance too.
		List<Position3D> points = new ArrayList<>();
		for (Path path : paths) {
			points.addAll(path.getPoints());
		}
		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new ProfileChart(points), BorderLayout.CENTER);
		JButton buttonOK = new JButton("OK");
		buttonOK.addActionListener(e -> dispose());
		contentPane.add(DialogButtons.create(this, contentPane, this::dispose, buttonOK), BorderLayout.SOUTH);
		setContentPane(contentPane);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Heights (z) of points over their distance along the line, with km and m labels. */
	static class ProfileChart extends JComponent {

		private static final long serialVersionUID = 1L;

		private final List<Position3D> points;

		/**
		 * The list is kept as given, so a caller that changes its heights and repaints sees the
		 * new values.
		 */
		ProfileChart(List<Position3D> points) {
			this.points = points;
			setPreferredSize(new Dimension(600, 250));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, getWidth(), getHeight());
			// With fewer than two points there is no line to draw, so only the white background
			// shows.
			if (points.size() < 2) {
				return;
			}
			double[] km = new double[points.size()];
			double minZ = Double.MAX_VALUE;
			double maxZ = -Double.MAX_VALUE;
			for (int i = 0; i < points.size(); i++) {
				Position3D p = points.get(i);
				km[i] = i == 0 ? 0 : km[i - 1] + CoordinateUtils.getRealDistance(points.get(i - 1), p) / 1000d;
				minZ = Math.min(minZ, p.getZ());
				maxZ = Math.max(maxZ, p.getZ());
			}
			// A height span under 10 m is stretched to 10 m. Heights from 100 to 104 m then reach
			// only 40 percent of the plot height instead of filling it.
			if (maxZ - minZ < 10) {
				maxZ = minZ + 10;
			}
			// The 0.001 km floor avoids dividing by zero when all points coincide.
			double totalKm = Math.max(km[km.length - 1], 0.001);
			// Margins are 50 px on the left for the height labels, 20 px below for the distance
			// label, and 10 px at the top and right. A 600x250 chart therefore plots into 540x220.
			int left = 50;
			int bottom = 20;
			int w = getWidth() - left - 10;
			int h = getHeight() - bottom - 10;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.GRAY);
			g2.drawLine(left, 10, left, 10 + h);
			g2.drawLine(left, 10 + h, left + w, 10 + h);
			g2.setColor(Color.BLACK);
			g2.drawString(Math.round(maxZ) + " m", 2, 20);
			g2.drawString(Math.round(minZ) + " m", 2, 10 + h);
			g2.drawString(String.format("%.2f km", totalKm), left + w - 60, getHeight() - 4);
			g2.setColor(new Color(40, 90, 200));
			for (int i = 1; i < points.size(); i++) {
				int x1 = left + (int) (km[i - 1] / totalKm * w);
				int x2 = left + (int) (km[i] / totalKm * w);
				// Screen y grows downward, so heights are measured up from the bottom edge. At 250
				// px high, minZ lands at y 230 and maxZ at y 10.
				int y1 = 10 + h - (int) ((points.get(i - 1).getZ() - minZ) / (maxZ - minZ) * h);
				int y2 = 10 + h - (int) ((points.get(i).getZ() - minZ) / (maxZ - minZ) * h);
				g2.drawLine(x1, y1, x2, y2);
			}
		}
	}
}
