/*
 * Joins two particles with a weight narrowed to a short on construction.
 */
package unnamed;

public final class Link {
	public Particle from, to;
	public short weight;
	public Link(Particle from, Particle to, int weight) {
		this.from = from;
		this.to = to;
		this.weight = (short)weight;
	}
}
