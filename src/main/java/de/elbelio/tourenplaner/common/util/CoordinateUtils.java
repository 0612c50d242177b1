package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * Diverse Methoden, die mit Positionbestimmung zu tun haben.
 */
public class CoordinateUtils
{
	
	private static final DecimalFormat fmtSimple = new DecimalFormat("00");
	private static final DecimalFormat fmtSimple2 = new DecimalFormat("00.##");

	/**
	 * Ermittelt die Entfernung zwischen zwei Weltkoordinaten (Orthodrome).<br>
	 * 
	 * @param lat1
	 *                 Breitengrad 1<br>
	 * @param long1
	 *                 Laengengrad 1<br>
	 * @param lat2
	 *                 Breitengrad 2<br>
	 * @param long2
	 *                 Laengengrad 2<br>
	 * @return Entfernung in [m]
	 **/
	public static double getRealDistance(double lat1,double long1,double lat2,double long2)
	{
        // Identical points return 0 at once, so the usual case does not depend on the cosine
        // rounding to exactly 1.
        if ((lat1 == lat2)&&(long1 == long2))
            return 0;
    	
        final double pi = Math.PI ;
        // The earth is treated as a sphere with the WGS84 semi-major axis as radius, so results
        // are great-circle distances.
        final double a = 6378137 ;           /* grosse Halbachse in WGS84 in [m]*/

        double L1r = long1 * pi / 180 ;        // geographische Laenge in Bogenmass
        double B1r = lat1 * pi / 180 ;       // geographische Breite in Bogenmass
        double L2r = long2 * pi / 180 ;        // geographische Laenge in Bogenmass
        double B2r = lat2 * pi / 180 ;       // geographische Breite in Bogenmass

        // Spherical law of cosines: this is the cosine of the central angle between both points.
        double rc = Math.sin(B1r) * Math.sin(B2r) + Math.cos(B1r) * Math.cos(B2r) * Math.cos(L2r-L1r) ;
        if (rc > 1) rc = 1 ; // Rundungsfehler abfangen, sonst liefert acos NaN
		rc = Math.acos(rc) ;
       
        // The central angle in radians times the radius gives the arc length; one degree (0.017453
        // rad) gives about 111319 m.
        rc = rc * a ;
       	
		return rc;
	}

	/**
	 * Ermittelt die Entfernung zwischen zwei Weltkoordinaten.<br>
	 * 
	 * @param p1
	 *                 Punkt 1 (x = Laengengrad, y = Breitengrad)<br>
	 * @param p2
	 *                 Punkt 2 (x = Laengengrad, y = Breitengrad)<br>
	 * @return Entfernung in [m]
	 */
	public static double getRealDistance(Point2D.Double p1, Point2D.Double p2)
	{
		// Point2D keeps longitude in x and latitude in y, so the arguments are swapped into (lat,
		// long) order.
		return getRealDistance(p1.getY(), p1.getX(), p2.getY(), p2.getX());
	}


	/**
	 * Ermittelt den Winkel einer Gerade im kartesischen Koeordinatensystem <br>
	 * 
	 * @param p1
	 * @param p2 <br>
	 *
	 * @return den Winkel in Grad.<br>
	 */

	public static double getWinkel(Position3D p1, Position3D p2)
	{
		double rc = 0;
		double rc_temp;
		double dx = 0;
		double dy = 0;
		double dist = 0;
		dx = p2.getX() - p1.getX();
		dy = p2.getY() - p1.getY();
		dist = Math.sqrt(dx * dx + dy * dy);
		// For dx > 0, asin gives -90..90 degrees; otherwise acos gives 90..180 and the sign of dy
		// picks the half-plane, so results span -180..180. Equal points give dist 0 and thus NaN.
		if (dx > 0)
		{
			rc_temp = Math.asin(dy / dist);
			rc = rc_temp;
		}
		else
		{
			rc_temp = Math.acos(dx / dist);
			if (dy < 0)
				rc = -rc_temp;
			else
				rc = rc_temp;
		}

		if (rc != Double.NaN)
		{
			rc = (rc / Math.PI);
			rc = rc * 180;
			rc = rc * 1;
		}
		return rc;
	}

