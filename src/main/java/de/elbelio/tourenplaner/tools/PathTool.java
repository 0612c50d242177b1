package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;

/**
 * Admin tool for paths in the database; init opens its own connection, exit closes it.
 */
public class PathTool
{
    public void init(Object param) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Sets all heights of the path to 0.
     */
    public void setPathToZero(Path path) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Lists paths whose gradients lie outside minGradient..maxGradient (percent).
     */
    public void findCorruptPaths(double minGradient, double maxGradient) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Writes the start and end landmark ids of the path.
     */
    public void updateEndpoints(Path path) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public void exit()
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
