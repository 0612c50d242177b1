package de.elbelio.tourenplaner.tools;

/**
 * Generates the KML files of all regions for the web below rootDir.
 */
public class KMLGenerate
{
    private final String rootDir;

    public KMLGenerate(String rootDir)
    {
        this.rootDir = rootDir;
    }

    public void generateAll() throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
