/*
 * Tests how Constraint.solve moves the ends of a spring. Equal masses share a correction evenly,
 * while a lighter end moves more and an end of mass Integer.MAX_VALUE not at all. Stiffness scales
 * each step, and a rest length of -1 takes the distance at construction. Limits make solve(true)
 * return true and leave positions alone. The tests also cover one-sided modes, a point pushed
 * against a Link between two particles, and how release and clearFlags change particle flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConstraintTest {
	private static Particle at(int x, int y, int mass) {
		return new Particle(new Vec2(x, y), mass);
	}

	@Test
	public void aSpringPullsBothParticlesToItsRestLength() {
		Particle a = at(0, 0, 1024), b = at(2048, 0, 1024);
		// Rest 1024 with the ends 2048 apart: each equal-mass end takes half the 1024 excess,
		// landing at 512 and 1536, and with no limit solve returns false.
		assertFalse(new Constraint(a, b, 1024, -1, 1024).solve(false));
		assertEquals(512, a.position.x);
		assertEquals(1536, b.position.x);
	}

	@Test
	public void anAnchorTakesNothingAndStiffnessScalesTheStep() {
		// Pairs of stiffness and expected x: against a fixed anchor, 1024 closes the whole 1024
		// excess, 512 half of it and 256 a quarter.
		int[][] cases = { { 1024, 1024 }, { 512, 1536 }, { 256, 1792 } };
		for (int i = 0; i < cases.length; i++) {
			Particle p = at(2048, 0, 1024);
			Vec2 anchor = new Vec2(0, 0);
			new Constraint(p, anchor, cases[i][0], -1, 1024).solve(false);
			assertEquals(cases[i][1], p.position.x);
			assertEquals(0, anchor.x);
		}
	}

	@Test
	public void aLinkPointSharesItsPushByTheWeight() {
		Particle from = at(0, 0, 1024), to = at(4096, 0, 1024), p = at(1024, 2048, 1024);
		// The point is pushed from y 2048 to 1536, and the 512 is split between the ends by the
		// weight 256: from moves 384 and to moves 128, three to one.
		new Constraint(p, new Link(from, to, 256)).solve(true);
		assertEquals(1536, p.position.y);
		assertEquals(384, from.position.y);
		assertEquals(128, to.position.y);
		assertEquals(1024, p.position.x);
	}

	@Test
	public void restLengthMinusOneKeepsTheDistanceAtConstruction() {
		Particle a = at(0, 0, 1024), b = at(3072, 4096, 1024);
		Constraint c = new Constraint(a, b, 1024, -1, -1);
		// Moving b doubles the distance to 10240, yet solving brings it back to the 5120 measured
		// at construction.
		b.position.set(6144, 8192);
		c.solve(false);
		assertEquals(5120, b.position.difference(a.position).length(), 2);
	}

	@Test
	public void limitsBreakTheSpringPastThemAndRelativeLimitsScaleTheRest() {
		// Rest 100 and limit -1536 give a limit of 150.
		Particle p = at(-151, 0, 1024);
		Constraint relative = new Constraint(p, new Vec2(0, 0), 1024, -1536, 100);
		// At 151 from the anchor, past the limit of 150, solve(true) returns true and moves
		// nothing.
		assertTrue(relative.solve(true));
		assertEquals(-151, p.position.x);
		p.position.x = -149;
		// At 149 the point is within the limit, so it is pulled to the rest length, at -100.
		assertFalse(relative.solve(true));
		assertEquals(-100, p.position.x);
		p.position.x = -300;
		// With false, a point at 300, far past the limit, still gets false back.
		assertFalse(relative.solve(false));

		// A limit below the rest length caps compression.
		Particle q = at(40, 0, 1024);
		// At 40 the point is closer than the limit of 50, below the rest length 100, so
		// solve(true) reports the break.
		assertTrue(new Constraint(q, new Vec2(0, 0), 1024, 50, 100).solve(true));
	}

	@Test
	public void modesCorrectOnlyStretchingOrOnlyCompression() {
		Particle near = at(50, 0, 1024), far = at(200, 0, 1024);
		Constraint stretchOnly = new Constraint(near, new Vec2(0, 0), 1024, -1, 100);
		// Mode 1 leaves the point at 50, closer than the rest length 100, where it is.
		stretchOnly.mode = 1;
		stretchOnly.solve(false);
		assertEquals(50, near.position.x);
		// Mode 2 leaves the point at 200, beyond the rest length, where it is, but once given the
		// near point it pushes it out to 100.
		Constraint pushOnly = new Constraint(far, new Vec2(0, 0), 1024, -1, 100);
		pushOnly.mode = 2;
		pushOnly.solve(false);
		assertEquals(200, far.position.x);
		pushOnly.first = near;
		pushOnly.solve(false);
		assertEquals(100, near.position.x);
	}

	@Test
	public void theLighterEndMovesMoreAndAPinnedEndNotAtAll() {
		Particle light = at(0, 0, 1), heavy = at(16, 0, 3);
		// Masses 1 and 3, 16 apart with rest 8: the 8 excess splits three to one, so the light end
		// moves 6 and the heavy end 2.
		new Constraint(light, heavy, 1024, -1, 8).solve(false);
		assertEquals(6, light.position.x);
		assertEquals(14, heavy.position.x);

		Particle free = at(0, 0, 1024), pinned = at(2048, 0, Integer.MAX_VALUE);
		// Whichever end is pinned, the free particle takes the whole correction: first to 1024,
		// then to 0.
		new Constraint(free, pinned, 1024, -1, 1024).solve(false);
		assertEquals(1024, free.position.x);
		assertEquals(2048, pinned.position.x);
		new Constraint(pinned, free, 1024, -1, 2048).solve(false);
		assertEquals(0, free.position.x);
		assertEquals(2048, pinned.position.x);
	}

	@Test
	public void releaseMarksFragileEndsGoneAndClearFlagsDropsTheStickyBits() {
		Particle a = at(0, 0, 1024), b = at(10, 0, 1024);
		a.flags = 0x20;
		b.flags = 0x20;
		Constraint c = new Constraint(a, b, 1024, -1, -1);
		// release drops the first end and adds 0x10 to both particles flagged 0x20. A new spring
		// between them then returns true from solve at once.
		c.release();
		assertNull(c.first);
		assertEquals(0x30, a.flags);
		assertEquals(0x30, b.flags);
		assertTrue(new Constraint(a, b, 1024, -1, 5).solve(false));

		Particle p = at(0, 0, 1024), q = at(10, 0, 1024);
		p.flags = q.flags = 0x4 | 0x8 | 0x2;
		// clearFlags takes 0x4 and 0x8 off both ends and keeps 0x2.
		new Constraint(p, q, 512, 10240, 0).clearFlags();
		assertEquals(0x2, p.flags);
		assertEquals(0x2, q.flags);
		Vec2 anchor = new Vec2(5, 5);
		// With a plain Vec2 as the second end, clearFlags leaves Integer.MAX_VALUE in the anchor's
		// x.
		new Constraint(p, anchor, 512, 10240, 0).clearFlags();
		assertEquals(Integer.MAX_VALUE, anchor.x);
	}
}
