/*
 * Maintains rows of the Wege table through one connection: init obtains it via openConnection,
 * which KMLTool shares, and exit releases it only if it was opened here. setPathToZero and
 * updateEndpoints write one path each by id, while findCorruptPaths reads every row and checks its
 * height profile. All methods need init first.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.mySQLDataSource;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin tool for paths in the database; init opens its own connection, exit closes it.
 */
public class PathTool
{
    private static final Logger LOG = LoggerFactory.getLogger(PathTool.class);

    /** Kürzere Abschnitte sind für die Steigung zu ungenau. */
    private static final double MIN_SEGMENT_M = 50;

    private Connection con = null;
    private boolean ownConnection = false;

    /**
     * A Connection as argument is used as it is; otherwise a new connection to the database the
     * program runs on (-datasource:mysql|derby|odbc).
     */
    public void init(Object connection) throws Exception
    {
        con = openConnection(connection);
        ownConnection = !(connection instanceof Connection);
    }

    static Connection openConnection(Object connection) throws Exception
    {
        // A caller's Connection is returned as it is and stays the caller's to close.
        if (connection instanceof Connection)
            return (Connection) connection;
        TourenplanerApp app = TourenplanerApp.getApplicationInstance();
        String use = app != null ? app.useDataSource : null;
        // The data source follows the application's useDataSource, "mysql", "derby" or "odbc";
        // without a running application or with any other value ds stays null.
        DBDataSource ds = "mysql".equals(use) ? new mySQLDataSource()
                : "derby".equals(use) ? new DerbyDataSource()
                : "odbc".equals(use) ? new AccessDataSource() : null;
        // A missing data source and a failed open end in the same exception, which names the
        // accepted options.
        if (ds == null || !ds.open(false))
            throw new Exception("no database (-datasource:mysql|derby|odbc)");
        return ds.con;
    }

    /**
     * Sets all heights of the path to 0.
     */
    public void setPathToZero(Path path) throws Exception
    {
        // The heights are zeroed on the passed Path object itself, then its points are stored and
        // Hoehenmodus is set to 0.
        for (Position3D p : path.getPoints())
            p.setZ(0);
        try (PreparedStatement stmt = con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ?, Hoehenmodus = 0 WHERE ID = ?"))
        {
            stmt.setString(1, path.getPointsAsKoordinatenString());
            stmt.setLong(2, path.getId());
            stmt.executeUpdate();
        }
    }

    /**
     * Lists (in the log) the paths with a gradient outside minGradient..maxGradient (percent)
     * over a section of at least 50 m; returns their ids.
     */
    public List<Long> findCorruptPaths(double minGradient, double maxGradient) throws Exception
    {
        List<Long> corrupt = new ArrayList<Long>();
        try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery("SELECT ID, Stuetzpunkte FROM Wege"))
        {
            while (rset.next())
            {
                List<Position3D> points = new ArrayList<Position3D>();
                new Path2().setPointsFromKoordinatenString(rset.getString("Stuetzpunkte"), points);
                // from is the start of the current section; an empty point list skips the loop, so
                // from is never used as null.
                Position3D from = points.isEmpty() ? null : points.get(0);
                for (Position3D p : points)
                {
                    double dist = CoordinateUtils.getRealDistance(from, p);
                    // Points closer than 50 m to from are skipped without moving from, so short
                    // steps add up until the section reaches 50 m; the first point, at distance 0
                    // from itself, is always skipped.
                    if (dist < MIN_SEGMENT_M)
                        continue;
                    // Gradient in percent over the section: a rise from 500 m to 530 m over 80 m
                    // gives 37.5 %.
                    double gradient = (p.getZ() - from.getZ()) / dist * 100;
                    if (gradient < minGradient || gradient > maxGradient)
                    {
                        LOG.info("Weg {}: Steigung {} % bei {}", rset.getLong("ID"), Math.round(gradient), p);
                        corrupt.add(rset.getLong("ID"));
                        // One offending section is enough; break keeps each path id in the list at
                        // most once.
                        break;
                    }
                    from = p;
                }
            }
        }
        LOG.info("{} Wege mit Steigungen außerhalb {} .. {} %", corrupt.size(), minGradient, maxGradient);
        return corrupt;
    }

    /**
     * Writes the start and end landmark ids of the path.
     */
    public void updateEndpoints(Path path) throws Exception
    {
        try (PreparedStatement stmt = con.prepareStatement("UPDATE Wege SET StartID = ?, EndID = ? WHERE ID = ?"))
        {
            stmt.setLong(1, path.getStartPoint().getId());
            stmt.setLong(2, path.getEndPoint().getId());
            stmt.setLong(3, path.getId());
            stmt.executeUpdate();
        }
    }

    public void exit()
    {
        try
        {
            if (con != null && ownConnection)
                con.close();
        }
        catch (Exception e)
        {
            // Close errors are only logged, and con is cleared anyway.
            LOG.warn("close failed", e);
        }
        con = null;
    }
}
