package unnamed;

import app.gfx.render.Graphics;

/**
 * Fills the outline of a unit's body: update takes the particles' places in pixels, draw fills
 * the polygon they make.
 */
public final class OutlinePainter {
	private int[] xs, ys;
	private int count;

	public OutlinePainter(byte style, int points) {
		xs = new int[points];
		ys = new int[points];
	}

	public final void update(Particle[] particles, Vec2 centroid) {
		count = particles.length < xs.length ? particles.length : xs.length;
		for (int i = 0; i < count; i++) {
			xs[i] = particles[i].position.x >> 10;
			ys[i] = particles[i].position.y >> 10;
		}
	}

	public final void draw(Graphics g, int color) {
		g.setColor(color);
		g.fillPolygon(xs, ys, count);
	}
}
