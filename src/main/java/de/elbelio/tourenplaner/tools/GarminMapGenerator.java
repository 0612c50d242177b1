package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.Locale;

/**
 * Geometry of paths for Garmin map sources (Polish format).
 */
public class GarminMapGenerator
{
    /**
     * The points of the path as Polish-format line "Data0=(lat,lon),(lat,lon)...", rounded to
     * the given number of decimals; points that fall together after rounding are written once.
     */
    public static String normalizePath(Path path, int decimals)
    {
        StringBuilder sb = new StringBuilder("Data0=");
        String format = "(%." + decimals + "f,%." + decimals + "f)";
        String last = null;
        for (Position3D p : path.getPoints())
        {
            String point = String.format(Locale.ROOT, format, p.getY(), p.getX());
            if (!point.equals(last))
            {
                if (last != null)
                    sb.append(',');
                sb.append(point);
                last = point;
            }
        }
        return sb.toString();
    }
}
