package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Vec2Test {
	private static final int FULL_TURN = 6588397;

	@Test
	public void angleReadsBackInEachQuadrantAndLengthIsExact() {
		int[] angles = { 500000, 2100000, 3900000, 5800000 };
		for (int i = 0; i < angles.length; i++) {
			Vec2 v = new Vec2(angles[i], 1024L);
			int diff = Math.abs(v.angle() - angles[i]);
			assertTrue("angle " + angles[i] + " read back as " + v.angle(), Math.min(diff, FULL_TURN - diff) < 8000);
		}
		assertEquals(5120, new Vec2(3072, 4096).length());
	}
}
