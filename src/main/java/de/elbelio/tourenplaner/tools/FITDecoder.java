package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a FIT activity or course file (positions in semicircles, altitude) into
 * paths.
 */
public class FITDecoder implements GPSImport
{
    private String filename = null;
    private List<Path> paths = new ArrayList<Path>();

    @Override
    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    @Override
    public boolean doImport()
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    @Override
    public List<Path> getPaths()
    {
        return paths;
    }
}
