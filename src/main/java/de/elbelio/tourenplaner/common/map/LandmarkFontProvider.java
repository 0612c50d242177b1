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

	private LandmarkFontProvider() {
	}

	/**
	 * One of the fonts above, or null when the name is not drawn. type: 1 pass, 2 place, 3 junction,
	 * 4 hotel, 5 shop; size &lt;= 0 counts as 4.
	 */
	public static Font getFont(int type, int size, double scale) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
