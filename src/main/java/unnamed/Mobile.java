package unnamed;

/**
 * A loose soft body of the level (cloth revision 3): a box of four particles held to a centre
 * particle by joints. The centre is also a disc of the world (index). A joint pulled past its
 * limit breaks the box (onBodyMoved), and destroy takes it out of the world (state 2).
 */
public final class Mobile {
	public Cloth body;
	public GameSession session;
	public int type;
	public byte state;
	public boolean inWater;
	public boolean synced;
	public int index;
	public Contact centre;

	/**
	 * A box of w by h pixels with its top left at (x, y) pixels.
	 */
	public static Mobile box(GameSession session, int slot, int type, int x, int y, int w, int h) {
		Mobile m = new Mobile();
		m.session = session;
		m.type = type;
		Cloth cloth = new Cloth(0, false, false, false, false);
		cloth.revision = 3;
		cloth.owner = m;
		int mass = 4096;
		cloth.addParticles(new Vec2[] { new Vec2(x << 10, y << 10), new Vec2(x + w << 10, y << 10),
				new Vec2(x + w << 10, y + h << 10), new Vec2(x << 10, y + h << 10) }, mass);
		cloth.connectParticles(1024, -1, -1);
		// The diagonals keep the box square; the springs run three times a step for a stiff box.
		cloth.addSpring(new Constraint((Particle) cloth.pendingParticles.elementAt(0), (Particle) cloth.pendingParticles.elementAt(2), 1024, -1, -1));
		cloth.addSpring(new Constraint((Particle) cloth.pendingParticles.elementAt(1), (Particle) cloth.pendingParticles.elementAt(3), 1024, -1, -1));
		cloth.repeat = 3;
		cloth.build();
		Particle middle = new Particle(new Vec2(x + (w >> 1) << 10, y + (h >> 1) << 10), mass);
		cloth.addParticle(middle);
		// A joint stretched by 30% breaks the box: a shove does that, a roll against it does not.
		for (int i = 0; i < 4; i++)
			cloth.addSpring(new Constraint(middle, cloth.particles[i], 1024, -1331, -1));
		cloth.finish();
		m.body = cloth;
		m.centre = new Contact(middle, 4096);
		m.centre.kind = 3;
		m.centre.owner = m;
		if (session.physics.ready) {
			session.physics.addPolygon(cloth);
			session.physics.addBody(m.centre);
		}
		return m;
	}

	/**
	 * Floats in water like a unit does.
	 */
	public final void update() {
		if (state == 2)
			return;
		index = centre.index;
		int row = session.scanForHazard(body.getBounds());
		inWater = row != -1;
		if (inWater && body.bounds[3] > body.bounds[1])
			body.applyOffset(row << 15, 200, 5, false);
	}

	public final void destroy() {
		if (state == 2)
			return;
		state = 2;
		Mesh mesh = session.physics;
		if (mesh.ready && mesh.polygons != null) {
			mesh.removePolygon(body);
			if (centre.index < mesh.bodyCount && mesh.bodies[centre.index] == centre)
				mesh.removeBodyAt(centre.index);
		}
		// A unit stuck to the box lets go of it.
		for (int i = 0; i < session.units.length; i++)
			session.units[i].clearIfTouching(body);
		Vec2 c = body.getCentroid();
		if (MathUtil.overlaps(session.agent.camera, body.getBounds())) {
			session.engine.playSound(9, false);
			session.agent.spawnEffect(c.x >> 10, c.y >> 10, 1);
		}
	}
}
