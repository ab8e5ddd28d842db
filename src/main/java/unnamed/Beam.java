package unnamed;

/**
 * A moving shape of the level: a Collider in the mesh's linkIndex.
 */
public final class Beam {
	public Collider shape;
	public boolean active;
	public boolean enabled;
	public boolean synced;

	public final void start(byte direction, int position) {
	}
}
