package unnamed;

/**
 * A switch on a tile that works its target.
 */
public final class Trigger {
	public int column, row;
	public int[] bounds = new int[4];
	public boolean activated;
	public boolean triggered;
	public Beam target;

	public final void activate() {
	}

	public final void deactivate() {
	}
}
