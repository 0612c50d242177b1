/*
 * Imports a FIT file as a single path of positions through the GPSImport interface. doImport
 * verifies the file, then decodes it with a record listener that appends each record with a
 * position to one path. getPaths returns the result.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;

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

    /**
     * All records with a position become one path; false when the file is no valid FIT file or
     * holds no position.
     */
    @Override
    public boolean doImport()
    {
        // The list is reset on each call so a repeated import does not keep the paths of an
        // earlier one.
        paths = new ArrayList<Path>();
        Path path = new Path2();
        try (InputStream check = new FileInputStream(filename))
        {
            Decode decode = new Decode();
            // The integrity check consumes this stream, so decoding opens the file a second time
            // below.
            if (!decode.checkFileIntegrity(check))
                return false;
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            broadcaster.addListener((com.garmin.fit.RecordMesgListener) record -> {
                if (record.getPositionLat() == null || record.getPositionLong() == null)
                    return;
                // Prefers enhanced altitude, then plain altitude, and uses height 0 when neither
                // is set. Semicircle values are divided back to degrees, with longitude as x and
                // latitude as y.
                Float alt = record.getEnhancedAltitude() != null ? record.getEnhancedAltitude() : record.getAltitude();
                path.add(new Position3D(record.getPositionLong() / FITTool.SEMICIRCLES,
                        record.getPositionLat() / FITTool.SEMICIRCLES, alt != null ? alt : 0), null);
            });
            try (InputStream in = new FileInputStream(filename))
            {
                decode.read(in, broadcaster, broadcaster);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // A valid file without any record that has a position still gives false and leaves paths
        // empty.
        if (path.getPoints().isEmpty())
            return false;
        paths.add(path);
        return true;
    }

    @Override
    public List<Path> getPaths()
    {
        return paths;
    }
}
