/*
 * Converts between latitude/longitude in degrees and global pixel coordinates of a spherical
 * Mercator map, in both directions. The private constructor fills per-zoom tables in which the
 * world is 256 pixels wide on level 0 and doubles with each level. The shared instance is created
 * lazily with 20 levels. Both conversions clamp the zoom to the last table entry and measure from
 * that level's centre pixel.
 */
package de.elbelio.tourenplaner.common;

public class MercatorProjection {
        private final double[] pixelsPerLonDegree;
        private final double[] pixelsPerLonRadian;
    /**
     * Pixel position of longitude 0 / latitude 0 for each level, which is half the world width on
     * both axes.
     */
    private final long[][] bitmapOrigo;
    /**
     * Holds the world width in pixels per level rather than a tile count: 256 at level 0, 512 at
     * level 1.
     */
    private final long[] numTiles;
    
    private MercatorProjection(int maxZoomLevel) {
        long numpixels = 256;
        pixelsPerLonDegree = new double[maxZoomLevel];
        pixelsPerLonRadian = new double[maxZoomLevel];
        bitmapOrigo = new long[maxZoomLevel][2];
        numTiles = new long[maxZoomLevel];
        
        for (int i=0; i<maxZoomLevel; i++ ) {
            long e = numpixels / 2;
            
            pixelsPerLonDegree[i] = numpixels / 360.0;
            pixelsPerLonRadian[i] = numpixels / (2 * Math.PI);
            bitmapOrigo[i][0] = e;
            bitmapOrigo[i][1] = e;       
            numTiles[i] = numpixels;
            // Level 19 reaches 256·2^19 = 134217728 pixels, well within long.
            numpixels *= 2;
        }
    }
    private static MercatorProjection theInstance = null;
 
    /**
     * Creates the shared 20-level instance on the first call; later calls return the same object.
     */
    public static MercatorProjection getInstance() {
        if (theInstance==null) {
            theInstance = new MercatorProjection(20);
        }
        return theInstance;                
    }
    
    public long[] fromLatLngToPixel(double lat, double lng, int zoom) {
        long[] rc = new long[2];
        
        // A zoom of 20 or more is treated as level 19.
        int z = (zoom<bitmapOrigo.length)?zoom:bitmapOrigo.length-1;
 
        long[] origo = bitmapOrigo[z];        
        // sin(lat) is kept inside ±0.9999 (about ±89.2°) so the logarithm below stays finite; any
        // value outside that band is replaced by 0, which maps to the equator's y.
        double f = GetNumberInRange( Math.sin(getRadianByDegree(lat)), -0.9999, 0.9999);
        
        rc[0] = getMathRound(origo[0] + lng * pixelsPerLonDegree[z]);
        // Mercator ordinate 0.5·ln((1+sinφ)/(1−sinφ)), negated so that north has smaller y; at
        // zoom 0, lat 0 gives f = 0 and y = 128.
        rc[1] = getMathRound(origo[1] + 0.5 * Math.log((1 + f) / (1 - f)) * -pixelsPerLonRadian[z]);
        
        return rc;
    }
    
    public double[] fromPixelToLatLng(long x, long y, int zoom) {
        double[] rc = new double[2];

        int z = (zoom<bitmapOrigo.length)?zoom:bitmapOrigo.length-1;
        
        long[] origo = bitmapOrigo[z];        
        // Inverse step: g is the Mercator ordinate in radians, positive north of the origin, and
        // the latitude is 2·atan(e^g) − π/2.
        double g = - (y - origo[1]) / pixelsPerLonRadian[z];
                
        rc[0] = getDegreeByRadian(2 * Math.atan(Math.exp(g)) - 0.5 * Math.PI);
        rc[1] = (x - origo[0]) / pixelsPerLonDegree[z];               
        
        return rc;
    }
    
    private long getMathRound(double val) {
        // Adds 0.5 and truncates toward zero, which rounds half up for non-negative values, e.g.
        // 2.5 → 3.
        return (long)(val+0.5);
    }
    
    private double GetNumberInRange(double  val, double lowerLimit, double upperLimit) {
        if (val>=lowerLimit && val<=upperLimit)
            return val;
        
        return 0.0;       
    }
 
    private double getRadianByDegree(double degree) {
        return degree / 180.0 * Math.PI;
    }
    
    private double getDegreeByRadian(double radian) {
        return 180.0 * radian / Math.PI;
    }
    
}
