package unnamed;

import app.gfx.render.Graphics;

/**
 * Fills the outline of a unit's body.
 */
public final class OutlinePainter {
	public OutlinePainter(byte style, int points) {
	}

	public final void update(Particle[] particles, Vec2 centroid) {
	}

	public final void draw(Graphics g, int color) {
	}
}
