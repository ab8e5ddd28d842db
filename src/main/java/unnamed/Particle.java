package unnamed;

/**
 * A point mass of the soft-body world. position is kept by reference; correction is the previous
 * position (Verlet), velocity collects the change of velocity for the next step, and home is a copy
 * of the start. A mass of Integer.MAX_VALUE is pinned.
 */
public final class Particle {
	public Vec2 position;
	public Vec2 correction;
	public Vec2 velocity;
	public Vec2 home;
	public int mass;
	public int flags;

	public Particle(Vec2 position, int mass) {
		this.position = position;
		this.correction = new Vec2(position);
		this.velocity = new Vec2();
		this.home = new Vec2(position);
		this.mass = mass;
	}

	/**
	 * Moves the position alone, so the move also counts as velocity in the next step.
	 */
	public final void translate(Vec2 v) {
		position.add(v);
	}
}
