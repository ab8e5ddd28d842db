package unnamed;

/**
 * A disc of the world around one particle: a creature's body, a piece of debris or the remains of
 * a unit. halfWidth is the radius; limits holds the box that getBounds fills while moved is set.
 */
public final class Contact {
	public Particle particle;
	public int halfWidth;
	public Contact partner;
	public int kind;
	public Object owner;
	public int index;
	public boolean moved = true;
	public int progress;
	public boolean locked;
	public int[] limits = new int[4];

	public Contact(Particle particle, int halfWidth) {
		this.particle = particle;
		this.halfWidth = halfWidth;
	}

	/**
	 * {minX, minY, maxX, maxY}, recomputed only after the particle was moved.
	 */
	public final int[] getBounds() {
		if (moved) {
			limits[0] = particle.position.x - halfWidth;
			limits[1] = particle.position.y - halfWidth;
			limits[2] = particle.position.x + halfWidth;
			limits[3] = particle.position.y + halfWidth;
			moved = false;
		}
		return limits;
	}

	/**
	 * Adds to the particle's velocity for the next step.
	 */
	public final void nudge(Vec2 v) {
		particle.velocity.add(v);
	}
}
