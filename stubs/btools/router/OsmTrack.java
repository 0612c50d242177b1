// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

import java.util.ArrayList;
import java.util.List;

/**
 * A found route as a list of nodes from start to end.
 */
public class OsmTrack {

	public List<OsmPathElement> nodes = new ArrayList<>();
}
