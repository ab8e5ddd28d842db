/*
 * Checks the fixed-point 2D vector and angle wrapping, where one unit is 1024, so the 3-4-5
 * triangle is (3072, 4096) with length 5120, and angles wrap with period FULL_TURN.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Vec2Test {
	private static final int FULL_TURN = 6588397;

	private static void assertVec(int x, int y, Vec2 v) {
		assertEquals("x", x, v.x);
		assertEquals("y", y, v.y);
	}

	@Test
	public void angleReadsBackInEachQuadrantAndLengthIsExact() {
		int[] angles = { 0, 500000, 1647099, 2100000, 3294198, 3900000, 5800000, -1647099 };
		for (int i = 0; i < angles.length; i++) {
			Vec2 v = new Vec2(angles[i], 1024L);
			int diff = Math.abs(v.angle() - angles[i]);
			// Angle error is measured around the circle, so -1647099 read back as FULL_TURN -
			// 1647099 still counts as a match within 8000.
			assertTrue("angle " + angles[i] + " read back as " + v.angle(), Math.min(diff, FULL_TURN - diff) < 8000);
		}
		assertEquals(5120, new Vec2(3072, 4096).length());
		assertEquals(0, new Vec2().angle());
	}

	@Test
	public void normalizeReturnsTheLengthAndKeepsUnitVectors() {
		Vec2 v = new Vec2(3072, 4096);
		assertEquals(5120, v.normalize());
		// 3072 * 1024 / 5120 = 614.4 and 4096 * 1024 / 5120 = 819.2, truncated to 614 and 819.
		assertVec(614, 819, v);
		Vec2 unit = new Vec2(1024, 0);
		assertEquals(1024, unit.normalize());
		assertVec(1024, 0, unit);
	}

	@Test
	public void snapToUnitCoversAxesDiagonalsAndTheGeneralCase() {
		// Each row is the input x, y, then the expected x, y; a zero vector snaps to (0, 1024),
		// and 724 is 1024 divided by the square root of two, truncated.
		int[][] cases = { { 0, -5, 0, -1024 }, { 0, 0, 0, 1024 }, { 7, 0, 1024, 0 }, { -3, 0, -1024, 0 },
				{ 5, 5, 724, 724 }, { -5, -5, -724, -724 }, { 5, -5, 724, -724 }, { -5, 5, -724, 724 },
				{ 3072, 4096, 614, 819 } };
		for (int i = 0; i < cases.length; i++) {
			Vec2 v = new Vec2(cases[i][0], cases[i][1]);
			v.snapToUnit();
			assertVec(cases[i][2], cases[i][3], v);
		}
	}

	@Test
	public void scaleRoundsTowardNegativeInfinityAndDivideFixedKeepsTheFraction() {
		Vec2 v = new Vec2(3, -3);
		v.scale(512);
		// 3 * 512 / 1024 = 1.5 floors to 1, and -1.5 floors to -2.
		assertVec(1, -2, v);
		Vec2 w = new Vec2(2048, -1024);
		w.divideFixed(2048);
		assertVec(1024, -512, w);
		assertEquals(-2, new Vec2(2, 3).cross(new Vec2(4, 5)));
	}

	@Test
	public void normalizeAngleFoldsNegativeAndOverFullTurns() {
		assertEquals(FULL_TURN - 1, MathUtil.normalizeAngle(-1));
		assertEquals(5, MathUtil.normalizeAngle(FULL_TURN + 5));
		assertEquals(FULL_TURN - 10, MathUtil.normalizeAngle(-2 * FULL_TURN - 10));
		assertEquals(0, MathUtil.normalizeAngle(FULL_TURN));
	}
}
