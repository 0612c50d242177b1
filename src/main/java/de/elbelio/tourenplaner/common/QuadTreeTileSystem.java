package de.elbelio.tourenplaner.common;

/**
 * Quadkey-Adressierung von Kacheln (256 Pixel).
 */
public class QuadTreeTileSystem {

	/**
	 * Quadkey der Kachel, die das Pixel enthaelt; Stufe 0 ergibt "".
	 */
	public static String PixelXYToQuadKey(long pixelX, long pixelY, int levelOfDetail) {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
