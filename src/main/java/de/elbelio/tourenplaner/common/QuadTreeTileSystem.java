package de.elbelio.tourenplaner.common;

/**
 * Quadkey-Adressierung von Kacheln (256 Pixel).
 */
public class QuadTreeTileSystem {

	/**
	 * Quadkey der Kachel, die das Pixel enthaelt; Stufe 0 ergibt "".
	 */
	public static String PixelXYToQuadKey(long pixelX, long pixelY, int levelOfDetail) {
		long tileX = pixelX / 256;
		long tileY = pixelY / 256;
		StringBuilder quadKey = new StringBuilder();
		for (int i = levelOfDetail; i > 0; i--) {
			long mask = 1L << (i - 1);
			int digit = 0;
			if ((tileX & mask) != 0) {
				digit += 1;
			}
			if ((tileY & mask) != 0) {
				digit += 2;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}
}
