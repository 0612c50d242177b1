/*
 * A point with a height z on top of Point2D.Double, built from numbers, from another point or from
 * text such as "(x, y, z)", and written back as text in two formats. x and y live in the parent
 * class; z is held here and read through getZ, which reports NaN as 0. Java serialization is done
 * by hand with less precision, so a point read back can differ slightly from the one written.
 */
package de.elbelio.tourenplaner.common.map;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

public class Position3D extends Point2D.Double implements Serializable {

	/**
	 * 3. Koordinate (Höhe).
	 */
	double z;
	public static final long serialVersionUID = 1L;

	/**
	 * Copies through getZ, so a NaN height becomes 0 in the copy.
	 */
	public Position3D(final Position3D src) {
		this.x = src.getX();
		this.y = src.getY();
		this.z = src.getZ();
	}

	/**
	 * Points without a height give 0.
	 */
	public static double zFromPoint2D(final Point2D point2D) {
		if (point2D instanceof Position3D) return ((Position3D) point2D).getZ();
		return 0.0;
	}

	public Position3D(final double x, final double y) {
		super(x, y);
		this.z = 0;
	}

	public Position3D(final Point2D.Double src) {
		this.x = src.getX();
		this.y = src.getY();
		this.z = 0;
	}

	/**
	 * Parentheses are optional, and the parts are split on commas; parseDouble ignores the blanks
	 * that toString puts after each comma, so its output parses back. Fewer than two parts throw
	 * NoSuchElementException and non-numbers NumberFormatException; with no third part z stays 0.
	 * A z within 0.01 of 2280.38, such as 2280.375, is set to 0, but 2280.40 is kept.
	 */
	public Position3D(String s) {
		this.x = 0.0;
		this.y = 0.0;
		if (s.startsWith("(")) {
			s = s.substring(1);
		}
		if (s.endsWith(")")) {
			s = s.substring(0, s.length() - 1);
		}
		final StringTokenizer tok2 = new StringTokenizer(s, ",");
		this.x = java.lang.Double.parseDouble(tok2.nextToken());
		this.y = java.lang.Double.parseDouble(tok2.nextToken());
		if (tok2.hasMoreTokens()) {
			this.z = java.lang.Double.parseDouble(tok2.nextToken());
		}
		if(Math.abs(this.z - 2280.38) < 0.01){
			this.z = 0;
		}
	}

	/**
	 * As above, but StringTokenizer splits on each single character of delimiter, so " ;" splits
	 * on blanks and on semicolons.
	 */
	public Position3D(String s, final String delimiter) {
		this.x = 0.0;
		this.y = 0.0;
		if (s.startsWith("(")) {
			s = s.substring(1);
		}
		if (s.endsWith(")")) {
			s = s.substring(0, s.length() - 1);
		}
		final StringTokenizer tok2 = new StringTokenizer(s, delimiter);
		this.x = java.lang.Double.parseDouble(tok2.nextToken());
		this.y = java.lang.Double.parseDouble(tok2.nextToken());
		if (tok2.hasMoreTokens()) {
			this.z = java.lang.Double.parseDouble(tok2.nextToken());
		}
		if(Math.abs(this.z - 2280.38) < 0.01){
			this.z = 0;
		}
	}

	public Position3D(final double x, final double y, final double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Liefert den Z-Wert.
	 *
	 * @return
	 */
	public double getZ() {
		// Only this getter hides NaN; toString, toGECoordinate and isIdentical use the raw field.
		if (java.lang.Double.isNaN(this.z)) return 0.00;
		return this.z;
	}

	/**
	 * Setzt den X-Wert.
	 *
	 * @param x
	 */
	public void setX(final double x) {
		this.x = x;
	}

	/**
	 * Setzt den Y-Wert.
	 *
	 * @param y
	 */
	public void setY(final double y) {
		this.y = y;
	}

	/**
	 * Setzt den Z-Wert.
	 *
	 * @param z
	 */
	public void setZ(final double z) {
		this.z = z;
	}

	@Override
	public String toString() {
		final StringBuffer sbRes = new StringBuffer();
		sbRes.append('(');
		sbRes.append(this.x);
		sbRes.append(", ");
		sbRes.append(this.y);
		sbRes.append(", ");
		sbRes.append(this.z);
		sbRes.append(')');
		return sbRes.toString();
	}

	/**
	 * The same numbers as toString without parentheses or blanks, e.g. "7.1,46.2,0.0".
	 */
	public String toGECoordinate() {
		final StringBuffer sbRes = new StringBuffer();
		sbRes.append(this.x);
		sbRes.append(",");
		sbRes.append(this.y);
		sbRes.append(",");
		sbRes.append(this.z);
		return sbRes.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		/*
		  Genauigkeit wird geringer, um Speicher zu sparen: x/y als float, Höhe in Zehntelmetern als short
		 */
		out.writeFloat((float) this.x);
		out.writeFloat((float) this.y);
		// The height survives only between -3276.8 and 3276.7, because z * 10 must fit in a short.
		// The cast also cuts off digits, so 1234.56 is read back as 1234.5.
		out.writeShort((short) (this.z * 10.0));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Must read the same types in the same order as writeObject writes them.
		this.x = in.readFloat();
		this.y = in.readFloat();
		this.z = in.readShort() / 10.0;
	}

	// Exakter Vergleich von x, y und z.
	public boolean isIdentical(Position3D other) {

		// A NaN value never matches, not even within the same point; 0.0 and -0.0 do match.
		if (this.x != other.x) return false;
		if (this.y != other.y) return false;
		if (this.z != other.z) return false;

		return true;
	}

	/**
	 * Only x and y are rounded. With digits 2, 7.456 becomes floor(745.6 + 0.5) / 100 = 7.46.
	 */
	public void roundToDigits(int digits){
		double factor = Math.pow(10.0, digits);
		this.x = Math.floor(this.x * factor + 0.5) / factor;
		this.y = Math.floor(this.y * factor + 0.5) / factor;
	}


}
