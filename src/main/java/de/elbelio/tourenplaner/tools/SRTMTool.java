package de.elbelio.tourenplaner.tools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.BufferedInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the heights of places from the SRTM tiles under srtmRoot into the database. A tile is a
 * file like N47E011.hgt (south-west corner), big-endian 16-bit heights in rows from north to
 * south, 1201 x 1201 (3") or 3601 x 3601 (1") values; -32768 marks a void.
 */
public class SRTMTool
{
    private static final Logger LOG = LoggerFactory.getLogger(SRTMTool.class);
    private static final short VOID = -32768;

    private final String srtmRoot;
    private final Connection con;
    /** Geladene Kacheln nach Name; null für fehlende. */
    private final Map<String, short[]> tiles = new HashMap<String, short[]>();

    public SRTMTool(String srtmRoot, Connection con)
    {
        this.srtmRoot = srtmRoot;
        this.con = con;
    }

    /**
     * Sets Orte.Hoehe of every place that lies on an available tile; returns how many were set.
     */
    public int updateOrte() throws Exception
    {
        int count = 0;
        try (Statement stmt = con.createStatement();
                ResultSet rset = stmt.executeQuery("SELECT OrtsID, Longitude, Latitude FROM Orte");
                PreparedStatement update = con.prepareStatement("UPDATE Orte SET Hoehe = ? WHERE OrtsID = ?"))
        {
            while (rset.next())
            {
                Double height = getHeight(rset.getDouble("Longitude"), rset.getDouble("Latitude"));
                if (height == null)
                    continue;
                update.setDouble(1, Math.round(height));
                update.setLong(2, rset.getLong("OrtsID"));
                update.executeUpdate();
                count++;
            }
        }
        LOG.info("SRTM-Höhen für {} Orte gesetzt", count);
        return count;
    }

    /**
     * Height in m, bilinear between the four neighbouring values; null without tile or on a
     * void.
     */
    Double getHeight(double lon, double lat) throws Exception
    {
        int latBase = (int) Math.floor(lat);
        int lonBase = (int) Math.floor(lon);
        String name = String.format("%s%02d%s%03d", latBase < 0 ? "S" : "N", Math.abs(latBase),
                lonBase < 0 ? "W" : "E", Math.abs(lonBase));
        short[] tile = tile(name);
        if (tile == null)
            return null;
        int size = (int) Math.round(Math.sqrt(tile.length));
        double col = (lon - lonBase) * (size - 1);
        double row = (latBase + 1 - lat) * (size - 1);
        int c0 = Math.min((int) col, size - 2);
        int r0 = Math.min((int) row, size - 2);
        double fc = col - c0;
        double fr = row - r0;
        short h00 = tile[r0 * size + c0], h01 = tile[r0 * size + c0 + 1];
        short h10 = tile[(r0 + 1) * size + c0], h11 = tile[(r0 + 1) * size + c0 + 1];
        if (h00 == VOID || h01 == VOID || h10 == VOID || h11 == VOID)
            return null;
        return (h00 * (1 - fc) + h01 * fc) * (1 - fr) + (h10 * (1 - fc) + h11 * fc) * fr;
    }

    private short[] tile(String name) throws Exception
    {
        if (tiles.containsKey(name))
            return tiles.get(name);
        File file = new File(srtmRoot, name + ".hgt");
        if (!file.exists())
            file = new File(srtmRoot, name.toLowerCase() + ".hgt");
        short[] tile = null;
        if (file.exists())
        {
            int values = (int) (file.length() / 2);
            tile = new short[values];
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
            {
                for (int i = 0; i < values; i++)
                    tile[i] = in.readShort();
            }
        }
        tiles.put(name, tile);
        return tile;
    }
}
