/*
 * Keeps a polygon's bounding box in local coordinates and adds the position to get world bounds;
 * moveTo shifts the position and added child vectors by one delta and passes old and new world
 * bounds to the mesh's link index.
 */
package unnamed;

public final class Collider {
	private Mesh world;
	public Vec2[] vertices;
	public Vec2 position;
	public int[] bounds;
	private int[] boundsBuf;
	public Vec2[] added;
	public int id, count;
	
	public Collider(Mesh world, Vec2[] vertices, Vec2 position) {
		this.world = world;
		this.vertices = vertices;
		this.position = position;
		count = 0;
		bounds = new int[4];
		boundsBuf = new int[4];
		// Sentinels let the first vertex set every bound; with no vertices the box stays inverted.
		bounds[1] = bounds[0] = Integer.MAX_VALUE;
		bounds[3] = bounds[2] = Integer.MIN_VALUE;
		for(int i = 0; i < this.vertices.length; i++) {
			if(this.vertices[i].x < bounds[0]) bounds[0] = this.vertices[i].x;
			if(this.vertices[i].x > bounds[2]) bounds[2] = this.vertices[i].x;
			if(this.vertices[i].y < bounds[1]) bounds[1] = this.vertices[i].y;
			if(this.vertices[i].y > bounds[3]) bounds[3] = this.vertices[i].y;
		}
	}
	
	public final void moveTo(Vec2 position) {
		final Vec2 delta = position.difference(this.position);
		for(int i = 0; i < count; i++)
			added[i].add(delta);
		// Copied before the position changes in place, so the old world bounds can still be
		// formed.
		final Vec2 oldPosition = new Vec2(this.position);
		this.position.add(delta);
		if(world.linkIndex != null)
			world.linkIndex.moveBlocker(id, 
				bounds[0] + oldPosition.x, 
				bounds[1] + oldPosition.y, 
				bounds[2] + oldPosition.x, 
				bounds[3] + oldPosition.y, 
				bounds[0] + this.position.x, 
				bounds[1] + this.position.y, 
				bounds[2] + this.position.x, 
				bounds[3] + this.position.y);
	}
	
	/**
	 * Each call fills and returns the same buffer, so callers must copy it before calling again.
	 */
	public final int[] getBounds() {
		boundsBuf[0] = bounds[0] + position.x;
		boundsBuf[1] = bounds[1] + position.y;
		boundsBuf[2] = bounds[2] + position.x;
		boundsBuf[3] = bounds[3] + position.y;
		return boundsBuf;
	}
	
	public final void addChild(Vec2 link) {
		if(added == null)
			added = new Vec2[8];
		else if(count == added.length) {
			// Doubles capacity when full, e.g. 8 to 16; the first call allocates 8.
			final Vec2[] array = new Vec2[count << 1];
			System.arraycopy(added, 0, array, 0, count);
			added = array;
		}
		this.added[this.count++] = link;
	}
}
