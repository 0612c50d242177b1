/*
 * Widens a box, given as lower-left and upper-right corners, in place so it covers a position's x
 * and y.
 */
package de.elbelio.tourenplaner.common.map;

public abstract class MapObject {

	public void addToExtent(final Position3D ll, final Position3D ur, final Position3D position) {
		if (position.x < ll.x) {
			ll.x = position.x;
		}
		if (position.y < ll.y) {
			ll.y = position.y;
		}
		if (position.x > ur.x) {
			ur.x = position.x;
		}
		if (position.y > ur.y) {
			ur.y = position.y;
		}
	}
}
