package unnamed;

/**
 * A moving shape of the level: a Collider in the mesh's linkIndex that runs to and fro between its
 * start and start + travel while active and enabled. A trigger aimed at it enables it.
 */
public final class Beam {
	public Collider shape;
	public boolean active;
	public boolean enabled = true;
	public boolean synced;
	/** How far the shape moved in the last update, for what rests on it. */
	public Vec2 moved = new Vec2();
	private Vec2 origin;
	private Vec2 travel;
	private int speed;
	private int progress;
	private byte direction;

	public Beam(Collider shape, int dx, int dy, int speed) {
		this.shape = shape;
		this.origin = new Vec2(shape.position);
		this.travel = new Vec2(dx, dy);
		this.speed = speed;
		this.active = speed > 0;
	}

	/**
	 * Runs from a point of the path (position 0..1024 of the way) in a direction (0 out, 1 back).
	 */
	public final void start(byte direction, int position) {
		this.direction = direction;
		this.progress = position;
		active = true;
	}

	public final void update() {
		moved.set(0, 0);
		if (!active || !enabled || speed == 0)
			return;
		int length = travel.length();
		if (length == 0)
			return;
		int step = (speed << 20) / length;
		progress += direction == 0 ? step : -step;
		if (progress >= 1024) {
			progress = 1024;
			direction = 1;
		} else if (progress <= 0) {
			progress = 0;
			direction = 0;
		}
		Vec2 to = new Vec2(origin.x + (int) ((long) travel.x * progress >> 10), origin.y + (int) ((long) travel.y * progress >> 10));
		moved = to.difference(shape.position);
		shape.moveTo(to);
	}
}
