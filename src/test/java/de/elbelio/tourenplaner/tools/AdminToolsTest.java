/*
 * Opens the sample database once for the whole class through SampleTour and runs the admin tools
 * against that single connection, so rows changed by one test stay changed for the others. query
 * returns the first column of the first row of a statement as a string. The tests cover SRTM
 * heights for places, feedback import, writing a path edited as KML back to the database, and the
 * path tool's height checks and endpoint updates.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Path;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin tools on the sample database: SRTM heights, feedback import, paths edited in the KML
 * viewer, path heights and endpoints.
 */
class AdminToolsTest
{
    @TempDir
    static java.nio.file.Path dir;
    static Connection con;

    @BeforeAll
    static void database()
    {
        con = SampleTour.openDatabase(dir).con;
    }

    private static String query(String sql) throws Exception
    {
        try (Statement stmt = con.createStatement(); ResultSet rset = stmt.executeQuery(sql))
        {
            rset.next();
            return rset.getString(1);
        }
    }

    @Test
    void srtmHeightsForPlacesSkipVoids() throws Exception
    {
        // 3" tile N46E008: height 1000 + row + 2 * column, void around Gletsch (8.3611, 46.5623)
        File srtm = dir.resolve("srtm").toFile();
        srtm.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(srtm, "N46E008.hgt"))))
        {
            // A 3" tile holds 1201 by 1201 big-endian signed 16-bit heights, row 0 at the north
            // edge, which DataOutputStream writes in order; -32768 marks a void in the 3-by-3
            // block around row 525, column 433.
            for (int row = 0; row < 1201; row++)
                for (int col = 0; col < 1201; col++)
                    out.writeShort(Math.abs(row - 525) <= 1 && Math.abs(col - 433) <= 1 ? -32768 : 1000 + row + 2 * col);
        }
        assertEquals(8, new SRTMTool(srtm.getPath(), con).updateOrte());
        // Innertkirchen 8.2275 / 46.7058: row 353.04, column 273
        assertEquals(1899.0, Double.parseDouble(query("SELECT Hoehe FROM Orte WHERE OrtsID = 2000001")));
        assertEquals(1759.0, Double.parseDouble(query("SELECT Hoehe FROM Orte WHERE OrtsID = 2000002")));
    }

    @Test
    void feedbackFileBecomesNewRowsOnce() throws Exception
    {
        // Only rows with status 'N' are counted, before and after, so the sample's own feedback
        // rows do not affect the check.
        String count = "SELECT COUNT(*) FROM Feedback WHERE Status = 'N'";
        int before = Integer.parseInt(query(count));
        File txt = dir.resolve("feedback.txt").toFile();
        Files.writeString(txt.toPath(), "2024-08-01 12:00:00\t4711\tPFAD\t5\tPATHSTATE\t40\n"
                + "2024-08-01 12:05:00\t\tORT\t2000005\tORTSIZE\t6\n");
        assertTrue(FeedbackImport.doImport(txt.getPath(), con));
        // Importing the same file twice must add its two rows only once.
        assertTrue(FeedbackImport.doImport(txt.getPath(), con));
        assertEquals(before + 2, Integer.parseInt(query(count)));
        assertEquals(null, query("SELECT QID FROM Feedback WHERE ObjektID = 2000005"));

        // The unreadable second line makes the whole import fail, and even the valid first line
        // must not be added.
        Files.writeString(txt.toPath(), "2024-08-02 08:00:00\t4711\tPFAD\t6\tPATHSTATE\t40\nkaputt\n");
        assertFalse(FeedbackImport.doImport(txt.getPath(), con));
        assertEquals(before + 2, Integer.parseInt(query(count)));
    }

    @Test
    void pathEditedInKmlViewerGoesBackToDatabase() throws Exception
    {
        Path path = TourenplanerEngine.getPathByID(1);
        // Writes path 1 as KML, changes its first point as an edit in a viewer would, and reads
        // the coordinates back into the database.
        File kml = dir.resolve("TEMP_1.kml").toFile();
        KMLTool.writePathlistKML(List.of(path), kml, "TEMP_1");
        // The replace only takes effect if writePathlistKML writes the first point exactly as
        // 8.2275,46.7058,625.0.
        Files.writeString(kml.toPath(), Files.readString(kml.toPath()).replace("8.2275,46.7058,625.0", "8.2271,46.7061,630.0"));
        KMLTool tool = new KMLTool();
        tool.init(con);
        assertEquals(1, tool.importPathCoordinates(kml.getPath()));
        tool.exit();
        // Stuetzpunkte holds "x,y,z" triples separated by spaces; the edited point must now lead,
        // followed by the unchanged second point.
        assertTrue(query("SELECT Stuetzpunkte FROM Wege WHERE ID = 1").startsWith("8.2271,46.7061,630.0 8.24135,46.69805,670"));
        // The stored length is recomputed, and the small move keeps it within 0.2 of the length
        // before the edit.
        assertEquals(path.getLaenge(), Double.parseDouble(query("SELECT Laenge FROM Wege WHERE ID = 1")), 0.2);
    }

    @Test
    void pathHeightsAndEndpoints() throws Exception
    {
        PathTool tool = new PathTool();
        tool.init(con);
        // With the bounds -30 and 30 the untouched sample must give no corrupt path.
        assertEquals(List.of(), tool.findCorruptPaths(-30, 30));
        Path path = TourenplanerEngine.getPathByID(2);
        path.getPoints().get(1).setZ(3500);
        tool.setPathToZero(path);
        // The regex matches a number starting with 1 to 9 that follows a comma and ends at a space
        // or the end, which can only be a height, so any nonzero height of path 2 would match.
        assertFalse(query("SELECT Stuetzpunkte FROM Wege WHERE ID = 2").matches(".*,[1-9][0-9.]*( |$).*"));
        // a height jump of 1000 m within a few hundred metres
        con.createStatement().executeUpdate("UPDATE Wege SET Stuetzpunkte = '8.2275,46.7058,625 8.23,46.705,1625' WHERE ID = 3");
        // Only path 3 is reported, as a list of Long IDs.
        assertEquals(List.of(3L), tool.findCorruptPaths(-30, 30));

        Path reversed = TourenplanerEngine.getPathByID(4);
        // The endpoints are changed on the path object only, and updateEndpoints must write them
        // to StartID and EndID.
        reversed.setStartPoint(TourenplanerEngine.getLandmarkByID(102));
        reversed.setEndPoint(TourenplanerEngine.getLandmarkByID(2000002));
        tool.updateEndpoints(reversed);
        assertEquals("102 2000002", query("SELECT StartID FROM Wege WHERE ID = 4") + " " + query("SELECT EndID FROM Wege WHERE ID = 4"));
        tool.exit();
    }
}
