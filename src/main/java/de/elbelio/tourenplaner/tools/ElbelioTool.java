package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.MapList;

/**
 * Writes HTML and image snippets for hotels. Arguments: -outdir:<dir> and
 * -type:hotelneighbour|hotellocationmap|hoteldetailmap. maplist must be set before main.
 */
public class ElbelioTool
{
    public static MapList maplist = null;

    public static void main(String[] args)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
