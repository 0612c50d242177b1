package de.elbelio.tourenplaner.tools;

import java.sql.Connection;

public class FeedbackImport
{
    /**
     * Applies a feedback export (.txt) to the database; false on error.
     */
    public static boolean doImport(String txtFile, Connection con)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