	/**
	 * Expects degrees counterclockwise from east, as from getWinkel; each direction covers 45
	 * degrees centred on its axis. Values above 360 and NaN give "".
	 */
	public static String getHimmelsrichtung(double Winkel)
	{
		if (Winkel < 0) Winkel += 360;
		if (Winkel < 22.5) return "O";
		if (Winkel < 67.5) return "NO";
		if (Winkel < 112.5) return "N";
		if (Winkel < 157.5) return "NW";
		if (Winkel < 202.5) return "W";
		if (Winkel < 247.5) return "SW";
		if (Winkel < 292.5) return "S";
		if (Winkel < 337.5) return "SO";
		if (Winkel <= 360) return "O";
		return "";
	}

	/**
	 * Ermittelt die Entfernung zwischen zwei Koordinaten.<br>
	 * 
	 * @param p1
	 *                 Koordinatenpaar 1<br>
	 * @param p2
	 *                 Koordinatenpaar 2<br>
	 *                 <br>
	 * @return Entfernung in Koordinateneinheiten
	 */
	public static double getCoordDistance(Point2D.Double p1, Point2D.Double p2)
	{
		double rc = 0;
		rc = ((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y));
		rc = Math.sqrt(rc);
		return rc;

	}

	/**
	 * Rechnet eine Strecke in die entsprechende Laengengrad-Differenz um.<br>
	 * 
	 * @param length
	 *                 Laenge der Strecke in [km]<br>
	 * @param latitude
	 *                 Breite, auf dem die Strecke dargestellt wird<br>
	 *                 <br>
	 * @return Laenge in Grad
	 *
	 */
	public static double getRulerLength(double length, double latitude)
	{
		// Length of one degree of longitude on this latitude in km; at 0 degrees about 111.3 km,
		// so 10 km becomes about 0.0898 degrees.
		double rc = getRealDistance(latitude, 0, latitude, 1)/1000;
		return length / rc;
	}

	/**
	 * Gibt die Laengengrad-Differenz an, die auf der angegebenen Breite einem Meter entspricht.<br>
	 * 
	 * @param latitude
	 *                 Breite, an dem die Position dargestellt wird<br>
	 *                 <br>
	 * 
	 * @return Laengengrad-Differenz fuer 1 m
	 *
	 */
	public static double get1mAccuracy(double latitude)
	{
		// Inverse of the metres per degree of longitude; at the equator about 8.98e-6 degrees per
		// metre.
		double rc = getRealDistance(latitude, 0, latitude, 1);
		return 1 / rc;
	}
	
	
	/**
	 * Gibt für eine Position eine lesbare Beschreibung an.<br>
	 * 
	 * @param pos
	 *                 Breiten- und Längengrad der Position<br>
	 *                 <br>
	 * 
	 * @return die Position in Grad, Minuten und Sekunden
	 *
	 */
	public static String getPositionAsText(Position3D pos)
	{
		StringBuffer sbRes = new StringBuffer();
		int min;
		// Position3D holds latitude in Y and longitude in X.
		double x = pos.getY();  // Breitengrad
		double y = pos.getX();
		// Like the longitude below, the latitude sign becomes the N/S suffix.
		String northsouth = x < 0 ? "S" : "N";
		x = Math.abs(x);
		final int grad = (int)x;
		sbRes.append(fmtSimple.format(grad));
		sbRes.append(TPStrings.get("COMMON_GRAD"));
		sbRes.append(" ");
		// The fractional degrees times 60 give minutes, the rest times 60 gives seconds; 48.5
		// becomes 48, 30 and 0.
		x = (x-grad)*60;
		min = (int)x;
		sbRes.append(fmtSimple.format(min));
		x = (x-min)*60;
		sbRes.append("' ");
		sbRes.append(fmtSimple2.format(x));
		sbRes.append("'' " + northsouth + ", ");
		String westeast = "E";
		// The longitude sign becomes the E/W suffix so the degree value is printed unsigned.
		if ( y < 0 )
		{
			y = -y;
			westeast = "W";
		}
		final int grad2 = (int)y;
		sbRes.append(fmtSimple.format(grad2));
		sbRes.append(TPStrings.get("COMMON_GRAD"));
		y = (y-grad2)*60;
		min = (int)y;
		sbRes.append(fmtSimple.format(min));
		y = (y-min)*60;
		sbRes.append('\'');
		sbRes.append(fmtSimple2.format(y));
		sbRes.append("'' ");
		sbRes.append(westeast);
		
		return sbRes.toString();
	}

}
