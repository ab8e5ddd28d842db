/*
 * Tests Cloth, a set of particles joined by Constraint springs. The four boolean constructor
 * arguments each switch on one product of build(): area and perimeter, a spring buffer, a center,
 * and a snapshot copy of the particles. Other tests set particle flag bits by hand and check which
 * particles the centroid, extent, offset, clamping and spring buffer act on. built() adds the
 * points with mass 1024 before calling build(), the order every test here follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClothTest {
	/**
	 * A square of side 1024 with one corner at the origin.
	 */
	private static Vec2[] square() {
		return new Vec2[] { new Vec2(0, 0), new Vec2(1024, 0), new Vec2(1024, 1024), new Vec2(0, 1024) };
	}

	private static Cloth built(Vec2[] points, boolean area, boolean buffer, boolean center, boolean snapshots) {
		Cloth cloth = new Cloth(0, area, buffer, center, snapshots);
		cloth.addParticles(points, 1024);
		cloth.build();
		return cloth;
	}

	/**
	 * Compares by identity, so the spring must join these exact particle objects in this order.
	 */
	private static void assertSpring(Cloth cloth, int index, int first, int second) {
		Constraint spring = cloth.constraints[index];
		assertSame(cloth.particles[first], spring.first);
		assertSame(cloth.particles[second], spring.second);
	}

	@Test
	public void connectParticlesJoinsTheRingInPairsThenAcross() {
		Cloth four = new Cloth(0, false, false, false, false);
		four.addParticles(square(), 1024);
		four.connectParticles(1024, -1, -1);
		four.build();
		// Four points give four springs: first the pairs 0-1 and 2-3, then 1-2 and 3-0 closing the
		// ring.
		assertEquals(4, four.constraints.length);
		assertSpring(four, 0, 0, 1);
		assertSpring(four, 1, 2, 3);
		assertSpring(four, 2, 1, 2);
		assertSpring(four, 3, 3, 0);

		Cloth five = new Cloth(0, false, false, false, false);
		five.addParticles(new Vec2[] { new Vec2(0, 0), new Vec2(1, 0), new Vec2(2, 0), new Vec2(3, 0), new Vec2(4, 0) }, 1024);
		five.connectParticles(1024, -1, -1);
		five.build();
		// With five points the first pass pairs 0-1 and 2-3 and leaves 4 over. The second pass
		// joins 1-2 and 3-4, and 4-0 closes the ring.
		assertEquals(5, five.constraints.length);
		assertSpring(five, 0, 0, 1);
		assertSpring(five, 1, 2, 3);
		assertSpring(five, 2, 1, 2);
		assertSpring(five, 3, 3, 4);
		assertSpring(five, 4, 4, 0);
	}

	@Test
	public void buildFollowsEachOptionBit() {
		Cloth plain = built(square(), false, false, false, false);
		assertEquals(0, plain.area);
		assertNull(plain.springBuffer);
		assertNull(plain.snapshots);
		assertNull(plain.center);

		Cloth area = built(square(), true, false, false, false);
		// The asserted area equals side × side / 1024 (1048576 / 1024), while the perimeter 4096
		// is the plain sum of the four sides.
		assertEquals(1024, area.area);
		assertEquals(4096, area.perimeter);

		Cloth buffer = built(square(), false, true, false, false);
		assertEquals(4, buffer.springBuffer.length);

		Cloth snapshots = built(square(), false, false, false, true);
		assertEquals(4, snapshots.snapshots.length);
		// The snapshot of particle 2 holds its own Vec2 at the same x with mass Integer.MAX_VALUE,
		// and with snapshots built, getRenderParticles hands back that array.
		assertNotSame(snapshots.particles[2].position, snapshots.snapshots[2].position);
		assertEquals(1024, snapshots.snapshots[2].position.x);
		assertEquals(Integer.MAX_VALUE, snapshots.snapshots[2].mass);
		assertSame(snapshots.snapshots, snapshots.getRenderParticles());

		Cloth center = built(square(), false, false, true, false);
		// The center is the square's middle, (512, 512).
		assertEquals(512, center.center.x);
		assertEquals(512, center.center.y);
	}

	@Test
	public void finishGivesNullForEmptyListsAndArraysOtherwise() {
		Cloth empty = new Cloth(0, false, false, false, false);
		// With nothing added, finish() leaves all three arrays null rather than empty.
		empty.finish();
		assertNull(empty.finalConstraints);
		assertNull(empty.finalParticles);
		assertNull(empty.children);

		Cloth full = new Cloth(0, false, false, false, false);
		Particle p = new Particle(new Vec2(), 1024);
		full.addParticle(p);
		full.addSpring(new Constraint(p, new Vec2(10, 0), 1024, -1, -1));
		Cloth child = new Cloth(0, false, false, false, false);
		// The same child added twice and a null child end up as one entry in children.
		full.addChild(child);
		full.addChild(child);
		full.addChild(null);
		full.finish();
		assertSame(p, full.finalParticles[0]);
		assertEquals(1, full.finalConstraints.length);
		assertEquals(1, full.children.length);
	}

	@Test
	public void containsPointFollowsAConcaveOutline() {
		// An L: the notch at the top right is outside.
		Cloth l = built(new Vec2[] { new Vec2(0, 0), new Vec2(3072, 0), new Vec2(3072, 1024), new Vec2(1024, 1024),
				new Vec2(1024, 3072), new Vec2(0, 3072) }, false, false, false, false);
		assertTrue(l.containsPoint(new Vec2(512, 2048)));
		assertTrue(l.containsPoint(new Vec2(2048, 512)));
		assertFalse(l.containsPoint(new Vec2(2048, 2048)));
		assertFalse(l.containsPoint(new Vec2(4000, 500)));
		assertFalse(l.containsPoint(new Vec2(-10, 500)));
	}

	@Test
	public void centroidSkipsRemovedParticles() {
		// The far particle at (10000, 10000) is flagged 0x10 and left out, so the centroid is the
		// mean of the other two, (512, 1024).
		Cloth cloth = built(new Vec2[] { new Vec2(0, 0), new Vec2(1024, 2048), new Vec2(10000, 10000) }, false, false, false, false);
		cloth.particles[2].flags = 0x10;
		assertEquals(512, cloth.getCentroid().x);
		assertEquals(1024, cloth.getCentroid().y);
	}

	@Test
	public void extentFollowsTheSelectedParticles() {
		Cloth all = built(square(), false, false, false, false);
		for (int i = 0; i < 4; i++)
			all.particles[i].flags = i % 2 == 0 ? 0x1 : 0x4;
		assertEquals(0, all.getExtent().x);
		assertEquals(1024, all.getExtent().y);

		Cloth none = built(square(), false, false, false, false);
		none.particles[0].flags = 0x2;
		// Particle 0 carries only 0x2, and with no particle flagged 0x1 or 0x4 the extent is zero.
		assertTrue(none.getExtent().isZero());

		Cloth some = built(square(), false, false, false, false);
		some.particles[2].flags = 0x1;
		some.particles[3].flags = 0x4;
		// The bottom edge's mean (512, 1024) less the centroid (512, 512).
		assertEquals(0, some.getExtent().x);
		assertEquals(512, some.getExtent().y);

		Cloth terrain = built(square(), false, false, false, false);
		// In mode 2 a particle flagged 0x2 counts alongside one flagged 0x1, and the result (512,
		// -512) differs from the default mode's reading.
		terrain.mode = 2;
		terrain.particles[1].flags = 0x2;
		terrain.particles[2].flags = 0x1;
		assertEquals(512, terrain.getExtent().x);
		assertEquals(-512, terrain.getExtent().y);
	}

	@Test
	public void applyOffsetLiftsOnlyWhatLiesBelowTheHorizon() {
		Cloth cloth = built(new Vec2[] { new Vec2(0, 0), new Vec2(1024, 0), new Vec2(1024, 4096), new Vec2(0, 4096) }, false, false, false, false);
		cloth.getBounds();
		// getBounds runs before each applyOffset. Here the top particle at y 0 stays put, and the
		// bottom one at 4096 is lifted 150, to 3946.
		cloth.applyOffset(1024, 100, 5, false);
		assertEquals(0, cloth.particles[0].position.y);
		assertEquals(4096 - 150, cloth.particles[2].position.y);

		cloth.getBounds();
		// With 5000 and true, the top particle still stays at 0.
		cloth.applyOffset(5000, 100, 5, true);
		assertEquals(0, cloth.particles[0].position.y);
	}

	@Test
	public void clampSpringsCapsAStepAtEightUnits() {
		Cloth cloth = built(new Vec2[] { new Vec2(20000, 0), new Vec2(4096, 0) }, false, false, false, false);
		cloth.particles[0].correction.x = 0;
		cloth.clampSprings();
		// clampSprings pulls a correction to within 8192 of its position. A correction of 0
		// against x 20000 becomes 11808, while particle 1's 4096 stays as it is.
		assertEquals(20000 - 8192, cloth.particles[0].correction.x);
		assertEquals(4096, cloth.particles[1].correction.x);
		cloth.particles[1].correction.x = 0;
		cloth.clampSprings();
		// A correction of 0 against x 4096 is already within 8192, so it is left at 0.
		assertEquals(0, cloth.particles[1].correction.x);
	}

	@Test
	public void theSpringBufferFillsUpAndFlushesClearingFlags() {
		// The buffer built for two particles takes two springs and refuses the third.
		Cloth cloth = built(new Vec2[] { new Vec2(0, 0), new Vec2(1024, 0) }, false, true, false, false);
		Particle a = cloth.particles[0], b = cloth.particles[1];
		a.flags = b.flags = 0x4 | 0x8 | 0x1;
		assertTrue(cloth.tryAddSpring(new Constraint(a, b, 512, 10240, 0)));
		assertTrue(cloth.tryAddSpring(new Constraint(b, a, 512, 10240, 0)));
		assertFalse(cloth.tryAddSpring(new Constraint(a, b, 512, 10240, 0)));
		assertTrue(cloth.hasBufferedSprings());
		// Flushing empties the buffer and strips 0x4 and 0x8 from both particles, keeping 0x1,
		// after which a spring is accepted again.
		cloth.flushSprings();
		assertFalse(cloth.hasBufferedSprings());
		assertNull(cloth.springBuffer[0]);
		assertEquals(0x1, a.flags);
		assertEquals(0x1, b.flags);
		assertTrue(cloth.tryAddSpring(new Constraint(a, b, 512, 10240, 0)));
	}
}
