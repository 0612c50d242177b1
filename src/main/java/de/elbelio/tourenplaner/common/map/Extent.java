/*
 * Axis-aligned bounding box with a lower-left and an upper-right Position3D; either corner may be
 * null until set. include grows the box point by point: it copies the first point, then updates
 * the stored corners in place. The margin methods, parse and guessExtentWithMinimumDistance build
 * new boxes. Comparisons, containment and sizes use only x and y. Boxes are also read from and
 * written to a "(x,y) - (x,y)" text form, used for the stored last view and the default box.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class Extent implements Serializable 
{
	private Position3D ll = null;
	private Position3D ur = null;
	public static final long serialVersionUID = 1L;
	
	public Extent() {
	}

	public Extent(Position3D ll, Position3D ur) {
		this.ll = ll;
		this.ur = ur;
		return;
	}

	/**
	 * Null-tolerant equality on x and y of both corners: two null extents are equal, and a null
	 * corner matches only a null corner. z is ignored, and NaN coordinates never match.
	 */
	public static boolean areIdentical(Extent a, Extent b) {
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		if (a.ll != null || b.ll != null) {
			if (a.ll == null || b.ll == null)
				return false;
			if (a.ll.x != b.ll.x)
				return false;
			if (a.ll.y != b.ll.y)
				return false;
		}
		if (a.ur != null || b.ur != null) {
			if (a.ur == null || b.ur == null)
				return false;
			if (a.ur.x != b.ur.x)
				return false;
			if (a.ur.y != b.ur.y)
				return false;
		}
		return true;
	}

	/**
	 * After the first point, the corners are changed in place. Any Position3D handed to the
	 * constructor, or returned by getLl or getUr, is therefore modified as well.
	 */
	public void include(Position3D point) {
		if (point == null)
			return;
		if (ll == null)
			ll = new Position3D(point);
		else {
			ll.x = Math.min(ll.x,point.x);
			ll.y = Math.min(ll.y,point.y);
		}
		if (ur == null)
			ur = new Position3D(point);
		else {
			ur.x = Math.max(ur.x,point.x);
			ur.y = Math.max(ur.y,point.y);
		}
		return;
	}

	/**
	 * Merges another box by including its two corners; include(Position3D) skips null corners.
	 */
	public void include(Extent extent)
	{
		if(extent==null)
			return;
		include(extent.getLl());
		include(extent.getUr());
	}
	/**
	 * Adds an absolute margin in coordinate units on every side; an invalid box yields an empty
	 * Extent.
	 */
	public Extent getExtentWithMargin(double margin) {
		if (!isValid())
			return new Extent();
		return new Extent(new Position3D(ll.x-margin,ll.y-margin),new Position3D(ur.x+margin,ur.y+margin));
	}

    /**
     * Margins are fractions of width and height: 0.1 on a box 10 units wide adds 1 on each side.
     * Invalid boxes, or any |margin| ≥ 0.4, return a new Extent that shares this box's corner
     * objects.
     */
    public Extent getExtentWithRelativeMargin(double marginx, double marginy) {
        if (!isValid()||Math.abs(marginx)>=0.4||Math.abs(marginy)>=0.4) {
            return new Extent(ll,ur);
        }
        else {
        	double widthmargin = (ur.x-ll.x)*marginx;
        	double heightmargin = (ur.y-ll.y)*marginy;
            return new Extent(new Position3D(ll.x-widthmargin,ll.y-heightmargin),new Position3D(ur.x+widthmargin,ur.y+heightmargin));
        }
    }

    public Position3D getLl() {
		return ll;
	}

	public Position3D getUr() {
		return ur;
	}
    
	/**
	 * Null when the setting for showing the last extent is off, or when the stored text cannot be
	 * split.
	 */
	public static Extent parseStored() {
		if (UserSettings.getInstance().key_STARTUP_SHOWLASTEXTENT.getBoolean()) {
			String sExtent = UserSettings.getInstance().key_STARTUP_LASTEXTENT.get();
			return parse(sExtent);
		}	
		return null;
	}

	public static final Extent defaultExtent = parse("(5.0, 45.0) - (17.0, 55.0)");
	
    /**
     * Splits at the first " - " and hands each side to Position3D(String); null, empty or
     * separator-less text gives null.
     */
    public static Extent parse(String s) {
    	if (s!=null && s.length()>0) {
    		int idx = s.indexOf(" - ");
    		if (idx!=-1) {
    			return new Extent(new Position3D(s.substring(0,idx)),new Position3D(s.substring(idx+3)));
    		}
    	}
    	return null;
    }
    
	@Override
	public String toString() {
		StringBuffer rc = new StringBuffer();
        rc.append("(");
		if (ll==null)
			rc.append("null");
		else
			rc.append(ll.getX()).append(",").append(ll.getY());
        rc.append(") - (");
        if (ur==null)
        	rc.append("null");
        else
        	rc.append(ur.getX()).append(",").append(ur.getY());
        rc.append(")");
		return rc.toString();
	}

    /**
     * Valid only means both corners are set; their order is not checked.
     */
    public boolean isValid() {
    	if (ll==null||ur==null)
    		return false;
    	return true;
    }
    
	/**
	 * Bounds are inclusive and assume ll ≤ ur on both axes.
	 */
	public boolean contains(Point2D.Double pos) {
		if (!isValid())
			return false;
		if (ll.getX()>pos.getX() || pos.getX()>ur.getX())
			return false;
		if (ll.getY()>pos.getY() || pos.getY()>ur.getY())
			return false;
		return true;
	}

	/**
	 * Uses the min and max of each box's corners, so swapped corners still work. Touching edges
	 * count as overlapping. Both boxes need non-null corners.
	 */
	public boolean isDisjunct(Extent ext) {
		if (Math.max(ext.ll.getX(), ext.ur.getX()) < Math.min(ll.getX(), ur.getX())) {
			return true;
		}
		if (Math.min(ext.ll.getX(), ext.ur.getX()) > Math.max(ll.getX(), ur.getX())) {
			return true;
		}
		if (Math.max(ext.ur.getY(),ext.ll.getY()) < Math.min(ll.getY(), ur.getY())) {
			return true;
		}
		if (Math.min(ext.ll.getY(),ext.ur.getY()) > Math.max(ll.getY(), ur.getY())) {
			return true;
		}
		return false;
	}
	/**
	 * Has no validity or zero-width check, unlike getWidthHeightRatio, which returns 0 in those
	 * cases.
	 */
	public double getHeightToWidthRatio() {
		double width = ur.getX() - ll.getX();
		double height = ur.getY() - ll.getY();
		return height / width;
	}

	
	public Position3D getMidpoint() {
		if (!isValid())
			return null;
		return new Position3D((ur.getX()+ll.getX())/2., (ur.getY()+ll.getY())/2.);
	}

	public double getWidthHeightRatio() {
		double rc= 0.0;
		if (isValid()) 
		{
			double width = Math.abs(ur.getX()-ll.getX());
			double height = Math.abs(ur.getY()-ll.getY());
			if (height>0.0) 
			{
				rc= width/height;
			}
		}
		return rc;
	}

    /**
     * Measures the top, bottom and right edges with CoordinateUtils.getRealDistance and returns
     * the largest.
     */
    public double getRealLongestSide() {
        double rc_x1 = CoordinateUtils.getRealDistance(ur,new Position3D(ll.x,ur.y));
        double rc_x2 = CoordinateUtils.getRealDistance(ll,new Position3D(ur.x, ll.y));
        double rc = Math.max(rc_x1,rc_x2);
        rc = Math.max(rc,CoordinateUtils.getRealDistance(ur, new Position3D(ur.x, ll.y)));
        return rc;
    }

	/**
	 * Steps outward from center by 0.01 coordinate units in each direction until getRealDistance
	 * reaches distance, so each side overshoots by less than one step. Because the loops are
	 * do-while, each side moves at least one step even for distance ≤ 0.
	 */
	public static Extent guessExtentWithMinimumDistance(Position3D center, double distance)
	{
		double ur_x = center.getX();
		double ur_y = center.getY();
		
		double ll_x = center.getX();
		double ll_y = center.getY();
		
		do {
			ur_x+=0.01;
		}
		while (CoordinateUtils.getRealDistance(center,new Position3D(ur_x,center.getY())) < distance);
		do {
			ur_y+=0.01;
		}
		while (CoordinateUtils.getRealDistance(center,new Position3D(center.getX(),ur_y)) < distance);
		do {
			ll_x-=0.01;
		}
		while (CoordinateUtils.getRealDistance(center,new Position3D(ll_x,center.getY())) < distance);
		do {
			ll_y-=0.01;
		}
		while (CoordinateUtils.getRealDistance(center,new Position3D(center.getX(),ll_y)) < distance);
		
		// include orders the corners by min/max, so ur receives the larger x and y.
		Extent rc = new Extent();
		rc.include(new Position3D(ur_x,ur_y));
		rc.include(new Position3D(ll_x,ll_y));
		
		return rc;
	}
	
	/**
	 * Copies x, y and z into existing corner objects when present, so anyone holding those objects
	 * sees the change; a null other clears both corners.
	 */
	public void copy(Extent other)
	{
		if(other==null)
		{
			ll = null;
			ur = null;
			return;
		}
		if(other.ll==null)
			ll = null;
		else if(ll==null)
			ll=new Position3D(other.ll);
		else
		{
			ll.x = other.ll.x;
			ll.y = other.ll.y;
			ll.z = other.ll.z;
		}
		if(other.ur==null)
			ur = null;
		else if(ur==null)
			ur=new Position3D(other.ur);
		else
		{
			ur.x = other.ur.x;
			ur.y = other.ur.y;
			ur.z = other.ur.z;
		}

	}
}
