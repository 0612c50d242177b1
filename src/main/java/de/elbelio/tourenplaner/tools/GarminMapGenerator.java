package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;

public class GarminMapGenerator
{
    public static String normalizePath(Path path, int param)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
