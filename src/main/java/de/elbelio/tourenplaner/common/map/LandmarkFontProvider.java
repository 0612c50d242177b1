package de.elbelio.tourenplaner.common.map;

import java.awt.Font;

/**
 * Fonts for landmark names by landmark type, size class and map scale.
 */
public class LandmarkFontProvider {

	public static final Font fontBigBold = new Font("SansSerif", Font.BOLD, 12);
	public static final Font fontBig = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font fontMediumBold = new Font("SansSerif", Font.BOLD, 10);
	public static final Font fontMedium = new Font("SansSerif", Font.PLAIN, 10);
	public static final Font fontSmallBold = new Font("SansSerif", Font.BOLD, 9);
	public static final Font fontSmall = new Font("SansSerif", Font.PLAIN, 9);

	/**
	 * Smallest map scale (pixels per degree of longitude) at which a place of size class 1..10 is
	 * named; the bigger the place, the earlier.
	 */
	private static final double[] MIN_SCALE = { 1200, 900, 600, 400, 250, 150, 100, 50, 0, 0 };

	private LandmarkFontProvider() {
	}

	/**
	 * One of the fonts above, or null when the name is not drawn. type: 1 pass, 2 place, 3 junction,
	 * 4 hotel, 5 shop; size &lt;= 0 counts as 4.
	 */
	public static Font getFont(int type, int size, double scale) {
		if (size <= 0)
			size = 4;
		size = Math.min(size, 10);
		switch (type) {
		case 1: // Pass: shown earlier than a place of the same size, bold
			if (scale < MIN_SCALE[size - 1] / 2)
				return null;
			return size >= 8 || scale >= 3000 ? fontBigBold : size >= 5 || scale >= 1500 ? fontMediumBold : fontSmallBold;
		case 2: // Ort
			if (scale < MIN_SCALE[size - 1])
				return null;
			return size >= 8 || (size >= 5 && scale >= 3000) ? fontBig : size >= 5 || scale >= 1500 ? fontMedium : fontSmall;
		case 3: // Kreuzung
			return scale >= 600 ? fontSmall : null;
		case 4: // Hotel
		case 5: // Werkstatt/Laden
			return scale >= 800 ? fontSmall : null;
		default:
			return scale >= 600 ? fontSmall : null;
		}
	}
}
