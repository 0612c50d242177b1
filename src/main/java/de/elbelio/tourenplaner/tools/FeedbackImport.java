/*
 * Loads a tab-separated feedback file into the Feedback table inside one transaction. Each
 * non-blank line is checked against existing rows and inserted with status 'N' when it is new. Any
 * failure rolls back the whole file. The connection's original auto-commit setting is restored at
 * the end.
 */
package de.elbelio.tourenplaner.tools;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a feedback file of the server: one message per line, fields separated by tabs
 * (Zeitpunkt, QID, OBJECTTYPE, ID, MODE, VAL); each becomes a Feedback row with status 'N',
 * which the feedback dialog then applies or rejects. Lines already imported are skipped.
 */
public class FeedbackImport
{
    private static final Logger LOG = LoggerFactory.getLogger(FeedbackImport.class);

    /**
     * Applies a feedback export (.txt) to the database; false on error (then nothing is
     * imported).
     */
    public static boolean doImport(String txtFile, Connection con)
    {
        boolean autoCommit = true;
        try
        {
            autoCommit = con.getAutoCommit();
            // Turning auto-commit off makes all inserts one transaction, so the rollback below can
            // undo the whole file.
            con.setAutoCommit(false);
            List<String> lines = Files.readAllLines(Paths.get(txtFile), StandardCharsets.UTF_8);
            try (PreparedStatement exists = con.prepareStatement("SELECT COUNT(*) FROM Feedback WHERE Zeitpunkt = ?"
                    + " AND Objekttyp = ? AND ObjektID = ? AND Modus = ? AND Wert = ?");
                    PreparedStatement insert = con.prepareStatement("INSERT INTO Feedback (Zeitpunkt, QID, Objekttyp,"
                            + " ObjektID, Modus, Wert, Status) VALUES (?, ?, ?, ?, ?, ?, 'N')"))
            {
                for (String line : lines)
                {
                    if (line.trim().isEmpty())
                        continue;
                    // The -1 limit keeps trailing empty fields. A line ending in a tab still gives
                    // six fields with an empty VAL; without it the line would give five fields and
                    // abort the import.
                    String[] f = line.split("\t", -1);
                    // A short line or a non-numeric ID throws, which rolls back every row of the
                    // file.
                    if (f.length < 6)
                        throw new IllegalArgumentException("Zeile unvollständig: " + line);
                    long objectId = Long.parseLong(f[3].trim());
                    // A row counts as a duplicate when time, object type, ID, mode and value
                    // match; QID is not compared. Repeated lines within the file are skipped too,
                    // because the query runs on the same connection and sees its own uncommitted
                    // inserts.
                    exists.setString(1, f[0]);
                    exists.setString(2, f[2]);
                    exists.setLong(3, objectId);
                    exists.setString(4, f[4]);
                    exists.setString(5, f[5]);
                    try (ResultSet rset = exists.executeQuery())
                    {
                        rset.next();
                        if (rset.getInt(1) > 0)
                            continue;
                    }
                    insert.setString(1, f[0]);
                    String qid = f[1].trim();
                    // An empty QID or the text "null" is stored as SQL NULL.
                    if (qid.isEmpty() || "null".equals(qid))
                        insert.setNull(2, Types.INTEGER);
                    else
                        insert.setLong(2, Long.parseLong(qid));
                    insert.setString(3, f[2]);
                    insert.setLong(4, objectId);
                    insert.setString(5, f[4]);
                    insert.setString(6, f[5]);
                    insert.executeUpdate();
                }
            }
            con.commit();
            return true;
        }
        catch (Exception e)
        {
            LOG.error("Feedback-Import " + txtFile + " fehlgeschlagen", e);
            try
            {
                con.rollback();
            }
            catch (Exception e2)
            {
                LOG.warn("rollback failed", e2);
            }
            return false;
        }
        finally
        {
            try
            {
                // Runs on success and on failure, so the caller gets the connection back with its
                // original auto-commit mode.
                con.setAutoCommit(autoCommit);
            }
            catch (Exception e)
            {
                LOG.warn("autocommit not restored", e);
            }
        }
    }
}
