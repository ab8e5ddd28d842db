package unnamed;

/**
 * A switch on a tile. Touching it (triggered) activates it, which enables its target beam; it lets
 * go again when nothing touched it for a frame.
 */
public final class Trigger {
	public int column, row;
	public int[] bounds;
	public boolean activated;
	public boolean triggered;
	public Beam target;
	public int beam;

	public Trigger(int column, int row, int beam) {
		this.column = column;
		this.row = row;
		this.beam = beam;
		bounds = new int[] { column << 15, row << 15, (column + 1 << 15) - 1, (row + 1 << 15) - 1 };
	}

	public final void update() {
		if (triggered && !activated)
			activate();
		else if (!triggered && activated)
			deactivate();
		triggered = false;
	}

	public final void activate() {
		activated = true;
		target.enabled = true;
	}

	public final void deactivate() {
		activated = false;
		target.enabled = false;
	}
}
