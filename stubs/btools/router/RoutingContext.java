// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

/**
 * Settings of one routing run.
 */
public class RoutingContext {

	/** Path of the routing profile file. */
	public String localFunction;

	private int alternativeIdx;

	public RoutingContext() {
	}

	public void setAlternativeIdx(int alternativeIdx) {
		this.alternativeIdx = alternativeIdx;
	}
}
