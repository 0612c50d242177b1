package de.elbelio.tourenplaner.tools;

import java.sql.Connection;

/**
 * Takes the heights of places from the SRTM tiles under srtmRoot into the database.
 */
public class SRTMTool
{
    private final String srtmRoot;
    private final Connection con;

    public SRTMTool(String srtmRoot, Connection con)
    {
        this.srtmRoot = srtmRoot;
        this.con = con;
    }

    public void updateOrte() throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
