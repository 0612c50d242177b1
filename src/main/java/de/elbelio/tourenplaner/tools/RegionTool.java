package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Region;

import java.util.List;

public class RegionTool
{
    /**
     * Paints the coverage of the regions into an image file and returns its path, null on error.
     */
    public static String paintRegionCoverage(List<Region> regions, String param)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
